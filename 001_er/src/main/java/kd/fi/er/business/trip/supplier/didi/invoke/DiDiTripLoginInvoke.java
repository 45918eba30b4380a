/*
 * Builds a single-sign-on address into the DiDi enterprise H5 site for the current user, then
 * opens it or reports why it failed. login() reads the DiDi supplier settings, and getH5SignUrl
 * picks one of two routes. When DiDi servers are configured, getGrantUrl calls the grant endpoint,
 * which also sends rank, budget center and superior data. Otherwise getLoginEncryptStr calls the
 * plain login-key endpoint. Both routes sign their parameters, fetch an encrypted string and
 * append the client id and jump-page flags to it. The inherited param map supplies view, device
 * and user data, and errorMsg carries a failure reason from login() to process() on the same
 * instance.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang.StringUtils;

public class DiDiTripLoginInvoke extends AbstractLoginInvoke {

    private static final Log logger = LogFactory.getLog(DiDiTripLoginInvoke.class);
    //登录失败原因
    private String errorMsg;

    /**
     * Returns the finished H5 address, or "" when no encrypted string was obtained; the supplier
     * map keys read later are appkey, orationid and reservedfield1.
     */
    @Override
    public String login() {
        // 获取滴滴的对接配置信息
        Map<String, String> bizInfoMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        // 获取H5登录地址
        return getH5SignUrl(bizInfoMap);
    }

    /**
     * 获取滴滴企业版H5登录地址
     */
    private String getH5SignUrl(Map<String, String> supplierMap) {
        // A non-empty server list selects the grant endpoint, which registers user attributes and
        // can start a user sync; an empty list falls back to the plain login endpoint.
        DynamicObjectCollection servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
        String loginEncryptStr;
        if (CollectionUtils.isNotEmpty(servers)) {
            loginEncryptStr = getGrantUrl(supplierMap);
        } else {
            loginEncryptStr = getLoginEncryptStr(supplierMap);
        }
        // Null or empty counts as failure here.
        if (StringUtils.isEmpty(loginEncryptStr)) {
            logger.info("商旅集成,滴滴登录,获取当前用户登录地点企业H5的加密串为空.");
            return "";
        }
        // The encrypted string returned by DiDi is the base of the address. For example, base "X",
        // appkey "k", businessType "orderlist" and isPC true give
        // "X&client_id=k&jumpPage=orderlist&jumpPage=trip".
        StringBuilder h5UrlBuilder = new StringBuilder(loginEncryptStr);
        h5UrlBuilder.append("&client_id=").append(supplierMap.get("appkey"));
        // businessType must be present in param; a missing value makes this equals call throw
        // NullPointerException.
        if (param.get("businessType").equals("orderlist")) {
            // 订单列表
            h5UrlBuilder.append("&jumpPage=orderlist");
        }
        // PC端登录增加跳转参数“&jumpPage=trip”
        if (param.containsKey("isPC")
                && param.get("isPC") != null && (boolean) param.get("isPC")) {
            h5UrlBuilder.append("&jumpPage=trip");
        }

        logger.info("商旅集成,滴滴登录,h5Url:" + h5UrlBuilder);
        return h5UrlBuilder.toString();
    }

    /**
     * Signs the fields client_id, company_id, access_token, app_type, phone, employee_number and
     * timestamp with the reservedfield1 key. It sends the same fields plus sign as query
     * parameters and returns the encrypted string, "" when no token is cached, or null on an error
     * reply or exception.
     */
    protected String getLoginEncryptStr(Map<String, String> supplierMap) {
        String encrypt_str = null;
        try {
            String client_id = supplierMap.get("appkey");
            String company_id = supplierMap.get("orationid");
            String access_token = DiDiServiceUtil.getCacheToken(new Date());
            // This early return leaves errorMsg unchanged, so process() formats whatever errorMsg
            // already holds, which is null on a fresh instance.
            if (access_token == null) {
                logger.info("商旅集成,滴滴登录,获取token为空.");
                return "";
            }
            HashMap<String, Object> signMap = new HashMap<>();
            signMap.put("client_id", client_id);
            signMap.put("company_id", company_id);
            signMap.put("access_token", access_token);
            // PC端app_type为3，否则为2
            if (param.containsKey("isPC")
                    && param.get("isPC") != null && (boolean) param.get("isPC")) {
                signMap.put("app_type", 3);
            } else {
                signMap.put("app_type", 2);
            }
            // The phone is put in the map even when null; a missing employee number becomes "".
            String employeePhone = (String) param.get("tel");
            signMap.put("phone", employeePhone);
            String employeeNumber = param.get("number") != null ? (String) param.get("number") : "";
            signMap.put("employee_number", employeeNumber);
            // Seconds since the epoch, truncated. For example, 1234567 ms gives "1234". The same
            // string goes into both the signature and the request, so they match.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            signMap.put("timestamp", timestamp);
            // genSign runs after every signed field is in signMap; the request map below repeats
            // those values and adds only the sign.
            String signKey = supplierMap.get("reservedfield1");
            String h5LoginSign = DiDiServiceUtil.genSign(signMap, signKey);
            Map<String, Object> h5LoginparamMap = new HashMap<>();
            h5LoginparamMap.put("client_id", client_id);
            h5LoginparamMap.put("company_id", company_id);
            h5LoginparamMap.put("access_token", access_token);
            h5LoginparamMap.put("timestamp", timestamp);
            if (param.containsKey("isPC")
                    && param.get("isPC") != null && (boolean) param.get("isPC")) {
                h5LoginparamMap.put("app_type", 3);
            } else {
                h5LoginparamMap.put("app_type", 2);
            }
            h5LoginparamMap.put("phone", employeePhone);
            h5LoginparamMap.put("employee_number", employeeNumber);
            h5LoginparamMap.put("sign", h5LoginSign);
            // 获取登录页面码
            JSONObject result = HttpRetryServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("getLoginEncryptKey"), h5LoginparamMap, JSONObject.class);
            // 获取登录企业H5的加密串
            if (Integer.parseInt(String.valueOf(result.get("errno"))) == 0) {
                HashMap<String, Object> encryptData = (HashMap<String, Object>) result.get("data");
                encrypt_str = (String) encryptData.get("encrypt_str");
            } else {
                // Stores the reason for process(), shows it at once on the view, and returns null
                // so getH5SignUrl yields "".
                errorMsg = (String) result.get("errmsg");
                logger.info("商旅集成,滴滴登录,员工工号为:" + employeeNumber + "登录失败原因:" + result.get("errmsg"));
                IFormView view = (IFormView) param.get("view");
                view.showErrorNotification(result.get("errmsg") == null ? "" : result.get("errmsg").toString());
                encrypt_str = null;
            }
        } catch (Exception e) {
            // Exceptions are shown as a notification and not stored in errorMsg; encrypt_str stays
            // null.
            IFormView view = (IFormView) param.get("view");
            view.showErrorNotification(e.getMessage());
        }
        return encrypt_str;
    }

    /**
     * Opens the address when one was built; otherwise it shows the localized failure text with
     * errorMsg in the %s slot, which prints "null" when no reason was stored.
     */
    @Override
    protected void process(String loginString) {
        IFormView formView = (IFormView) param.get("view");
        if (!StringUtils.isEmpty(loginString)) {
            formView.openUrl(loginString);
        } else {
            formView.showMessage(String.format(ResManager.loadKDString("登录滴滴企业版页面失败，原因：%s。", "DiDiTripLoginInvoke_0", "fi-er-business", new Object[0]), errorMsg));
        }
    }

    /**
     * Grant-route version of the login-key call. Besides the basic fields it signs and sends
     * realname, out_rank_id, an optional superior number, is_remark, budget_center_id and
     * use_company_money. On success it records DiDi's member_id for the employee number. Each
     * failure path sets the form custom parameter error to "true".
     */
    private String getGrantUrl(Map<String, String> supplierMap) {
        String encrypt_str = null;
        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
        try {
            String client_id = supplierMap.get("appkey");
            String company_id = supplierMap.get("orationid");
            String access_token = DiDiServiceUtil.getCacheToken(new Date());
            if (access_token == null) {
                logger.info("商旅集成,滴滴登录,获取token为空.");
                return "";
            }
            // Only an OrmLocaleValue name yields a real name, in the current locale; any other
            // type sends realname as "".
            Object name = param.get("name");
            String realName = "";
            if (name instanceof OrmLocaleValue) {
                OrmLocaleValue ormLocaleName = (OrmLocaleValue) name;
                realName = ormLocaleName.getLocaleValue();
            }
            // 滴滴用来签名校验
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // Sized for the roughly dozen signed keys this method can add.
            HashMap<String, Object> signMap = Maps.newHashMapWithExpectedSize(16);
            // 预算中心
            Object budgetCenterId = getBudgetCenterId();
            // 是否使用公司垫资
            Integer useCompanyMoney = getUseCompanyMoney();
            signMap.put("client_id", client_id);
            signMap.put("company_id", company_id);
            signMap.put("access_token", access_token);
            // PC端app_type为3，否则为2
            if (param.containsKey("isPC")
                    && param.get("isPC") != null && (boolean) param.get("isPC")) {
                signMap.put("app_type", 3);
            } else {
                signMap.put("app_type", 2);
            }
            signMap.put("timestamp", timestamp);
            String employeePhone = (String) param.get("tel");
            signMap.put("phone", employeePhone);
            signMap.put("realname", realName);
            // A one-element list pairs the user id with the company derived from the param org,
            // which is the shape UserDao takes to return rank numbers keyed by user id.
            List<Map<String, Object>> userChangeInfos = new ArrayList<>(1);
            Map<String, Object> userChangeInfo = new HashMap<>(2);
            userChangeInfo.put("id", param.get("id"));
            // The same company id is passed on to setUserReimburseLevel, which prefixes its number
            // in some rank modes.
            Long companyPk = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(param.get("org")));
            userChangeInfo.put("companyId", companyPk);
            userChangeInfos.add(userChangeInfo);
            // 获取报销级别
            Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNumberNew(userChangeInfos);
            // 用户与报销级别映射
            setUserReimburseLevel(param.get("id"), reimburseLevelMap, signMap, companyPk);
            String employeeNumber = param.get("number") != null ? (String) param.get("number") : "";
            // The user is loaded by employee number only for the superior lookup. When
            // trip_Superior is 1 and no such user exists, user is null, the get call throws, and
            // the outer catch reports it.
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity,entryentity.superior,entryentity.superior.number", new QFilter[]{new QFilter("number", "=", employeeNumber)});
            signMap.put("employee_number", employeeNumber);
            // 是否传直属上级工号
            int intValue = TripSyncConfigUtil.getIntValue("trip_Superior", 0, Arrays.asList(0, 1));
            if (intValue == 1) {
                signMap.put("immediate_superior_employee_number", user.get("entryentity.superior.number") == null ? "" : user.get("entryentity.superior.number"));
            }

            // 是否备注  固定 不备注
            signMap.put("is_remark", 2);

            // A null budget center is left out of both maps, so signature and request stay
            // consistent.
            if (budgetCenterId != null) {
                signMap.put("budget_center_id", budgetCenterId);
            }
            // 是否使用公司垫资
            signMap.put("use_company_money", useCompanyMoney);

            // The signature covers only what signMap holds at this point, so any new request field
            // must also be added to signMap above this line.
            String signKey = supplierMap.get("reservedfield1");
            String h5LoginSign = DiDiServiceUtil.genSign(signMap, signKey);
            Map<String, Object> h5LoginparamMap = new HashMap<>();
            h5LoginparamMap.put("client_id", client_id);
            h5LoginparamMap.put("company_id", company_id);
            h5LoginparamMap.put("access_token", access_token);
            h5LoginparamMap.put("timestamp", timestamp);
            if (param.containsKey("isPC")
                    && param.get("isPC") != null && (boolean) param.get("isPC")) {
                h5LoginparamMap.put("app_type", 3);
            } else {
                h5LoginparamMap.put("app_type", 2);
            }
            h5LoginparamMap.put("phone", employeePhone);
            h5LoginparamMap.put("employee_number", employeeNumber);
            // 是否备注  固定 不备注
            h5LoginparamMap.put("is_remark", 2);
            h5LoginparamMap.put("realname", realName);

            if (intValue == 1) {
                h5LoginparamMap.put("immediate_superior_employee_number", user.get("entryentity.superior.number") == null ? "" : user.get("entryentity.superior.number"));
            }

            // Called a second time so the request carries the same out_rank_id that was signed;
            // each call reloads the setting and the org.
            setUserReimburseLevel(param.get("id"), reimburseLevelMap, h5LoginparamMap, companyPk);

            if (budgetCenterId != null) {
                h5LoginparamMap.put("budget_center_id", budgetCenterId);
            }
            // 是否使用公司垫资
            h5LoginparamMap.put("use_company_money", useCompanyMoney);

            // sign is added last and is the only request field that is not itself signed.
            h5LoginparamMap.put("sign", h5LoginSign);
            // 调用滴滴授权接口
            logger.info("即将登录授权接口DIDI");
            JSONObject result = HttpRetryServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("grantLoginEncryptKey"), h5LoginparamMap, JSONObject.class);
            logger.info("授权接口返回数据:{}", result);
            // 获取登录企业H5的加密串
            Object errno = result.get("errno");
            // errno 0 means success; data holds the encrypted string and, when present, DiDi's
            // member_id.
            if (Integer.parseInt(String.valueOf(errno)) == 0) {
                HashMap<String, Object> encryptData = (HashMap<String, Object>) result.get("data");
                encrypt_str = (String) encryptData.get("encrypt_str");
                try {
                    // 记录滴滴侧人员ID
                    TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("bos_user", Supplier.DIDI.name());
                    // Without member_id the address is returned at once and no mapping is saved.
                    Object outdataid = encryptData.get("member_id");
                    if (outdataid == null) {
                        logger.info("滴滴单点授权URL:{}", encrypt_str);
                        return encrypt_str;
                    }
                    String userNumber = employeeNumber;
                    TripSyncDataMappingObj.setNumber(userNumber);
                    // A non-numeric member_id throws here; the inner catch logs it and the address
                    // is still returned.
                    TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid.toString()));
                    dataMappingList.add(TripSyncDataMappingObj);
                    TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
                } catch (Exception e) {
                    logger.error("商旅集成,滴滴授权登录,员工工号为:" + employeeNumber + "记录滴滴侧人员ID失败原因:", e);
                }

            } else if (Integer.parseInt(String.valueOf(errno)) == 50252) {
                errorMsg = (String) result.get("errmsg");
                logger.info("商旅集成,滴滴登录,员工工号为:" + employeeNumber + "登录失败原因:" + result.get("errmsg"));
                IFormView view = (IFormView) param.get("view");
                // 标记登录出错
                view.getFormShowParameter().setCustomParam("error", "true");
                view.showErrorNotification(ResManager.loadKDString("正在同步人员，请稍后重试。", "DiDiTripLoginInvoke_1", "fi-er-business", new Object[0]));
                //异步触发同步人员动作
                ThreadService.execute(new Runnable() {
                    @Override
                    public void run() {
                        String tmpNumber = employeeNumber;
                        ITripService iTripService = TripServiceFactory.getTripService("DiDiTripService");
                        Map<String, Object> params = new HashMap<>(1);
                        // Reloads the user by number and passes its primary key as a
                        // single-element userList, with didi set to 1, to the DiDi trip service
                        // sync.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("number", "=", tmpNumber)});
                        params.put("userList", Collections.singletonList(ErCommonUtils.getPk(dynamicObject)));
                        params.put("didi", 1);
                        iTripService.synUserToTrip(params);
                    }
                }, TaskType.ER_TRIP_TASK, RequestContext.get());
            } else {
                // Any other errno stores the reason, flags the error, shows errmsg ("" when
                // absent) and returns null.
                errorMsg = (String) result.get("errmsg");
                logger.info("商旅集成,滴滴登录,员工工号为:" + employeeNumber + "登录失败原因:" + result.get("errmsg"));
                IFormView view = (IFormView) param.get("view");
                // 返回是否有报错
                view.getFormShowParameter().setCustomParam("error", "true");
                view.showErrorNotification(result.get("errmsg") == null ? "" : result.get("errmsg").toString());
                encrypt_str = null;
            }
        } catch (Exception e) {
            // Unexpected failures are logged and shown but not stored in errorMsg; encrypt_str
            // keeps whatever value it had reached.
            logger.error("授权接口失败:", e);
            IFormView view = (IFormView) param.get("view");
            // 返回是否有报错
            view.getFormShowParameter().setCustomParam("error", "true");
            view.showErrorNotification(e.getMessage());
        }
        logger.info("滴滴单点授权URL:{}", encrypt_str);
        return encrypt_str;
    }

    /**
     * 报销级别映射用户id
     * 0-不传
     * 1-公司编码-报销级别编码【eg:aaaa-121】。
     * 2-报销级别编码【eg:2】
     * 3-公司编码-报销级别编码，没有时候使用默认【eg:aaaa-General-01】
     * 4-报销级别编码，没有时候使用默认【eg:General-01】
     * 5-公司编码-报销级别编码，没有时候使用默认【eg:General-01】
     */
    private void setUserReimburseLevel(Object userId, Map<Long, String> reimburseLevelMap, Map<String, Object> userDataJsonObject, Long companyPk) {
        // An empty dtrip_personnel_rank setting or "0" means no out_rank_id is written to the
        // given map.
        String dtrip_personnel_rank = TripSyncConfigUtil.getTripsyncSettingByKey("dtrip_personnel_rank");
        if (StringUtils.isEmpty(dtrip_personnel_rank)) {
            return;
        }
        // The rank number is looked up by the user id parsed from its string form; a user absent
        // from the map gives null, which modes 3 to 5 replace with the default.
        String reimbursenumber = reimburseLevelMap.get(Long.parseLong(userId.toString()));
        if ("0".equals(dtrip_personnel_rank)) {
            return;
        }

        // The company is loaded for every nonzero mode, although only modes 1, 3 and 5 read its
        // number.
        DynamicObject dynamicObject = BusinessDataServiceHelper.
                loadSingleFromCache("bos_org",
                        "id,name,number", new QFilter[]{new QFilter("id", "in", companyPk)});
        // Trimming applies to every mode. With org number "ORG" and rank "L2 ", mode 1 gives
        // "ORG-L2" and mode 2 gives "L2". With no rank, mode 3 gives "ORG-General-01", while mode
        // 5 gives plain "General-01". Unknown modes write nothing.
        switch (dtrip_personnel_rank) {
            case "1":
                if (StringUtils.isNotEmpty(reimbursenumber)) {
                    userDataJsonObject.put("out_rank_id", dynamicObject.getString("number") + "-" + reimbursenumber.trim());
                }
                break;
            case "2":
                if (StringUtils.isNotEmpty(reimbursenumber)) {
                    userDataJsonObject.put("out_rank_id", reimbursenumber.trim());
                }
                break;
            case "3":
                if (StringUtils.isNotEmpty(reimbursenumber)) {
                    userDataJsonObject.put("out_rank_id", dynamicObject.getString("number") + "-" + reimbursenumber.trim());
                } else {
                    userDataJsonObject.put("out_rank_id", dynamicObject.getString("number") + "-General-01");
                }
                break;
            case "4":
                if (StringUtils.isNotEmpty(reimbursenumber)) {
                    userDataJsonObject.put("out_rank_id", reimbursenumber.trim());
                } else {
                    userDataJsonObject.put("out_rank_id", "General-01");
                }
                break;
            case "5":
                if (StringUtils.isNotEmpty(reimbursenumber)) {
                    userDataJsonObject.put("out_rank_id", dynamicObject.getString("number") + "-" + reimbursenumber.trim());
                } else {
                    userDataJsonObject.put("out_rank_id", "General-01");
                }
                break;
            default:
                break;
        }


    }

    /**
     * 是否使用公司垫资
     *
     * @return Integer
     */
    private Integer getUseCompanyMoney() {
        // Converts the dtrip_use_company_money flag into the 1 or 0 that DiDi receives.
        return TripSyncConfigUtil.getBoolean("dtrip_use_company_money") ? 1 : 0;
    }

    /**
     * 预算中心
     * 根据同步设置取当前人员的部门、公司或核算组织对应的滴滴预算中心
     */
    private Object getBudgetCenterId() {
        // Maps inner org ids to DiDi budget center ids for the DIDI server, restricted to bos_org
        // records.
        QFilter uFilter = new QFilter("server", "=", Supplier.DIDI.name());
        uFilter.and(new QFilter("datatype", "=", "bos_org"));
        Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
        if (dataOrgMappingMap.isEmpty()) {
            return 0;
        }
        // Uses the logged-in user from RequestContext, not the id in param, to find the
        // department.
        DynamicObject userInfo = BusinessDataServiceHelper.loadSingle("bos_user", "id,number,entryentity.dpt,entryentity.ispartjob,entryentity.id",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(RequestContext.get().getCurrUserId()))});
        if (userInfo == null) {
            return 0;
        }
        // budget_center_id defaults to 1. Values 0 and 2 map the department, 1 maps the
        // department's company, and 3 maps its accounting org; any other value returns null. For
        // example, mode 1 with department 100 whose company is 10 returns the mapping for 10.
        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
        Object budgetCenterId = null;
        Long dptId = getDptId(userInfo);
        logger.info("当前人员部门ID:{}", dptId);
        switch (paramValue) {
            case 0:
            case 2:
                budgetCenterId = dataOrgMappingMap.get(dptId);
                break;
            case 1:
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(dptId);
                logger.info("当前人员公司ID:{}", companyId);
                budgetCenterId = dataOrgMappingMap.get(companyId);
                break;
            case 3:
                Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(Long.parseLong(dptId.toString())));
                logger.info("当前人员核算组织ID:{}", accountOrgId);
                budgetCenterId = dataOrgMappingMap.get(accountOrgId);
                break;
            default:
                break;
        }
        return budgetCenterId;
    }

    /**
     * 获取主任职部门ID
     *
     * @param userInfo 人员数据
     * @return dptId
     */
    private Long getDptId(DynamicObject userInfo) {
        // Returns 0 when the user has no non-part-time entry. All entries are scanned, so the last
        // such entry wins: for entries A (main), B (part-time) and C (main), the result is C.
        Long dptId = 0L;
        DynamicObjectCollection entryEntity = userInfo.getDynamicObjectCollection("entryentity");
        for (int i = 0, size = entryEntity.size(); i < size; i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            boolean ispartjob = dynamicObject.getBoolean("ispartjob");
            // 非兼职
            if (!ispartjob) {
                dptId = ErCommonUtils.getPk(dynamicObject.get("dpt"));
            }
        }
        return dptId;
    }
}

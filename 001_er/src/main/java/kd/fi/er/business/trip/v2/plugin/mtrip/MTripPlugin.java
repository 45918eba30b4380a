/*
 * Supplies field values for the Meiya trip integration: the session id, the signed password,
 * company and cost-center identifiers, staff rank labels, and passenger JSON built from
 * requisition bills. Every public method takes the same pair of arguments: a context map with
 * "params", "bill", "billValue" and "context" entries, and a TripSyncLogParam. On failure a method
 * marks that log object with status "B", and getSession marks success with "A". Lookups that
 * repeat within one action are memoized through ActionLocalCache, using the region names declared
 * as constants. For each traveler, covertPassengerInfo stores the traveler into params as
 * "paramsUser" before it calls getPositionLevelName, so the rank is computed for that traveler
 * rather than for the bill.
 */
package kd.fi.er.business.trip.v2.plugin.mtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.BizInfoPlugin;
import kd.fi.er.business.trip.v2.plugin.FieldMappingPlugin;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class MTripPlugin {

    /**
     * Cache region for session ids, keyed by accounting-org id, or by -100L when multi-company
     * accounts are off.
     */
    public static final String MEIYA_SESSION_ID_MAP = "MTripPlugin.MEIYA_SESSION_ID_MAP";
    /**
     * Cache region for org names, keyed by org id, shared by getCostCenterName and
     * covertPassengerInfo.
     */
    public static final String MEIYA_COSTCENTER_NAME_MAP = "MTripPlugin.MEIYA_COSTCENTER_NAME_MAP";
    /**
     * Cache region for two-letter country codes, keyed by country id.
     */
    public static final String TWO_COUNTRY_CODE_MAP = "MTripPlugin.TWO_COUNTRY_CODE_MAP";

    /**
     * Four S letters make SimpleDateFormat pad milliseconds to four digits, so 45 ms prints as
     * "0045" and the full string is 18 characters.
     */
    private static final String yyyyMMddHHmmssffff = "yyyyMMddHHmmssSSSS";

    private static final Log logger = LogFactory.getLog(MTripPlugin.class);

    //获取美亚sessionId
    public String getSessionId(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        // Returns 0L rather than null when no user is found, so the multi-company check below only
        // fails when the org lookup itself returns null.
        Long accountOrgId = getUserAccountOrgId(map, tripSyncLogParam);
        Boolean multiCompanyId = (Boolean)BizInfoPlugin.getInstance().getMultiCompanyId(map, tripSyncLogParam);
        Map<String,Object> params = (Map<String,Object>)map.get("params");
        DynamicObject fieldmap = (DynamicObject)params.get("fieldmap");
        // Selects how the user is found, both here and inside getUser.
        String function = ((DynamicObject) fieldmap.get("function")).getString("number");
        //开启多公司账号时找不到核算组织，记录失败日志并返回空
        if(multiCompanyId && null == accountOrgId){
            DynamicObject user = getUser(map,tripSyncLogParam);
            String number = user == null ? ResManager.loadKDString("没有获取到用户", "MTripPlugin_0", "fi-er-business") : user.getString("number");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                    String.format(ResManager.loadKDString("美亚获取SessionId失败，原因为在服务商设置中开启多公司账号时，当前用户找不到对应核算组织，用户工号为：%1$s。",
                            "MTripPlugin_02", "fi-er-business"),number));
            return "";
        }
        //未开启多公司账号时以-100L为key，不按核算组织缓存
        String sessionId = ActionLocalCache.get()
                .get(MEIYA_SESSION_ID_MAP, !multiCompanyId ? -100L : accountOrgId,() -> {
                    Map<String,Object> companyInfo = BizInfoPlugin.getInstance().getCompanyInfo(map, tripSyncLogParam,accountOrgId);
                    // For requisition and login calls, the company info is extended with the
                    // user's number and name before signing in, so the session is opened as that
                    // staff member.
                    if("er_tripreqbill".equals(function) || "er_triplogin".equals(function)){
                        DynamicObject user = getUser(map,tripSyncLogParam);
                        if(null == user){
                            return "";
                        }
                        String number = user.getString("number");
                        String name = user.getString("name");
                        companyInfo.put("staffCode",number);
                        companyInfo.put("realName",name);
                    }
                    logger.info("商旅集成，美亚获取SessionId，staffCode:{},realName:{}",companyInfo.get("staffCode"),companyInfo.get("realName"));
                    return getSession(map,tripSyncLogParam,companyInfo);
         });
        return sessionId;
    }

    /**
     * Rewrites the caller's map, setting "function" to "er_biz_info" and adding "paramsMap", so
     * that FieldMappingPlugin resolves the company-login mapping. These entries stay in the map
     * after the call returns. A missing or blank "sessionId" in the reply is logged together with
     * the raw response and yields "".
     */
    public String getSession(Map<String,Object> map,TripSyncLogParam tripSyncLogParam,Map<String,Object> paramsMap){
        map.put("function","er_biz_info");
        map.put("paramsMap",paramsMap);
        JSONObject json = FieldMappingPlugin.getInstance().getFieldMapResult(map, tripSyncLogParam);
        if(null == json || null == json.get("sessionId") || StringUtils.isBlank(json.getString("sessionId"))  ){
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("美亚获取token异常：%1$s",
                            "MTripPlugin_01", "fi-er-business"),
                    null == json ? "" : JSON.toJSONString(json)));
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setResponsedata(json);
            return "";
        }
        tripSyncLogParam.setStatus("A");
        return json.getString("sessionId");
    }

    //根据成本中心获取公司ID
    public String getCompanyIdByCostCompany(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
        // Here "billValue" is expected to be the cost-company org id itself; when it is absent, 0L
        // is passed to the company lookup.
        Long accountOrgId = (Long)map.getOrDefault("billValue",0L);
        Map<String,Object> companyInfo = BizInfoPlugin.getInstance().getCompanyInfo(map,tripSyncLogParam,accountOrgId);
        return (String)companyInfo.getOrDefault("companyId","");
    }

    //获取公司ID
    public String getCompanyId(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
        Long accountOrgId = getUserAccountOrgId(map, tripSyncLogParam);
        Map<String,Object> companyInfo = BizInfoPlugin.getInstance().getCompanyInfo(map,tripSyncLogParam,accountOrgId);
        return (String)companyInfo.getOrDefault("companyId","");
    }

    /**
     * Finds the user's department and walks from it to its accounting org. A missing user gives 0L
     * and a "B" status.
     */
    private Long getUserAccountOrgId(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
        Long accountOrgId = 0L;
        final DynamicObject user = getUser(map,tripSyncLogParam);
        if(null == user){
            logger.info("MTripPlugin.getUserAccountOrgId user为空");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("");
            return accountOrgId;
        }
        Long dept = UserPlugin.getDept(user);
        accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(dept,true);
        return accountOrgId;
    }

    /**
     * 美亚人员级别，按配置meiya_personnel_rank组合公司编码与报销级别
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getPositionLevelName(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        // Rank lookup: the traveler placed in params.paramsUser is used first, and the bill is
        // used otherwise, so covertPassengerInfo can reuse this method for each passenger.
        Map<String,Object> params = (Map<String,Object>)map.get("params");
        Object paramsUser = params.get("paramsUser");
        DynamicObject user;
        if(null != paramsUser){
            user = (DynamicObject)paramsUser;
        }else{
            user = (DynamicObject)map.get("bill");
        }
        String employeeNumber = user.getString("number");
        Long dept = UserPlugin.getDept(user);
        // Without a number or department there is nothing to look up, so the result is "" whatever
        // the configured mode.
        if (employeeNumber == null || dept == null) {
            logger.info("未获取到员工{}或者部门{}",employeeNumber,dept);
            return "";
        }

        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
        long userId = user.getLong("id");
        paramMap.put("id", userId);
        // The company comes from the user's department. The same company feeds both the
        // reimbursement-level query and the company-number prefix below.
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(dept);
        paramMap.put("companyId",companyId);
        //获取员工报销级别Name
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNew(Collections.singletonList(paramMap));
        if(reimburseLevelMap.isEmpty()){
            logger.info("日志记录排查:对应员工ID{}公司ID{}未获取到报销级别数据",userId,companyId);
        }
        //公司信息放到DB缓存
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org","id,name,number", new QFilter[]{
                new QFilter("id","in",companyId)});

        if(company == null){
            logger.info("日志记录排查:员工{}根据公司ID{}未获取到公司数据",employeeNumber,companyId);
        }
        String result = "";
        // The mode comes from the meiya_personnel_rank config, with 2 as the default, and is read
        // once per action. Examples, with company number C01 and level L3: mode 1 gives "C01-L3";
        // mode 2 gives "L3"; mode 3 falls back to the localized "C01-ordinary staff" label when no
        // level exists; mode 4 falls back to the plain localized label; mode 5 gives the plain
        // label whenever the level or the company is missing. Any unknown mode behaves like mode
        // 2.
        int intValue = (int) ActionLocalCache.get().get("meiya_personnel_rank","meiya_personnel_rank", () -> TripSyncConfigUtil.getIntValue("meiya_personnel_rank",2));
        switch (intValue) {
            case 1:
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null){
                    result = company.getString("number") + "-"+ reimburseLevelMap.get(userId);
                }
                break;
            case 2 :
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))){
                    result = reimburseLevelMap.get(userId);
                }
                break;
            case 3 :
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null){
                    result = company.getString("number") + "-"+ reimburseLevelMap.get(userId);
                }else {
                    if (company != null){
                        result = String.format(ResManager.loadKDString("%s-普通员工", "UserPlugin_0", "fi-er-business"),company.getString("number"));
                    }
                }
                break;
            case 4 :
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))){
                    result = reimburseLevelMap.get(userId);
                }else {
                    result = ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business");
                }
                break;
            case 5 :
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null){
                    result = company.getString("number") + "-"+ reimburseLevelMap.get(userId);
                }else {
                    result = ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business");
                }
                break;
            default :
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))){
                    result = reimburseLevelMap.get(userId);
                }
                break;
        }
        return result;
    }

    //获取成本中心名称
    public Object getCostCenterName(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        // Formats the name as "name(id)". For an org named Finance with id 100 this gives
        // "Finance(100)". When the org is not found, the result is "(100)".
        Long accountOrgId = getUserAccountOrgId(map, tripSyncLogParam);
        //增加缓存存储
        Object costCenterName = ActionLocalCache.get()
                .get(MEIYA_COSTCENTER_NAME_MAP, accountOrgId,() -> {
                    final DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org","name", new QFilter[]{
                            new QFilter("id","=",accountOrgId)
                    });
                    if(null == org){
                        return "";
                    }
                    return org.getString("name");
                });
        return costCenterName + "(" + accountOrgId + ")";
    }

    /**
     * Builds the Meiya signature. The five values, companyId, realName, staffCode, the context
     * timeStamp and signKey, are sorted case-insensitively, so "b","A","c" becomes "A","b","c".
     * They are then concatenated and hashed with SHA1, and the 20-byte digest becomes 40 lowercase
     * hex characters. A missing value contributes "" to the input.
     */
    public Object getPassword(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        Object paramsValue = map.get("params");
        Object contextValue = map.get("context");
        if(!(contextValue instanceof Map)){
            logger.info("美亚getPw，context为空");
            tripSyncLogParam.setMessage("");
            tripSyncLogParam.setStatus("B");
            return "";
        }
        if(!(paramsValue instanceof Map)){
            logger.info("美亚getPw，params为空");
            tripSyncLogParam.setMessage("");
            tripSyncLogParam.setStatus("B");
            return "";
        }
        Map<String,Object> params = (Map<String,Object>)paramsValue;
        String staffCode = (String)params.getOrDefault("staffCode","");
        String realName = (String)params.getOrDefault("realName","");
        String companyId = (String)params.getOrDefault("companyId","");
        String signKey = (String)params.getOrDefault("signKey","");
        // The timestamp comes from "context", not "params", which is why both maps are checked
        // before anything is read.
        String timeStamp = (String)((Map<String,Object>)contextValue).getOrDefault("timeStamp","");
        String[] infos = new String[]{companyId,realName,staffCode,timeStamp,signKey};
        Arrays.sort(infos,String.CASE_INSENSITIVE_ORDER);
        String input = String.format("%s%s%s%s%s",infos);
        String psw = "";
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("SHA1");
            mdTemp.update(input.getBytes("ISO-8859-1"));
            byte[] md = mdTemp.digest();
            int j = md.length;
            char buf[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The unsigned shift and the mask take the high nibble even for negative bytes:
                // byte -1 (0xff) yields 'f' and then 'f'.
                buf[k++] = hexDigits[byte0 >>> 4 & 0xf];
                buf[k++] = hexDigits[byte0 & 0xf];
            }
            psw = new String(buf);
        } catch (Exception e) {
            logger.info("商旅集成，美亚加密异常：{}", ThrowableHelper.toString(e));
            tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
            tripSyncLogParam.setStatus("B");
        }
        return psw;
    }


    public Object getLongNowTimeStr(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(yyyyMMddHHmmssffff);
        return sdf.format(new Date());
    }


    /**
     * The user source depends on the mapping function. For bos_user it is the bill, for
     * er_tripreqbill it is billValue, and for er_triplogin it is the current login user. Any other
     * function, or a value that is not a DynamicObject, returns null and marks the log "B".
     */
    private DynamicObject getUser(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        Object user = null;
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        DynamicObject fieldmap = (DynamicObject)params.get("fieldmap");
        String function = ((DynamicObject) fieldmap.get("function")).getString("number");
        switch (function){
            case "bos_user" :
                user = map.get("bill");
                break;
            case "er_tripreqbill" :
                DynamicObject billValue = (DynamicObject) map.get("billValue");
                user = billValue;
                break;
            case "er_triplogin" :
                user = UserPlugin.getInstance().getCurrentUser(map,tripSyncLogParam);
                break;
            default:
                break;
        }
        if(!(user  instanceof DynamicObject)){
            logger.info("MTripPlugin.getSessionId,user为空，function："+function);
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("");
            return null;
        }
        return (DynamicObject)user;
    }


    //获取行程类型
    public Object getTripType(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        // Trip type 1 means the requisition has at least one foreign city; otherwise the type is
        // 0.
        Boolean isHaveForeignCity = (Boolean)ReqBillPlugin.getInstance().getIsHaveForeignCity(map,tripSyncLogParam);
        if(isHaveForeignCity){
            return 1;
        }
        return 0;
    }

    //获取出行人数组信息
    public Object getPassengerInfoList(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        JSONArray result = new JSONArray();
        // Here billValue must be the travelers collection of one trip entry. Each row holds the
        // person in "fbasedataid".
        DynamicObjectCollection travelers = (DynamicObjectCollection)map.get("billValue");
        for(DynamicObject o:travelers){
            DynamicObject traveler = o.getDynamicObject("fbasedataid");
            JSONObject jsonObject = covertPassengerInfo(traveler,map,tripSyncLogParam);
            result.add(jsonObject);
        }
        return result;
    }

    /*获取所有行程的出行人数
    * 当前单据下所有行程的出行人数
    * 去重，同一个人不重复
    * */
    public Object getAllPassengerInfoList(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        // A null bill returns null rather than an empty array. Trip entries and travelers may be
        // empty.
        DynamicObject req = (DynamicObject)map.get("bill");
        //只判断单据是否存在，不校验行程和出行人，允许传空行程或者空出行人
        if(null == req){
            return null;
        }
        JSONArray result = new JSONArray();
        DynamicObjectCollection tripEntries = req.getDynamicObjectCollection("tripentry");
        final HashSet<Long> idSets = new HashSet<>();
        for(DynamicObject tripEntry : tripEntries){
            DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
            for(DynamicObject o:travelers){
                DynamicObject traveler = o.getDynamicObject("fbasedataid");
                Long pk = ErCommonUtils.getPk(traveler);
                // Duplicates are removed by primary key. The first appearance of a person is kept,
                // in trip-entry order, and later ones are skipped.
                if(idSets.contains(pk)){
                    continue;
                }
                JSONObject jsonObject = covertPassengerInfo(traveler,map,tripSyncLogParam);
                result.add(jsonObject);
                idSets.add(pk);
            }
        }
        return result;
    }

    //获取申请人信息
    public Object getApplyPassengerInfoList(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        // Here billValue is the applicant user object, and the result is a single JSON object
        // rather than an array.
        DynamicObject user = (DynamicObject)map.get("billValue");
        return covertPassengerInfo(user,map,tripSyncLogParam);
    }

    private JSONObject covertPassengerInfo(DynamicObject user,Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        JSONObject jsonObject = new JSONObject();
        Object o = map.get("bill");
        // The company comes from the bill's costcompany, or from org 0 when no bill is present.
        // The cost center further down instead uses the passenger's own department.
        Long accountOrgId = 0L;
        if(o != null){
            //单据为null时核算组织取0L
            DynamicObject reqBill = (DynamicObject)o;
            final DynamicObject dynamicObject = reqBill.getDynamicObject("costcompany");
            accountOrgId = ErCommonUtils.getPk(dynamicObject);
        }
        Map<String,Object> companyInfo = BizInfoPlugin.getInstance().getCompanyInfo(map,tripSyncLogParam,accountOrgId);
        jsonObject.put("companyId",companyInfo.getOrDefault("companyId",""));//返回companyId
        jsonObject.put("staffCode",user.getString("number"));
        jsonObject.put("cnName",user.getLocaleString("name").getLocaleValue_zh_CN());
        // Only gender "2" maps to the female label; any other value, including null, maps to male.
        jsonObject.put("sex","2".equals(user.getString("gender")) ? ResManager.loadKDString("女", "MTripPlugin_3", "fi-er-business") : ResManager.loadKDString("男", "MTripPlugin_2", "fi-er-business"));
        //增加缓存存储
        Long countryId = ErCommonUtils.getPk(user.getDynamicObject("country")) ;
        String countryCode = ActionLocalCache.get()
                .get(TWO_COUNTRY_CODE_MAP, countryId,() -> {
                    final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country","twocountrycode", new QFilter[]{
                           new QFilter("id","=",countryId)
                    });
                    // When the country record cannot be found, the nationality defaults to "CN".
                    return dynamicObject == null ? "CN" : dynamicObject.getString("twocountrycode");
                });
        jsonObject.put("nationality",countryCode);
        jsonObject.put("mobile",user.getString("phone"));
        jsonObject.put("passengerType",ResManager.loadKDString("成人", "MTripPlugin_4", "fi-er-business"));
        ((Map<String,Object>)map.get("params")).put("paramsUser",user);
        jsonObject.put("holderId",getPositionLevelName(map,tripSyncLogParam));
        jsonObject.put("dName",getDeptLongName(user));
        //获取成本中心名称
        Long dept = UserPlugin.getDept(user);
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(dept,true);
        Object costCenterName = ActionLocalCache.get()
                .get(MEIYA_COSTCENTER_NAME_MAP, costCompanyId,() -> {
                    final DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org","name", new QFilter[]{
                            new QFilter("id","=",costCompanyId)
                    });
                    if(null == org){
                        return "";
                    }
                    return org.getString("name");
                });
        // Uses the same "name(id)" format as getCostCenterName, but the org is derived from the
        // passenger's department rather than from the current user.
        jsonObject.put("costCenterID",costCenterName + "(" + costCompanyId + ")");
        return jsonObject;
    }

    /**
     * 获取当前用户的dName
     */
    public String getUserDeptLongName(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        DynamicObject user = (DynamicObject)map.get("bill");
        // A department name is returned only when the bill is a bos_user entity; any other bill
        // gives "".
        if(null != user && user instanceof DynamicObject && "bos_user".equals(user.getDataEntityType().getName())){
            return getDeptLongName(user);
        }
        return "";
    }


    private String getDeptLongName(DynamicObject traveler){
        String deptLongName = "";
        DynamicObjectCollection userEntrys = traveler.getDynamicObjectCollection("entryentity");

        if (null == userEntrys) {
            return deptLongName;
        }

        // Part-time assignments are skipped. The first remaining entry that has an org structure
        // supplies the full name.
        for(DynamicObject userEntry : userEntrys){
            DynamicObject orgstructure = userEntry.getDynamicObject("orgstructure");
            boolean isPartjob = userEntry.getBoolean("ispartjob");
            if (isPartjob) {
                continue;
            }
            if(null != orgstructure){
                deptLongName = orgstructure.getString("fullname");
                break;
            }
        }
        //组织层级的_分隔符转换为/
        if(deptLongName.contains("_")){
            // Turns the separator into a path, so "Group_Finance_AP" becomes "Group/Finance/AP".
            deptLongName = deptLongName.replaceAll("_","/");
        }
        return deptLongName;
    }

    //获取商旅单据单号 stApplyOrderNo
    public Object getStApplyOrderNo(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        String outDataNumber = "";
        // Here billValue is the internal bill id. The external order number is read from the sync
        // data-mapping table, and an unmapped bill returns "".
        Long billId = (Long)map.getOrDefault("billValue",0L);
        //查询数据映射表
        final DynamicObject datamapping = BusinessDataServiceHelper.loadSingleFromCache("er_tripsync_datamapping","outdatanumber", new QFilter[]{
                new QFilter("innerdataid","=",billId),
        });
        if(null != datamapping){
            outDataNumber = datamapping.getString("outdatanumber");
        }
        return outDataNumber;
    }
}

/*
 * Decides, for the current user, which trip service suppliers still need an authorization prompt,
 * opens the PC or mobile reminder form, and after authorization pushes the user and their newest
 * trip or vehicle application bill to each granted supplier. Supplier records from er_biz_info are
 * first narrowed by judgeTrial, which uses the trialMap function codes and the trial-organization
 * settings. The remaining suppliers are then compared with the user's grant records in
 * er_trip_usergrant to find the ones not yet granted. syncData loads the bills once and then
 * pushes users either through field mappings (suppliers in userNewTripServers, followed by
 * newTripSyncApplyBill) or through an ITripService (followed by syncApplyBill). Several steps
 * block the calling thread with Thread.sleep before bills are sent, so one call can take 70
 * seconds or more for each supplier that succeeds.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.sdk.annotation.SdkDeprecated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>TripUserGrantUtils
 * 用户授权 工具类
 *
 */
public class TripUserGrantUtils {

    /**
     * Columns loaded for every grant record. judgeIsOpenPage, getNotGrantServers and syncData all
     * read grantservers from these records, so that column must stay in the list.
     */
    private static final String SELECT_PROPS = "grantuserno,grantusername,grantservers,grant,grantcontent,granttime,grantip,grantmodel,billstatus,grantuser";

    /**
     * Logger used by every sync step below; failures for each supplier are logged here rather than
     * thrown to the caller.
     */
    private static final Log logger = LogFactory.getLog(TripUserGrantUtils.class);

    /**
     * 试用对应情况
     */
    private static final Map<String, String> trialMap = Maps.newHashMapWithExpectedSize(8);

    static {
        // Keys are trial function codes that judgeTrial looks up in er_trialorg; values are
        // Supplier enum names that judgeTrial compares with each service's number field. For
        // example, a permitted didi_usergrant lets the service numbered DIDI through.
        trialMap.put("corp_usergrant", Supplier.XIECHENG.name());
        trialMap.put("didi_usergrant", Supplier.DIDI.name());
        trialMap.put("travelnoone_usergrant", Supplier.CHAILVYIHAO.name());
        trialMap.put("meituan_usergrant", Supplier.MEITUAN.name());
        trialMap.put("gaode_usergrant", Supplier.GAODE.name());
        trialMap.put("dtg_usergrant", Supplier.TONGCHENG.name());
        trialMap.put("ali_usergrant", Supplier.ALI.name());
        trialMap.put("qicheng_usergrant", Supplier.QICHENG.name());
        trialMap.put("meiya_usergrant", Supplier.MEIYA.name());
        // mt_usergrant maps to MEITUAN_NEW while meituan_usergrant maps to MEITUAN, so the two
        // suppliers are gated by separate trial functions.
        trialMap.put("mt_usergrant", Supplier.MEITUAN_NEW.name());
    }

    /**
     * 使用新版方式同步用户的商家
     */
    private static final String[] userNewTripServers = new String[]{Supplier.GAODE.name(), Supplier.TONGCHENG.name(), Supplier.ALI.name(),
            Supplier.QICHENG.name() ,Supplier.MEITUAN_NEW.name() ,Supplier.MEIYA.name()};

    private static final Logger log = LoggerFactory.getLogger(TripUserGrantUtils.class);

    /**
     * 通过用户编码集合 查询用户在service商家中的授权信息
     */
    public static DynamicObjectCollection queryUserGrantInfos(final List<String> userNos) {
        // Only records whose grant flag is "1" count, so a user whose record has any other grant
        // value is treated as not granted for that supplier.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("grantuserno", "in", userNos),
                new QFilter("grant", "=", "1")
        };

        return queryUserGrantInfosCach(qFilters);

    }

    /**
     * 批量查询用户授权实体
     */
    private static DynamicObjectCollection queryUserGrantInfosCach(QFilter[] qFilters){
        // loadFromCache returns the matching records keyed by primary key. Only the values are
        // copied into a new DynamicObjectCollection, which is what callers receive.
        Map<Object, DynamicObject> userGrantInfosCachMap = BusinessDataServiceHelper.loadFromCache(
                "er_trip_usergrant",
                SELECT_PROPS,
                qFilters);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // An empty result returns a new empty collection rather than null, so callers can test it
        // with CollectionUtils.isEmpty.
        if (userGrantInfosCachMap.isEmpty()) {
            return dynamicObjects;
        }
        Set<Map.Entry<Object, DynamicObject>> entries = userGrantInfosCachMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            dynamicObjects.add(entry.getValue());
        }
        return dynamicObjects;
    }

    /**
     * 通过商家 查询用户在service商家中的授权信息
     */
    public static DynamicObjectCollection queryUserGrantInfosByServer(final List<String> serverNumbers) {
        // Same lookup as queryUserGrantInfos, but the records are selected by supplier number,
        // across all users, instead of by user number.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("grantservers", "in", serverNumbers),
                new QFilter("grant", "=", "1")
        };

        return queryUserGrantInfosCach(qFilters);
    }

    /**
     * 判断是否需要打开授权页
     */
    public static boolean judgeIsOpenPage(DynamicObjectCollection enables) {
        // judgeTrial drops suppliers that the trial settings do not allow for the current user; if
        // none are left, no prompt is needed.
        List<DynamicObject> newEnables = judgeTrial(enables);
        if (CollectionUtils.isEmpty(newEnables)) {
            return Boolean.FALSE;
        }
        // 判断 service 是否开启授权后同步用户
        long auth = newEnables.stream()
                .filter(dynamicObject -> dynamicObject.getBoolean("authorizresyncuser"))
                .count();
        // Only suppliers with authorizresyncuser set ask for authorization before the user is
        // synced; if none of the filtered suppliers has it set, the page is not opened.
        if (auth == 0) {
            return false;
        }

        // A user with no grant record at all has granted none of the remaining suppliers, so the
        // page opens at once.
        DynamicObjectCollection dynamicObjects = queryUserGrantInfos(Collections.singletonList(getCurrentUserNo()));
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return Boolean.TRUE;
        }
        if (CollectionUtils.isEmpty(enables)) {
            return Boolean.FALSE;
        }
        // 获取授权了的service
        Set<String> grantServers = (Set) dynamicObjects.stream()
                .map(dynamicObject -> dynamicObject.
                        getString("grantservers"))
                .collect(Collectors.toSet());
        //获取 开启了授权页 同步的 service
        Set<String> servers = newEnables
                .stream()
                .map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
        // Computes the filtered supplier numbers minus the granted ones. For example, {XIECHENG,
        // DIDI} minus {DIDI} leaves {XIECHENG}, so true is returned; if every filtered supplier is
        // granted, the set is empty and the result is false. The set is built from all of
        // newEnables, not just the entries with authorizresyncuser set.
        servers.removeAll(grantServers);
        if (CollectionUtils.isEmpty(servers)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }


    /**
     * Builds the list of Supplier names that the current user may use, then keeps only the enables
     * whose number is in that list. A supplier is allowed when its trial function has an
     * er_trialorg record with enable off, when the function has no record at all, or when
     * TrialOrgServiceHelper grants the current user permission. Example: a disabled corp_usergrant
     * record keeps XIECHENG; an enabled didi_usergrant record with permission false drops DIDI; no
     * gaode_usergrant record keeps GAODE. Returns a new list, empty rather than null.
     */
    public static List<DynamicObject> judgeTrial(DynamicObjectCollection enables) {
        // tmpMap is the shared static map and is only read here. trialList is a copy of its keys,
        // so the removals below never change trialMap.
        Map<String, String> tmpMap = trialMap;
        List<String> trialList = new ArrayList<>(tmpMap.keySet());
        QFilter qB = new QFilter("function", "in", trialList);
        // 剔除是试用期的商家
        List<String> serverNameList = Lists.newArrayListWithCapacity(3);
        QFilter[] qFilters = {
                qB
        };
        // Loads every trial configuration for the mapped function codes. The function set below
        // records which codes have at least one record.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                "er_trialorg", "id,function, trialstyle, entryentity.trialorg,enable", qFilters);
        Set<Map.Entry<Object, DynamicObject>> functionMap = dynamicObjectMap.entrySet();
        // 存在的试用
        Set<String> function = functionMap.stream().map(en -> {
            DynamicObject value = en.getValue();
            return value.getString("function");
        }).collect(Collectors.toSet());
        for (Map.Entry<Object, DynamicObject> entry : functionMap) {
            DynamicObject value = entry.getValue();
            // A disabled record means no trial limit applies. Its code is removed from trialList
            // so it is not permission-checked, and its supplier is allowed directly.
            if (!value.getBoolean("enable")) {
                //未启用的不需要考虑是否试用期
                trialList.remove(value.getString("function"));
                //加入到开启列表
                String serverName = tmpMap.get(value.getString("function"));
                serverNameList.add(serverName);
            }
        }
        // Checks the codes still in trialList against the current user id. These are codes with an
        // enabled record plus codes with no record. Only entries whose value is true add their
        // supplier.
        Map<String, Boolean> permissionMap = TrialOrgServiceHelper.functionPermissionToUseNew(
                RequestContext.get().getCurrUserId(), trialList, false);
        Set<Map.Entry<String, Boolean>> entries = permissionMap.entrySet();
        for (Map.Entry<String, Boolean> entry : entries) {
            String key = entry.getKey();
            Boolean permit = entry.getValue();
            if (!permit) {
                continue;
            }
            String serverName = tmpMap.get(key);
            // 需要开启的商家
            serverNameList.add(serverName);

        }
        // 剩余的是未配置试用的功能
        trialList.removeAll(new ArrayList<>(function));
        for (String s : trialList) {
            String serverName = tmpMap.get(s);
            // 需要开启的商家
            serverNameList.add(serverName);
        }

        // 需要开启的 service
        List<DynamicObject> newEnables = enables.stream()
                .filter(dynamicObject -> serverNameList.
                        contains(dynamicObject.getString("number"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(newEnables)) {
            return new ArrayList<>();
        }
        return newEnables;
    }

    /**
     * 获取未授权的service
     */
    public static DynamicObjectCollection getNotGrantServers(final String serverNumber) {
        // Starts from the enabled suppliers that sync after authorization (only the one numbered
        // serverNumber when it is given) and removes every supplier the current user has a granted
        // record for. With no grant records the full list is returned. Unlike judgeIsOpenPage, no
        // trial filtering is applied here.
        DynamicObjectCollection servers = getServers(serverNumber);
        String number = getCurrentUserNo();
        DynamicObjectCollection tmpGrantServers = queryUserGrantInfos(Collections.singletonList(number));
        if (CollectionUtils.isEmpty(tmpGrantServers)) {
            return servers;
        }
        Set<String> grantServerNumbers = (Set) tmpGrantServers.stream()
                .map(dynamicObject -> dynamicObject.getString("grantservers")).collect(Collectors.toSet());

        servers.removeIf(next -> grantServerNumbers.contains(next.getString("number")));
        return servers;
    }

    /**
     * 获取当前登录人 编号
     *
     * @return obj 人员编号
     */
    public static String getCurrentUserNo() {
        // Maps the request context's user id to the bos_user number. queryUserGrantInfos matches
        // this number against grantuserno, so the grant lookups in this class depend on it.
        RequestContext context = RequestContext.get();
        // 获取用户ID
        long currUserId = context.getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                "number",
                new QFilter[]{new QFilter("id", "=", currUserId)});
        return user.getString("number");
    }

    /**
     * 校验service 是否启用了 授权校验
     *
     * @return -True 需要去校验及授权
     */
    private static boolean openPage(IFormView view, DynamicObjectCollection enables, boolean isPc, String server) {
        // The decision is returned as well as acted on, so checkServerAuth can report whether the
        // reminder form was shown.
        boolean openPage = judgeIsOpenPage(enables);
        if (openPage) {
            openRemindPage(view, isPc, server);
        }
        return openPage;
    }



    /**
     * Opens the reminder form modally and passes the supplier number in the custom param "server",
     * which getViewParamServer reads back from a FormShowParameter. No close callback is
     * registered, so the caller is not notified when the form closes.
     */
    public static void openRemindPage(IFormView view, boolean isPc, String server) {
        Map<String, Object> para = getFormIdParam(isPc);
        if (isPc) {
            // PC打开
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            view.showForm(showParameter);
        } else {
            // 移动端打开
            MobileFormShowParameter showParameter = (MobileFormShowParameter) MobileFormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            // Only the mobile form gets the open-style custom parameter that centers it; the PC
            // form uses the default modal placement.
            Map<String, String> m = new HashMap<>(1);
            m.put("position", "center");
            showParameter.getOpenStyle().setCustParam(m);
            view.showForm(showParameter);
        }
    }

    /**
     * Convenience overload that leaves controlKey null.
     */
    public static void openRemindPage(boolean callBack, IFormView view, boolean isPc, String server, IFormPlugin plugin, String loginExternalPlat) {
        openRemindPage(callBack, view, isPc, server, plugin, loginExternalPlat, null);
    }

    /**
     * Extended variant of the reminder form. It also passes controlKey, "continue" set to "false",
     * the external-platform login flag and the current view's applyBillId, and it can register a
     * close callback.
     */
    public static void openRemindPage(boolean callBack, IFormView view, boolean isPc, String server, IFormPlugin plugin, String loginExternalPlat, String key) {
        Map<String, Object> para = getFormIdParam(isPc);
        // getFormIdParam returns a new HashMap on every call, so adding controlKey, possibly null,
        // affects only this form.
        para.put("controlKey", key);
        if (isPc) {
            // PC打开
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            showParameter.setCustomParam("continue", "false");
            showParameter.setCustomParam("loginExternalPlatforms", loginExternalPlat);

            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            // applyBillId is copied from the current view's custom params map when the key is
            // present; otherwise the value comes from getCustomParam on the same show parameter.
            if (customParams.containsKey("applyBillId")) {
                showParameter.setCustomParam("applyBillId", customParams.get("applyBillId"));
            } else {
                showParameter.setCustomParam("applyBillId", formShowParameter.getCustomParam("applyBillId"));
            }
            // With callBack true, closing the reminder calls back plugin with the action id
            // "temp_jump", which the plugin matches in its close callback to react.
            if (callBack) {
                showParameter.setCloseCallBack(new CloseCallBack(plugin, "temp_jump"));
            }
            view.showForm(showParameter);
        } else {
            // 移动端打开
            MobileFormShowParameter showParameter = (MobileFormShowParameter) MobileFormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            showParameter.setCustomParam("continue", "false");
            showParameter.setCustomParam("loginExternalPlatforms", loginExternalPlat);

            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if (customParams.containsKey("applyBillId")) {
                showParameter.setCustomParam("applyBillId", customParams.get("applyBillId"));
            } else {
                showParameter.setCustomParam("applyBillId", formShowParameter.getCustomParam("applyBillId"));
            }
            if (callBack) {
                showParameter.setCloseCallBack(new CloseCallBack(plugin, "temp_jump"));
            }
            Map<String, String> m = new HashMap<>(1);
            m.put("position", "center");
            showParameter.getOpenStyle().setCustParam(m);
            view.showForm(showParameter);
        }
    }

    /**
     * Chooses the PC or mobile reminder form id. A new mutable map is returned on every call so
     * callers can add their own entries.
     */
    private static Map<String, Object> getFormIdParam(boolean isPc) {
        Map<String, Object> para = new HashMap<>();
        if (isPc) {
            para.put("formId", "er_serverauth_remind_pc");
        } else {
            para.put("formId", "er_serverauth_remind");
        }
        return para;
    }

    /**
     * 获取service
     *
     * @param serverNumber 服务商编号
     * @return service
     */
    public static DynamicObjectCollection getServers(String serverNumber) {
        // authorizresyncuser and enable must both be "1" in every case. A null or empty
        // serverNumber returns all such suppliers; otherwise only records with that number match.
        // The result is a new collection, empty when nothing matches.
        QFilter[] qFilters = null;
        if (StringUtils.isEmpty(serverNumber)) {
            qFilters = new QFilter[]{
                    new QFilter("authorizresyncuser", "=", "1"),
                    new QFilter("enable", "=", "1")
            };
        } else {
            qFilters = new QFilter[]{
                    new QFilter("authorizresyncuser", "=", "1"),
                    new QFilter("enable", "=", "1"),
                    new QFilter("number", "=", serverNumber)
            };
        }
        Map<Object, DynamicObject> enableServersMap = BusinessDataServiceHelper.loadFromCache(
                "er_biz_info",
                "number,authorizresyncuser,authroziedcontent,authroziedcontent_tag",
                qFilters);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (enableServersMap.isEmpty()) {
            return dynamicObjects;
        }
        Set<Map.Entry<Object, DynamicObject>> entries = enableServersMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            dynamicObjects.add(entry.getValue());
        }
        return dynamicObjects;
    }



    /**
     * 用户授权 校验当前登陆人授权信息
     *
     * @param serverNumber 服务商编号
     * @return 是否启用 并且 未授权
     */
    @SdkDeprecated
    public static boolean checkServerAuth(IFormView view, String serverNumber, boolean isPc) {
        // Returns true only when the reminder form was opened. A null view, or no enabled supplier
        // that syncs after authorization, returns false before any grant lookup.
        if (view == null) {
            return Boolean.FALSE;
        }
        DynamicObjectCollection enables = getServers(serverNumber);
        if (CollectionUtils.isEmpty(enables)) {
            // 没有service启用授权页
            return Boolean.FALSE;
        }
        // 需要判断 打开授权页/弹提示
        return openPage(view, enables, isPc, serverNumber);
    }


    /**
     * 需要同步数据到商家
     *
     * @param needDatas 需要同步的条目
     */
    public static void syncData(List<DynamicObject> needDatas, Object loginExternalPlats, Object billId) {
        // Bills are loaded once and shared by all suppliers. With billId, only that trip
        // application bill is loaded, whatever its status; otherwise the current user's trip
        // application bills with status E are loaded. Both queries sort by bizdate descending, so
        // element 0, the only one used later, is the newest.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] reqBills;
        if (billId != null) {
            reqBills
                    = BusinessDataServiceHelper.load("er_tripreqbill",
                    "id,bizdate,billno,org,company,billstatus",
                    new QFilter[]{new QFilter("id", "=", billId)}, "bizdate desc");
        } else {
            reqBills
                    = BusinessDataServiceHelper.load("er_tripreqbill",
                    "id,bizdate,billno,org,company,billstatus",
                    new QFilter[]{new QFilter("applier", "=", currUserId),new QFilter("billstatus","=","E")}, "bizdate desc");
        }
        QFilter qFilter = null;
        // 按参数确定用车申请单的单据状态过滤条件
        Object paramValue = ErCommonUtils.getEMParameter(RequestContext.get().getOrgId(), "syncvehiclebilltotrip");

        // The organization parameter syncvehiclebilltotrip sets the vehicle bill status filter:
        // "1" accepts E, B and C, while null, "0" or any other value accepts only E.
        if(Objects.isNull(paramValue) || "0".equals(paramValue.toString())){

            qFilter = new QFilter("billstatus", "=", "E");
        }else if("1".equals(paramValue.toString())){

            List<String> billStatusList = Lists.newArrayListWithCapacity(3);

            billStatusList.add("E");
            billStatusList.add("B");
            billStatusList.add("C");
            qFilter = new QFilter("billstatus", "in", billStatusList);
        }else{

            qFilter = new QFilter("billstatus","=","E");
        }
        // Loads the current user's daily vehicle bills, newest first. Only element 0 is ever
        // pushed.
        DynamicObject[] vehicleBills =

                BusinessDataServiceHelper.load("er_dailyvehiclebill",
                        "id,bizdate,billno,org,company",
                        new QFilter[]{new QFilter("applier", "=", currUserId),qFilter}, "bizdate desc");

        // standtripname maps Supplier names to the service names used by TripServiceFactory.
        // cTripResultCode keeps XIECHENG's user-sync result so its bill sync can run after the
        // loop.
        Map<String, String> standtripname = TripCommonUtil.getStandtripname();
        String cTripResultCode = "";
        for (DynamicObject dynamicObject : needDatas) {
            // Each grant record is handled in its own try block, so an exception for one supplier
            // is logged and the loop goes on with the next record.
            try {
                String server = dynamicObject.getString("grantservers");
                Map<String, Object> params = new HashMap<String, Object>(1);
                // Suppliers in userNewTripServers sync the user through field mappings, with a
                // qall filter on the current user id. The raw result goes to newTripSyncApplyBill,
                // which decides whether the sync succeeded and pushes the bills.
                if (Arrays.asList(userNewTripServers).contains(server)) {
                    QFilter qall = new QFilter("id", "=", currUserId);
                    params.put("qall", qall);
                    // GAODE has no continue, but each later check compares a different supplier
                    // name, so none of them runs for GAODE.
                    if (Supplier.GAODE.name().equals(server)) {
                        String fieldMappingNumber = "G_SyncUser_BatchUpsert";
                        Object list = GtripFieldMappingInvoke.syncUser(fieldMappingNumber, params);
                        newTripSyncApplyBill(list, server, reqBills, vehicleBills);
                    }
                    // TONGCHENG, ALI, QICHENG, MEITUAN_NEW and MEIYA each call
                    // TripCommonUtil.invoke on bos_user with their own sync-user mapping code.
                    if (Supplier.TONGCHENG.name().equals(server)) {
                        Object list = TripCommonUtil.invoke(Supplier.TONGCHENG.getValue(),
                                "bos_user", null, TripMappingNumber.DTG_SYNC_USER.getCode(), params);
                        newTripSyncApplyBill(list, server, reqBills, vehicleBills);
                        continue;
                    }
                    if (Supplier.ALI.name().equals(server)) {
                        Object list = TripCommonUtil.invoke(Supplier.ALI.getValue(),
                                "bos_user", null, TripMappingNumber.ALI_SYNC_USER.getCode(), params);
                        newTripSyncApplyBill(list, server, reqBills, vehicleBills);
                        continue;
                    }
                    if (Supplier.QICHENG.name().equals(server)) {
                        Object list = TripCommonUtil.invoke(Supplier.QICHENG.getValue(),
                                "bos_user", null, TripMappingNumber.Q_SYNC_USER.getCode(), params);
                        newTripSyncApplyBill(list, server, reqBills, vehicleBills);
                        continue;
                    }
                    if (Supplier.MEITUAN_NEW.name().equals(server)) {
                        Object list = TripCommonUtil.invoke(Supplier.MEITUAN_NEW.getValue(),
                                "bos_user", null, TripMappingNumber.MT_SYNC_USER.getCode(), params);
                        newTripSyncApplyBill(list, server, reqBills, vehicleBills);
                        continue;
                    }
                    if (Supplier.MEIYA.name().equals(server)){

                        Object list = TripCommonUtil.invoke(Supplier.MEIYA.getValue(),
                                "bos_user", null, TripMappingNumber.M_SYNC_USER.getCode(), params);
                        newTripSyncApplyBill(list, server, reqBills, vehicleBills);
                    }
                } else {
                    // Other suppliers go through the ITripService named in standtripname. The
                    // params carry a one-element list with the current user id and "didi" set to
                    // "1".
                    String tripServiceName = standtripname.get(server);
                    ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                    List<Long> list = new ArrayList<>(1);
                    list.add(currUserId);
                    params.put("userList", list);
                    params.put("didi", "1");
                    // 同步滴滴
                    if (Supplier.DIDI.name().equals(server)) {
                        // 未登录外部平台时同步人员
                        if (loginExternalPlats == null || "false".equals(loginExternalPlats.toString())) {
                            String resultCode = iTripService.synUserToTrip(params);
                            if (org.apache.commons.lang3.StringUtils.equals("200", resultCode)) {
                                try {
                                    logger.info("滴滴线程开始休眠");
                                    Thread.sleep(7000); //(毫秒)
                                    logger.info("滴滴线程休眠结束");
                                } catch (InterruptedException e) {
                                    logger.error("滴滴 线程休眠异常:", e);
                                }
                                syncApplyBill(reqBills, vehicleBills, iTripService, server);
                            }
                        }
                    } else {
                        // For any other supplier a "200" result triggers the bill push: XIECHENG's
                        // push is deferred by saving the code, and every other supplier pushes at
                        // once.
                        String resultCode = iTripService.synUserToTrip(params);
                        // 携程延后同步申请单，其余商家立即同步
                        if (org.apache.commons.lang3.StringUtils.equals("200", resultCode)) {
                            if (Supplier.XIECHENG.name().equals(server)) {
                                cTripResultCode = resultCode;
                            }else{
                                syncApplyBill(reqBills, vehicleBills, iTripService, server);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("授权同步后 同步失败:", ex);
            }
        }
        // exist is true when any grant record in needDatas is for XIECHENG; it is checked together
        // with the saved result code.
        boolean exist =  needDatas.stream().anyMatch(dynamicObject -> dynamicObject.getString("grantservers").equals(Supplier.XIECHENG.name()));
        logger.info("当前携程是否启用:{}",exist);
        logger.info("当前返回码:{}",cTripResultCode);
        // When XIECHENG's user sync returned "200", the thread waits 1000*70 ms = 70 s once, then
        // pushes XIECHENG's newest bills and then the budget of the trip application bill. This
        // runs after every other supplier has been handled, so this wait delays only the return of
        // syncData.
        if(StringUtils.isNotEmpty(cTripResultCode) && org.apache.commons.lang3.StringUtils.equals("200", cTripResultCode)&& exist){
            try {
                logger.info("线程开始休眠");
                Thread.sleep(1000*70); //(毫秒)
                logger.info("线程休眠结束");
            } catch (InterruptedException e) {
                logger.error("线程休眠异常:", e);
            }
            syncApplyBill(reqBills, vehicleBills,
                    TripServiceFactory.getTripService(standtripname.get(Supplier.XIECHENG.name())),
                    Supplier.XIECHENG.name());
                syncCTripBudget(reqBills);
        }

    }


    /**
     * Acts only when list is a List whose first map holds "data" as an ArrayList whose first
     * element is a JSONObject; any other shape does nothing. On a success reported by the
     * supplier, it waits 70 s and then pushes the newest trip application bill and the newest
     * vehicle bill, each gated by checkIsNeedBill.
     */
    private static void newTripSyncApplyBill( Object list, String server, DynamicObject[] reqBills, DynamicObject[] vehicleBills) {
        if (list instanceof List) {
            List<Map<String ,Object>> ls = (List) list;
            if (ls.size() > 0) {
                Map<String ,Object> result = ls.get(0) ;
                if(null != result && result.containsKey("data") && result.get("data") instanceof ArrayList) {
                    Object data = result.get("data");
                    ArrayList returnData = (ArrayList) data;
                    if (returnData.size() > 0 && returnData.get(0) instanceof JSONObject) {
                        Object obj = returnData.get(0);
                        JSONObject returnJson = (JSONObject)obj;
                        String resultKey = "";
                        Boolean resultStatus = Boolean.FALSE;
                        // GAODE reports success in "result" and TONGCHENG and ALI in "success",
                        // read with Boolean.parseBoolean, so only the text true in any letter case
                        // counts. For the other suppliers resultKey stays empty and resultStatus
                        // carries the outcome.
                        if (Supplier.GAODE.name().equals(server)) {
                            resultKey = "result";
                        }else if (Supplier.TONGCHENG.name().equals(server) || Supplier.ALI.name().equals(server)) {
                            resultKey = "success";
                        } else {
                            if(Supplier.MEIYA.name().equals(server)){
                                // MEIYA succeeds on code "10000"; QICHENG needs code "200" both
                                // outside and in the first data entry; MEITUAN_NEW needs status
                                // "0" and result "1" in the first data entry.
                                if ("10000".equals(returnJson.getString("code"))) {
                                    resultStatus = Boolean.TRUE;
                                }
                            }else if(Supplier.QICHENG.name().equals(server)){
                                if ("200".equals(returnJson.getString("code"))) {
                                    JSONArray data1 = returnJson.getJSONArray("data");
                                    if (data1 != null && !data1.isEmpty()) {
                                        if ("200".equals(data1.getJSONObject(0).getString("code"))) {
                                            resultStatus = Boolean.TRUE;
                                        }
                                    }
                                }
                            }else if(Supplier.MEITUAN_NEW.name().equals(server)) {
                                if ("0".equals(returnJson.getString("status")) ) {
                                    JSONArray data1 = returnJson.getJSONArray("data");
                                    if (data1 != null && !data1.isEmpty()) {
                                        if ("1".equals(data1.getJSONObject(0).getString("result"))) {
                                            resultStatus = Boolean.TRUE;
                                        }
                                    }
                                }
                            }
                        }
                        String returnResult = returnJson.getString(resultKey);
                        if ((StringUtils.isNotEmpty(returnResult) && Boolean.parseBoolean(returnResult) ) || resultStatus) {
                            try {
                                logger.info("字段映射 申请单同步 线程开始休眠");
                                // The wait is 1000 * 70 ms = 70 s and happens once for each
                                // supplier that succeeds, so it delays every grant record that
                                // syncData handles after this one.
                                Thread.sleep(1000 * 70); //(毫秒)
                                logger.info("字段映射 申请单同步  线程休眠结束");
                            } catch (InterruptedException e) {
                                logger.error("字段映射 申请单同步  线程休眠异常:", e);
                            }
                            //获取组织
                            if (reqBills != null && reqBills.length > 0) {
                                HashMap<String, Object> reqParams = Maps.newHashMapWithExpectedSize(4);
                                DynamicObject reqBill = reqBills[0];
                                reqParams.put("id", String.valueOf(reqBill.getLong("id")));
                                reqParams.put("billno", reqBill.getString("billno"));
                                reqParams.put("status", "1");
                                Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
                                // A missing org or company is passed as id 0. checkIsNeedBill then
                                // decides, per supplier and bill type, whether the bill is pushed
                                // at all.
                                orgIdAndCompanyIdMap.put("orgId", reqBill.getDynamicObject("org") == null ? 0 : reqBill.getDynamicObject("org").getLong("id"));
                                orgIdAndCompanyIdMap.put("companyId", reqBill.getDynamicObject("company") == null ? 0 : reqBill.getDynamicObject("company").getLong("id"));

                                Boolean isContinue = Boolean.TRUE;
                                if(!TripCommonUtil.checkIsNeedBill(server,orgIdAndCompanyIdMap,"er_tripreqbill")){
                                    logger.info("当前服务商{}不满足服务商设置申请单同步分录",server);
                                    isContinue = Boolean.FALSE;
                                }
                                if(isContinue){
                                    // GAODE uses syncReqBill and TONGCHENG, ALI and QICHENG use
                                    // invoke on er_tripreqbill with no mapping code. MEITUAN_NEW
                                    // matches no branch, so it pushes no trip application bill
                                    // here.
                                    if (Supplier.GAODE.name().equals(server)) {
                                        GtripFieldMappingInvoke.syncReqBill(null,"1",reqParams);

                                    } else if (Supplier.TONGCHENG.name().equals(server) || Supplier.ALI.name().equals(server) || Supplier.QICHENG.name().equals(server)) {
                                        TripCommonUtil.invoke(server, "er_tripreqbill", null, null, reqParams);
                                    } else {
                                        if(Supplier.MEIYA.name().equals(server)) {
                                            // For MEIYA, the local cache entries mark the action
                                            // as a submit of er_tripreqbill before reqPush. The
                                            // return that follows means MEIYA never reaches the
                                            // vehicle bill step.
                                            ActionLocalCache localCache = ActionLocalCache.get();
                                            localCache.put("SyncReq.operationType", "submit");
                                            localCache.put("SyncReq.billType", "er_tripreqbill");
                                            TripCommonUtil.reqPush(reqBill.getString("billno"), String.valueOf(reqBill.getLong("id")), server, "");
                                            return;
                                        }
                                    }

                                }

                            }
                            // Runs even when there is no trip application bill or checkIsNeedBill
                            // refused it. Only GAODE and TONGCHENG push a vehicle bill; a refusal
                            // from checkIsNeedBill ends the method.
                            if (vehicleBills != null && vehicleBills.length > 0) {
                                DynamicObject vehicleBill = vehicleBills[0];
                                HashMap<String, Object> vehicleParams = Maps.newHashMapWithExpectedSize(4);
                                vehicleParams.put("id", String.valueOf(vehicleBill.getLong("id")));
                                vehicleParams.put("billno", vehicleBill.getString("billno"));
                                vehicleParams.put("status", "1");
                                Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
                                orgIdAndCompanyIdMap.put("orgId", vehicleBill.getDynamicObject("org") == null ? 0 : vehicleBill.getDynamicObject("org").getLong("id"));
                                orgIdAndCompanyIdMap.put("companyId", vehicleBill.getDynamicObject("company") == null ? 0 : vehicleBill.getDynamicObject("company").getLong("id"));
                                if(!TripCommonUtil.checkIsNeedBill(server,orgIdAndCompanyIdMap,"er_dailyvehiclebill")){
                                    logger.info("不满足服务商申请单同步分录的设置");
                                    return;
                                }
                                if (Supplier.GAODE.name().equals(server)) {
                                    GtripFieldMappingInvoke.syncDailyVehicleBill(null,"1",vehicleParams);


                                } else if (Supplier.TONGCHENG.name().equals(server)) {
                                    TripCommonUtil.invoke(server, "er_dailyvehiclebill", null,TripMappingNumber.DTG_SYNC_VEHICLE.getCode(), vehicleParams);
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Pushes the newest trip application bill and the newest vehicle bill through iTripService,
     * each only when checkIsNeedBill allows it for this supplier. Separate try blocks mean a
     * failed trip bill push still lets the vehicle bill be tried. A null or empty array skips that
     * bill.
     */
    private static void syncApplyBill( DynamicObject[] reqBills, DynamicObject[] vehicleBills,
                                       ITripService iTripService, String server) {
        try {
            // 同步 行程申请单
            if (reqBills == null || reqBills.length == 0) {
            } else {
                DynamicObject reqBill = reqBills[0];
                Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
                orgIdAndCompanyIdMap.put("orgId", reqBill.getDynamicObject("org") == null ? 0 : reqBill.getDynamicObject("org").getLong("id"));
                orgIdAndCompanyIdMap.put("companyId",reqBill.getDynamicObject("company") == null ? 0 : reqBill.getDynamicObject("company").getLong("id"));
                // Org and company ids fall back to 0 when the bill has none, as in
                // newTripSyncApplyBill.
                if(TripCommonUtil.checkIsNeedBill(server,orgIdAndCompanyIdMap,"er_tripreqbill")){
                    logger.info("满足申请单同步分录设置");
                    iTripService.synReqbillToTrip(ErCommonUtils.getPk(reqBill), "1");
                }
            }
        } catch (Exception e) {
            logger.error("同步出差申请单失败:", e);
        }

        try {
            // 同步用车申请单
            if (vehicleBills == null || vehicleBills.length == 0) {
            } else {
                DynamicObject vehicleBill = vehicleBills[0];
                Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
                orgIdAndCompanyIdMap.put("orgId", vehicleBill.getDynamicObject("org") == null ? 0 : vehicleBill.getDynamicObject("org").getLong("id"));
                orgIdAndCompanyIdMap.put("companyId",vehicleBill.getDynamicObject("company") == null ? 0 : vehicleBill.getDynamicObject("company").getLong("id"));
                if(TripCommonUtil.checkIsNeedBill(server,orgIdAndCompanyIdMap,"er_dailyvehiclebill")){
                    iTripService.synDilyVehicleToTrip(ErCommonUtils.getPk(vehicleBill), "1");
                }else{
                    logger.info("不满足服务商申请单同步分录的设置");
                    return;
                }
            }
        } catch (Exception e) {
            logger.error("同步用车申请单失败:", e);
        }
    }


    /**
     * 获取页面参数中的提供商(server)字段值
     */
    public static String getViewParamServer(FormShowParameter formShowParameter) {
        // Returns an empty string when "server" is missing or its text is empty. toString is used,
        // so a value of any type is accepted.
        Object server = formShowParameter.getCustomParam("server");
        String serverStr = "";
        if (server != null && StringUtils.isNotEmpty(server.toString())) {//服务商
            serverStr = server.toString();
        }
        return serverStr;
    }

    /**
     * 同步携程预算
     */
    private static void syncCTripBudget(DynamicObject[] reqBills) {
        // Called only from syncData, after XIECHENG's bills are pushed. It sends the budget of the
        // newest trip application bill to XIECHENG, and any exception is logged rather than passed
        // up.
        try {
            if (reqBills == null || reqBills.length == 0) {
            } else {
                DynamicObject reqBill = reqBills[0];
                TripCommonUtil.tripBudgetPush(ErCommonUtils.getPk(reqBill), reqBill.getString("billno"),Supplier.XIECHENG.name(),"1");
            }
        } catch (Exception e) {
            logger.error("同步携程预算失败:", e);
        }
    }
}

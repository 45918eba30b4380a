/*
 * Turns platform user records into employee payloads for the supplier returned by supplier(), then
 * pushes them to that supplier's HTTP endpoints. Data enters through getInnerData, which picks a
 * full or incremental query and reduces each user's change rows to the latest one. It then builds
 * one JSON object per user, stored under the key staffUniversalHandle. convert drops users who
 * have not granted access to the supplier and records their numbers for logging, and
 * batPushProcess posts each keyed array to the URL that matches its key. In the newer incremental
 * path, setUserRelateDataAndPutCache must run before buildNewMapNew, because the builder reads the
 * part-time department list it stores in the per-trace ActionLocalCache.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.ReimburseLevelContext;
import kd.fi.er.business.trip.service.function.AbstractUserInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.SyncUserTypeEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.UserHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 云平台--差旅一号下人员同步
 */
public class TTripUserInvoke extends AbstractUserInvoke {
    /**
     * Shared by all instances; used for the deletion, disable and org-lookup failure messages
     * below.
     */
    private static Log logger = LogFactory.getLog(TTripUserInvoke.class);

    @Override
    protected String supplier() {
        // This enum name is the key for every supplier configuration read, grant lookup and
        // er_biz_info match in this class.
        return Supplier.CHAILVYIHAO.name();
    }

    /**
     * Unpaged entry point: reads the last people-sync stamp and queries page 1 with a page size of
     * 1000000, passing a null options map.
     */
    @Override
    protected Object getInnerData() {
        // The er_biz_info row is matched by number equal to the supplier name; its
        // lastsyncpeopletamp value decides between full and incremental sync in queryChangeInfo.
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncpeopletamp", new QFilter[]{(new QFilter("number", "=", this.supplier()))});
        lastSyncPeopleTamp = bizInfoObject.getString("lastsyncpeopletamp");
        return queryChangeInfo(lastSyncPeopleTamp, 1, 1000000, null);
    }

    /**
     * Paged entry point; the options map can also carry the deleteflag marker, which
     * queryChangeInfoNew uses to pick its path.
     */
    @Override
    protected Object getInnerData(String changeTime, Integer pageIndex, Integer pageSize, Map map) {
        return queryChangeInfoNew(changeTime, pageIndex, pageSize, map);
    }

    /**
     * Chooses the data source by sync type. SYNC_BY_USER always takes the full list and
     * SYNC_BY_ORG always takes the time-based change list. Any other type takes the full list only
     * when changeTime converts to the initial time, and otherwise takes the change list. Each
     * branch replaces the empty map created below.
     */
    private Map<String, JSONArray> queryChangeInfo(String changeTime, Integer pageIndex, Integer pageSize, Map<String, Object> map) {

        Map<String, JSONArray> returnMap = Maps.newHashMapWithExpectedSize(16);

        SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(map);

        if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER) {
            returnMap = getAllUserInfos(pageIndex, pageSize,map);
        } else if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_ORG) {
            returnMap = getChangedUserMap(changeTime, pageIndex, pageSize,map);
        } else {
            // 判断上一次增量变更时间是否为空
            if (TripCommonUtil.isInitTime(TripCommonUtil.convertToDate(changeTime))) {
                // 全量同步人员
                returnMap = getAllUserInfos(pageIndex, pageSize,map);
            } else {
                // 差旅集成，人员同步增量
                returnMap = getChangedUserMap(changeTime, pageIndex, pageSize,map);
            }

        }
        return returnMap;
    }

    /**
     * Makes the same three-way choice as queryChangeInfo, but only when an options map is given
     * and has no deleteflag value. A null map, or one carrying deleteflag, goes to
     * getChangedUserMapNew instead. Example: the map {deleteflag: true} skips the sync-type check
     * entirely.
     */
    private Map<String, JSONArray> queryChangeInfoNew(String changeTime,
                                                      Integer pageIndex,
                                                      Integer pageSize,
                                                      Map<String, Object> map) {

        Map<String, JSONArray> returnMap = Maps.newHashMapWithExpectedSize(16);
        if (map != null && null == map.get("deleteflag")) {

            //差旅集成调用
            SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(map);
            if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER) {
                returnMap = getAllUserInfos(pageIndex, pageSize,map);
            } else if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_ORG) {
                returnMap = getChangedUserMap(changeTime, pageIndex, pageSize,map);
            } else {
                // 判断上一次增量变更时间是否为空
                if (TripCommonUtil.isInitTime(TripCommonUtil.convertToDate(changeTime))) {
                    // 全量同步人员
                    returnMap = getAllUserInfos(pageIndex, pageSize,map);
                } else {
                    // 差旅集成，人员同步增量
                    returnMap = getChangedUserMap(changeTime, pageIndex, pageSize,map);
                }

            }

        } else {
            if (map == null) {
                // A null map is replaced before it is handed to UserHelper.getUserInfosByTimeNew.
                map = new HashMap<>();
            }
            returnMap = getChangedUserMapNew(changeTime, pageIndex, pageSize,map);
        }
        return returnMap;
    }


    /**
     * Builds payloads for the full user list from UserHelper.getAllUserChangeInfos. Unlike the
     * incremental paths, it does not return null; an empty list yields an empty
     * staffUniversalHandle array.
     */
    private Map<String, JSONArray> getAllUserInfos(Integer pageIndex, Integer pageSize,Map<String, Object> map) {
        // 差旅提供当前服务商的orgId用于请求，这里直接取前端配置
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        // The orationid value becomes outCompanyID, and reservedfield5 becomes systemID, in every
        // payload built from this call.
        String companyId = supplierMap.get("orationid");
        String companyName = supplierMap.get("reservedfield1");
        String systemID = supplierMap.get("reservedfield5");

        //查询需要同步的公司下的人员
        List<Map<String, Object>> dosAlls = UserHelper.getAllUserChangeInfos(pageIndex, pageSize,map);

        //获取需要同步人员的差标信息
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevel(dosAlls.stream().map(e -> Long.parseLong((String) e.get("id"))).collect(Collectors.toSet()));

        Map<String, JSONArray> dataMap = new HashMap<>();
        JSONArray newList = new JSONArray();
        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        // Groups rows by user id and keeps, per user, the row with the latest changetime. Example:
        // rows for id 7 at 09:00 and 11:00 leave only the 11:00 row, so each user contributes one
        // payload.
        dosAlls.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach((key, valueList) -> maxTimeUserChangeInfos.add(valueList.stream().filter(v -> v.get("changetime") != null).max(Comparator.comparing(v -> (java.util.Date) v.get("changetime"))).get()));
        // Ascending by the text form of changetime, so payload order follows that string order
        // rather than the grouping map's order.
        sortList(maxTimeUserChangeInfos);
        //newList 中装载编码和部门都不为空的人员
        maxTimeUserChangeInfos.stream().filter(userDo -> userDo.get("number") != null && (userDo.get("dptId") != null)).forEach(userDo -> {
            // A blank gender or "2" maps to "0", and every other value maps to "1". The position
            // name is looked up in reimburseLevelMap by user id and is null when the user has no
            // level. Users without a number or department were filtered out just above.
            buildNewMap(newList, userDo.get("number"), userDo.get("name"), userDo.get("phone"), userDo.get("email"), userDo.get("dptId"), userDo.get("dpt"), companyId, companyName, systemID, reimburseLevelMap.get(Long.valueOf(String.valueOf(userDo.get("id")))), (StringUtils.isBlank((String) userDo.get("gender")) || "2".equals(userDo.get("gender"))) ? "0" : "1",
                    (String) userDo.get("type"), (String) userDo.get("country"), userDo.get("supernumber"));
        });
        dataMap.put("staffUniversalHandle", newList);
        return dataMap;
    }

    /**
     * Newer incremental path, reduced by modifytime instead of changetime. It returns null, not an
     * empty map, when the time query finds no rows, so callers must handle null. Levels and base
     * org data are looked up from all raw rows, while payloads are built only from the latest row
     * of each user.
     */
    private Map<String, JSONArray> getChangedUserMapNew(String changeTime, Integer pageIndex, Integer pageSize, Map<String, Object> paramMap) {
        // changeTime is parsed with DateUtils.parseDate; the options map is passed through
        // unchanged.
        List<Map<String, Object>> userChangeInfos = UserHelper.getUserInfosByTimeNew(pageIndex, pageSize, DateUtils.parseDate(changeTime),paramMap);

        if (userChangeInfos == null || userChangeInfos.size() < 1) {
            return null;
        } else {
            // 差旅提供当前服务商的orgId用于请求，这里直接取前端配置
            Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
            String companyId = supplierMap.get("orationid");
            String companyName = supplierMap.get("reservedfield1");
            String systemID = supplierMap.get("reservedfield5");

            Map<String, JSONArray> dataMap = new HashMap<>();
            JSONArray newList = new JSONArray();

            List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
            // Keeps the row with the latest modifytime for each user id. A user whose rows all
            // lack modifytime gets no payload, because ifPresent adds nothing.
            userChangeInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach((key, valueList) -> valueList.stream().filter(v -> v.get("modifytime") != null).max(Comparator.comparing(v -> (java.util.Date) v.get("modifytime"))).ifPresent(maxTimeUserChangeInfos::add));
            // Sorted by the text form of modifytime, the same rule sortList applies to changetime.
            maxTimeUserChangeInfos.sort(Comparator.comparing(t -> String.valueOf(t.get("modifytime"))));
            // 1. 获取差旅标准
            Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNew(userChangeInfos);

            //设置user的基础数据
            //2. 获取部门、公司及成本中心信息
            Map<Long, Map<String, Object>> userDDeptMap = setBaseDataInfoNew(userChangeInfos);
            // Must run before the loop below, because it stores each user's part-time departments
            // in the per-trace cache that buildNewMapNew reads. When the
            // ttrip_staff_all_department setting is not 1, it stores nothing here.
            setUserRelateDataAndPutCache(maxTimeUserChangeInfos);

            // Users without a number get no payload; buildNewMapNew appends one object to newList
            // for each remaining user.
            maxTimeUserChangeInfos.stream().filter(userChangeDO -> userChangeDO.get("number") != null).collect(Collectors.toList()).forEach(userChangeDO -> {
                this.buildNewMapNew(newList, companyId, systemID, reimburseLevelMap, userChangeDO, userDDeptMap);
            });
            dataMap.put("staffUniversalHandle", newList);
            return dataMap;
        }
    }

    /**
     * Builds one payload from a change row: staffInfoTo with status, loginVoucherInfo, and a
     * deptInfoList whose last entry is the primary department. It also adds a top-level
     * positionName and a baseDataInfo entry taken from userDDeptMap. Both lookup maps are keyed by
     * the row's id parsed as Long.
     */
    private void buildNewMapNew(JSONArray newList,
                                String companyId,
                                String systemID,
                                Map<Long, String> reimburseLevelMap,
                                Map<String, Object> userChangeDO,
                                Map<Long, Map<String, Object>> userDDeptMap) {
        Object number = userChangeDO.get("number");
        Object name = userChangeDO.get("name");
        Object phone = userChangeDO.get("phone");
        Object dptId = userChangeDO.get("dptId");
        Object dptname = userChangeDO.get("dptName");
        Object dptNumber = userChangeDO.get("dptNumber");
        // A missing gender key reads as empty text. Blank or "2" becomes "0" below, while any
        // other value is sent unchanged, unlike getAllUserInfos, which turns every other value
        // into "1".
        String userGender =
                userChangeDO.getOrDefault("gender", "").toString();
        String country = (String) userChangeDO.get("country");
        if (StringUtils.isBlank(userGender) || "2".equals(userGender)) {
            userGender = "0";
        }
        // 个人基础信息（StaffInfo）
        JSONObject newObj = new JSONObject();
        JSONObject createUserStaffInfo = new JSONObject();
        // 外部公司ID
        createUserStaffInfo.put("outCompanyID", companyId);
        // 外部员工ID
        createUserStaffInfo.put("empID", number);

        // 直属上级员工ID
        int intValue = TripSyncConfigUtil.getIntValue("trip_Superior", 0, Arrays.asList(0, 1));
        // The leader's employee number is sent only when the trip_Superior setting is 1; a null
        // supernumber is sent as empty text so the field is still present.
        if (intValue == 1) {
            createUserStaffInfo.put("leaderEmpID", (userChangeDO.get("supernumber") == null) ? "" : userChangeDO.get("supernumber"));
        }

        // 员工姓名
        createUserStaffInfo.put("name", name);
        // 手机号码 国际区号:手机号码
        createUserStaffInfo.put("phone", phone);
        // 性别
        createUserStaffInfo.put("gender", userGender);
        //公司组织下的人员新增, 启用和离职状态, 默认启用
        createUserStaffInfo.put("empStatus", "1");
        //删除
        if (userChangeDO.get("deleteflag") != null && (boolean) userChangeDO.get("deleteflag")) {
            // Deletion takes precedence over the enable checks: a row with deleteflag true is sent
            // with empStatus 0, whatever its enable or isforbidden values.
            createUserStaffInfo.put("empStatus", "0");
            logger.info("差旅一号，商旅集成，人员删除：{}:{}", userChangeDO.get("number"), userChangeDO.get("deleteflag"));
        } else {
            //禁用
            if ((null != userChangeDO.get("enable") && "0".equals(userChangeDO.get("enable").toString())) || (null != userChangeDO.get("isforbidden") && "true".equals(userChangeDO.get("isforbidden").toString()))) {
                // Either enable equal to "0" or isforbidden equal to "true", both compared as
                // text, sets empStatus to 0; both fields are logged for tracing.
                logger.info("差旅一号，商旅集成，人员禁用：{}:{},{}", userChangeDO.get("number"), userChangeDO.get("enable"), userChangeDO.get("isforbidden"));
                createUserStaffInfo.put("empStatus", "0");
            }
        }
        // 人员国籍
        createUserStaffInfo.put("nationality", country);
        // 部门信息（DeptInfoList）-- 部门和职位信息(子集合)
        JSONArray deptInfoArray = new JSONArray();
        // The primary department entry; it is added to deptInfoArray last, after any part-time
        // entries from the cache.
        JSONObject deptInfoList = new JSONObject();
        // 外部部门ID
        deptInfoList.put("outDeptNO", dptId);
        deptInfoList.put("deptName", dptname);
        // The key is the request trace id plus the method name, which is the same key
        // setUserRelateDataAndPutCache writes, so only data stored under this trace is seen.
        Object cache = ActionLocalCache.get().get(RequestContext.get().getTraceId() + "setUserRelateDataAndPutCache");
        // 职位名称（PositionName）
        String reimburseName = reimburseLevelMap.get(Long.valueOf(String.valueOf(userChangeDO.get("id"))));

        // Without a cache entry, the primary department carries no positionInfo, and the level
        // name appears only in the top-level positionName.
        if (cache != null) {
            // 设置职位名称
            if (StringUtils.isNotEmpty(reimburseName)) {
                JSONObject positionJson = new JSONObject();
                positionJson.put("positionName", reimburseName);
                deptInfoList.put("positionInfo", positionJson);
            }

            Map<String, List<ThreeTuple<Long, String, String>>> userAndRelateDataMap = (Map) cache;
            // Looked up by the employee number's text; a user with no part-time rows gets no extra
            // entries. Example: the cache {"E1": [(10, D10, L1)]} adds {outDeptNO 10, deptName
            // D10, positionInfo {positionName L1}} ahead of the primary entry.
            List<ThreeTuple<Long, String, String>> userData = userAndRelateDataMap.get(number.toString());
            if (null != userData) {
                for (ThreeTuple<Long, String, String> userDatum : userData) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("outDeptNO", userDatum.item1);
                    jsonObject.put("deptName", userDatum.item2);
                    // Part-time entries without a level name omit positionInfo instead of sending
                    // an empty name.
                    if (!StringUtils.isEmpty(userDatum.item3)) {
                        JSONObject innerPositionJson = new JSONObject();
                        innerPositionJson.put("positionName", userDatum.item3);
                        jsonObject.put("positionInfo", innerPositionJson);
                    }
                    deptInfoArray.add(jsonObject);
                }
            }

        }
        // Added whether or not the cache exists, so the array always holds at least the primary
        // department.
        deptInfoArray.add(deptInfoList);

        // 登录标识（LoginVoucherInfo）
        JSONObject loginVoucherInfo = new JSONObject();
        loginVoucherInfo.put("empID", number);
        loginVoucherInfo.put("systemID", systemID);

        newObj.put("loginVoucherInfo", loginVoucherInfo);
        newObj.put("staffInfoTo", createUserStaffInfo);
        newObj.put("deptInfoList", deptInfoArray);

        // 设置baseData

        newObj.put("positionName", reimburseName);
        JSONObject baseDataInfo = new JSONObject();
        JSONArray baseDataInfoDetail = new JSONArray();
        // Base data comes from setBaseDataInfoNew's map; if the id is missing there, the list
        // holds a single null element.
        baseDataInfoDetail.add(userDDeptMap.get(Long.valueOf(String.valueOf(userChangeDO.get("id")))));
        baseDataInfo.put("baseDataList", baseDataInfoDetail);
        newObj.put("baseDataInfo", baseDataInfo);
        newList.add(newObj);
    }

    /**
     * Older incremental path keyed on changetime; it returns null when the time query finds no
     * rows. Levels and genders are loaded once for the set of all user ids, and each user's latest
     * row becomes a payload through buildNewMap.
     */
    private Map<String, JSONArray> getChangedUserMap(String changeTime, Integer pageIndex, Integer pageSize,Map<String, Object> paramMap) {
        List<Map<String, Object>> userChangeInfos = UserHelper.getUserChangeInfosByTime(pageIndex, pageSize, DateUtils.parseDate(changeTime),paramMap);
        if (userChangeInfos == null || userChangeInfos.size() < 1) {
            return null;
        } else {
            // Duplicate ids from repeated change rows collapse here, so each of the two batch
            // lookups below queries each user once.
            Set<Long> userIDSet = new HashSet<>(userChangeInfos.size());
            for (int i = 0; i < userChangeInfos.size(); i++) {
                Map<String, Object> map = userChangeInfos.get(i);
                userIDSet.add(Long.valueOf(map.get("id").toString()));
            }

            // 获取员工对应的差标信息
            Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevel(userIDSet);
            // Gender comes from the stored user record, not from the change row; users missing
            // from bos_user get a null gender.
            Map<Long, String> userGenderMap = getUserGender(userIDSet);
            // 差旅提供当前服务商的orgId用于请求，这里直接取前端配置
            Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
            String companyId = supplierMap.get("orationid");
            String companyName = supplierMap.get("reservedfield1");
            String systemID = supplierMap.get("reservedfield5");
            Map<String, JSONArray> dataMap = new HashMap<>();
            JSONArray newList = new JSONArray();
            List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();

            // Same latest-changetime reduction per user id as in getAllUserInfos.
            userChangeInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach((key, valueList) -> maxTimeUserChangeInfos.add(valueList.stream().filter(v -> v.get("changetime") != null).max(Comparator.comparing(v -> (java.util.Date) v.get("changetime"))).get()));
            sortList(maxTimeUserChangeInfos);
            // Only the number is required here; a null department is still sent, whereas the full
            // path also requires dptId.
            maxTimeUserChangeInfos.stream().filter(userChangeDO -> userChangeDO.get("number") != null).collect(Collectors.toList()).forEach(userChangeDO -> {
                this.buildNewMap(newList, userChangeDO.get("number"), userChangeDO.get("name"), userChangeDO.get("phone"), userChangeDO.get("email"), userChangeDO.get("dptId"), userChangeDO.get("dpt"), companyId, companyName, systemID, reimburseLevelMap.get(Long.valueOf(String.valueOf(userChangeDO.get("id")))), userGenderMap.get(Long.valueOf(String.valueOf(userChangeDO.get("id")))), (String) userChangeDO.get("type"), (String) userChangeDO.get("country"), userChangeDO.get("supernumber"));
            });

            dataMap.put("staffUniversalHandle", newList);
            return dataMap;
        }
    }

    /**
     * Builds one payload with a single department entry, where the status depends on the change
     * type. baseDataInfo is filled by setBaseDataInfo, which runs several database loads per user.
     */
    private void buildNewMap(JSONArray newList, Object number, Object name, Object phone, Object email, Object dptId, Object dptname, String companyId, String companyName, String systemID, String reimburseleveName, String userGender, String type, String country, Object superNumber) {
        // 个人基础信息（StaffInfo）
        JSONObject newObj = new JSONObject();
        JSONObject createUserStaffInfo = new JSONObject();
        // 外部公司ID
        createUserStaffInfo.put("outCompanyID", companyId);
        // 外部员工ID
        createUserStaffInfo.put("empID", number);

        // 直属上级员工ID
        int intValue = TripSyncConfigUtil.getIntValue("trip_Superior", 0, Arrays.asList(0, 1));
        // Same trip_Superior rule as in buildNewMapNew.
        if (intValue == 1) {
            createUserStaffInfo.put("leaderEmpID", (superNumber == null) ? "" : superNumber);
        }

        // 员工姓名
        createUserStaffInfo.put("name", name);
        // 手机号码 国际区号:手机号码
        createUserStaffInfo.put("phone", phone);
        // 性别
        createUserStaffInfo.put("gender", userGender);

        // 按变更类型设置人员状态
        if (Arrays.asList("1", "2", "5").contains(type)) {
            // Change types 1, 2 and 5 send empStatus 1, and type 4 sends 0.
            createUserStaffInfo.put("empStatus", "1");
        } else if (Collections.singletonList("4").contains(type)) {
            createUserStaffInfo.put("empStatus", "0");
        } else if ("3".equals(type)) {
            // Type 3 sends empStatus 2; any other type, including null, leaves empStatus out of
            // the payload.
            createUserStaffInfo.put("empStatus", "2");
        }

        // 人员国籍
        createUserStaffInfo.put("nationality", country);
        // 部门信息（DeptInfoList）-- 部门和职位信息(子集合)
        JSONArray deptInfoArray = new JSONArray();
        JSONObject deptInfoList = new JSONObject();
        // 外部部门ID
        deptInfoList.put("outDeptNO", dptId);
        deptInfoList.put("deptName", dptname);
        // Only the row's own department is listed; this path never adds part-time departments.
        deptInfoArray.add(deptInfoList);

        // 登录标识（LoginVoucherInfo）
        JSONObject loginVoucherInfo = new JSONObject();
        loginVoucherInfo.put("empID", number);
        loginVoucherInfo.put("systemID", systemID);

        newObj.put("loginVoucherInfo", loginVoucherInfo);
        newObj.put("staffInfoTo", createUserStaffInfo);
        newObj.put("deptInfoList", deptInfoArray);
        // 职位名称（PositionName）
        newObj.put("positionName", reimburseleveName);
        // Adds baseDataInfo onto newObj before the object is appended to newList.
        setBaseDataInfo(newObj, dptId, number);
        newList.add(newObj);
    }

    /**
     * Builds an update entry that sets the employee's login account to the phone number, with
     * loginAccountType 1 and modifyType 0.
     */
    private void buildUpdateMap(JSONArray updateList, Object number, Object phone, String systemID) {
        JSONObject updateObj = new JSONObject();
        updateObj.put("empID", number);
        updateObj.put("loginAccount", phone);
        updateObj.put("loginAccountType", 1);
        updateObj.put("modifyType", 0);
        updateObj.put("systemID", systemID);
        updateList.add(updateObj);
    }

    /**
     * Records every empID found in the payloads as the log bill number, then removes users without
     * a supplier grant. Example: payloads for E1 and E2 set the billno to both numbers, joined
     * with a comma in set order, even if E2 is removed next.
     */
    @SdkDeprecated
    @Override
    protected Object convert(Object info) {
        // The map is filtered in place by judgeGrantUser and returned as the same object.
        Map<String, JSONArray> userJSONArrayMap = (Map) info;
        Set<String> userNumberSet = Sets.newHashSetWithExpectedSize(16);
        Set<Map.Entry<String, JSONArray>> entries = userJSONArrayMap.entrySet();
        for (Map.Entry<String, JSONArray> entry : entries) {
            JSONArray oldJsonArray = entry.getValue();
            int size = oldJsonArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = oldJsonArray.getJSONObject(i);
                JSONObject staffInfoTo = jsonObject.getJSONObject("staffInfoTo");
                if (staffInfoTo != null) {
                    String empId = staffInfoTo.getString("empID");
                    userNumberSet.add(empId);
                }
            }
        }
        // Collected before filtering, so the bill number also lists users that judgeGrantUser
        // later drops.
        tripSyncLogParam.setBillno(StringUtils.join(userNumberSet, ","));
        judgeGrantUser(userJSONArrayMap);

        return userJSONArrayMap;
    }

    /**
     * Posts each keyed array to the endpoint matching its key. It returns "200" when the shared
     * success flag is still true after every post, and "300" otherwise. A null or empty map posts
     * nothing, sets a message on the log and still returns "200".
     */
    @Override
    protected String batPushProcess(Object data) {
        Map<String, JSONArray> userJSONArrayMap = (Map) data;
        String code = "200";

        if (userJSONArrayMap != null && userJSONArrayMap.size() > 0) {
            // A single flag and a single log list are shared by all posts inside the lambda, which
            // is why holder types are used instead of plain locals.
            AtomicReference<Boolean> successflag = new AtomicReference(true);
            RefObject<List<TripSyncLogParam>> refObject = new RefObject(new ArrayList(10));
            userJSONArrayMap.forEach((key, value) -> {
                String url = "";

                // The builders in this class produce only the staffUniversalHandle key; the other
                // cases map further keys to their endpoints, and unknown keys are skipped.
                switch (key) {
                    // 人员同步
                    case "staffUniversalHandle":
                        // 同步所有人员 staffUniversalHandle
                        url = TripCommonUtil.getTravelNoOneApiUrl("staffUniversalHandle");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser", value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;
                    case "new":
                        //新增人员
                        url = TripCommonUtil.getTravelNoOneApiUrl("adduserurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser", value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;

                    case "updateuser":
                        // 修改人员
                        url = TripCommonUtil.getTravelNoOneApiUrl("modifyuserurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser", value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;

                    case "updatestaff":
                        url = TripCommonUtil.getTravelNoOneApiUrl("modifystaffurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser", value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;

                    case "disable":
                        // 禁用人员
                        url = TripCommonUtil.getTravelNoOneApiUrl("disablestaffurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser", value, url, tripSyncLogParam, tripSyncLogParamList, refObject);

                        break;
                    case "enable":
                        // 启用人员
                        url = TripCommonUtil.getTravelNoOneApiUrl("enableuserurlkey");
                        // The enable case posts the same array twice, first to the enable-user
                        // endpoint and then to the enable-staff endpoint, with both posts sharing
                        // one success flag.
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser", value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        url = TripCommonUtil.getTravelNoOneApiUrl("enablestaffurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser", value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;

                    default:

                        break;
                }

            });
            // Log entries gathered by the posts are passed to addTripSyncLogParam only after all
            // keys are processed.
            refObject.getValue().stream().forEach((e) -> {
                addTripSyncLogParam(e);
            });
            // Starts as "300" and is reset to "200" only when the flag stayed true through every
            // post.
            code = "300";

            if (successflag.get()) {
                code = "200";
            }
        } else {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，人员更新，人员为空。", "TTripUserInvoke_0", "fi-er-business", new Object[0]));
        }

        return code;
    }


    /**
     * Reads the genders of the given users from cached bos_user records: blank or "2" becomes "0",
     * and any other value is kept. Returns an empty map when no user is found.
     */
    private Map<Long, String> getUserGender(Set<Long> userIDSet) {
        Map<Long, String> paraMap = new HashMap<>();
        QFilter filter = new QFilter("id", "in", userIDSet);
        QFilter[] qFilters = {filter};
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                "id, gender", qFilters);
        if (userMap.size() > 0) {
            Collection<DynamicObject> values = userMap.values();
            paraMap = new HashMap<>(userMap.size());
            for (DynamicObject user : values) {
                Long userId = (Long) user.get("id");
                String gender = user.getString("gender");
                if (StringUtils.isBlank(gender) || "2".equals(gender)) {
                    gender = "0";
                }
                paraMap.put(userId, gender);
            }
        }
        return paraMap;
    }

    /**
     * Answers the base-class hook with true; this class supplies the paged getInnerData overload.
     */
    @Override
    protected boolean syncUserByPage() {
        return true;
    }

    /**
     * Sorts in place, ascending by String.valueOf of changetime; a missing changetime sorts as the
     * text "null".
     */
    private void sortList(List<Map<String, Object>> maxTimeUserChangeInfos) {
        maxTimeUserChangeInfos.sort(Comparator.comparing(t -> String.valueOf(t.get("changetime"))));
    }

    /**
     * Builds, per user id, the cost-center and registration-org pair sent as baseDataInfo. The
     * syncreqbillsettleorg value picks the org: the row's companyId when it is "1", or
     * costCompanyId otherwise. ttrip_issyncorg_num chooses numbers over ids. All orgs are loaded
     * in one cached query instead of one call per user.
     */
    private Map<Long, Map<String, Object>> setBaseDataInfoNew(List<Map<String, Object>> userChangeInfos) {
        Map<Long, Map<String, Object>> userDptMap = new HashMap<>(userChangeInfos.size());
        // 是否同步组织编码配置
        boolean tripReqSyncIdFlag = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
        Map<String, String> tripInfoDynamic = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        String param = tripInfoDynamic.get("syncreqbillsettleorg");
        Set<Long> companyIds = new HashSet<>(userChangeInfos.size());
        Set<Long> accountOrgIds = new HashSet<>(userChangeInfos.size());

        for (Map<String, Object> userChangeInfo : userChangeInfos) {
            // Missing ids default to -1, which matches no loaded org and leaves regNO and regName
            // empty.
            Long companyId = Long.parseLong(userChangeInfo.getOrDefault("companyId", "-1").toString());
            Long costCompanyId = Long.parseLong(userChangeInfo.getOrDefault("costCompanyId", "-1").toString());
            companyIds.add(companyId);
            accountOrgIds.add(costCompanyId);
        }
        // Initialized before the try, so a failed load leaves an empty map and every user gets
        // empty registration fields.
        Map<Object, DynamicObject> orgInfoMap = new HashMap<>(userChangeInfos.size());
        try {
            // Only the id set that matches the setting is queried.
            if ("1".equals(param)) {
                orgInfoMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in", companyIds)});
            } else {
                orgInfoMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in", accountOrgIds)});
            }
        } catch (Exception e) {
            logger.info("获取主职位核算组织失败" + e.getMessage());
        }
        DynamicObject orgInfo;
        for (Map<String, Object> userChangeInfo : userChangeInfos) {
            Map<String, Object> detail = new HashMap<>(2);
            Object dptname = userChangeInfo.get("dptName");
            Object dptNumber = userChangeInfo.get("dptNumber");
            Long dptId = Long.parseLong(userChangeInfo.getOrDefault("dptId", "-1").toString());
            Long companyId = Long.parseLong(userChangeInfo.getOrDefault("companyId", "-1").toString());
            Long costCompanyId = Long.parseLong(userChangeInfo.getOrDefault("costCompanyId", "-1").toString());
            orgInfo = null;

            // Scans the loaded orgs for each user, matching by id against the field the setting
            // chose. Example: with param "1", companyId 100 and costCompanyId 200, org 100 is
            // picked.
            if (null != orgInfoMap && !orgInfoMap.isEmpty()) {
                Iterator<DynamicObject> iterator = orgInfoMap.values().iterator();

                while (iterator.hasNext()) {
                    DynamicObject adminorg = iterator.next();
                    if ("1".equals(param)) {
                        if (Long.valueOf(adminorg.getLong("id")).equals(companyId)) {
                            orgInfo = adminorg;
                        }
                    } else {
                        if (Long.valueOf(adminorg.getLong("id")).equals(costCompanyId)) {
                            orgInfo = adminorg;
                        }
                    }
                }

            }
            // With the flag on, the department number and org number are sent; with it off, the
            // department id and org id are sent. Names are sent in both cases.
            if (tripReqSyncIdFlag) {
                if (dptNumber != null) {
                    detail.put("costCenterNO", dptNumber);
                    detail.put("costCenterName", dptname);
                } else {
                    detail.put("costCenterNO", "");
                    detail.put("costCenterName", "");
                }
                if (orgInfo != null) {
                    detail.put("regNO", orgInfo.get("number"));
                    detail.put("regName", orgInfo.getLocaleString("name").getLocaleValue());
                } else {
                    detail.put("regNO", "");
                    detail.put("regName", "");
                }
            } else {
                // dptId is parsed with a default of -1, so it is never null here; a row without
                // dptId sends costCenterNO -1 with its department name.
                if (dptId != null) {
                    detail.put("costCenterNO", dptId);
                    detail.put("costCenterName", dptname);
                } else {
                    detail.put("costCenterNO", "");
                    detail.put("costCenterName", "");
                }
                if (orgInfo != null) {
                    detail.put("regNO", orgInfo.get("id"));
                    detail.put("regName", orgInfo.getLocaleString("name").getLocaleValue());
                } else {
                    detail.put("regNO", "");
                    detail.put("regName", "");
                }
            }


            // Keyed by the row's id; when a user has several rows, the last one processed
            // overwrites earlier entries.
            userDptMap.put(Long.parseLong(userChangeInfo.getOrDefault("id", "-1").toString()), detail);
        }
        return userDptMap;
    }

    /**
     * Per-user variant of setBaseDataInfoNew used by buildNewMap. It loads the department and the
     * user, resolves the registration org from the user's non-part-time department through
     * CoreBaseBillServiceHelper, and writes the same cost-center and reg fields into newObj.
     */
    private void setBaseDataInfo(JSONObject newObj, Object dptId, Object number) {
        JSONObject baseDataInfo = new JSONObject();
        JSONArray baseDataInfoDetail = new JSONArray();
        JSONObject detail = new JSONObject();
        // 是否同步组织编码配置
        boolean tripReqSyncIdFlag = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_adminorg", "id,name,number",
                new QFilter[]{new QFilter("id", "=", dptId)});
        // The user is looked up by number, and the entry rows of the first matching record decide
        // the org.
        DynamicObject[] userInfos = BusinessDataServiceHelper.load("bos_user",
                "id,number,entryentity.dpt,entryentity.ispartjob,entryentity.id",
                new QFilter[]{new QFilter("number", "=", number)});
        DynamicObject orgInfo = null;
        if (userInfos != null && userInfos.length > 0) {
            DynamicObjectCollection entryEntity = userInfos[0].getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                boolean ispartjob = dynamicObject.getBoolean("ispartjob");
                // Part-time rows are skipped; if several rows are not part-time, the last one
                // processed sets orgInfo.
                if (!ispartjob) {
                    Long id = ErCommonUtils.getPk(dynamicObject.get("dpt"));
                    try {
                        Map<String, String> tripInfoDynamic = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
                        String param = tripInfoDynamic.get("syncreqbillsettleorg");
                        // "1" resolves the department's company through initCompanyByDept; any
                        // other value, including a missing setting, uses the org returned by
                        // getAccountOrgId.
                        if ("1".equals(param)) {
                            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(id);
                            orgInfo = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name,number",
                                    new QFilter[]{
                                            new QFilter("id", "=", companyId)
                                    });
                        } else {
                            Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(id);
                            orgInfo = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name,number",
                                    new QFilter[]{
                                            new QFilter("id", "=", accountOrgId)
                                    });
                        }

                    } catch (Exception e) {
                        // A failure is logged, and orgInfo keeps the value from an earlier row or
                        // stays null, which gives empty reg fields.
                        logger.info("获取主职位核算组织失败" + e.getMessage());
                    }
                }
            }
        }
        // Same field choice as in setBaseDataInfoNew, with department data taken from the loaded
        // bos_adminorg record.
        if (tripReqSyncIdFlag) {
            if (load != null && load.length > 0) {
                detail.put("costCenterNO", load[0].get("number"));
                detail.put("costCenterName", load[0].getLocaleString("name").getLocaleValue());
            } else {
                detail.put("costCenterNO", "");
                detail.put("costCenterName", "");
            }
            if (orgInfo != null) {
                detail.put("regNO", orgInfo.get("number"));
                detail.put("regName", orgInfo.getLocaleString("name").getLocaleValue());
            } else {
                detail.put("regNO", "");
                detail.put("regName", "");
            }
        } else {
            if (load != null && load.length > 0) {
                detail.put("costCenterNO", load[0].get("id"));
                detail.put("costCenterName", load[0].getLocaleString("name").getLocaleValue());
            } else {
                detail.put("costCenterNO", "");
                detail.put("costCenterName", "");
            }
            if (orgInfo != null) {
                detail.put("regNO", orgInfo.get("id"));
                detail.put("regName", orgInfo.getLocaleString("name").getLocaleValue());
            } else {
                detail.put("regNO", "");
                detail.put("regName", "");
            }
        }
        baseDataInfoDetail.add(detail);
        baseDataInfo.put("baseDataList", baseDataInfoDetail);
        newObj.put("baseDataInfo", baseDataInfo);
    }

    /**
     * Filters every array in place, keeping only users whose empID appears in the supplier's grant
     * records, and writes one error log listing the rest. Nothing is filtered when the map is null
     * or empty, or when the supplier has no configured servers.
     */
    private void judgeGrantUser(Map<String, JSONArray> returnMap) {
        if (returnMap == null || returnMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection servers = TripUserGrantUtils.getServers(supplier());
        if (CollectionUtils.isEmpty(servers)) {
            return;
        }
        DynamicObjectCollection dynamicObjects = TripUserGrantUtils.queryUserGrantInfosByServer(Collections.singletonList(supplier()));
        // Grant records are matched only by grantuserno against empID, as exact text.
        Set<String> grantUserNos = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("grantuserno")).collect(Collectors.toSet());
        Set<Map.Entry<String, JSONArray>> entries = returnMap.entrySet();
        Set<String> notGrantUserSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> userNumberSet = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, JSONArray> entry : entries) {
            // Replacing each array through put on an existing key leaves the key set unchanged, so
            // the entry loop stays valid.
            JSONArray newJsonArray = new JSONArray();
            JSONArray oldJsonArray = entry.getValue();
            int size = oldJsonArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = oldJsonArray.getJSONObject(i);
                JSONObject staffInfoTo = jsonObject.getJSONObject("staffInfoTo");
                // Objects without staffInfoTo are neither kept nor reported, so they drop out of
                // the push.
                if (staffInfoTo != null) {
                    String empId = staffInfoTo.getString("empID");
                    if (!grantUserNos.contains(empId)) {
                        // Example: grants {E1} and an array holding E1 and E2 (named N2) keep only
                        // E1 and report "N2(E2)".
                        notGrantUserSet.add(staffInfoTo.getString("name") + "(" + empId + ")");
                        userNumberSet.add(empId);
                    } else {
                        newJsonArray.add(jsonObject);
                    }
                }
            }
            returnMap.put(entry.getKey(), newJsonArray);
        }

        // One log entry covers all rejected users, with status B and their numbers as the bill
        // number.
        if (CollectionUtils.isNotEmpty(notGrantUserSet)) {
            TripSyncLogParam tripSyncLog = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
            String msg = String.join(",", notGrantUserSet);
            tripSyncLog.setMessage(String.format(ResManager.loadKDString("用户未授权给差旅壹号商旅，待用户自行授权后可重新同步人员：%s。", "TTripUserInvoke_1", "fi-er-business", new Object[0]), msg));
            tripSyncLog.setStatus("B");
            tripSyncLog.setBillno(String.join(",", userNumberSet));
            TripSyncLogUtils.saveErrorLog(Collections.singletonList(tripSyncLog));
        }
    }

    /**
     * When the ttrip_staff_all_department setting is 1, collects each user's part-time
     * departments, each with the position name derived from that department's company. The result
     * is stored by employee number in the per-trace ActionLocalCache for buildNewMapNew. With any
     * other value, nothing is stored.
     */
    private void setUserRelateDataAndPutCache(List<Map<String, Object>> maxTimeUserChangeInfos) {
        int intValue = TripSyncConfigUtil.getIntValue("ttrip_staff_all_department", 0, Arrays.asList(0, 1));
        // 判断是否需要推送人员所有的部门和职位关系
        if ((1 == intValue)) {
            List<Object> userNos = maxTimeUserChangeInfos.stream().filter(userChangeDO -> userChangeDO.get("number") != null).map(userChangeDO -> userChangeDO.get("number")).collect(Collectors.toList());
            // The filter on the entry field flattens entry rows, so the query returns one row per
            // part-time entry of each matching user.
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "number,id,entryentity.dpt.name,entryentity.dpt.id", new QFilter[]{new QFilter("number", "in", userNos), new QFilter("entryentity.ispartjob", "=", Character.valueOf('1'))});

            // 按所属公司归集人员
            Map<Long, Set<Long>> tmpMap = new HashMap<>(16);

            // Remembers each department's company so the second pass needs no second lookup.
            Map<Long, Long> deptAndCompanyMap = new HashMap<>(16);
            for (DynamicObject user : users) {
                long dptId = user.getLong("entryentity.dpt.id");
                Long relateCompanyId = CoreBaseBillServiceHelper.initCompanyByDept(dptId);
                // Departments without a company are skipped, so those part-time posts are never
                // sent.
                if (relateCompanyId == null) {
                    continue;
                }
                Set<Long> userIdSet = new HashSet<>();
                userIdSet.add(user.getLong("id"));
                // Groups user ids by company so that levels are computed once per company.
                tmpMap.merge(relateCompanyId, userIdSet, (old, newData) -> {
                    old.addAll(newData);
                    return old;
                });
                deptAndCompanyMap.put(dptId, relateCompanyId);
            }
            /**
             * 计算所有公司和他下面的人员差标
             */
            Map<Long, ReimburseLevelContext> companyAndReimburseLevelMap = new HashMap<>(16);
            for (Map.Entry<Long, Set<Long>> entry : tmpMap.entrySet()) {
                ReimburseLevelContext reimburseLevelContext = new ReimburseLevelContext();
                reimburseLevelContext.setCompanyId(entry.getKey());
                reimburseLevelContext.setUserIdSet(entry.getValue());
                // Computes level names for all users of one company in a single call.
                reimburseLevelContext.buildReimburseLevelMap(entry.getValue());
                companyAndReimburseLevelMap.put(entry.getKey(), reimburseLevelContext);
            }

            Map<String, List<ThreeTuple<Long, String, String>>> userAndRelateDataMap = new HashMap<>(16);
            for (DynamicObject user : users) {
                long dptId = user.getLong("entryentity.dpt.id");
                // Example: user E1 with part-time departments 10 (company 1) and 20 (company 2)
                // ends up as {"E1": [(10, D10, level from 1), (20, D20, level from 2)]}.
                Long relateCompanyId = deptAndCompanyMap.get(dptId);
                ReimburseLevelContext reimburseLevelContext = companyAndReimburseLevelMap.get(relateCompanyId);
                // 部门未关联公司的兼职记录已在上面跳过
                if (reimburseLevelContext == null) {
                    continue;
                }
                Map<Long, String> userAndReimburseLevelNameMap = reimburseLevelContext.getUserAndReimburseLevelNameMap();
                String reimburseName = userAndReimburseLevelNameMap.get(user.getLong("id"));
                List<ThreeTuple<Long, String, String>> data = new ArrayList<>(4);
                ThreeTuple<Long, String, String> threeTuple = new ThreeTuple<>(dptId, user.getString("entryentity.dpt.name"), reimburseName);
                data.add(threeTuple);
                // merge appends to the list already stored for the number, preserving query order.
                userAndRelateDataMap.merge(user.getString("number"), data, (old, newData) -> {
                    old.addAll(newData);
                    return old;
                });
            }
            // Keyed by the current trace id plus the method name, so buildNewMapNew in the same
            // trace finds it.
            ActionLocalCache.get().put(RequestContext.get().getTraceId() + "setUserRelateDataAndPutCache", userAndRelateDataMap);
        }

    }
}

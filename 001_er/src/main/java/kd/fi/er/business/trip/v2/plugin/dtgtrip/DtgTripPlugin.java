/*
 * Computes extra field values that are sent with a bill when it is synced to a travel system, one
 * public method per value. Each public method takes the same parameter map and a sync-log
 * parameter, reads the bill, context or request params from the map, and returns a string, number
 * or JSONArray. Missing inputs mostly yield "" or an empty JSONArray rather than null. Shared
 * helpers pick the employee's department from the bill, build traveller JSON and test for map
 * keys, and getCostCenterName builds on getCostCenter. Two pieces of state outlive a call: an
 * access token in the distributed cache keyed by tenant, and a per-thread trace cache of
 * parent-org counts that getQueryParamParentId fills and then counts down.
 */
package kd.fi.er.business.trip.v2.plugin.dtgtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.fi.er.business.cache.TraceCache;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 单据同步到行程系统2.0 的 一些额外数据
 */
public class DtgTripPlugin {

    //------------------缓存-------------------//
    private static final ThreadLocal<TraceCache<String, LinkedHashMap<Long, Integer>>> THREAD_LOCAL = ThreadLocal.withInitial(TraceCache::new);
    /**
     * Key in the per-thread TraceCache for the parent-id to remaining-count map; the ThreadLocal
     * makes the map private to the sync thread, and the trace id separates one sync run from the
     * next.
     */
    private static final String CACHE_KEY = "DtgTripPlugin_parentId";
    private static final Log logger = LogFactory.getLog(DtgTripPlugin.class);

    /**
     * 获取token
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getCacheToken(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {

        // The token is cached per tenant, so tenants never share a token.
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // A non-empty cached token is returned as is; the supplier is called only on a miss.
        String access_token = (String) distributeSessionlessCache.get("TongCheng_Access_Token" + RequestContext.get().getTenantId());//当前缓存
        if (StringUtils.isNotEmpty(access_token)) {
            return access_token;
        } else {
            // On a miss the supplier's biz-info interface is invoked; only a List result is
            // handled, and any other shape yields "".
            Object result = TripCommonUtil.invoke(Supplier.TONGCHENG.getValue(), "er_biz_info", null, null, new HashMap<>());
            if (result instanceof List) {
                List<Map<String, Object>> resultList = (List<Map<String, Object>>) result;
                if (CollectionUtils.isEmpty(resultList)) {
                    return "";
                }
                Map<String, Object> resultMap = resultList.get(0);
                // The first result map must carry success=true; an empty map or success=false
                // yields "". A missing "success" key would fail the boolean unboxing.
                if (!resultMap.isEmpty() && (boolean) resultMap.get("success")) {
                    Object data = resultMap.get("data");
                    // The data payload is round-tripped through JSON text so that any list type
                    // becomes a fastjson JSONArray; only its first element's nested "data" object
                    // is read.
                    JSONArray dataArray = JSON.parseArray(JSON.toJSONString(data));
                    if (dataArray.size() == 0) {
                        return "";
                    }
                    JSONObject dataJson = dataArray.getJSONObject(0);
                    JSONObject tokenData = dataJson.getJSONObject("data");
                    if (tokenData == null) {
                        return "";
                    }
                    // The name of the token field comes from the parameter map's "jsonfield"
                    // entry, so the same code can read whichever field the mapping names.
                    Object result_Token = tokenData.get(paramMap.get("jsonfield"));
                    if (result_Token != null) {
                        Object expiryTime = tokenData.get("expiryTime");
                        // The cache lifetime is the token's absolute expiry minus now, in
                        // milliseconds. For example, an expiry 7,200,000 ms ahead gives a two-hour
                        // entry. Math.toIntExact throws if the gap exceeds the int range.
                        int time = Math.toIntExact((Long) expiryTime - System.currentTimeMillis());
                        distributeSessionlessCache.put("TongCheng_Access_Token" + RequestContext.get().getTenantId(), result_Token.toString(), time, TimeUnit.MILLISECONDS);
                    }
                    // The token is returned even when it was not cached, so a missing field gives
                    // null rather than "".
                    return result_Token;
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
    }

    /**
     * 获取员工职级
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getPositionLevelName(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {
        // Needs both the external employee number from the context and a department on the bill;
        // if either is missing, only a log line is written and "" is returned.
        Map<String, Object> context = (Map<String, Object>) paramMap.get("context");
        if (context == null) {
            return "";
        }
        Object employeeNumber = context.get("param.outEmployeeId");
        DynamicObject user = (DynamicObject) paramMap.get("bill");
        // The "bill" entry is read as a user record here: its entry rows supply the department.
        Long deptId = getUserDeptId(user);
        if (employeeNumber != null && deptId != null) {
            Map<String, Object> userParam = Maps.newHashMapWithExpectedSize(2);
            // The employee number is mapped to a user id, and the department is mapped to a
            // company id. These two ids are the lookup key for the reimbursement level.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id", new QFilter[]{new QFilter("number", "=", employeeNumber)});
            if (dynamicObject == null) {
                logger.info("根据员工number未获取到员工{}", employeeNumber);
                return "";
            }
            long userId = dynamicObject.getLong("id");
            userParam.put("id", userId);
            // 公司ID
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(Long.parseLong(deptId.toString()));
            userParam.put("companyId", companyId);
            // The level map is keyed by user id. An empty map is logged but not fatal, because
            // some modes below fall back to a default.
            Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNumberNew(Collections.singletonList(userParam));
            if (reimburseLevelMap.isEmpty()) {
                logger.info("日志记录排查:对应员工ID{}公司ID{}未获取到报销级别数据", userId, companyId);
            }

            // The company record is needed only for its number, which prefixes the level in modes
            // 1, 3 and 5.
            DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,name,number",
                new QFilter[]{
                    new QFilter("id", "in", companyId)
                });
            if (company == null) {
                logger.info("日志记录排查:员工{}根据公司ID{}未获取到公司数据", employeeNumber, companyId);
            }
            String result = "";
            // Mode comes from config, defaulting to 4 and limited to 1–5. With company number C01
            // and level L3, modes 1, 3 and 5 give "C01-L3", and modes 2 and 4 give "L3".
            int intValue = TripSyncConfigUtil.getIntValue("dttrip_personnel_rank", 4, Arrays.asList(1, 2, 3, 4, 5));
            switch (intValue) {
                // 既有公司，也有职位
                case 1:
                    // Mode 1 has no fallback: without a level or a company the result stays "".
                    if (!reimburseLevelMap.isEmpty()
                        && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))
                        && company != null) {
                        result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
                    }
                    break;
                // 有职位
                case 2:
                    // Mode 2 ignores the company and returns the bare level or "".
                    if (!reimburseLevelMap.isEmpty()
                        && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))
                    ) {
                        result = reimburseLevelMap.get(userId);
                    }
                    break;
                // 既有公司，有职级，且有默认兜底
                case 3:
                    if (!reimburseLevelMap.isEmpty()
                        && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))
                        && company != null
                    ) {
                        result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
                    } else {
                        // Mode 3 falls back to the company number plus "-General-01", for example
                        // "C01-General-01". Without a company it still returns "".
                        if (company != null) {
                            result = company.getString("number") + "-General-01";
                        }
                    }
                    break;
                // 公司，职位有默认兜底
                case 5:
                    if (!reimburseLevelMap.isEmpty()
                        && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))
                        && company != null
                    ) {
                        result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
                    } else {
                        // Mode 5 falls back to a bare "General-01" whenever the level or the
                        // company is missing.
                        result = "General-01";
                    }
                    break;
                // 默认职位
                default:
                    // Mode 4, the default, uses the bare level, else "General-01".
                    if (!reimburseLevelMap.isEmpty()
                        && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))
                    ) {
                        result = reimburseLevelMap.get(userId);
                    } else {
                        result = "General-01";
                    }
                    break;
            }
            return result;

        } else {
            logger.info("未获取到员工{}或者部门{}", employeeNumber, deptId);
        }
        return "";
    }

    /**
     * 获取用户所在部门ID
     *
     * @param user
     * @return
     */
    private Long getUserDeptId(DynamicObject user) {
        // Scans every entry row and keeps the last one that is not part-time and has a department.
        // The result is null when there is no such row; an empty collection also gives null.
        Long deptId = null;
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        for (DynamicObject userEntry : userEntrys) {
            DynamicObject dept = userEntry.getDynamicObject("dpt");
            boolean isPartjob = userEntry.getBoolean("ispartjob");
            if (!isPartjob && null != dept) {
                deptId = dept.getLong("id");
            }
        }
        return deptId;
    }

    /**
     * 获取费用承担公司
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getCostCenter(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {
        // A missing context yields "" even though the context itself is not read further.
        Map<String, Object> context = (Map<String, Object>) paramMap.get("context");
        if (context == null) {
            return "";
        }
        //单据上获取所属部门，根据所属部门获取核算组织（费用承担公司）
        Long deptId = getUserDeptId((DynamicObject) paramMap.get("bill"));
        if (deptId == null) {
            return "";
        }
        // The department is mapped to its accounting org. The method returns that org id as a
        // Long, or "" when it cannot be found, so callers must accept either type.
        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(Long.parseLong(deptId.toString())));
        if (accountOrgId == null) {
            return "";
        }
        return accountOrgId;
    }

    /**
     * 获取费用承担公司的名称
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getCostCenterName(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {
        // Reuses getCostCenter, so the "" and Long cases both arrive here. The toString check
        // turns the "" case into an early return.
        Object costCenter = getCostCenter(paramMap, tripSyncLogParam);
        if (costCenter == null || StringUtils.isEmpty(costCenter.toString())) {
            return "";
        }
        // The id is looked up in the admin-org entity by primary key; only its name is returned.
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg", "id,name,number",
            new QFilter[]{
                new QFilter("id", "=", costCenter)
            });
        if (company == null) {
            logger.info("获取费用承担中心名称 费用承担公司为空{}", costCenter);
            return "";
        } else {
            return company.getString("name");
        }
    }

    /**
     * 行政组织 部门顶层的id
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    @Deprecated
    public Object getQueryParamParentId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // One TraceCache per thread. A new trace id wipes the cached map, so counts never carry
        // over between sync runs.
        TraceCache<String, LinkedHashMap<Long, Integer>> traceCache = THREAD_LOCAL.get();
        if (!traceCache.isCurrentTrace()) {
            // On the first call in a trace, control falls through to the database query below,
            // which rebuilds the map.
            traceCache.clearAndSetTraceId();
        } else {
            // 在同一次同步 可从缓存中读取
            if (traceCache.isCurrentTrace() && traceCache.containKey(CACHE_KEY)) {
                // 这里需要注意LinkedHashMap存放默认的是有序存放
                LinkedHashMap<Long, Integer> parentIdCountMap = traceCache.get(CACHE_KEY);
                // In a trace that already has a map, the first entry in insertion order is the
                // current parent; its count is taken down by one for each later call.
                ArrayList<Map.Entry<Long, Integer>> entries = new ArrayList<>(parentIdCountMap.entrySet());
                Map.Entry<Long, Integer> parentIdAndCount = entries.get(0);
                Integer value = parentIdAndCount.getValue();
                Long parentId = parentIdAndCount.getKey();
                value--;
                parentIdCountMap.put(parentId, value);
                // 减出来 == 0 了，异常情况直接做移除处理  后面也按照第一组返回
                if (value == 0) {
                    // An entry is removed when its count reaches zero, so the next call moves on
                    // to the following parent.
                    parentIdCountMap.remove(parentId);
                    THREAD_LOCAL.get().put(CACHE_KEY, parentIdCountMap);
                }
                return parentId;
            }
        }
        // Reads the last org-sync timestamp stored on the supplier's biz-info record. Only orgs
        // created or modified since then are counted.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "lastsyncorgtamp",
            new QFilter[]{
                new QFilter("number", "=", Supplier.TONGCHENG.name())
            });
        QFilter or = new QFilter("createtime", ">=", dynamicObject.getDate("lastsyncorgtamp")).or(new QFilter("modifytime", ">=", dynamicObject.getDate("lastsyncorgtamp")));
        // Rows come from the view-1 org structure, ordered by level, so parents closer to the root
        // are counted first in the second loop.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "parent,id", new QFilter[]{
            new QFilter("view", "=", 1),
            or
        }, "level");
        if (orgs.isEmpty()) {
            return "";
        }
        // key : parent value:count
        LinkedHashMap<Long, Integer> parentCountMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // The first pass counts only rows whose parent is 0, so when such rows exist the root key
        // 0 comes first in insertion order.
        for (DynamicObject org : orgs) {
            long parentId = org.getLong("parent");
            if (parentId == 0) {
                if (parentCountMap.containsKey(parentId)) {
                    Integer count = parentCountMap.get(parentId);
                    parentCountMap.put(parentId, ++count);
                } else {
                    parentCountMap.put(parentId, 1);
                }
            }
        }
        // The second pass counts every non-root parent. It adds to an existing key or inserts a
        // new key after the ones already there.
        for (DynamicObject org : orgs) {
            long parentId = org.getLong("parent");
            if (parentId != 0) {
                if (parentCountMap.containsKey(parentId)) {
                    Integer count = parentCountMap.get(parentId);
                    parentCountMap.put(parentId, ++count);
                } else {
                    parentCountMap.put(parentId, 1);
                }
            }
        }
        // Cached before returning, so later calls in the same trace take the count-down branch
        // above instead of querying again.
        THREAD_LOCAL.get().put(CACHE_KEY, parentCountMap);
        ArrayList<Map.Entry<Long, Integer>> entries = new ArrayList<>(parentCountMap.entrySet());
        // The first call returns the first key without counting it down. With parents 0, 5, 5, 7
        // the map is {0:1, 5:2, 7:1}, and calls in one trace return 0, 0, 5, 5, 7. If no org row
        // matches, "" is returned above and nothing is cached.
        return entries.get(0).getKey();
    }

    /**
     * 获取plat 终端
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getPlat(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {
        // The terminal flag is read from the request params: isPC=true gives 0, and a missing or
        // false flag gives 1.
        Map params = (Map) paramMap.get("params");
        Object o = params.get("isPC");
        if (o != null && (boolean) o) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * 获取 移动 标识
     * 入口
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getEntrance(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {
        // Passes the request's "entrance" param through unchanged; it is null if the key is
        // absent.
        return ((Map<String, Object>) paramMap.get("params")).get("entrance");
    }

    /**
     * 获取userno
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getUserNo(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {
        // Uses the logged-in user from the request context, not anyone on the bill. An unknown id
        // gives "".
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{new QFilter("id", "=", currUserId)});
        if (dynamicObject == null) {
            return "";
        }
        return dynamicObject.getString("number");
    }

    /**
     * 获取 status状态
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getReqStatus(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {
        // Status defaults to "1" when either the params map or its "status" key is absent;
        // otherwise the value is returned as stored.
        if (!paramMap.containsKey("params")) {
            return "1";
        }
        Map<String, Object> params = (Map<String, Object>) paramMap.get("params");
        if (!params.containsKey("status")) {
            return "1";
        }
        return params.get("status");
    }

    /**
     * 获取乘车人 也就是预订人模式
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getReqPersonList(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {
        // Without a bill, an empty JSONArray is returned, so the receiver still gets an array.
        if (!paramMap.containsKey("bill")) {
            return new JSONArray();
        }
        DynamicObject reqBill = (DynamicObject) paramMap.get("bill");
        String name = reqBill.getDynamicObjectType().getName();
        long applier_id = reqBill.getLong("applier_id");
        reqBill.getLong("creator_id");
        JSONArray jsonArray = new JSONArray();
        // For a trip request, the travellers from every trip entry are collected. Otherwise only
        // the applier is sent.
        if (ErEntityTypeUtils.isTripReqBill(name)) {
            // 出差申请单  查对应的出行人 ,可能存在多个出行人
            DynamicObjectCollection tripentry = reqBill.getDynamicObjectCollection("tripentry");
            if (CollectionUtils.isEmpty(tripentry)) {
                return new JSONArray();
            }
            Set<Long> allUserIds = Sets.newHashSetWithExpectedSize(16);
            for (DynamicObject dynamicObject : tripentry) {
                DynamicObjectCollection travelers = dynamicObject.getDynamicObjectCollection("travelers");
                if (CollectionUtils.isEmpty(travelers)) {
                    continue;
                }
                // Traveller ids are gathered into a set across entries, so a person on several
                // entries appears once. Rows without a base-data object are skipped.
                Set<Long> userIds = travelers.stream().filter(obj -> obj.get("fbasedataid") != null).map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toSet());
                allUserIds.addAll(userIds);
            }
            // 出行人的人员number  + 人员name
            DynamicObjectCollection userInfos = QueryServiceHelper.query("bos_user", "number,name", new QFilter[]{
                new QFilter("id", "in", allUserIds)
            });
            for (DynamicObject userInfo : userInfos) {
                dealJson(jsonArray, userInfo);
            }
        } else {
            // 申请人信息  申请人number  +  申请人name
            DynamicObjectCollection userInfos = QueryServiceHelper.query("bos_user", "number,name", new QFilter[]{
                new QFilter("id", "=", applier_id)
            });
            for (DynamicObject userInfo : userInfos) {
                dealJson(jsonArray, userInfo);
            }
        }
        return jsonArray;
    }


    /**
     * Builds one traveller record: number becomes outEmployeeId, and relation and passengerType
     * are fixed at "0".
     */
    private void dealJson(JSONArray jsonArray, DynamicObject userInfo) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", userInfo.getString("name"));
        jsonObject.put("outEmployeeId", userInfo.getString("number"));
        jsonObject.put("relation", "0");
        jsonObject.put("passengerType", "0");
        jsonArray.add(jsonObject);
    }

    /**
     * 获取出行 始发城市
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getDepartCity(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {

        // Departure city names come from every trip entry's "from" city. They are de-duplicated in
        // a set, so with entries A→B, A→C and B→D the result is "A,B" in no guaranteed order.
        if (!judgeExistKey(paramMap, "bill")) {
            return "";
        }
        DynamicObject reqBill = (DynamicObject) paramMap.get("bill");
        DynamicObjectCollection tripentry = reqBill.getDynamicObjectCollection("tripentry");
        if (CollectionUtils.isEmpty(tripentry)) {
            return "";
        }
        Set<String> departCityNameList = tripentry.stream()
            .filter(dynamicObject -> dynamicObject.getDynamicObject("from") != null)
            .map(dynamicObject -> dynamicObject.getDynamicObject("from").getString("name")).collect(Collectors.toSet());
        if (departCityNameList.isEmpty()) {
            return "";
        }
        return String.join(",", departCityNameList);
    }


    /**
     * 获取 出行 到达城市
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getArriveCity(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {
        if (!judgeExistKey(paramMap, "bill")) {
            return "";
        }
        DynamicObject reqBill = (DynamicObject) paramMap.get("bill");
        DynamicObjectCollection tripentry = reqBill.getDynamicObjectCollection("tripentry");
        if (CollectionUtils.isEmpty(tripentry)) {
            return "";
        }
        // Mirrors getDepartCity using the "to" city. Entries A→B and C→B give just "B".
        Set<String> arriveCityNameList = tripentry.stream()
            .filter(dynamicObject -> dynamicObject.getDynamicObject("to") != null)
            .map(dynamicObject -> dynamicObject.getDynamicObject("to").getString("name")).collect(Collectors.toSet());
        if (arriveCityNameList.isEmpty()) {
            return "";
        }
        return String.join(",", arriveCityNameList);
    }

    /**
     * 途经城市
     *
     * @param paramMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getOtherCity(Map<String, Object> paramMap, TripSyncLogParam tripSyncLogParam) {
        if (!judgeExistKey(paramMap, "bill")) {
            return "";
        }
        DynamicObject reqBill = (DynamicObject) paramMap.get("bill");
        DynamicObjectCollection tripentry = reqBill.getDynamicObjectCollection("tripentry");
        if (CollectionUtils.isEmpty(tripentry)) {
            return "";
        }
        // Via cities are stored as base-data ids on each entry's multi-select "mulwayto"; the ids
        // are pooled across entries before one name lookup.
        Set<Long> allCityId = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dynamicObject : tripentry) {
            DynamicObjectCollection mulwayto = dynamicObject.getDynamicObjectCollection("mulwayto");
            Set<Long> cityIds = mulwayto.stream().filter(obj -> obj.get("fbasedataid") != null).map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toSet());
            allCityId.addAll(cityIds);
        }
        if (CollectionUtils.isEmpty(allCityId)) {
            return "";
        }
        DynamicObjectCollection citys = QueryServiceHelper.query("bd_admindivision", "name", new QFilter[]{
            new QFilter("id", "in", allCityId)
        });
        if (citys.isEmpty()) {
            return "";
        }
        // Blank names are dropped, and the rest are de-duplicated and comma-joined in unspecified
        // order.
        return String.join(",", citys.stream().filter(city -> StringUtils.isNotEmpty(city.getString("name"))).map(city -> city.getString("name")).collect(Collectors.toSet()));
    }

    /**
     * Checks key presence only; a key mapped to null still counts as present.
     */
    private Boolean judgeExistKey(Map<String, Object> paramMap, String key) {
        if (!paramMap.containsKey(key)) {
            return false;
        }
        return true;
    }

    /**
     * 获取同步审批人信息
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getApproveList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (!judgeExistKey(map, "bill")) {
            return new JSONArray();
        }
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (bill == null) {
            return new JSONArray();
        }
        Object pkValue = bill.getPkValue();
        if (pkValue == null) {
            return new JSONArray();
        }
        // Fetches the approval record groups for the bill's primary key, including coordinate
        // groups.
        List<IApprovalRecordGroup> coordinate = WorkflowServiceHelper.getAllApprovalRecordInclCoordinate(pkValue.toString());
        int approveLevel = 0;
        JSONArray jsonArray = new JSONArray();
        for (IApprovalRecordGroup record : coordinate) {
            String operateType = record.getGroupDecisionType();
            // Submit groups are skipped, so the submitter is never listed and does not raise the
            // grade.
            if ("submit".equals(operateType)) {
                // 过滤掉提交人信息
                continue;
            }
            List<IApprovalRecordItem> children = record.getChildren();
            // The grade counts the non-submit groups reached. Because the loop breaks after the
            // first such group, all output items get grade 1.
            approveLevel++;
            // 一个activity可能会有多个人审批
            for (IApprovalRecordItem child : children) {
                // 返回的是userId 对应的number
                Long userId = child.getUserId();
                // Each approver's user id is mapped to a user number; an unknown user is sent with
                // an empty outEmployeeId rather than dropped.
                DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[] {
                    new QFilter("id", "=", userId)
                });
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("outEmployeeId", user == null ? "" : user.getString("number"));
                jsonObject.put("approverType", "0");
                jsonObject.put("approverGrade", approveLevel);
                jsonArray.add(jsonObject);
            }
            break;
        }
        // With no groups at all the loop never runs and an empty array is returned.
        if (coordinate.isEmpty()) {
            return new JSONArray();
        }
        return jsonArray;
    }

    /**
     * 获取用车的类型
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getVehicleType(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (!judgeExistKey(map, "bill")) {
            return "";
        }
        DynamicObject bill = (DynamicObject) map.get("bill");
        // Only vehicletype 2 gets the business-trip car label; every other value, including 0 for
        // an unset field, gets the weekend/holiday overtime label. Both labels are localised
        // through ResManager.
        int vehicletype = bill.getInt("vehicletype");
        return vehicletype == 2 ? ResManager.loadKDString("公务出行用车", "CarTypeEnum_2", "fi-er-common") : ResManager.loadKDString("周末/节假日加班用车", "CarTypeEnum_4", "fi-er-common");
    }

    /**
     * 获取可用的商旅产品信息
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getBookAbleProducts(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (!judgeExistKey(map, "bill")) {
            return "";
        }
        DynamicObject reqBill = (DynamicObject) map.get("bill");
        String name = reqBill.getDynamicObjectType().getName();
        // 用车申请单
        if (ErEntityTypeUtils.isDailyVehicleBill(name)) {
            return "6";
        }
        // A bill without an org yields "". Otherwise the org and company primary keys are passed
        // on to TripCommonUtil, together with the entity name.
        DynamicObject org = reqBill.getDynamicObject("org");
        if (org == null) {
            return "";
        }
        // 核算组织
        Long deptId = ErCommonUtils.getPk(org);
        // 费用承担公司
        Long companyId = ErCommonUtils.getPk(reqBill.getDynamicObject("company"));
        Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
        orgIdAndCompanyIdMap.put("orgId", deptId);
        orgIdAndCompanyIdMap.put("companyId", companyId);
        return TripCommonUtil.getBookAbleProducts(Supplier.TONGCHENG.name(), orgIdAndCompanyIdMap, name);
    }

    /**
     * 获取用户单据所在部门的全称
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getDeptName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        //单据上获取所属部门
        Long deptId = getUserDeptId((DynamicObject) map.get("bill"));
        if (deptId == null) {
            return "";
        }
        // The org-structure record for that department supplies the full path name.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "fullname",  new QFilter[]{
            new QFilter("org", "=", deptId)
        });
        ILocaleString fullname = dynamicObject.getLocaleString("fullname");
        if (fullname == null) {
            return "";
        } else {
            // The localised full name has each "_" replaced by "/". For example, HQ_Finance_AP
            // becomes HQ/Finance/AP.
            return dynamicObject.getLocaleString("fullname").getLocaleValue().replaceAll("_", "/");
        }
    }

    /**
     * 截取yyyy-MM-dd
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // The field to read is named by the "billfield" entry, which defaults to "" when absent.
        String billfield = map.getOrDefault("billfield", "").toString();
        try {
            Object ctx = TripCommonUtil.getDValueByfield((DynamicObject) map.get("bill"), billfield);
            // Parsing and re-formatting with the yyyy-MM-dd pattern keeps only the date part.
            // SimpleDateFormat.parse reads from the start of the string and ignores trailing text
            // such as a time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            logger.info("{}时间{}",billfield,sdf.format(sdf.parse(ctx.toString())));
            // Any failure, including a missing value or a string that does not begin with the
            // pattern, is caught and logged, and "" is returned.
            return sdf.format(sdf.parse(ctx.toString()));
        } catch (Exception ex) {
            logger.error("============="+billfield);
            logger.error("时间转换异常",ex);
            return "";
        }
    }
}

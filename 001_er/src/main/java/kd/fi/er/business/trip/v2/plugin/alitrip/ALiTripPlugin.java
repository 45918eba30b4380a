/*
 * These functions serve travel-supplier syncing: they compute field values from form data, and
 * they keep an access token in a cache. getCacheToken reads a distributed cache entry for each app
 * key. On a miss it calls getToken, which invokes the supplier's "er_biz_info" interface and
 * parses the token and expiry from the first result's module. The field functions read formData's
 * "bill" (a user or trip request), "billValue" (a department id) and "params" (a map), and from
 * these they build rank strings, cost-center ids, comma-joined city lists and deduplicated
 * traveler numbers. Department-based lookups are memoized through ActionLocalCache for the current
 * action.
 */
package kd.fi.er.business.trip.v2.plugin.alitrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.plugin.alitrip.model.TokenResult;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class ALiTripPlugin {
    /**
     * Prefix only; the app key is appended so each app key has its own cache entry.
     */
    private static final String cacheKey = "er.trip.ali.token";
    private static final Log logger = LogFactory.getLog(ALiTripPlugin.class);

    /**
     * Cache lifetime cap in seconds (1200, i.e. 20 minutes), compared against the token's expiry
     * in milliseconds.
     */
    private static final int TIME_OUT = 20 * 60;
    /**
     * Returns the cached token for the app key, fetching and caching a new one
     * (for at most TIME_OUT seconds) when none is cached.
     */
    public static String getCacheToken(String appKey){
        DistributeSessionlessCache cache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

        String cacheKeyWithAppKey = cacheKey+appKey;
        String strcache = (String) cache.get(cacheKeyWithAppKey);
        // A blank or absent entry triggers a fetch; if the fetch or caching fails, strcache stays
        // as read, so callers may get null or blank.
        if (StringUtils.isBlank(strcache)) {
            TokenResult tokenResult = getToken();

            // Check if tokenResult is not null and has valid token
            if (tokenResult != null && StringUtils.isNotBlank(tokenResult.getToken())) {

                // Get expiration time in milliseconds
                long expireMillis = tokenResult.getExpire();
                if (expireMillis > 0) {

                    // Adjust cache time to 20 minutes if token expiration is greater than 20 minutes
                    int cacheSeconds;
                    // Worked example: expire 3,600,000 ms exceeds 1,200,000, so the token is
                    // cached for 1200 s; expire 90,000 ms is cached for 90 s.
                    if (expireMillis > TIME_OUT * 1000) {
                        cacheSeconds = TIME_OUT;  // Use TIME_OUT (seconds) if the expiration is longer
                    } else {
                        // Integer division truncates, so an expiry below 1000 ms gives 0 seconds
                        // and falls to the not-caching branch.
                        cacheSeconds = (int) (expireMillis / 1000);  // Convert ms to seconds
                    }

                    // Only cache if cache time is greater than 0
                    if (cacheSeconds > 0) {
                        // strcache is assigned only when caching succeeds, so a token that is
                        // fetched but too short-lived is not returned to the caller.
                        strcache = tokenResult.getToken();

                        // Put token into cache with the adjusted cache time
                        cache.put(cacheKeyWithAppKey, strcache, cacheSeconds);

                        logger.info("{}: token cached, cacheSeconds: {}", cacheKeyWithAppKey, cacheSeconds);
                    } else {
                        logger.info("{}: Token expire too short ({} ms), not caching.", cacheKeyWithAppKey, expireMillis);
                    }
                } else {
                    logger.info("{}: Invalid expireMillis: {}", cacheKeyWithAppKey, expireMillis);
                }
            }
        }
        return strcache;
    }

    private static TokenResult getToken(){
        // The interface is called with an empty parameter map and is expected to return a List of
        // result maps; any other result type yields null.
        Object result = TripCommonUtil.invoke(Supplier.ALI.getValue(), "er_biz_info", null, null, new HashMap<>());
        String token = "";
        if (result instanceof List){
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) result;
            if (CollectionUtils.isEmpty(resultList)){
                return null;
            }
            Map<String, Object> resultMap = resultList.get(0);
            // The "success" value must be present as a Boolean, because unboxing a missing value
            // throws NullPointerException.
            if (!resultMap.isEmpty() && (boolean) resultMap.get("success")){
                Object data = resultMap.get("data");
                // The data is re-serialized and parsed so that whatever structure invoke returned
                // can be read as fastjson objects; only the first element is used.
                JSONArray dataArray = JSON.parseArray(JSON.toJSONString(data));
                if (dataArray == null || dataArray.isEmpty()){
                    return null;
                }
                JSONObject firstData = dataArray.getJSONObject(0);
                JSONObject module = firstData.getJSONObject("module");
                if (module == null) {
                    return null;
                }
                token = module.getString("token");
                // getLongValue returns 0 when "expire" is missing, and getCacheToken treats 0 as
                // invalid and skips caching.
                long expire = module.getLongValue("expire");
                return new TokenResult(token, expire);
            }
        } else {
            return null;
        }
        // Reached when the first map is empty or reports success as false.
        return null;
    }

    @Deprecated
    public Object getPositionLevelName(Map<String, Object> formData, TripSyncLogParam logParam) {
        DynamicObject user = (DynamicObject) formData.get("bill");
        String employeeNumber = user.getString("number");
        Object dept = formData.get("billValue");
        // A rank is computed only when the user has a number and billValue is a Long department
        // id; otherwise an empty string is returned after logging.
        if (employeeNumber != null && dept instanceof Long) {
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
            long userId = user.getLong("id");
            paramMap.put("id", userId);
            // The company is derived from the department, and the reimbursement level is looked up
            // for this user id within that company.
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept);
            paramMap.put("companyId", companyId);
            Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNew(Collections.singletonList(paramMap));
            if (reimburseLevelMap.isEmpty()) {
                logger.info("日志记录排查:对应员工ID{}公司ID{}未获取到报销级别数据", userId, companyId);
            }
            DynamicObject company = BusinessDataServiceHelper
                    .loadSingleFromCache("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in", companyId)});
            if (company == null) {
                logger.info("日志记录排查:员工{}根据公司ID{}未获取到公司数据", employeeNumber, companyId);
            }
            String result = "";
            // 组织标识(1-公司编码+报销级别 2-报销级别 3-公司编码+报销级别，否则公司编码-普通员工 4-报销级别，否则普通员工 5-公司编码+报销级别，否则普通员工)默认是2
            int intValue = ActionLocalCache.get().get("atrip_personnel_rank", "atrip_personnel_rank",
                    () -> TripSyncConfigUtil.getIntValue("atrip_personnel_rank", 2));
            switch (intValue) {
                case 1:
                    if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null) {
                        result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
                    }
                    break;
                case 2:
                    if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
                        result = reimburseLevelMap.get(userId);
                    }
                    break;
                case 3:
                    if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null) {
                        result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
                    } else if (company != null) {
                        // In mode 3 a user with no level still gets a value, namely the localized
                        // "%s-普通员工" pattern filled with the company number.
                        result = String.format(ResManager.loadKDString("%s-普通员工", "UserPlugin_0", "fi-er-business"), company.getString("number"));
                    }
                    break;
                case 4:
                    if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
                        result = reimburseLevelMap.get(userId);
                    } else {
                        result = ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business");
                    }
                    break;
                case 5:
                    if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null) {
                        result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
                    } else {
                        result = ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business");
                    }
                    break;
                // Any mode outside 1 to 5 behaves like mode 2.
                default:
                    if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
                        result = reimburseLevelMap.get(userId);
                    }
                    break;
            }
            // The result stays "" in modes 1, 2, 3 and default when the level or the company they
            // need is missing.
            return result;
        } else {
            logger.info("未获取到员工{}或者部门{}", employeeNumber, dept);
            return "";
        }
    }

    public Object getCostCenter(Map<String, Object> formData, TripSyncLogParam logParam) {
        Object deptId = formData.get("billValue");
        // A missing or non-Long billValue yields 0L, not null.
        if (!(deptId instanceof Long)) {
            return 0L;
        }
        // The result is memoized per department id under "aliCostCenterMap", so repeated rows in
        // one action reuse it.
        return ActionLocalCache.get().get("aliCostCenterMap", deptId, () -> CoreBaseBillServiceHelper.getAccountOrgId((Long) deptId, true));
    }

    public Object getTripCityNameStr(Map<String, Object> formData, TripSyncLogParam logParam){
        DynamicObject req = (DynamicObject)formData.get("bill");
        if(null==req){
            return null;
        }
        // A null bill yields null, while a bill without tripentry yields an empty string.
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if(tripentry == null){
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for(DynamicObject entry : tripentry){
            String fromName = entry.getDynamicObject("from") != null ? entry.getDynamicObject("from").getString("name") : "";
            String toName = entry.getDynamicObject("to") != null ? entry.getDynamicObject("to").getString("name") : "";
            // Each entry adds its from and to names, each followed by a full-width comma; for
            // example, A→B then B→C gives "A，B，B，C". A missing city adds an empty segment.
            stringBuilder.append(fromName).append("，");
            stringBuilder.append(toName).append("，");
        }
        if (stringBuilder.length() > 0) {
            // Only the final trailing comma is removed; an empty tripentry leaves an empty string.
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("，"));
        }
        return stringBuilder.toString();
    }

    public Object getTripCityCodeStr(Map<String, Object> formData, TripSyncLogParam logParam){
        DynamicObject req = (DynamicObject)formData.get("bill");
        if(null==req){
            return null;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if(tripentry == null){
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for(DynamicObject entry : tripentry){
            // Same layout as getTripCityNameStr, using each city's areacode instead of its name.
            String fromCode = entry.getDynamicObject("from") != null ? entry.getDynamicObject("from").getString("areacode") : "";
            String toCode = entry.getDynamicObject("to") != null ? entry.getDynamicObject("to").getString("areacode") : "";
            stringBuilder.append(fromCode).append("，");
            stringBuilder.append(toCode).append("，");
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("，"));
        }
        return stringBuilder.toString();
    }

    /**
     * Wraps each traveler number as {"user_id": number}; the order follows HashSet iteration, not
     * trip order.
     */
    public Object getTravelerList(Map<String, Object> formData, TripSyncLogParam logParam){
        JSONArray result = new JSONArray();
        List<String> numberList = getAllTravelersNumberList(formData, logParam);
        for (String number : numberList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", number);
            result.add(jsonObject);
        }
        return result;
    }


    public List<String> getAllTravelersNumberList(Map<String, Object> formData, TripSyncLogParam logParam){
        List<String> numberList = new ArrayList<>();

        DynamicObject req = (DynamicObject)formData.get("bill");
        if(null==req){
            logger.info("getFirstTripEntryId req为空");
            return numberList;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if(tripentry == null){
            return numberList;
        }
        // The set removes duplicates of a traveler who appears in several trip entries.
        HashSet<String> travelerSet = new HashSet<>();
        for(DynamicObject entry : tripentry){
            DynamicObjectCollection travelers = entry.getDynamicObjectCollection("travelers");
            if(travelers == null){
                continue;
            }
            for(DynamicObject traveler : travelers){
                DynamicObject user = traveler.getDynamicObject("fbasedataid");
                if (user != null){
                    travelerSet.add(user.getString("number"));
                }
            }

        }
        // Removes the empty and null numbers that users without a number would add.
        travelerSet.remove("");
        travelerSet.remove(null);
        numberList.addAll(travelerSet);
        return numberList;
    }

    /**
     * 1、申请单编号不为空且能查到申请单，则成本中心为申请单的成本中心
     * 2、其他，登录人所在部门的核算组织作为成本中心
     */
    public Object getLoginCostCenter(Map<String, Object> formData, TripSyncLogParam logParam) {
        Object params = formData.get("params");
        if (params != null) {
            Map paramsMap = (Map) params;
            // applyBillNumber is cast to String, so a non-String value throws ClassCastException.
            if (paramsMap.get("applyBillNumber") != null && StringUtils.isNotBlank((String) paramsMap.get("applyBillNumber"))) {
                Object billno = paramsMap.get("applyBillNumber");
                // If no request bill has this billno, control falls through to the login user's
                // department.
                DynamicObject reqBill = QueryServiceHelper.queryOne("er_tripreqbill", "costcompany", new QFilter[]{new QFilter("billno", "=", billno)});
                if (reqBill != null) {
                    // getPk extracts the id of the bill's costcompany reference.
                    return ErCommonUtils.getPk(reqBill.get("costcompany"));
                }
            }
        }
        // Fallback path: the current user's department is resolved, and its accounting org is used
        // as the cost center.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(currUserId, "bos_user");
        Long deptId = UserPlugin.getDept(user);
        return CoreBaseBillServiceHelper.getAccountOrgId(deptId, true);
    }

}

/*
 * Supplies values from the trip-sync server configuration and derives company and accounting-org
 * links from it. getServer is the hub: it loads the er_biz_info record referenced by the field
 * mapping once per traceid index through ActionLocalCache, and the getters each read one field
 * from that cached object, most returning an empty string without a server. getCompanyInfo builds
 * company settings per accounting org, either from companyinfoentity rows in multi-company mode or
 * from server fields otherwise, and caches them per server number. The getCompanyId variants
 * choose the accounting org from a user, a bill's org or a bill's costcompany, then read companyId
 * from getCompanyInfo.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class BizInfoPlugin {

    private static final Log logger = LogFactory.getLog(BizInfoPlugin.class);

    /**
     * These are cache region names for ActionLocalCache. This one holds the server object per
     * traceid index, and the next holds company-info maps per server number.
     */
    public static final String SERVER_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.BizInfoPlugin.SERVER_DYNAMIC_OBJECT_MAP";

    public static final String SERVER_COMPANY_INFO_MAP = "kd.fi.er.business.trip.v2.plugin.BizInfoPlugin.SERVER_COMPANY_INFO_MAP";

    private static class loadClass{
        private static BizInfoPlugin service = new BizInfoPlugin();
    }

    public static BizInfoPlugin getInstance(){
        return loadClass.service;
    }


    public Object getId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("id");
    }

    public Object getAppKey(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("appkey");
    }

    public DynamicObject getServer(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // The traceid index is the cache key, so every call within the same trace shares one
        // loaded server object.
        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        //按traceid缓存server对象
        return ActionLocalCache.get().get(SERVER_DYNAMIC_OBJECT_MAP, index, () -> {
            // The loader runs only on a cache miss. It needs params with a fieldmap whose server
            // reference supplies the id, and returns null when the mapping has no server.
            Object paramsob = map.get("params");
            Map<String, Object> params = (Map) paramsob;
            DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
            DynamicObject server = fieldmapping.getDynamicObject("server");
            if (null == server) {
                return null;
            }
            // Loads the er_biz_info record by the referenced id through the cache-backed single
            // load; that loaded record is what gets cached and returned.
            server = BusinessDataServiceHelper.loadSingleFromCache(server.getLong("id"), "er_biz_info");
            return server;
        });
    }

    public Object getTenantid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("tenantid");
    }

    public Object getAccountid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("accountid");
    }

    public Object getAppsecurity(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("appsecurity");
    }

    public Object getOrationid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("orationid");
    }

    public Object getReservedfield1(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield1");
    }

    public Object getReservedfield2(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield2");
    }

    public Object getReservedfield3(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield3");
    }

    public Object getReservedfield4(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield4");
    }

    public Object getReservedfield5(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield5");
    }

    /**
     * Falls back to primary key 1 both when there is no server and when checkingcurrency is empty,
     * so callers receive a Long either way.
     */
    public Object getCheckingCurrency(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        if (server == null) {
            return 1L;
        }
        Long checkingcurrency = ErCommonUtils.getPk(server.get("checkingcurrency"));
        if (null == checkingcurrency) {
            return 1L;
        }
        return checkingcurrency;
    }

    public Object getSetcostorg(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("setcostorg");
    }

    public Object getSyncreqbillsettleorg(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("syncreqbillsettleorg");
    }

    /**
     * Unlike the getters above, this and the other sync-timestamp getters read the server directly
     * and expect a configured server.
     */
    public Object getLastSyncOrgTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server.getDate("lastsyncorgtamp");
    }

    /**
     * Moves the last people-sync stamp back one calendar day in the default time zone. For
     * example, a stamp at 10:00 becomes 10:00 on the previous day.
     */
    public Object getLastSyncUserTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        Date lastsyncorgtamp = server.getDate("lastsyncpeopletamp");
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastsyncorgtamp);
        cal.add(Calendar.DATE, -1);
        return  cal.getTime();
    }

    /**
     * 优先取参数中的开始时间，否则取上次同步订单的时间戳
     */
    public Object getLastSyncOrderTimeStamp(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        // A non-null beginDate in params is returned as the caller supplied it, without the
        // timestamp conversion applied below.
        if (null != params.get("beginDate")) {
            return params.get("beginDate");
        }
        DynamicObject server = getServer(map, tripSyncLogParam);
        String lastSyncOrderDateStr = server.getString("lastsyncorderbilltamp");
        // The stored string is parsed with the pattern yyyy-MM-dd HH:mm:ss by
        // TripCommonUtil.date2TimeStamp.
        return TripCommonUtil.date2TimeStamp(lastSyncOrderDateStr, "yyyy-MM-dd HH:mm:ss");
    }

    public Object getMultiCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server.getBoolean("multicompanyid");
    }

    /**
     * 返回多组织对应的信息
     * 如果是单组织，取server上的信息
     *
     * @param map
     * @return
     */
    public Map<String, Object> getCompanyInfo(Map<String, Object> map, TripSyncLogParam tripSyncLogParam, Long accountOrgId) {
        // This map is filled only on a cache miss and is then stored in the cache. Later callers
        // receive this same map instance, so a caller's changes to it are seen by them.
        HashMap<String, Object> companyInfoMap = new HashMap<>();
        DynamicObject server = getServer(map, tripSyncLogParam);
        String serverNumber = server.getString("number");
        //取缓存
        HashMap<Long, Map<String, Object>> cacheMap = ActionLocalCache.get().get(SERVER_COMPANY_INFO_MAP, serverNumber, HashMap::new);
        boolean isMultiCompanyId = server.getBoolean("multicompanyid");
        if (isMultiCompanyId) {
            // A cached entry is reused. A miss on an org with no matching row is not cached, so
            // the rows are scanned again on each such call.
            if (null != cacheMap.get(accountOrgId)) {
                return cacheMap.get(accountOrgId);
            }
            DynamicObjectCollection companyinfoentity = server.getDynamicObjectCollection("companyinfoentity");
            for (DynamicObject entry : companyinfoentity) {
                DynamicObject accountorg = entry.getDynamicObject("accountorg");
                // Objects.equals compares the boxed ids by value, so a null accountOrgId does not
                // throw here.
                if (Objects.equals(ErCommonUtils.getPk(accountorg), accountOrgId)) {
                    companyInfoMap.put("companyId", entry.getString("companyid"));
                    companyInfoMap.put("signKey", entry.getString("signkey"));
                    companyInfoMap.put("staffCode", entry.getString("staffcode"));
                    companyInfoMap.put("realName", entry.getString("realname"));
                    //放入缓存
                    cacheMap.put(accountOrgId, companyInfoMap);
                    return companyInfoMap;
                }
            }
            // When no row matches, an empty, uncached map is returned, so getOrDefault in the
            // callers yields an empty companyId.
            return new HashMap<>();
        }
        // -100 is the key used for the single-company entry, which keeps it apart from real
        // accounting-org ids in the same cache map.
        if (null != cacheMap.get(-100L)) {
            return cacheMap.get(-100L);
        }
        // In single-company mode the settings come from generic server fields: orationid as
        // companyId, appsecurity as signKey, reservedfield1 as staffCode and reservedfield2 as
        // realName. The individual getters above read the same fields.
        companyInfoMap.put("companyId", server.getString("orationid"));
        companyInfoMap.put("signKey", server.getString("appsecurity"));
        companyInfoMap.put("staffCode", server.getString("reservedfield1"));
        companyInfoMap.put("realName", server.getString("reservedfield2"));
        //放入缓存
        cacheMap.put(-100L, companyInfoMap);
        return companyInfoMap;
    }

    /**
     * 根据公司主体id，找到对应的核算主体
     *
     * @param map
     * @param tripSyncLogParam
     */
    public Object getAccountOrgByCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam, String companyId) {
        // This is the reverse of getCompanyInfo: it maps a company id back to an accounting org
        // and returns 0 for a missing server, a blank id or no matching row.
        DynamicObject server = getServer(map, tripSyncLogParam);
        if (server == null) {
            logger.info("BizInfoPlugin.getAccountOrgByCompanyId  server为空");
            return 0L;
        }
        if (StringUtils.isBlank(companyId)) {
            logger.info("BizInfoPlugin.getAccountOrgByCompanyId  companyId为空");
            return 0L;
        }
        // When multi-company is off, every non-blank company id maps to the root org from
        // OrgUnitServiceHelper, whatever its value.
        boolean isMultiCompanyId = server.getBoolean("multicompanyid");
        //开启多核算主体功能
        if (isMultiCompanyId) {
            DynamicObjectCollection companyInfoEntity = server.getDynamicObjectCollection("companyinfoentity");
            for (DynamicObject entry : companyInfoEntity) {
                // The first row whose companyid equals the given id wins, and the comparison is
                // exact and case-sensitive.
                if (companyId.equals(entry.getString("companyid"))) {
                    return ErCommonUtils.getPk(entry.getDynamicObject("accountorg"));
                }
            }
            return 0L;
        } else {
            //单核算主体取根组织
            return OrgUnitServiceHelper.getRootOrgId();
        }
    }


    /**
     * 基于人员获取公司主体
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public String getCompanyIdByUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        //人员信息获取
        Long accountOrgId = getUserAccountOrgId(map, tripSyncLogParam);
        // If no user resolves, accountOrgId is 0. Single-company servers still return their
        // companyId, while multi-company mode searches the rows for org id 0.
        Map<String, Object> companyInfo = BizInfoPlugin.getInstance().getCompanyInfo(map, tripSyncLogParam, accountOrgId);
        return (String) companyInfo.getOrDefault("companyId", "");
    }

    /**
     * Uses the bill's org field as the accounting org; the caller must put a bill in the map.
     * getCompanyIdReq below does the same with costcompany.
     */
    public String getCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        //单据获取
        Map<String, Object> companyInfo = getCompanyInfo(map, tripSyncLogParam, ErCommonUtils.getPk(((DynamicObject) map.get("bill")).get("org")));
        return (String) companyInfo.getOrDefault("companyId", "");
    }

    /**
     * 报销主体
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public String getCompanyIdReq(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        //单据获取
        Map<String, Object> companyInfo = getCompanyInfo(map, tripSyncLogParam, ErCommonUtils.getPk(((DynamicObject) map.get("bill")).get("costcompany")));
        return (String) companyInfo.getOrDefault("companyId", "");
    }


    /**
     * Resolves the user, takes their department through UserPlugin.getDept, and lets
     * CoreBaseBillServiceHelper.getAccountOrgId map that department to an accounting org.
     */
    private Long getUserAccountOrgId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Long accountOrgId = 0L;
        DynamicObject user = getUser(map, tripSyncLogParam);
        if (user == null) {
            logger.info("ALiQiYeMaPlugin.getUserAccountOrgId user为空");
            // When no user is found, the sync log gets status B and an empty message, and the
            // method returns 0.
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("");
            return accountOrgId;
        }
        Long dept = UserPlugin.getDept(user);
        accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(dept, true);
        return accountOrgId;
    }

    private DynamicObject getUser(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        // The field mapping's function number decides where the user record comes from.
        String function = ((DynamicObject) fieldmap.get("function")).getString("number");
        Object user = null;
        switch (function) {
            //人员档案
            case "bos_user":
                // For user-archive mappings, the bill itself is the user record.
                user = map.get("bill");
                break;
            case "er_tripreqbill":
                // For trip request bills, the user is the object stored under billValue.
                user = (DynamicObject) map.get("billValue");
                break;
            //单据与人员无关
            case "er_triplogin":
            // Login, checking-bill and any other function number all fall back to the current user
            // from UserPlugin.
            case "er_checkingbill":
                user = UserPlugin.getInstance().getCurrentUser(map, tripSyncLogParam);
                break;
            default:
                user = UserPlugin.getInstance().getCurrentUser(map, tripSyncLogParam);
                break;
        }
        // instanceof also rejects null, so a missing user from any branch ends here with status B
        // set on the log.
        if (!(user instanceof DynamicObject)) {
            logger.info("ALiQiYeMaPlugin.user为空，function：" + function);
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("");
            return null;
        }
        return (DynamicObject) user;
    }

   /**
     * 上次同步核算组织的时间
     * @param map
     * @return
     */
    public Object getLastSyncAccountOrgTime(Map<String, Object> map,TripSyncLogParam tripSyncLogParam) {
        // Like the other timestamp getters, this one expects a configured server.
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server.getDate("lastsyncaccountorgtamp");
    }

}

/*
 * Supplies mapped field values for syncing bills with an external trip service. Each public method
 * takes a parameter map `pKey` that may carry the bill, configured field names, incoming `params`
 * and a JSON value, and returns one value. Bill-side methods read travelers, expense entries or
 * trip route cities. Param-side methods derive a status, a composed check bill number, a paging
 * start id from the app cache and the first business type. City lookup runs `getIdStrByBill`, then
 * `getBillCityIds`, then `getCityIdInfo` for each end, then `getAreacodeCityIds`.
 */
package kd.fi.er.business.trip.v2.plugin.mttrip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class MTtripPlugin {

    private static final Log logger = LogFactory.getLog(ReqBillPlugin.class);
    public static final String REQ_BILL_DYNAMIC_OBJECT_ID = "kd.fi.er.business.trip.v2.plugin.mttrip.MTtripPlugin.REQ_BILL_DYNAMIC_OBJECT_ID";

    /**
     * Holder class: the JVM initializes it, and so creates the single instance, on the first
     * `getInstance` call, and class initialization runs only once even under concurrent calls.
     */
    private static class loadClass {
        private static MTtripPlugin service = new MTtripPlugin();
    }

    public static MTtripPlugin getInstance() {
        return loadClass.service;
    }

    public Object getPositionLevelName(Map<String, Object> pKey, TripSyncLogParam tripSyncLogParam) {
        UserPlugin userPlugin = UserPlugin.getInstance();
        // The setting key is written into the caller's map before delegating, so `pKey` still
        // holds `syncsetting` after this returns.
        pKey.put("syncsetting", "meituan_personnel_rank");
        return userPlugin.getPositionLevelName(pKey, tripSyncLogParam);
    }

    /**
     * 将单据中的人员集合转换为 staffIdentifier / staffName 列表，按工号去重并跳过空工号
     */
    public Object repastPersonList(Map<String, Object> pKey, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) pKey.get("bill");
        if (null == bill) {
            return null;
        }
        List<Object> ctx = new ArrayList<>(8);
        // `billValue` may be an array of values or one value, and both forms are flattened into
        // `ctx` so the loop below handles them alike.
        if (pKey.get("billValue") instanceof Object[]) {
            Object[] os = (Object[]) pKey.get("billValue");
            ctx.addAll(Arrays.asList(os));
        } else {
            ctx.add(pKey.get("billValue"));
        }
        List<Map<String, Object>> list = new ArrayList<>(64);
        Object[] os = ctx.toArray();

        // Holds the numbers already emitted; `contains` on a list is a linear scan, so the check
        // costs grow with traveler count.
        List<String> set = new ArrayList<>(64);
        for (Object o : os) {
            // Entries that are not collections are ignored, so a bill with none yields an empty
            // list, while a missing bill yields null.
            if (o instanceof DynamicObjectCollection) {
                DynamicObjectCollection travelers = (DynamicObjectCollection) o;
                for (DynamicObject traveler : travelers) {
                    Map<String, Object> p = new HashMap<>(2);
                    DynamicObject user = traveler.getDynamicObject("fbasedataid");
                    // Example: travelers numbered 001, 001 and "  " give one entry for 001,
                    // because the second is a duplicate and the third is blank after trimming.
                    if (set.contains(user.getString("number")) || user.getString("number").trim().isEmpty()) {
                        continue;
                    }
                    set.add(user.getString("number"));
                    p.put("staffName", user.getString("name"));
                    p.put("staffIdentifier", user.getString("number"));
                    list.add(p);
                }
            }
        }
        return list;
    }

    /**
     * Sums `expeapproveamount` over expense entries whose `treatway` is "1". Entries (1, 100), (2,
     * 50) and (1, 30) give 130. With no bill or no entries it returns zero.
     */
    public Object limitAmount(Map<String, Object> pKey, TripSyncLogParam tripSyncLogParam) {
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObject bill = (DynamicObject) pKey.get("bill");
        if (null == bill) {
            return amount;
        }
        DynamicObjectCollection expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity");
        if (null == expenseentryentity || expenseentryentity.size() == 0) {
            // 若无费用明细，则均省略
            return amount;
        }
        for (DynamicObject dynamicObject : expenseentryentity) {
            if ("1".equals(dynamicObject.getString("treatway"))) {
                amount = amount.add(dynamicObject.getBigDecimal("expeapproveamount"));
            }
        }
        return amount;
    }

    /**
     * 取单据中行程出发、到达城市的并集
     *
     * @param pKey            字典
     * @param tripSyncLogParam 定制化参数
     */
    public Object getIdStrByBill(Map<String, Object> pKey, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) pKey.get("bill");
        if (null == req) {
            return null;
        }
        // Collects division ids from both trip ends, then resolves them to area codes and names.
        Set<Long> ids = getBillCityIds(req, pKey);
        return getAreacodeCityIds(ids);
    }

    /**
     * Loads the given administrative divisions through the cache and maps each to `cityId` (its
     * area code) and `cityName` (its localized name). The linked set keeps the cache map's
     * iteration order, and two divisions with equal area code and name collapse into one entry.
     */
    public static Set<Map<String, Object>> getAreacodeCityIds(Set<Long> admindivisionIDs) {
        QFilter noFilter = new QFilter("id", "in", admindivisionIDs);
        QFilter[] qFilters = {noFilter};
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_admindivision", "id,code,areacode,name", qFilters);
        Set<Map<String, Object>> areacodes = new LinkedHashSet<>(map.size());
        for (DynamicObject dobject : map.values()) {
            Map<String, Object> adMap = new HashMap<>(8);
            adMap.put("cityId", dobject.getString("areacode"));
            adMap.put("cityName", dobject.getLocaleString("name").getLocaleValue());
            areacodes.add(adMap);
        }
        return areacodes;
    }

    private Set<Long> getBillCityIds(DynamicObject req, Map<String, Object> pKey) {
        // A missing `billfield` becomes an empty string, which the branch below treats as any
        // non-arrival field.
        String billfield = pKey.getOrDefault("billfield", "").toString();
        Object value = TripCommonUtil.getDValueByfield(req, billfield);
        Set<Long> billFieldCityIds = new HashSet<>(16);
        Set<Long> otherEndCityIds = new HashSet<>(16);
        {
            if (value != null && !value.toString().isEmpty()) {
                billFieldCityIds = getCityIdInfo(value);
            }
        }
        {
            // 同时取配置字段的对应端（出发/到达）城市
            String field = "";
            // Only an arrival field pairs with departure, and every other configured field pairs
            // with arrival. So a departure field yields from and to cities, while an unrelated
            // field yields that field's cities plus the arrival cities.
            if ("tripentry.to.id".equals(billfield)) {
                field = "tripentry.from.id";
            } else {
                field = "tripentry.to.id";
            }
            Object otherValue = TripCommonUtil.getDValueByfield(req, field);
            if (otherValue != null && !otherValue.toString().isEmpty()) {
                otherEndCityIds = getCityIdInfo(otherValue);
            }
        }

        // Union of both ends, so a city that is both a departure and an arrival appears once.
        Set<Long> ids = new HashSet<>(64);
        ids.addAll(billFieldCityIds);
        ids.addAll(otherEndCityIds);
        return ids;
    }

    /**
     * Only an array value yields ids, and only elements that are `Long` are kept; a single
     * non-array value yields an empty set.
     */
    private Set<Long> getCityIdInfo(Object ctx) {
        if (ctx instanceof Object[]) {
            Object[] os = (Object[]) ctx;
            Set<Long> ids = new HashSet<>(os.length);
            for (Object o : os) {
                if (o instanceof Long) {
                    ids.add(Long.valueOf(o.toString()));
                }
            }
            return ids;
        } else {
            return new HashSet<>();
        }
    }

    /**
     *@Description 状态不为 "1" 时返回 "-1"，否则返回 "1"
     */
    public Object getStatusByParams(Map<String, Object> pKey, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) pKey.get("params");
        // A missing `params` map or a missing status falls through to "1".
        if (null != params && null != params.get("status") && !"1".equals(params.get("status").toString())) {
            return "-1";
        }
        return "1";
    }

    /**
     *@Description 由单号、操作类型及首级业务类型拼接校验单号
     */
    public Object getCheckBillNo(Map<String, Object> pKey, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) pKey.get("params");
        // Both keys must be present, otherwise the result is an empty string. The lookup uses the
        // flat dotted key `content.firstBusinessType`, not a nested map.
        if (params != null && params.containsKey("content.firstBusinessType") && params.containsKey("operationType")) {
            Object billNo = pKey.get("jsonvalue");
            Object businessType = params.get("content.firstBusinessType");
            Object operationType = params.get("operationType");
            // Example: `jsonvalue` "B001" with operation "2" gives "B001-2-01" for type 010,
            // "B001-2-02" for 020 and "B001-2" for any other type.
            if (businessType != null && "010".equals(businessType.toString())) {
                return billNo + "-" + operationType + "-01";
            } else if (businessType != null && "020".equals(businessType.toString())) {
                return billNo + "-" + operationType + "-02";
            } else {
                return billNo + "-" + operationType;
            }
        }
        return "";
    }

    public Object getNextStartId(Map<String, Object> pKey, TripSyncLogParam tripSyncLogParam) {
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(pKey, tripSyncLogParam);
        String nextStartId = "";
        if (null == fieldmapping) {
            return nextStartId;
        }
        Map<String, Object> params = (Map<String, Object>) pKey.get("params");
        if (null == params) {
            return nextStartId;
        }
        // The key joins the mapping number, "_", the trace id and the business type with no
        // separator after the trace id. Number M1, trace abc and type 010 give "M1_abc010". A
        // missing type appends the text "null".
        String lastidkey = fieldmapping.getString("number") +
                "_" + tripSyncLogParam.getTraceid() + params.get("content.firstBusinessType");

        //取全局缓存，如果缓存没取到则为默认-1
        nextStartId = ErCommonUtils.getKeyValueFromAppCache(lastidkey, String.class);
        if (StringUtils.isNotBlank(nextStartId)) {
            return nextStartId;
        }
        // A blank or absent cache value means no stored start id, so "-1" is returned. With no
        // field mapping or no params, the method returns an empty string instead.
        return "-1";
    }

    /**
     * 取首级业务类型
     */
    public Object getFirstBusinessType(Map<String, Object> pKey, TripSyncLogParam tripSyncLogParam) {
        if (null == pKey.get("params")) {
            return "";
        }
        Map<String, Object> params = (Map<String, Object>) pKey.get("params");
        // The value is read under whatever key `jsonfield` names; an absent key defaults to an
        // empty string, so null arises only when the key maps to null.
        Object o = params.getOrDefault(pKey.getOrDefault("jsonfield", ""), "");
        if (o == null) {
            logger.info("字段映射插件，getJValueByParams，未获取到参数{}", pKey.getOrDefault("jsonfield", ""));
            return "";
        }
        return o;
    }
}

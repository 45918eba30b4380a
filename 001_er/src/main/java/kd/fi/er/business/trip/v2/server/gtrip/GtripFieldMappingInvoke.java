/*
 * Provides static entry points that call TripCommonUtil.invoke with the value of Supplier.GAODE, a
 * form id, a sync type and a field mapping number. User and organisation sync pass "bos_user" and
 * "bos_org_structure" with a null sync type. The two bill methods pass their form ids and the
 * caller's synctype. getRegulation passes null for both form id and sync type. Every method except
 * getRegulation returns the invoke result unchanged.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 高德商旅 按字段映射同步：人员、组织、出差申请单、用车申请单、用车制度。
 * 指定字段映射编号时只执行该映射，否则按高德服务商、功能（单据标识）与同步类型（1 新增，2 更新）匹配启用的映射。
 */
public class GtripFieldMappingInvoke {

    private GtripFieldMappingInvoke() {
    }

    /**
     * 同步人员
     */
    public static Object syncUser(String fieldMappingNumber, Map<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_user", null, fieldMappingNumber, params);
    }

    /**
     * 同步组织
     */
    public static Object syncOrg(String fieldMappingNumber, Map<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_org_structure", null, fieldMappingNumber, params);
    }

    /**
     * 同步出差申请单
     */
    public static Object syncReqBill(String fieldMappingNumber, String synctype, Map<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_tripreqbill", synctype, fieldMappingNumber, params);
    }

    /**
     * 同步用车申请单
     */
    public static Object syncDailyVehicleBill(String fieldMappingNumber, String synctype, Map<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_dailyvehiclebill", synctype, fieldMappingNumber, params);
    }

    /**
     * 获取用车制度：返回字段映射执行结果（success、data 等），没有结果时返回空 Map
     */
    public static Map<String, Object> getRegulation(String fieldMappingNumber, Map<String, Object> params) {
        Object result = TripCommonUtil.invoke(Supplier.GAODE.getValue(), null, null, fieldMappingNumber, params);
        // Only a non-empty list whose first item is a Map is unwrapped, and only that first item
        // is used. Any other shape, including null or a bare Map, gives an immutable empty map
        // that callers cannot add to.
        if (result instanceof List && !((List<?>) result).isEmpty() && ((List<?>) result).get(0) instanceof Map) {
            return (Map<String, Object>) ((List<?>) result).get(0);
        }
        return Collections.emptyMap();
    }
}

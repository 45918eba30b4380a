/*
 * Resolves bill-related values for trip-sync field mapping. Each public method reads from a shared
 * parameter map (keys such as "bill", "billfield", "billValue", "jsonvalue" and "params") and
 * returns one value. Most methods first require a "bill" DynamicObject in the map and return null
 * or an empty string without it. Organization values come from OrgPlugin.getOrg, outer ids come
 * from the er_tripsync_datamapping entity, and the OA form id comes from a bill-number map carried
 * in params.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据相关信息
 */
public class BillPlugin {

    private static final Log logger = LogFactory.getLog(BillPlugin.class);

    public static final String REQ_BILL_DYNAMIC_OBJECT = "kd.fi.er.business.trip.v2.plugin.BillPlugin.BILL_DYNAMIC_OBJECT";

    /**
     * Holder class: the JVM initializes it, and so creates the single instance, on the first
     * getInstance call, and class initialization runs only once even if calls overlap.
     */
    private static class loadClass{
        private static BillPlugin service = new BillPlugin();
    }

    public static BillPlugin getInstance(){
        return loadClass.service;
    }

    public Object getFromBill(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill) {
            return null;
        }
        // A missing "billfield" key becomes an empty field name, which is passed on to
        // TripCommonUtil.getDValueByfield unchanged.
        String mapsourcefield = map.getOrDefault("billfield", "").toString();
        return TripCommonUtil.getDValueByfield(bill, mapsourcefield);
    }

    /**
     * 根据组织找到公司主体，返回税号
     *
     * @param map
     * @return
     */
    public Object getCostCompanyTaxNum(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill) {
            return "";
        }
        // The org key comes from "billValue", not from the bill itself; the bill is only checked
        // for presence. ErCommonUtils.getPk turns that value into a primary key before the org
        // lookup, and the tax number is read from ftaxregnum.
        DynamicObject org = OrgPlugin.getOrg(ErCommonUtils.getPk(map.get("billValue")), map);
        if (null != org) {
            return org.getString("ftaxregnum");
        }
        return "";

    }

    /**
     * 根据组织找到公司主体，返回抬头
     *
     * @param map
     * @return
     */
    public Object getCostCompanyTaxTitle(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill) {
            return "";
        }
        DynamicObject org = OrgPlugin.getOrg(ErCommonUtils.getPk(map.get("billValue")), map);
        if (null != org) {
            // The firm name is a multilingual field, so getLocaleValue picks the text for the
            // current locale.
            return org.getLocaleString("ffirmname").getLocaleValue();
        }
        return "";

    }

    /**
     * 从数据映射中查询第一个非零的外部数据id
     *
     * @param map
     * @return
     */
    public Object getOutDataId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill) {
            return null;
        }
        // Stays 0 when no mapping row exists or every row has outdataid 0, so callers get 0 rather
        // than null in those cases.
        Long outDataId = 0L;
        long id = bill.getLong("id");
        // Several mapping rows may share this innerdataid, and the first non-zero outdataid in
        // query order wins. For example, rows with outdataid 0, 57 and 91 give 57.
        DynamicObjectCollection dataMapping = QueryServiceHelper.query("er_tripsync_datamapping", "outdataid",
                new QFilter[]{new QFilter("innerdataid", "=", id)});
        if (null != dataMapping) {
            for (DynamicObject dynamicObject : dataMapping) {
                if (0L != dynamicObject.getLong("outdataid")) {
                    outDataId = dynamicObject.getLong("outdataid");
                    break;
                }
            }
        }
        return outDataId;
    }

    /**
     * OA单据，回传formid
     *
     * @param map
     * @return
     */
    public Object getOaBillFormId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // getOrDefault only returns "" when the key is absent, so this branch catches a key that
        // is present with a null value.
        if (null == map.getOrDefault("jsonvalue", "")) {
            logger.info("BillPlugin getOaBillFormId billNo is null");
            return "";
        }
        String billNo = map.getOrDefault("jsonvalue", "").toString();
        // A bill number that is empty or only whitespace is rejected in the same way.
        if("".equals(billNo.trim())){
            logger.info("BillPlugin getOaBillFormId billNo is null");
            return "";
        }
        Map params = (Map)map.get("params");
        // billMapping maps bill numbers to loaded bills; when it is absent, an empty map is used
        // so the lookup below simply misses.
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>)params.getOrDefault("billMapping",new HashMap<>());
        DynamicObject bill = billMapping.get(billNo);
        if (bill == null) {
            logger.info("BillPlugin getOaBillFormId dynamicObject is null");
            return "";
        }
        // The entity type name of the mapped bill is returned as its form id.
        return bill.getDynamicObjectType().getName();
    }

}

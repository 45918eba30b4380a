/*
 * Derives values for trip-order fields from the application bill the order is linked to. Most
 * methods read the order from map key "dynamicObject" and find its bill in params' "billMapping"
 * under the order's "oabillnum". When any step of that chain is missing, each method returns its
 * own fallback: "3", null or 0L. getVehicleType and getTripId first return "jsonvalue" unchanged
 * when it is a non-zero number. getKDdownloadlink instead passes the JSON download link, "pkvalue"
 * and the server number to TripCheckingInvoiceImageInfoUtil.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.order.TripGetOrderTripIdUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

// 关联单据插件
public class OrderPlugin {

    private static final Log logger = LogFactory.getLog(OrderPlugin.class);

    private static class loadClass {
        private static OrderPlugin service = new OrderPlugin();
    }

    public static OrderPlugin getInstance() {
        return loadClass.service;
    }

    /**
     * 用车类型，默认为 3
     */
    public Object getVehicleType(Map<String, Object> map, TripSyncLogParam param) {
        // A value already supplied in the JSON wins when it is numeric and non-zero, so "2" is
        // returned as is, while "0", "abc" or blank go on to derivation from the bill.
        if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()
            && NumberUtils.isCreatable(map.get("jsonvalue").toString())
            && NumberUtils.toLong(map.get("jsonvalue").toString(), 0L) != 0) {
            return map.get("jsonvalue");
        }

        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if (null == dynamicObject) {
            return "3";
        }

        if (null == map.get("params")) {
            return "3";
        }

        Map<String, Object> params = (Map<String, Object>)map.get("params");
        if (null == params.get("billMapping")) {
            return "3";
        }

        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>)params.get("billMapping");
        DynamicObject bill = billMapping.get(dynamicObject.getString("oabillnum"));
        if (null == bill) {
            return "3";
        }

        // 差旅申请单
        if (ErEntityTypeUtils.isTripReqBill(bill.getDataEntityType().getName())) {
            return "1";
        }

        // 日常用车申请单
        if (ErEntityTypeUtils.isDailyVehicleBill(bill.getDataEntityType().getName())) {
            // A daily vehicle bill without a "vehicletype" property falls through the remaining
            // checks and ends at the default "3".
            if (bill.containsProperty("vehicletype")) {
                return bill.getString("vehicletype");
            }
        }

        // 用餐申请单
        if (ErEntityTypeUtils.isMealApplicationBill(bill.getDataEntityType().getName())) {
            if (bill.containsProperty("reimbursetype")) {
                // Meal and daily application bills convert their reimbursement type through
                // TripCommonUtil.getReimburseType rather than returning it raw.
                return TripCommonUtil.getReimburseType(bill.getString("reimbursetype"));
            }
        }

        // 日常申请单
        if (ErEntityTypeUtils.isDailyApplyBill(bill.getDataEntityType().getName())) {
            if (bill.containsProperty("reimbursetype")) {
                return TripCommonUtil.getReimburseType(bill.getString("reimbursetype"));
            }
        }

        return "3";
    }


    /**
     *  商旅行程id
     */
    public Object getTripId(Map<String, Object> map, TripSyncLogParam param) {
        if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()
            && NumberUtils.isCreatable(map.get("jsonvalue").toString())
            && NumberUtils.toLong(map.get("jsonvalue").toString(), 0L) != 0) {
            return map.get("jsonvalue");
        }

        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }

        if (null == map.get("params")) {
            return null;
        }

        Map<String, Object> params = (Map<String, Object>)map.get("params");
        if (null == params.get("billMapping")) {
            return null;
        }

        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>)params.get("billMapping");
        DynamicObject appbill = billMapping.get(dynamicObject.getString("oabillnum"));
        if (null == appbill) {
            return null;
        }

        // 行程id
        if (!ErEntityTypeUtils.isTripReqBill(appbill.getDataEntityType().getName())) {
            return null;
        }

        // Passes the order's entity name, the order and the bill's trip entries to
        // TripGetOrderTripIdUtil, which picks the matching entry id.
        return TripGetOrderTripIdUtil.getOrderTripId(dynamicObject.getDataEntityType().getName(), dynamicObject, appbill.getDynamicObjectCollection("tripentry"));
    }


    /**
     *  关联单据的表单标识
     */
    public Object getOabillformid(Map<String, Object> map, TripSyncLogParam param) {
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }

        if (null == map.get("params")) {
            return null;
        }

        Map<String, Object> params = (Map<String, Object>)map.get("params");
        if (null == params.get("billMapping")) {
            return null;
        }

        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>)params.get("billMapping");
        DynamicObject bill = billMapping.get(dynamicObject.getString("oabillnum"));
        if (null == bill) {
            return null;
        }

        // Returns the entity name of the linked bill, such as a trip or daily application form,
        // rather than its number.
        return bill.getDataEntityType().getName();
    }

    /**
     *  出差项目
     */
    public Object getProject(Map<String, Object> map, TripSyncLogParam param) {
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if (null == dynamicObject) {
            return 0L;
        }

        if (null == map.get("params")) {
            return 0L;
        }

        Map<String, Object> params = (Map<String, Object>)map.get("params");
        if (null == params.get("billMapping")) {
            return 0L;
        }

        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>)params.get("billMapping");
        DynamicObject bill = billMapping.get(dynamicObject.getString("oabillnum"));
        if (null == bill) {
            return 0L;
        }

        // 行程id
        if (ErEntityTypeUtils.isTripReqBill(bill.getDataEntityType().getName())) {
            // For trip applications the project comes from the trip entry whose primary key, as a
            // string, equals the order's "tripid". For example, tripid "1001" matches the entry
            // with pk 1001 and returns the pk of its "std_project". With no match, the result is
            // 0L.
            String tripId = dynamicObject.getString("tripid");
            if (StringUtils.isNotBlank(tripId)) {
                DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject entry : tripEntry) {
                    String entryPk = String.valueOf(ErCommonUtils.getPk(entry));
                    if (StringUtils.equals(entryPk, tripId)) {
                        if (entry.containsProperty("std_project")) {
                            return ErCommonUtils.getPk(entry.get("std_project"));
                        }
                    }
                }
            }
        } else {
            // Every other bill type uses the header-level "headproject" when that property exists.
            if (bill.containsProperty("headproject")) {
                return ErCommonUtils.getPk(bill.get("headproject"));
            }
        }

        return 0L;
    }

    /**
     * 转换金蝶发票下载地址
     */
    public Object getKDdownloadlink(Map<String, Object> map, TripSyncLogParam param) {
        // Without a download link there is nothing to convert, so null is returned before the
        // server is looked up.
        if (null == map.get("jsonvalue") || map.get("jsonvalue").toString().trim().isEmpty()) {
            return null;
        }

        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        // 业务信息配置
        DynamicObject server = BizInfoPlugin.getInstance().getServer(map, param);
        // The link is cast to String, so a non-string "jsonvalue" raises ClassCastException here.
        String url = (String) map.get("jsonvalue");

        // The record key from "pkvalue" and the server number go along with the URL, so the
        // converted link is built for this record and this server.
        return TripCheckingInvoiceImageInfoUtil.convertKDDownLoadLink(url, (String)map.get("pkvalue"), server.getString("number"));
    }
}

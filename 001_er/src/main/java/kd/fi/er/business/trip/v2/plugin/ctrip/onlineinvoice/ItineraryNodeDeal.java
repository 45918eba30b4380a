/*
 * Converts each JSON object of a flight itinerary array into an invoiceentry row of type 4. It
 * also collects the same objects into a list stored under "itineraryVouchers" in the nested
 * "params" map. It runs only when the array is non-null and params holds a DynamicObject under
 * "dynamicObject". Rows are appended on every call without looking at existing entries.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

public class ItineraryNodeDeal {

    public static void itineraryNodeDeal(Map<String, Object> params, JSONArray itineraryNode){
        Object object = params.get("dynamicObject");
        // 行程单没有数据 或者 没有 单据
        if (itineraryNode != null && object instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) object;
            List<JSONObject> itineraryVouchers = new ArrayList<>();
            DynamicObjectCollection invoiceEntry = dynamicObject.getDynamicObjectCollection(
                    "invoiceentry");
            for (int iIdx = 0; iIdx < itineraryNode.size(); iIdx++) {
                // Non-object elements are skipped, so the number of new rows always equals the
                // size of the collected list.
                Object itineraryVoucher = itineraryNode.get(iIdx);
                if (itineraryVoucher instanceof JSONObject) {
                    JSONObject itineraryVoucherJson = (JSONObject) itineraryVoucher;
                    DynamicObject invItem = invoiceEntry.addNew();
                    //4-行程单
                    invItem.set("invoicetype", "4");
                    // The segment number fills invoicecode, and ticketNo fills both invoiceno and
                    // ticketno; text fields fall back to empty strings.
                    invItem.set("invoicecode", TripDataDealUtils.getValue(itineraryVoucherJson,
                            "segmentNo", "", String::new));
                    invItem.set("invoiceno", TripDataDealUtils.getValue(itineraryVoucherJson,
                            "ticketNo", "", String::new));
                    invItem.set("flightitineraryandtrain",true);
                    // Amounts come from getBigDecimal and are null when absent; the tax column
                    // takes flightTransferTax.
                    invItem.set("totalamount", itineraryVoucherJson.getBigDecimal("totalPrice"));
                    invItem.set("taxamount_invoice",
                            itineraryVoucherJson.getBigDecimal("flightTransferTax"));
                    invItem.set("passengername", TripDataDealUtils.getValue(itineraryVoucherJson,
                            "passengerName", "", String::new));
                    invItem.set("invoicefromcity",
                            TripDataDealUtils.getValue(itineraryVoucherJson, "departCity",
                                    "", String::new));
                    invItem.set("invoicetocity",
                            TripDataDealUtils.getValue(itineraryVoucherJson, "arriveCity",
                                    "", String::new));
                    invItem.set("downloadurl", TripDataDealUtils.getValue(itineraryVoucherJson,
                            "fileUrl", "", String::new));
                    invItem.set("ticketno", TripDataDealUtils.getValue(itineraryVoucherJson,
                            "ticketNo", "", String::new));
                    // Order status is derived by CtripSyncInvoiceUtil from the voucher's
                    // orderStatus key.
                    invItem.set("orderstatus", CtripSyncInvoiceUtil.getOrderStatus(itineraryVoucherJson, "orderStatus"));
                    itineraryVouchers.add(itineraryVoucherJson);
                }
            }
            // If params is not a Map, the rows remain in invoiceentry but the list is dropped.
            Object o = params.get("params");
            if(o instanceof Map){
                Map<String, Object> paramsMap = (Map<String, Object>) o;
                paramsMap.put("itineraryVouchers",itineraryVouchers);
            }
        }
    }
}

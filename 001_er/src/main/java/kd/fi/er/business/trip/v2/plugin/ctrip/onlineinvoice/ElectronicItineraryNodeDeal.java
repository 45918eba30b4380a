/*
 * Turns each JSON object of an electronic itinerary array into a new row of the document's
 * invoiceentry collection, typed 28. It also gathers the same objects into a list stored under
 * "eItineraryVouchers" in the nested "params" map. Nothing happens unless the array is non-null
 * and params holds a DynamicObject under "dynamicObject". Rows are appended without checking
 * existing ones, so a second call adds a second set.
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

public class ElectronicItineraryNodeDeal {

    public static void electronicItineraryNodeDeal(Map<String, Object> params, JSONArray eItineraryNode){
        Object object = params.get("dynamicObject");
        // 电子行程单没有数据 或者 没有 单据
        if (eItineraryNode != null && object instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) object;
            List<JSONObject> eItineraryVouchers = new ArrayList<>();
            DynamicObjectCollection eInvoiceEntry = dynamicObject.getDynamicObjectCollection(
                    "invoiceentry");
            // Elements that are not JSON objects are skipped and get neither a row nor a list
            // entry.
            for (int eIdx = 0; eIdx < eItineraryNode.size(); eIdx++) {
                Object eItineraryVoucher = eItineraryNode.get(eIdx);
                if (eItineraryVoucher instanceof JSONObject) {
                    JSONObject eItineraryVoucherJson = (JSONObject) eItineraryVoucher;
                    DynamicObject invItem = eInvoiceEntry.addNew();
                    //28-电子行程单
                    invItem.set("invoicetype", "28");
                    // Text fields fall back to an empty string through getValue, while amounts
                    // come straight from getBigDecimal and stay null when the key is absent.
                    invItem.set("invoiceno", TripDataDealUtils.getValue(eItineraryVoucherJson,
                            "invoiceNo", "", String::new));
                    invItem.set("flightitineraryandtrain",true);
                    invItem.set("totalamount", eItineraryVoucherJson.getBigDecimal("totalPrice"));
                    invItem.set("taxamount_invoice",
                            eItineraryVoucherJson.getBigDecimal("ValueAddTax"));
                    invItem.set("passengername", TripDataDealUtils.getValue(eItineraryVoucherJson,
                            "passengerName", "", String::new));
                    // Cities and order status are derived by CtripSyncInvoiceUtil from the
                    // voucher's "from", "to" and "orderType" keys.
                    invItem.set("invoicefromcity",
                            CtripSyncInvoiceUtil.getCity(eItineraryVoucherJson,
                                    "from"));
                    invItem.set("invoicetocity",
                            CtripSyncInvoiceUtil.getCity(eItineraryVoucherJson,
                                    "to"));
                    invItem.set("buyerorgname", TripDataDealUtils.getValue(eItineraryVoucherJson,
                            "buyerName", "", String::new));
                    invItem.set("downloadurl", TripDataDealUtils.getValue(eItineraryVoucherJson,
                            "ofdFileUrl", "", String::new));
                    invItem.set("ticketno", TripDataDealUtils.getValue(eItineraryVoucherJson,
                            "eTicketNo", "", String::new));
                    //orderType
                    invItem.set("orderstatus", CtripSyncInvoiceUtil.getOrderStatus(eItineraryVoucherJson, "orderType"));

                    eItineraryVouchers.add(eItineraryVoucherJson);
                }
            }
            // If "params" is not a Map, the rows stay in invoiceentry but the collected list is
            // dropped.
            Object o = params.get("params");
            if(o instanceof Map){
                Map<String, Object> paramsMap = (Map<String, Object>) o;
                paramsMap.put("eItineraryVouchers",eItineraryVouchers);
            }
        }
    }

}

/*
 * Writes each electronic train ticket in a JSON array as an invoiceentry row of type 29. It also
 * groups the tickets' order ids by trip and stores that map under "eTrainVouchers" in the nested
 * "params" map. A trip key is built from passenger, train number, departure day and both stations.
 * The whole body runs inside one try block, so any failure is logged and swallowed, rows already
 * appended remain, and the map is not published.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.OrderKey;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

public class ElectronicTrainVoucherNodeDeal {
    private static final Log logger = LogFactory.getLog(ElectronicTrainVoucherNodeDeal.class);

    public static void electronicTrainVoucherNodeDeal(Map<String, Object> params, JSONArray eTrainNode) {
        try {
            Object object = params.get("dynamicObject");
            // 电子火车票没有数据 或者 没有 单据
            if (eTrainNode != null && object instanceof DynamicObject) {
                // The three labels are loaded once per call and compared with each voucher's
                // feeType and invoiceType to pick the order status.
                String priceFeeType = ResManager.loadKDString("票面价", "ElectronicTrainVoucherNodeDeal_01", "fi-er-business");
                String priceInvoiceType = ResManager.loadKDString("原票", "ElectronicTrainVoucherNodeDeal_02", "fi-er-business");
                String changeInvoiceType = ResManager.loadKDString("换开票", "ElectronicTrainVoucherNodeDeal_03", "fi-er-business");
                DynamicObject dynamicObject = (DynamicObject) object;
                DynamicObjectCollection eInvoiceEntry = dynamicObject.getDynamicObjectCollection("invoiceentry");
                // Being local, the formatter is never shared between threads, which
                // SimpleDateFormat requires.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Map<OrderKey, Set<String>> eTrainVouchers = new HashMap<>(16);
                for (int eIdx = 0; eIdx < eTrainNode.size(); eIdx++) {
                    JSONObject dataJson = eTrainNode.getJSONObject(eIdx);
                    // The row is added before any field is read, so a voucher that throws partway
                    // leaves a partly filled row behind.
                    DynamicObject invItem = eInvoiceEntry.addNew();
                    String departureTime = dataJson.getString("departureTime");
                    // 29-电子火车票
                    invItem.set("invoicetype", 29);
                    invItem.set("invoiceno", dataJson.getString("invoiceNo"));
                    invItem.set("flightitineraryandtrain", true);
                    invItem.set("totalamount", TripDataDealUtils.getValue(dataJson, "price", BigDecimal.ZERO, BigDecimal::new));
                    invItem.set("taxamount_invoice", TripDataDealUtils.getValue(dataJson, "deductibleTaxAmount", BigDecimal.ZERO, BigDecimal::new));
                    invItem.set("passengername", dataJson.getString("passengerName"));
                    invItem.set("invoicefromcity", dataJson.getString("departureStation"));
                    invItem.set("invoicetocity", dataJson.getString("arrivalStation"));
                    invItem.set("departtime", departureTime);
                    invItem.set("number", dataJson.getString("trainNumber"));
                    invItem.set("downloadurl", dataJson.getString("pdfFileUrl"));
                    invItem.set("ticketno", dataJson.getString("electronicTicketNo"));
                    String feeType = TripDataDealUtils.getValue(dataJson, "feeType", "", String::new);
                    String invoiceType = TripDataDealUtils.getValue(dataJson, "invoiceType", "", String::new);
                    // A face-value fee with an original ticket gives "O", and a face-value fee
                    // with a reissued ticket gives "G". Any feeType other than the face-value
                    // label gives "999", whatever the invoice type.
                    invItem.set("orderStatus", priceFeeType.equals(feeType) && priceInvoiceType.equals(invoiceType) ? "O" : priceFeeType.equals(feeType) && changeInvoiceType.equals(invoiceType) ? "G" : "999");
                    // 保存火车票 订单id
                    OrderKey orderKey = new OrderKey(dataJson.getString("passengerName"),
                            dataJson.getString("trainNumber"),
                            dateFormat.format(dateFormat.parse(departureTime)),
                            dataJson.getString("departureStation"),
                            dataJson.getString("arrivalStation"));
                    // The key's day comes from parsing departureTime with yyyy-MM-dd and
                    // formatting it back. Because parse reads only the leading date, a value with
                    // a trailing time collapses to the bare day, while a null or non-date value
                    // throws and ends the loop. Tickets with equal keys share one set, so two
                    // orderIds for the same trip end up together and a repeated orderId is kept
                    // once. The HashSet wrapper makes the first set mutable for addAll.
                    eTrainVouchers.merge(orderKey, new HashSet<>(Collections.singletonList(dataJson.getString("orderId"))), (v1, v2) -> {
                        v1.addAll(v2);
                        return v1;
                    });
                }
                Object o = params.get("params");
                if (o instanceof Map) {
                    Map<String, Object> paramsMap = (Map<String, Object>) o;
                    paramsMap.put("eTrainVouchers", eTrainVouchers);
                }
            }
        } catch (Exception e) {
            logger.error("处理电子火车票节点报错:", e);
        }
    }
}

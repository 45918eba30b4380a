/*
 * Receives invoice-callback field-mapping requests and routes each JSON node to its handler. Each
 * request map carries "jsonfield" (the node name), "jsonvalue" and "params". Each node method
 * checks the node name and/or the operationtype in params, then passes the whole map plus the
 * value (as a JSONArray, or null) to the matching *NodeDeal handler. The four DynamicObject
 * methods always return null, so their effect lies only in the handler call. getBillNo and the
 * private helpers getParamsMap and matchOperationType share the same params lookup.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice.ElectronicItineraryNodeDeal;
import kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice.ElectronicTrainVoucherNodeDeal;
import kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice.InvoiceNodeDeal;
import kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice.ItineraryNodeDeal;

/**
* @Description 携程发票回调的字段映射
**/
public class CtripSyncInvoiceFieldMappingPlugin {

    private static Log logger = LogFactory.getLog(CtripSyncInvoiceFieldMappingPlugin.class);

    /**
     * 行程单信息集合
     */
    public DynamicObject getItineraryNode(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Read before the params check, so "jsonfield" must be present or toString throws a
        // NullPointerException.
        String jsonField = map.get("jsonfield").toString();
        Map<String, Object> paramsMap = getParamsMap(map);
        if (paramsMap == null) {
            return null;
        }
        // A missing operationtype defaults to an empty string, which matches no listed type, so
        // the method returns early.
        String operationType = paramsMap.getOrDefault("operationtype", new String()).toString();
        // Only types "2" and "4" go on. For example, "6" stops here and is handled by
        // getElectronicTrainVoucherNode instead.
        if (!matchOperationType(operationType, Arrays.asList("2", "4"))) {
            return null;
        }
        // 行程单信息集合
        if ("itineraryNode".equals(jsonField)) {
            Object jsonValue = map.get("jsonvalue");
            JSONArray itineraryNode = null;
            // A value that is not a JSONArray, such as a JSONObject or null, still reaches the
            // handler as a null array.
            if (jsonValue instanceof JSONArray) {
                itineraryNode = (JSONArray) jsonValue;
            }
            ItineraryNodeDeal.itineraryNodeDeal(map, itineraryNode);
        }
        return null;
    }

    /**
     * 发票集合
     */
    public DynamicObject getInvoiceNode(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Unlike the other node methods, there is no params or operationtype check here. The
        // handler is called on every request, receiving null when jsonfield is not "invoiceNode"
        // or the value is not an array.
        JSONArray invoiceNode = null;
        // 发票集合
        if ("invoiceNode".equals(map.get("jsonfield").toString())) {
            Object jsonValue = map.get("jsonvalue");
            if (jsonValue instanceof JSONArray) {
                invoiceNode = (JSONArray) jsonValue;
            }
        }
        InvoiceNodeDeal.invoiceNodeDeal(map, invoiceNode);
        return null;
    }

    /**
     * 电子行程单信息集合
     */
    public DynamicObject getElectronicItineraryNode(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> paramsMap = getParamsMap(map);
        if (paramsMap == null) {
            return null;
        }
        String operationType = paramsMap.getOrDefault("operationtype", new String()).toString();
        if (!matchOperationType(operationType, Arrays.asList("2", "4"))) {
            return null;
        }
        JSONArray eItineraryNode = null;
        // 电子行程单信息集合
        if ("electronicItineraryNode".equals(map.get("jsonfield").toString())) {
            Object jsonValue = map.get("jsonvalue");
            if (jsonValue instanceof JSONArray) {
                eItineraryNode = (JSONArray) jsonValue;
            }
        }
        ElectronicItineraryNodeDeal.electronicItineraryNodeDeal(map, eItineraryNode);
        return null;
    }

    /**
     * 单据号
     */
    public String getBillNo(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> paramsMap = getParamsMap(map);
        if (paramsMap == null) {
            return new String();
        }
        // Only a String bill number is returned. A missing or non-string value, such as a number,
        // yields an empty string.
        Object billNumObject = paramsMap.get("billnum");
        if (billNumObject instanceof String) {
            return billNumObject.toString();
        }
        return new String();
    }

    /**
     * 电子火车票
     */
    public DynamicObject getElectronicTrainVoucherNode(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> paramsMap = getParamsMap(map);
        if (paramsMap == null) {
            return null;
        }
        String operationType = paramsMap.getOrDefault("operationtype", new String()).toString();
        // Only operation type "6" passes. jsonfield is not checked here, so any node sent with
        // type "6" reaches the train-voucher handler.
        if (!matchOperationType(operationType, Collections.singletonList("6"))) {
            return null;
        }
        JSONArray eTrainNode = null;
        Object jsonValue = map.get("jsonvalue");
        if (jsonValue instanceof JSONArray) {
            eTrainNode = (JSONArray) jsonValue;
        }
        ElectronicTrainVoucherNodeDeal.electronicTrainVoucherNodeDeal(map, eTrainNode);
        return null;
    }

    /**
     * Exact, case-sensitive match through List.contains.
     */
    private Boolean matchOperationType(String operationType, List<String> operationTypeList) {
        return operationTypeList.contains(operationType);
    }

    /**
     * A missing or non-Map "params" returns null, which every caller treats as a reason to stop.
     */
    private Map<String, Object> getParamsMap(Map<String, Object> map) {
        Object paramsObject = map.get("params");
        if (paramsObject instanceof Map) {
            return (Map<String, Object>) paramsObject;
        }
        return null;
    }
}

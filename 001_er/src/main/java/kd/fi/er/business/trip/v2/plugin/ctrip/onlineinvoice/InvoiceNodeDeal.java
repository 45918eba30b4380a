/*
 * Filters a JSON array of general invoices down to those whose product types match the current
 * operation. Each kept invoice is then written as an invoiceentry row with flightitineraryandtrain
 * set to false. The operation code is read from "operationtype" in the nested "params" map and
 * turned into a label by BusinessTypeMapper, and the value-added and other labels are always
 * accepted. Filtering and writing are two separate passes, and unlike the other handlers this one
 * puts nothing back into params.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.v2.plugin.ctrip.mapper.BusinessType;
import kd.fi.er.business.trip.v2.plugin.ctrip.mapper.BusinessTypeMapper;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

public class InvoiceNodeDeal {

    public static void invoiceNodeDeal(Map<String, Object> params, JSONArray invoiceNode){
        Object object = params.get("dynamicObject");
        // 电子发票没有数据 或者 没有 单据
        if (invoiceNode != null && object instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) object;
            DynamicObjectCollection dynamicObjectCollection =
                    dynamicObject.getDynamicObjectCollection("invoiceentry");
            DynamicObjectCollection invoiceEntry =
                    dynamicObjectCollection;
            Object paramsObject = params.get("params");
            String operationType = "";
            if (paramsObject instanceof Map) {
                Map<String, Object> paramsMap = (Map<String, Object>) paramsObject;
                operationType = paramsMap.getOrDefault("operationtype","").toString();
            }else{
                // Without a params map the method returns before adding any row, even if vouchers
                // exist.
                return;
            }
            JSONArray jsonArray = new JSONArray();
            BusinessTypeMapper businessTypeMapper = new BusinessTypeMapper();
            for (int idx = 0; idx < invoiceNode.size(); idx++) {
                JSONObject dataJson = invoiceNode.getJSONObject(idx);
                // Null or empty entries are skipped before any parsing, so an array holding only
                // such entries never reaches parseInt.
                if(dataJson == null || dataJson.isEmpty()){
                    continue;
                }
                JSONArray productTypeList = dataJson.getJSONArray("productTypeList");
                // operationtype must be an integer string, because the empty default makes
                // parseInt throw as soon as one non-empty voucher is reached. For example, "5"
                // gives HOTEL and the hotel label, so a voucher listing that label is kept. "3"
                // gives null, toSystemA(null) also gives null, and then only value-added or other
                // vouchers pass.
                BusinessType businessType = BusinessTypeMapper.fromSystemB(Integer.parseInt(operationType));
                String systemA = businessTypeMapper.toSystemA(businessType);
                //是否包含这个业务 || 包含 增值 || 其他
                if(productTypeList != null && (productTypeList.contains(systemA) || productTypeList.contains(businessTypeMapper.toSystemA(
                    BusinessTypeMapper.fromSystemB(1111))) || productTypeList.contains(businessTypeMapper.toSystemA(
                    BusinessTypeMapper.fromSystemB(2222))))){
                    jsonArray.add(dataJson);
                }
            }

            for (int invIdx = 0; invIdx < jsonArray.size(); invIdx++) {
                Object invoiceVoucher = jsonArray.get(invIdx);
                if (invoiceVoucher instanceof JSONObject) {
                    JSONObject invoiceVoucherJson = (JSONObject) invoiceVoucher;
                    DynamicObject invItem = invoiceEntry.addNew();
                    // Invoice type and file address are derived by CtripSyncInvoiceUtil; text
                    // fields default to empty strings and amounts are null when absent.
                    invItem.set("invoicetype", CtripSyncInvoiceUtil.getInvoiceType(invoiceVoucherJson));
                    invItem.set("invoicecode", TripDataDealUtils.getValue(invoiceVoucherJson, "invoiceCode", "", String::new));
                    invItem.set("invoiceno", TripDataDealUtils.getValue(invoiceVoucherJson, "invoiceNumber", "", String::new));
                    invItem.set("flightitineraryandtrain",false);
                    invItem.set("totalamount", invoiceVoucherJson.getBigDecimal("invoiceAmount"));
                    invItem.set("taxamount_invoice", invoiceVoucherJson.getBigDecimal("invoiceTax"));
                    invItem.set("buyerorgname", TripDataDealUtils.getValue(invoiceVoucherJson, "buyerName", "", String::new));
                    invItem.set("makeoutcompname", TripDataDealUtils.getValue(invoiceVoucherJson, "sellerName", "", String::new));
                    invItem.set("downloadurl", CtripSyncInvoiceUtil.getInvoiceFileAddress(invoiceVoucherJson));
                }
            }
        }
    }

}

/*
 * Confirms MeiYa bills through field mappings, either as a plain confirmation or, when a "type"
 * flag is set, as a confirmation that also applies for an invoice. buildConfirmedBodyParam checks
 * "type" in needParamMap to shape the bodies, while process and specialResultDeal check "type" in
 * resultMap. The caller must therefore set the flag in both maps for the invoice path to be used
 * consistently. Results are collected per billnum, and specialResultDeal reads the two response
 * formats: code "10000" for plain confirmation and code "200" for invoicing.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>美亚单独确认账单处理器</p>
 */
public class MeiYaCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor {

    private static final Log logger = LogFactory.getLog(MeiYaCheckingBillConfirmProcessor.class);

    /**
     * Mapping number for confirmation without invoicing; chosen when resultMap has no "type" key.
     */
    private static final String CONFIRM_NOT_INVOICE_NUMBER = "M_ConfirmBill";

    /**
     * Mapping number for confirmation with invoicing; chosen when resultMap has a "type" key.
     */
    private static final String CONFIRM_WITH_INVOICE_NUMBER = "M_ApplyInvoicing";

    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        // 美亚没有发起批量组装请求 没有请求地址
        if(!needParamMap.containsKey("type")) {
            // Without "type", the body holds only the bill number, which process uses as the
            // result key.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("billnum", needParamMap.get("billNum"));
            requestArray.add(jsonObject);
        } else {
            Map<String, DynamicObject> invoiceMap = Maps.newHashMapWithExpectedSize(16);
            // With "type", entryData must be a DynamicObjectCollection of bill rows; each row
            // yields one body carrying its invoice details.
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) needParamMap.get("entryData");
            for (DynamicObject entry : entryEntity) {
                // Address and phone, and bank and account, are joined with no separator: for
                // example, bank "ABC Bank" and account "6222" give "ABC Bank6222".
                Map<String, Object> params = new HashMap<>();
                String billnum = entry.getString("billnum");
                // invoiceMap keys each row by billnum, so a later row with the same billnum
                // replaces the earlier one.
                invoiceMap.put(billnum, entry);
                // 账单代码
                params.put("billnum", billnum);
                // 公司代码
                params.put("companyCode", entry.getString("companycode"));
                // 发票抬头
                params.put("invoiceTitle", entry.getString("invoicetitle"));
                // 发票抬头
                params.put("invoice.invoiceTitle", entry.getString("invoicetitle"));
                // 纳税人识别号
                params.put("invoice.taxpayerNumber", entry.getString("taxpayeridentifynum"));
                // 注册地址 + 注册电话
                params.put("invoice.addressAndPhone", entry.getString("registeredaddress") + entry.getString("telephone"));
                // 开户银行 + 银行账户
                params.put("invoice.bankAccount", entry.getString("depositbank") + entry.getString("bankaccount"));
                // 收票人
                params.put("invoice.contactPersonName", entry.getString("contact"));
                // 快递地址
                params.put("invoice.deliveryAddress", entry.getString("address"));
                // 邮箱
                params.put("invoice.email", entry.getString("email"));
                requestArray.add(params);
            }
            // invoiceMap is returned to the caller through needParamMap, keyed by billnum.
            needParamMap.put("invoiceMap", invoiceMap);
        }
    }

    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams) {
        // fieldResultMap holds the raw mapping result per billnum; a repeated billnum keeps only
        // the last result.
        Map<String, Object> fieldResultMap = new HashMap<>(16);
        String fieldMappingNumber;
        // 通过是否字段映射参数口判断是否确认带开票
        if (resultMap.containsKey("type")) {
            fieldMappingNumber = CONFIRM_WITH_INVOICE_NUMBER;
        } else {
            fieldMappingNumber = CONFIRM_NOT_INVOICE_NUMBER;
        }
        // 对每一单美亚账单通过字段映射表发起请求
        for (int i = 0; i < requestArray.size(); i++){
            JSONObject dataJson = requestArray.getJSONObject(i);
            Object result = fieldMappingServerSendRequestAndCommonResultDeal(Supplier.MEIYA.name(),fieldMappingNumber,dataJson);
            fieldResultMap.put(dataJson.getString("billnum"), result);
        }
        dealFieldMappingResult(fieldResultMap, resultMap);
    }

    @Override
    public void specialResultDeal(String billNum, JSONObject resultJson, Map<String, String> resultMap) {
        // The plain-confirm response signals success with code "10000" and explains failures in
        // "description"; an empty code is reported as a generic confirm failure.
        if (!resultMap.containsKey("type")) {
            String code = resultJson.getString("code");
            if (StringUtils.isEmpty(code)) {
                resultMap.put(billNum, ResManager.loadKDString("账单确认失败。",
                        "CheckingBillConfirmOp_02",
                        "fi-er-formplugin"));
                return;
            }
            if ("10000".equals(code)) {
                resultMap.put(billNum, "success");
            } else {
                String msg = resultJson.getString("description");
                if (msg.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11",
                        "fi-er-formplugin"))) {
                    resultMap.put(billNum, "success");
                } else {
                    resultMap.put(billNum, msg);
                }
            }
        } else {
            // The invoicing response uses code "200" and "errmsg"; messages saying the bill is
            // already closed or already confirmed are also treated as success.
            String code = resultJson.getString("code");
            if ("200".equals(code)) {
                resultMap.put(billNum, "success");
            } else {
                String errmsg = resultJson.getString("errmsg");
                if (errmsg.contains(ResManager.loadKDString("已关账", "ConfirmBillResut_0",
                        "fi-er-formplugin")) || errmsg.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11",
                        "fi-er-formplugin"))) {
                    resultMap.put(billNum, "success");
                } else {
                    resultMap.put(billNum, errmsg);
                }
            }
        }
    }
}

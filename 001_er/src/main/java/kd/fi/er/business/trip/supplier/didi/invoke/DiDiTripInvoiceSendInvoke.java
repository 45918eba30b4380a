/*
 * Sends DiDi trip invoice requests and records the outcome on the matching invoice bills. convert
 * turns an array of invoice records into one JSON object that holds one request per record.
 * batPushProcess posts each request to the DiDi invoice URL, logs each call, then writes the
 * results back to the er_invoiceorderbill records. Both methods use the requestDataArr key, and
 * batPushProcess re-parses its argument as text, so it expects the structure convert builds.
 * Successes and failures are collected in maps keyed by invoice_no, and the bills are then loaded
 * and saved once.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.service.function.AbstractInvoiceSendInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

public class DiDiTripInvoiceSendInvoke extends AbstractInvoiceSendInvoke<JSONObject> {

    /**
     * 该流水号已开票
     */
    private final static String REPEAT_INVOICE_CODE = "50103";


    /**
     * Key under which convert stores the array of per-invoice requests and from which
     * batPushProcess reads it back.
     */
    private static final String REQUEST_DATA_ARR = "requestDataArr";

    @Override
    protected String supplier() {
        return Supplier.DIDI.getValue();
    }

    @Override
    protected Object getInnerData() {
        return pk;
    }


    @Override
    protected JSONObject convert(Object info) {
        if (info == null) {
            return null;
        }
        DynamicObject[] invoices = (DynamicObject[]) info;
        JSONArray requestArray = new JSONArray();
        // The receiver email comes from the current user's record; with no user id it stays null
        // and every request carries a null receiver_email.
        String userId = RequestContext.getOrCreate().getUserId();

        String email = null;
        if (!StringUtils.isEmpty(userId)) {
            DynamicObject user = CommonServiceHelper.getUser(Long.valueOf(userId));
            email = user.getString("email");
        }

        for (int i = 0; i < invoices.length; i++) {
            DynamicObject invoice = invoices[i];
            JSONObject request = new JSONObject();
            // Every request uses the fixed invoice type 3 and the fixed content text; only the
            // title, tax number, invoice_no and amount vary per record.
            request.put("invoice_type", 3);
            request.put("receiver_email", email);
            request.put("invoice_title", invoice.getString("expcommitcomnum.ffirmname"));
            request.put("tax_registration_number", invoice.getString("expcommitcomnum.ftaxregnum"));
            request.put("invoice_content", "*运输服务*客运服务费");
            request.put("invoice_no", invoice.get("trdinvoiceid"));
            // Trailing zeros are removed and the value is rebuilt from plain text, so 12.500 is
            // sent as 12.5 and 100.00 as 100 rather than in exponent form.
            request.put("invoice_amount",
                    new BigDecimal(invoice.getBigDecimal("settleamountwithtax").stripTrailingZeros().toPlainString()));
            requestArray.add(request);
        }
        JSONObject result = new JSONObject();
        result.put(REQUEST_DATA_ARR, requestArray);
        return result;
    }

    @Override
    protected String batPushProcess(Object o) {
        if (o == null) {
            return null;
        }
        // The argument is converted to text and parsed again, so either the JSONObject from
        // convert or its JSON string is accepted.
        JSONObject param = JSONObject.parseObject(String.valueOf(o));
        JSONArray requestArray = param.getJSONArray(REQUEST_DATA_ARR);
        String invoiceChargeUrl = ExternalConstants.DIDIURLMAP.get("invoiceChargeKey");
        Map<String, Object> invoiceSuccess = new HashMap<>();
        Map<String, Object> invoiceFail = new HashMap<>();
        // Starts as "0" and gains ",errno" for each failed request, so failures 50103 and 40001
        // give "0,50103,40001"; with no failures the result stays "0".
        StringBuilder code = new StringBuilder("0");
        for (int i = 0; i < requestArray.size(); i++) {
            JSONObject request = requestArray.getJSONObject(i);

            // 日志参数
            TripSyncLogParam logParam = this.tripSyncLogParam.clone();
            // 同步日志中的请求单独处理
            DiDiServiceUtil.buildRequestParams(request, logParam);

            // Each request is posted on its own, so one failed call does not stop the remaining
            // invoices.
            String responseStr = HttpRetryServiceHelper.PostData(invoiceChargeUrl, request.toJSONString());
            JSONObject result = JSONObject.parseObject(responseStr);

            // The log entry is added before its fields are filled in; it keeps the status cloned
            // from the shared template unless the call fails, in which case status B and a message
            // are set below.
            tripSyncLogParamList.add(logParam);
            logParam.setRequestdata(request);
            logParam.setResponsedata(result == null ? null : result.toJSONString());
            logParam.setRequesturl(invoiceChargeUrl);
            String errno = result == null ? null : result.getString("errno");
            String trdInvoiceId = request.getString("invoice_no");
            // Only errno "0" counts as success; the invoice_id from the response data is stored
            // against the request's invoice_no.
            if (result != null && "0".equals(errno)) {
                String invoiceId = result.getJSONObject("data").getString("invoice_id");
                invoiceSuccess.put(trdInvoiceId, invoiceId);
            } else {
                if (StringUtils.isEmpty(code)) {
                    code.append(errno);
                } else {
                    code.append(",").append(errno);
                }
                String message = "";
                // A null errno, from either a null response or a response without an errno field,
                // gets the generic null-result message.
                if (errno != null && errno.equals(REPEAT_INVOICE_CODE)) {
                    message = ResManager.loadKDString("该流水号已开票。", "DiDiTripInvoiceSendInvoke_0", "fi-er-business", new Object[0]);
                } else {
                    if (errno != null) {
                        message = result.getString("errmsg");
                    } else {
                        message = ResManager.loadKDString("请求返回结果为null。", "DiDiTripInvoiceSendInvoke_1", "fi-er-business", new Object[0]);
                    }
                }
                logParam.setStatus("B");
                logParam.setMessage(message);
                invoiceFail.put(trdInvoiceId, errno);
            }
        }

        // 回写结果
        Set<String> invoiceNos = new HashSet<>();
        if (invoiceSuccess.size() > 0) {
            invoiceNos.addAll(invoiceSuccess.keySet());
        }
        if (invoiceFail.size() > 0) {
            invoiceNos.addAll(invoiceFail.keySet());
        }
        // All bills for the sent invoice numbers are loaded in a single query and saved together
        // at the end.
        DynamicObject[] invoiceBillArray = BusinessDataServiceHelper.load("er_invoiceorderbill",
                "billno,invoicenum,invoicecode,trdinvoiceid,invoicestatus,invoicestatustime", new QFilter[]{new QFilter("trdinvoiceid", "in", invoiceNos)});
        for (DynamicObject invoiceBill : invoiceBillArray) {
            String trdInvoiceId = invoiceBill.getString("trdinvoiceid");
            String invoiceId;
            // An empty or missing invoice_id is not treated as success; if the number is also
            // absent from the failure map, only the status time changes.
            if (!StringUtils.isEmpty(invoiceId = (String) invoiceSuccess.get(trdInvoiceId))) {
                invoiceBill.set("invoicecode", invoiceId);
                invoiceBill.set("invoicestatus", "2");
            } else {
                String errCode = (String) invoiceFail.get(trdInvoiceId);
                if (invoiceFail.containsKey(trdInvoiceId)) {
                    // This is the same value as REPEAT_INVOICE_CODE: an already-invoiced number
                    // keeps its status and status time, although the bill is still passed to save.
                    if ("50103".equals(errCode)) {
                        continue;
                    }
                    invoiceBill.set("invoicestatus", "5");
                }
            }

            invoiceBill.set("invoicestatustime", new Date());
        }
        SaveServiceHelper.save(invoiceBillArray);
        return code.toString();
    }

}

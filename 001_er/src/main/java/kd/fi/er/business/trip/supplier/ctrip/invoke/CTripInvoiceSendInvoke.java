/*
 * Pushes invoice requests to the travel platform with one HTTP call per bill. The bills arrive as
 * pk, which getInnerData returns unchanged. Convert builds one request per bill in array order,
 * and batPushProcess walks the requests by index, so request i belongs to bill i. Each call sets
 * that bill's status and time and adds its own log, and all touched bills are saved together at
 * the end, even when a call throws.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.service.function.AbstractInvoiceSendInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;

/**
 * 携程 开票申请：逐张开票申请（er_invoiceorderbill）推送携程，成功的置为开票中（2），失败的置为开票失败（5）
 */
public class CTripInvoiceSendInvoke extends AbstractInvoiceSendInvoke<JSONObject> {

    private static final String APPLY_URL = "https://ct.ctrip.com/SwitchApi/CorpSettlement/ApplyInvoice";

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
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
        // pk must be a DynamicObject array whose entries carry the account, third-party ID,
        // company name, tax number and tax-inclusive settlement amount.
        DynamicObject[] invoices = (DynamicObject[]) info;
        JSONArray requests = new JSONArray();
        for (DynamicObject invoice : invoices) {
            JSONObject request = new JSONObject();
            request.put("AccountID", invoice.getString("accountid"));
            request.put("CustInvSequence", invoice.get("trdinvoiceid"));
            request.put("InvoiceTitle", invoice.getString("expcommitcomnum.ffirmname"));
            request.put("TaxNumber", invoice.getString("expcommitcomnum.ftaxregnum"));
            request.put("Amount", invoice.getBigDecimal("settleamountwithtax"));
            requests.add(request);
        }
        JSONObject result = new JSONObject();
        result.put("requests", requests);
        return result;
    }

    @Override
    protected String batPushProcess(Object data) {
        // A null message returns null, which the template records as a failure; nothing is sent or
        // saved.
        if (data == null) {
            return null;
        }
        DynamicObject[] invoices = (DynamicObject[]) pk;
        JSONArray requests = ((JSONObject) data).getJSONArray("requests");
        // Fetched once and attached to every request in this run.
        JSONObject auth = CorpSync.getAuthentification();
        String code = "200";
        Date now = new Date();
        List<DynamicObject> changed = new ArrayList<>(invoices.length);
        try {
            for (int i = 0; i < requests.size(); i++) {
                JSONObject request = requests.getJSONObject(i);
                request.put("Auth", auth);
                TripSyncLogParam logParam = tripSyncLogParam.clone();
                logParam.setRequesturl(APPLY_URL);
                // Only the request's CustInvSequence value is logged, not the body with its Auth
                // block.
                logParam.setRequestdata(request.getString("CustInvSequence"));
                String response = HttpRetryServiceHelper.PostData(APPLY_URL, request.toJSONString());
                logParam.setResponsedata(response);
                JSONObject result = JSONObject.parseObject(response);
                // Success requires a parsed body with a Status object whose ErrorCode is 0; a
                // missing code or any other value counts as failure.
                boolean success = result != null && result.getJSONObject("Status") != null
                        && Integer.valueOf(0).equals(result.getJSONObject("Status").getInteger("ErrorCode"));
                DynamicObject invoice = invoices[i];
                if (success) {
                    invoice.set("invoicestatus", "2");
                } else {
                    // One failed bill makes the whole run return 300, but later bills are still
                    // sent. With three bills where the second fails, the statuses become 2, 5, 2.
                    code = "300";
                    invoice.set("invoicestatus", "5");
                    logParam.setStatus("B");
                    logParam.setMessage(response);
                }
                invoice.set("invoicestatustime", now);
                changed.add(invoice);
                tripSyncLogParamList.add(logParam);
            }
        } finally {
            // Runs even if a call or a parse throws midway, so bills already handled keep their
            // new status while the rest stay untouched.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return code;
    }
}

/*
 * Fetches Ctrip invoice details and maps them into InvoiceModel objects. process either wraps data
 * already supplied under the jsondata key, or it posts each account id key's invoice order ids to
 * GetInvoiceDetail with that account's own sync log. Only replies whose status error code is 0 are
 * kept. convert then walks the collected replies, building one model per invoice and summing its
 * item lines into tax and amount.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.InvoiceModel;
import kd.fi.er.business.trip.service.function.AbstractInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 携程发票接收所需要的服务实现类
 */
public class CTripInvoiceReceiveInvoke extends AbstractInvoiceReceiveInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(CTripInvoiceReceiveInvoke.class);

    public CTripInvoiceReceiveInvoke() {
    }
    public CTripInvoiceReceiveInvoke(Map<String, List<Object>> params) {
        super(params);
    }

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    /**
     * Null or empty params give null. Supplied jsondata is returned as the invoices value without
     * any request or sync log entry.
     */
    @Override
    protected Object process(Map params) throws TripException {
        if (params == null || params.isEmpty())
            return null;
        Object data = params.get("jsondata");
        if (null!= data){
            JSONObject ret = new JSONObject();
            ret.put("invoices",data);
            return ret;
        }
        // The tenant's cached entry under this class's name is removed before the loop, ahead of
        // the cached authentication lookups in getInvoiceDetail.
        ErCommonUtils.removeKeyFromAppCache(
                "CTripInvoiceReceiveInvoke" + RequestContext.get().getTenantId());
        Map<String, List<Object>> maps = params;
        JSONArray array = new JSONArray();
        for (Map.Entry<String, List<Object>> entry : maps.entrySet()) {
            String accountId = entry.getKey();
            List<Object> invoiceOrderIds = entry.getValue();
            // Each account gets a clone of the shared log so statuses and payloads don't overwrite
            // each other; every clone, failed or not, is added to tripSyncLogParamList.
            TripSyncLogParam currentLog = tripSyncLogParam.clone();
            JSONObject invoiceDetail = getInvoiceDetail(accountId, invoiceOrderIds, currentLog );
            // A reply with a non-zero ErrorCode is logged and its log marked B, and that account
            // contributes nothing to invoices.
            if (0 == invoiceDetail.getJSONObject("Status").getInteger("ErrorCode")) {
                array.add(invoiceDetail);
            }else {
                currentLog.setStatus("B");
                logger.info("商旅集成,携程发票接收,获取发票出错:" +  invoiceDetail.getJSONObject("Status").getInteger("ErrorCode"));
            }
            tripSyncLogParamList.add(currentLog);
        }
        JSONObject ret = new JSONObject();
        ret.put("invoices",array);
        logger.info("商旅集成,携程发票接收,返回结果ret:" +  ret);
        return ret;
    }

    /**
     * Posts one account's order ids as CustInvSequences with authentication through the retry
     * helper, and records the account id, request, URL and parsed reply on the given log.
     */
    private JSONObject getInvoiceDetail(String accountID, List<Object> invoiceOrderIds, TripSyncLogParam currentLog ){
        JSONObject auth = CorpSync.getCacheAuthentification(
                "CTripInvoiceReceiveInvoke");
        JSONObject paramJson = new JSONObject();
        paramJson.put("Auth", auth);
        paramJson.put("AccountID", accountID);
        paramJson.put("CustInvSequences", invoiceOrderIds);
        String jsonStr = paramJson.toJSONString();
        currentLog.setBillid(accountID);
        currentLog.setRequestdata(jsonStr);
        currentLog.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/GetInvoiceDetail");
        JSONObject retJson = HttpRetryServiceHelper.doPost("https://ct.ctrip.com/SwitchApi/CorpSettlement/GetInvoiceDetail", jsonStr, JSONObject.class);
        currentLog.setResponsedata(retJson);
        return retJson;
    }

    /**
     * Expects the invoices array built by process; each InvoiceDetailList entry becomes one model,
     * with CustInvSequence used both as the third-party id and as the sequence.
     */
    @Override
    protected Object convert(Object t) throws TripException {
        List<InvoiceModel> list = new ArrayList<>();
        JSONArray jsonArray = ( (JSONObject) t).getJSONArray("invoices");
        for (int i= 0 ; i < jsonArray.size() ; i ++){
            JSONArray invoiceDetails = jsonArray.getJSONObject(i).getJSONArray("InvoiceDetailList");
            for (int k= 0 ; k < invoiceDetails.size();k ++){
                JSONObject invoiceDetail = invoiceDetails.getJSONObject(k).getJSONObject("InvoiceInfo");
                JSONArray invoiceItemInfos = invoiceDetails.getJSONObject(k).getJSONArray("InvoiceItemInfoList");
                InvoiceModel model = new InvoiceModel();
                model.setServer(supplier());
                model.setTrdInvoiceId(invoiceDetail.getString("CustInvSequence"));
                model.setInvoicenum(invoiceDetail.getString("InvNr"));
                model.setInvoicecode(invoiceDetail.getString("InvCode"));
                model.setCustInvSequence(invoiceDetail.getString("CustInvSequence"));
                // Index 1 of the summed pair is the amount and index 0 the tax.
                model.setInvoiceamount(getTaxAmount(invoiceItemInfos)[1]);
                model.setTaxamount(getTaxAmount(invoiceItemInfos)[0]);
                handleInvoiceReceiveExtConvert(model,invoiceDetail);
                list.add(model);
            }
        }
        return list;
    }

    /**
     * Sums Tax and Amount over all item lines; an empty list gives two zeros, and e.g. items (Tax
     * 6, Amount 100) and (Tax 3, Amount 50) give [9, 150].
     */
    private BigDecimal[] getTaxAmount(JSONArray invoiceItemInfos) {
        BigDecimal[] result = new BigDecimal[]{BigDecimal.ZERO,BigDecimal.ZERO};//第0个为税额，第一个为金额
        for (int i =0; i < invoiceItemInfos.size();i ++){
            result[0]=result[0].add(invoiceItemInfos.getJSONObject(i).getBigDecimal("Tax"));
            result[1]=result[1].add(invoiceItemInfos.getJSONObject(i).getBigDecimal("Amount"));
        }
        return result;
    }

}

/*
 * Receives invoices pushed by the ZHONGXING supplier and maps them to InvoiceModel objects.
 * process logs the data parameter, records the raw params as response data on the sync log, and
 * returns the data list. convert turns each list element into one model, keeping the input order,
 * and passes each model with its JSON to the extension hook.
 */
package kd.fi.er.business.trip.supplier.zte.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.InvoiceModel;
import kd.fi.er.business.trip.service.function.AbstractInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.sdk.annotation.SdkDeprecated;

public class ETripInvoiceReceiveInvoke extends AbstractInvoiceReceiveInvoke<JSONObject> {
    private final static Log logger = LogFactory.getLog(ETripInvoiceReceiveInvoke.class);

    @SdkDeprecated
    public ETripInvoiceReceiveInvoke() {
    }

    public ETripInvoiceReceiveInvoke(Map<String, List<Object>> param) {
        super(param);
    }

    @Override
    protected String supplier() {
        return Supplier.ZHONGXING.name();
    }

    @Override
    protected Object process(Map params) throws TripException {
        logger.info("商旅集成,中兴发票接收,入参:" + params.get("data").toString());
        tripSyncLogParam.setResponsedata(params);
        // data is expected to hold a list of invoice entries; the cast does not check the element
        // type.
        return (List<Object>) params.get("data");
    }

    @Override
    protected Object convert(Object t) throws TripException {
        List<Object> objects = (List<Object>) t;
        int length = objects.size();
        // The result list is presized to the number of incoming invoices.
        List<InvoiceModel> list = Lists.newArrayListWithExpectedSize(length);

        for (int i = 0; i < length; ++i) {
            // Each element is a map (a JSON object or, as the web API hands it on, a plain map). An empty list gives an empty result.
            JSONObject invoiceDetail = (JSONObject) JSON.toJSON(objects.get(i));
            InvoiceModel model = new InvoiceModel();
            model.setServer(supplier());
            // invoiceorderid fills both the third-party invoice id and the customer invoice
            // sequence.
            model.setTrdInvoiceId(invoiceDetail.getString("invoiceorderid"));
            model.setInvoicenum(invoiceDetail.getString("invoicenum"));
            model.setInvoicecode(invoiceDetail.getString("invoicecode"));
            model.setCustInvSequence(invoiceDetail.getString("invoiceorderid"));
            model.setInvoiceamount(invoiceDetail.getBigDecimal("invoiceamount"));
            model.setTaxamount(invoiceDetail.getBigDecimal("taxamount"));
            // The pre-tax amount comes from notaxamount; all four amounts are BigDecimal, and each
            // is null when its key is absent.
            model.setAmountnotax(invoiceDetail.getBigDecimal("notaxamount"));
            model.setInvoicetaxrate(invoiceDetail.getBigDecimal("invoicetaxrate"));
            handleInvoiceReceiveExtConvert(model, invoiceDetail);
            list.add(model);
        }

        return list;
    }
}

package kd.fi.er.formplugin.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ImportInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;

/** An invoice cloud provider's mobile pages, as another app configures them: records the invoices asked to be shown. */
public class MobInvoicePages implements InvoiceServiceForMob {
    static final List<List<String>> SHOWN = new ArrayList<>();

    @Override
    public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqParam request, IFormView view) {
        SHOWN.add(request.getSerialNos());
        IframeParam page = new IframeParam();
        page.setUrl("/invoices");
        return page;
    }

    @Override
    public IframeParam getImportInvoiceIframParam(H5ImportInvoiceIframReqParam request, IFormView view) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IframeParam getH5ShowInvoiceIframParam(H5ShowInvoiceIframReqParam request, IFormView view) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IframeParam getH5ShowAllInvoiceIframParam(H5ShowAllInvoiceIframParam request, IFormView view) {
        throw new UnsupportedOperationException();
    }
}

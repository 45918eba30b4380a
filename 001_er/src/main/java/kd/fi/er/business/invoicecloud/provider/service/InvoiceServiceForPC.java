package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * PC端发票云页面服务：导入、展示、删除附件、解绑、编辑发票的iframe参数，实现类由发票云服务商配置指定
 */
public interface InvoiceServiceForPC {

    /**
     * 获取导入发票的iframe参数
     */
    IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam request, IFormView formView) throws InvoiceCloudException;

    /**
     * 获取展示发票的iframe参数
     */
    IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqParam request, IFormView formView) throws InvoiceCloudException;

    /**
     * 获取删除附件的iframe参数
     */
    IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqParam request, IFormView formView);

    /**
     * 获取发票解绑页面地址
     */
    IframeParam getInvocieUnbindUrl(InvoiceUnbindUrlReqParam request, IFormView formView) throws InvoiceCloudException;

    /**
     * 获取编辑发票的iframe参数
     */
    IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqParam request, IFormView formView) throws InvoiceCloudException;

    /**
     * 关闭导入发票页面前的提示信息
     */
    String getShowMessageBeforeCloseImportInvoicePage();
}

/*
 * Builds mobile iframe parameters for importing invoices, deleting attachments and viewing
 * invoices. Each call first converts the mobile request into the matching PC request type and
 * hands it to the shared PC service. It then keeps the content that service built and overwrites
 * only the URL with a mobile page address. The two H5 viewing calls also append that content to
 * the URL as a query string. Exceptions from the PC service reach the caller unchanged.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ImportInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 标准发票服务移动端视图参数
 * 页面参数与PC端相同（由PC端服务构建），页面地址取移动端的配置
 */
public class InvoiceServiceForMobImpl implements InvoiceServiceForMob {

    /**
     * One PC service instance is created per mobile service and reused by every call; this class
     * keeps no other state.
     */
    private final InvoiceServiceForPCImpl pcService = new InvoiceServiceForPCImpl();

    @Override
    public IframeParam getImportInvoiceIframParam(H5ImportInvoiceIframReqParam request, IFormView currentView) throws InvoiceCloudException {
        // Whatever URL the PC call placed in the result is discarded on the next line; only its
        // content survives.
        IframeParam iframeParam = pcService.getImportInvoiceIframeParam(toImportRequest(request), currentView);
        iframeParam.setUrl(ErStdConfig.getImportInvoiceUrlInMobH5());
        return iframeParam;
    }

    @Override
    public IframeParam getShowDeleteAttachIframeParam(H5ImportInvoiceIframReqParam request, IFormView currentView) throws InvoiceCloudException {
        // Same pattern as import: PC content is kept and the URL is replaced with the mobile
        // delete-attachment page.
        IframeParam iframeParam = pcService.getDeleteAttachIframeParam(toImportRequest(request), currentView);
        iframeParam.setUrl(AllInvoiceUrl.getDeleteAttachMOBPageUrl());
        return iframeParam;
    }

    @Override
    public IframeParam getH5ShowInvoiceIframParam(H5ShowInvoiceIframReqParam request, IFormView currentView) throws InvoiceCloudException {
        // The PC call returns both a URL and a content map; here only the content is reused.
        IframeParam iframeParam = getShowInvoiceIframeParam(request.getTaxRegNum(), request.getOrgId(), request.getBillId(),
                request.getBillNumber(), request.getSerialNos(), currentView);
        // H5页面只取url，参数拼在url上
        iframeParam.setUrl(ErStdConfig.getShowInvoiceListInMobH5Url() + "?" + InvoiceServiceForPCImpl.transferMapToUrlParam(iframeParam.getContent()));
        // The content map is still in the returned object as well as in the URL query string.
        return iframeParam;
    }

    @Override
    public IframeParam getH5ShowAllInvoiceIframParam(H5ShowAllInvoiceIframParam request, IFormView currentView) throws InvoiceCloudException {
        IframeParam iframeParam = getShowInvoiceIframeParam(request.getTaxRegNum(), request.getOrgId(), request.getBillId(),
                request.getBillNumber(), request.getSerialNos(), currentView);
        // Built the same way as the H5 single-list call; only the base address differs.
        iframeParam.setUrl(ErStdConfig.getShowAllInvoiceListInMobH4Url() + "?" + InvoiceServiceForPCImpl.transferMapToUrlParam(iframeParam.getContent()));
        return iframeParam;
    }

    @Override
    public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqParam request, IFormView currentView) throws InvoiceCloudException {
        IframeParam iframeParam = getShowInvoiceIframeParam(request.getTaxRegNum(), request.getOrgId(), request.getBillId(),
                request.getBillNumber(), request.getSerialNos(), currentView);
        // Unlike the H5 variants, no query string is appended, so the parameters travel only in
        // the content map.
        iframeParam.setUrl(KingdeeInvoiceCloudConfig.getInvoiceListURL_mobile());
        return iframeParam;
    }

    /**
     * 查看发票：同PC端，先更新发票状态，再构建发票列表的参数
     */
    private IframeParam getShowInvoiceIframeParam(String taxRegNum, Long orgId, String billId, String billNumber, List<String> serialNos,
            IFormView currentView) throws InvoiceCloudException {
        // Only these five fields are copied; any other field of the PC request keeps its default
        // value.
        ShowInvoiceUrlReqParam showRequest = new ShowInvoiceUrlReqParam();
        showRequest.setTaxRegNum(taxRegNum);
        showRequest.setOrgId(orgId);
        showRequest.setBillId(billId);
        showRequest.setBillNumber(billNumber);
        showRequest.setSerialNos(serialNos);
        return pcService.getShowInvoiceIframeParam(showRequest, currentView);
    }

    private ImportInvoiceIframeUrlReqParam toImportRequest(H5ImportInvoiceIframReqParam request) {
        // The H5 company id becomes the invoice company id; only this field, the tax number and
        // the bill id are carried over, and any other field on the H5 request is dropped.
        ImportInvoiceIframeUrlReqParam importRequest = new ImportInvoiceIframeUrlReqParam();
        importRequest.setInvoiceCompanyId(request.getCompanyId());
        importRequest.setTaxRegNum(request.getTaxRegNum());
        importRequest.setBillId(request.getBillId());
        return importRequest;
    }
}

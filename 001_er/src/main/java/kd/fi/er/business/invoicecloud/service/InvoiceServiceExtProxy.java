/*
 * Forwards every InvoiceService call unchanged to the InvoiceService supplied at construction,
 * returning its result and letting its exceptions, checked or not, pass straight to the caller. No
 * method adds logic, checks arguments or keeps state beyond the single wrapped reference, so
 * behaviour is exactly that of the wrapped implementation. Callers can use the proxy wherever an
 * InvoiceService is expected, and the wrapped instance decides what each PC or mobile page, query,
 * validation or deletion actually does.
 */
package kd.fi.er.business.invoicecloud.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 将所有InvoiceService调用委托给被包装的实现
 */
public class InvoiceServiceExtProxy implements InvoiceService {

    /**
     * The one delegate every method calls; it is set only in the constructor and never reassigned,
     * so all calls on one proxy reach the same implementation.
     */
    private InvoiceService invoiceService;

    /**
     * The argument is stored without a null check; a proxy built with null constructs fine but
     * throws NullPointerException on its first method call.
     */
    public InvoiceServiceExtProxy(InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }

    /**
     * Passes formPlugin, model, callBack and importRequestParam to the delegate in the same order;
     * the mobile twin showImportInvoicePageInMob does the same with identical parameters.
     */
    @Override
    public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        invoiceService.showImportInvoicePageInPC(formPlugin, model, callBack, importRequestParam);
    }

    @Override
    public void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        invoiceService.showInvoiceListInPC(formPlugin, model, serialNos, config, otherParam);
    }

    /**
     * Any Exception from the delegate, checked or unchecked, propagates unchanged since this
     * method declares throws Exception and adds no handling.
     */
    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, UpdateInvoiceStatusParam param) throws Exception {
        return invoiceService.updateInvoiceStatus(dataEntity, param);
    }

    /**
     * Returns the delegate's response object itself; an InvoiceCloudException raised by the
     * delegate is not caught here.
     */
    @Override
    public ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) throws InvoiceCloudException {
        return invoiceService.validateInvoice(request, option);
    }

    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request, Map<String, Object> option) {
        return invoiceService.saveVoucherToInvoiceCloud(request, option);
    }

    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request, Map<String, Object> option) {
        return invoiceService.deleteVoucherInInvoiceCloud(request, option);
    }

    /**
     * Three-argument overload; it calls the delegate's matching three-argument overload rather
     * than the four-argument one below, so any difference between the two overloads is whatever
     * the delegate implements.
     */
    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException {
        return invoiceService.deleteRelationBetweenInvoiceAndBill(dataEntity, invoiceOrgId, option);
    }

    /**
     * Four-argument overload taking an explicit DeleteInvoiceReqParam; forwarded to the delegate's
     * four-argument form with the arguments in the same order.
     */
    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam request, DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException {
        return invoiceService.deleteRelationBetweenInvoiceAndBill(request, dataEntity, invoiceOrgId, option);
    }

    @Override
    public void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, String serialNo, CloseCallBack callBack, Map<String, Object> option) {
        invoiceService.showEditInvoicePageInPC(formPlugin, model, serialNo, callBack, option);
    }

    @Override
    public void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        invoiceService.showImportInvoicePageInMob(formPlugin, model, callBack, importRequestParam);
    }

    @Override
    public void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        invoiceService.showInvoiceListInMob(formPlugin, model, serialNos, config, otherParam);
    }

    /**
     * The list the delegate returns is handed back as is, so a null or empty result reaches the
     * caller unchanged.
     */
    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(AbstractFormPlugin formPlugin, Collection<String> serialNos, DynamicObject costCompany) {
        return invoiceService.queryInvoicesBySerialNos(formPlugin, serialNos, costCompany);
    }

    @Override
    public List<AttachVo> queryAttachments(AbstractFormPlugin formPlugin) {
        return invoiceService.queryAttachments(formPlugin);
    }

    @Override
    public void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        invoiceService.showDeleteAttachPageInPC(formPlugin, model, callBack, importRequestParam);
    }

    @Override
    public void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        invoiceService.showDeleteAttachPageInMob(formPlugin, model, callBack, importRequestParam);
    }

    /**
     * Unlike the showDeleteAttachPage methods, the base variants take an IFormView for the bill
     * instead of a form plugin and model, and the view is passed as the last argument just as
     * received.
     */
    @Override
    public void baseShowDeleteAttachmentInPc(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView billView) {
        invoiceService.baseShowDeleteAttachmentInPc(callBack, importRequestParam, billView);
    }

    @Override
    public void baseShowDeleteAttachmentInMob(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView billView) {
        invoiceService.baseShowDeleteAttachmentInMob(callBack, importRequestParam, billView);
    }

    /**
     * Forwards serialNos and config alongside the bill view; otherParam is passed through as the
     * same map reference.
     */
    @Override
    public void baseShowInvoiceListInPc(IFormView billView, IDataModel model, Collection<String> serialNos , InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        invoiceService.baseShowInvoiceListInPc(billView, model, serialNos,  config, otherParam);
    }

    @Override
    public void baseShowInvoiceListInMob(IFormView billView, IDataModel model, Collection<String> serialNos , InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        invoiceService.baseShowInvoiceListInMob(billView, model, serialNos,  config, otherParam);
    }

    /**
     * Declares throws Exception, so whatever the delegate throws during the recognition check
     * reaches the caller unwrapped.
     */
    @Override
    public ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam) throws Exception {
        return invoiceService.recognitionCheckInvoice(reqParam);
    }

    /**
     * The whole list of edit requests goes to the delegate in one call; the proxy does not split
     * or filter it.
     */
    @Override
    public EditInvoiceResp editInvoice(List<EditInvoiceReqParam> reqParams) {
        return invoiceService.editInvoice(reqParams);
    }

}

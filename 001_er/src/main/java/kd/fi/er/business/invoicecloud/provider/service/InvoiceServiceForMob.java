package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ImportInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Four methods are abstract and must be implemented. The package-import and delete-attachment
 * methods have defaults.
 */
public interface InvoiceServiceForMob {

    /**
     * 根据参数获取Iframe参数
     *
     * @param getInvoiceIframReqParam
     * @return 如果发票cloud中存在此参数，直接修改内容，返回对象
     * 如果发票cloud中，无当前参数
     * type 类型：  0：员工自行创建；1：招待可选时，使用
     * spacialType  特殊服务类型
     * source 0:优惠券，1：外卖（正常业务），2：项目导入，3：自由空间导入
     * formId 固定reim_expenseclaim
     *
     */
    @SdkDeprecated
    IframeParam getImportInvoiceIframParam(H5ImportInvoiceIframReqParam getInvoiceIframReqParam, IFormView currentView) throws InvoiceCloudException;
    /**
     * 根据参数获取Iframe参数
     *
     * @param importInvoiceFromInvoicePackageParam
     * @return 如果发票cloud中存在此参数，直接修改内容，返回对象
     * 如果发票cloud中，无当前参数
     * type 类型：  0：员工自行创建；1：招待可选时，使用
     * spacialType  特殊服务类型
     * source 0:优惠券，1：外卖（正常业务），2：项目导入，3：自由空间导入
     * hideCurrCompany 是否隐藏当前公司
     * formId 固定reim_expenseclaim
     *
     */
    default IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageParam importInvoiceFromInvoicePackageParam, IFormView currentView) throws InvoiceCloudException {
        // The default returns null when an implementation does not support import from an invoice
        // package, so callers must check for null.
        return null;
    }

    /**
     * 获取删除参数的参数
     * @param getInvoiceIframReqParam
     * @param currentView
     * @return
     * @throws InvoiceCloudException
     */
    default IframeParam getShowDeleteAttachIframeParam(H5ImportInvoiceIframReqParam getInvoiceIframReqParam, IFormView currentView) throws InvoiceCloudException {
        // Unlike the package-import default, this returns an empty IframeParam rather than null,
        // so callers get an object whose fields are unset.
        return new IframeParam();
    }

    /**
     * 获取展示发票的Iframe
     *
     * @param getInvoiceIframReqParam
     * @return
     */
    @SdkDeprecated
    IframeParam getH5ShowInvoiceIframParam(H5ShowInvoiceIframReqParam getInvoiceIframReqParam, IFormView currentView) throws InvoiceCloudException;

    /**
     * 查询当前单据下所有云之家、核算云的关联发票，（企业全部发票）
     *
     * @param h5ShowAllInvoiceIframParam
     * @return
     * @throws InvoiceCloudException
     */
    @SdkDeprecated
    IframeParam getH5ShowAllInvoiceIframParam(H5ShowAllInvoiceIframParam h5ShowAllInvoiceIframParam, IFormView currentView) throws InvoiceCloudException;

    /**
     * 查询组织下员工的入账的发票
     *
     * @param wechatMini
     * @return
     * @throws InvoiceCloudException
     */
    @SdkDeprecated
    IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqParam wechatMini, IFormView currentView) throws InvoiceCloudException;
}

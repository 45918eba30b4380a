/*
 * Declares the common operations an invoice-cloud provider implements: batch lookup of invoice
 * details, invoice status updates, deletion of a bill's uploaded data and invoice validation. The
 * factory in this package builds the implementation of this interface from the enabled provider's
 * configuration. Voucher save and delete have default bodies that return null, so a provider that
 * does not support vouchers still compiles without them.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

public interface CommonInvoiceService {

    /**
     * 智能批量查询发票
     * 根据发票号码和代码过滤掉已经存在的，查询剩余不存在的详细信息
     * 以及对外部单据编号进行查询历史重复使用情况
     *
     * @param queryInvoiceDetailBO
     * @return
     */
    @Deprecated
    List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryInvoiceDetailBO) throws InvoiceCloudException;
    /**
     * This default ignores the plugin proxy and delegates to the single-argument query. An
     * implementation that overrides only the older method therefore still serves callers that pass
     * an AfterSelectInvoice proxy, but the proxy takes effect only if this overload is overridden.
     */
    default List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryInvoiceDetailBO,PluginProxy<AfterSelectInvoice> afterSelectInvoiceInfoProcessor) throws InvoiceCloudException {
        return batchQueryInvoiceVosBySerialNos(queryInvoiceDetailBO);
    };

    /**
     * 更新发票状态
     *
     * @param updateStatusReqParam
     * @return
     */
    UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam updateStatusReqParam) throws Exception;

    /**
     * 根据单号删除当前单据的所有上传凭证数据
     * @param deleteInvoiceReqParam
     * @return
     */
    DeleteInvoiceRespParam deleteInvoicesByBillId(DeleteInvoiceReqParam deleteInvoiceReqParam) throws InvoiceCloudException;

    /**
     * 1、查询发票是否存在上传影像
     * 2、验证发票是否需要校验重复使用
     *
     * @param validateInvocieReqParam
     * @return
     */
    @SdkDeprecated
    ValidateInvocieRespParam validateInvocieBySerialNo(ValidateInvocieReqParam validateInvocieReqParam) throws InvoiceCloudException;

    @SdkDeprecated
    default SaveVoucherResp saveVoucher(SaveVoucherRequestParam requestParam) {
        // Returns null unless overridden, so callers must handle a null response.
        return null;
    }

    @SdkDeprecated
    default DeleteVoucherResp deleteVoucher(DeleteVoucherRequestParam requestParam) {
        // Like saveVoucher, a provider that does not override this yields null.
        return null;
    }
}

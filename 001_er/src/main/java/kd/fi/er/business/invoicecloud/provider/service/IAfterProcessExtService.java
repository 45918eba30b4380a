package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 处理完一张发票之后的回调，针对一张发票只调用一次。
 */
public interface IAfterProcessExtService {

    /**
     * 在一张发票处理完成后进行回调
     * @param view {@link IFormView}
     * @param invoiceContext {@link InvoiceContext}
     * -------
     * 1.一般用于页面控制，例如所有发票插入完成后，收起发票详情，打开事件描述；
     * 2.慎用！View上False传true。
     */
    @SdkDeprecated
    void afterProcess(IFormView view, InvoiceContext invoiceContext);

}

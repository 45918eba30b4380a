/*
 * Contract for one invoice processing step, run through process().
 */
package kd.fi.er.business.invoicecloud.v2.service;

import kd.sdk.annotation.SdkDeprecated;

public interface IInvoiceService {
    /**
     *  处理发票信息
     *
     */
    @SdkDeprecated
    void process();

}

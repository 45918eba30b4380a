/*
 * Abstract base for invoice services that map lines to expense items; it adds nothing beyond
 * passing the invoice context up to AbstractInvoiceService.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.sdk.annotation.SdkDeprecated;

/** 映射费用项目（和费用项目范围）处理服务基类 */

public abstract class MappingItemServiceI extends AbstractInvoiceService {

    /**
     * @param invoiceContext 发票上下文
     */
    @SdkDeprecated
    public MappingItemServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}

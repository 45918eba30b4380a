/*
 * Builds the ordered chain of invoice services that an import runs through for expense-based
 * reimbursement. processInvoiceVO calls each overridable factory method with the same
 * InvoiceContext, then registers the results with addProcessServices in a fixed order: pre-import,
 * duplicate removal, pre-handling, copying VO data to entry objects, amount offset, row mapping,
 * merging, pre-create, invoice entry creation, expense or trip row creation, and post-create.
 * Subclasses change a step by overriding its factory method, but the order is fixed here.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 针对费用，发票导入，抽象类
 *
 */
public abstract class AbstractImportInvoiceNewForReimPlugin extends AbstractImportInvoicePlugin {

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException {

        // 获取服务链所需的service
        IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext);

        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);

        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);

        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = getCopyInvoiceVoToBoServiceImpl(invoiceContext);

        IInvoiceService offsetAmountInvoiceService = getOffsetInvoiceServiceImpl(invoiceContext);

        // 尝试行映射服务
        IInvoiceService mappingExpenseOrTripItemInvoiceService = getMappingItemImpl(invoiceContext);

        // 合并发票服务
        IInvoiceService mergeInvoiceServiceImpl = getMergeInvoiceService(invoiceContext);

        // 生成分录行之前的服务
        IInvoiceService BeforeCreateItemServiceImpl = getBeforeCreateItemServiceImpl(invoiceContext);

        // Invoice entry rows are created before the expense or trip rows that follow in the chain.
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);

        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);

        IInvoiceService afterCreateExpenseOrTripItemService = getAfterCreateExpenseOrTripItemService(invoiceContext);

        // 服务链初始化
        addProcessServices(
                beforeImportServiceImpl,
                removeDuplicateInvoiceService,
                addInvoiceItemService,
                copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService,
                mappingExpenseOrTripItemInvoiceService,
                mergeInvoiceServiceImpl,
                BeforeCreateItemServiceImpl,
                createInvoiceEntryServiceImpl,
                createExpenseOrTripItemService,
                afterCreateExpenseOrTripItemService
        );

    }
}

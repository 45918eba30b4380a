/*
 * Builds invoice head rows, invoice item rows and expense-to-invoice link rows in the view's data
 * model from the BOs in the invoice context. process first clears the cached relation, then orders
 * and batch-creates the head rows through inherited helpers and renumbers their sequence. It next
 * batch-creates one item row per item BO and fills each by index. Finally it adds one link row per
 * item BO.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public class CreateInvoiceEntryServiceNewImpl extends CreateInvoiceEntryServiceImpl {
    private static final Log log = LogFactory.getLog(CreateInvoiceEntryServiceNewImpl.class);

    public CreateInvoiceEntryServiceNewImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
        //创建发票头表体
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // With no head BOs, nothing is created, not even item or link rows.
        if (invoiceEntryBOs.size() <= 0) {
            log.info("未导入任何发票");
            return;
        }
        initRelation();
        //创建发票分录 一次性插入
        DynamicObjectCollection invoiceCollection = dataModel.getEntryEntity("invoiceentry");
        List<Object> sortList = sortInvoiceEntity(invoiceCollection, invoiceEntryBOs);
        createEntryRowForBos(invoiceCollection, invoiceEntryBOs, sortList);
        // The entry collection is fetched again after rows were added, so the renumbering sees the
        // new rows.
        resetInvoiceEntitySeq(dataModel.getEntryEntity("invoiceentry"));

        //创建发票项目分录
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        //一次性插入发票项目行，后续具体信息赋值
        int size = invoiceItemEntryBOs.size();
        // Element i of the returned indexes is the row created for item BO i, and the fill loop
        // relies on this pairing.
        int[] rowIndexes = dataModel.batchCreateNewEntryRow("invoiceitementry", size);

        for (int i = 0; i < size; i++) {
            createInvoiceItem(invoiceItemEntryBOs.get(i), rowIndexes[i]);
        }
        createExpenseMapInvoice(invoiceItemEntryBOs);
    }

    /**
     * 创建费用和发票关系
     * @param invoiceItemEntryBOs
     */
    private void createExpenseMapInvoice(List<InvoiceItemEntryBO> invoiceItemEntryBOs){
        // The link writes are bracketed by beginInit and endInit. Each link row pairs the expense
        // entry id and the invoice entry id with the item serial number. Every item BO must carry
        // both an expense BO and an invoice BO.
        dataModel.beginInit();
        int[] indexs = dataModel.batchCreateNewEntryRow("invoiceandexpense", invoiceItemEntryBOs.size());
        for(int i =0; i < invoiceItemEntryBOs.size(); i++){
            InvoiceItemEntryBO invoiceItemEntryBO = invoiceItemEntryBOs.get(i);
            Long expenseId = invoiceItemEntryBO.getExpenseEntryBO().getEntryId();
            Long invoiceId = invoiceItemEntryBO.getInvoiceEntryBO().getEntryId();
            String serialNo = invoiceItemEntryBO.getInvoiceItemSerialNo();
            dataModel.setValue("expenseentryid", expenseId, indexs[i]);
            dataModel.setValue("invoiceentryid", invoiceId, indexs[i]);
            dataModel.setValue("invoiceexpserialno", serialNo, indexs[i]);
        }
        dataModel.endInit();
    }

}

/*
 * Shared helpers for services that merge invoice item lines into expense entries. Subclasses keep
 * a data model and a use-expense-date flag here. For each group of invoice items they can call
 * getEarliestDate to date the group and setOffset to set the entry's deductible flags, offset
 * amount and in/out amount. updateLinkDetail marks invoices whose items all map to a single
 * expense item. The import-non-deduction setting is fixed at false, and its setter ignores its
 * argument.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.sdk.annotation.SdkDeprecated;

public abstract class MergeInvoiceService extends AbstractInvoiceService {

    /**
     * Only stored and returned here; subclasses set it through setModel.
     */
    private IDataModel model;

    /**
     * 是否关联费用日期
     */
    private boolean useExpenseDate;


    public MergeInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Deprecated
    public boolean isImportNonDeductionTaxAmount() {
        // Returns false whatever was passed to setImportNonDeductionTaxAmount.
        return false;
    }

    @SdkDeprecated
    @Deprecated
    public void setImportNonDeductionTaxAmount(boolean importNonDeductionTaxAmount) {}

    public boolean getUseExpenseDate() {
        return useExpenseDate;
    }

    public void setUseExpenseDate(boolean useExpenseDate) {
        this.useExpenseDate = useExpenseDate;
    }

    /**
     * 获取最早发票日期
     */
    protected Date getEarliestDate(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        // Starts from the first item's date and keeps the smallest non-null date; for example,
        // dates null, day 3 and day 1 give day 1, because a null start is replaced on the first
        // non-null date seen.
        Date invoiceDate = null;

        if (!groupedInvoiceItemEntryBOs.isEmpty()) {
            invoiceDate = groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceDate();
        }

        for (InvoiceItemEntryBO invoiceItemEntryBO : groupedInvoiceItemEntryBOs) {
            InvoiceEntryBO invoiceEntryBO = invoiceItemEntryBO.getInvoiceEntryBO();
            Date entryInvoiceDate = invoiceEntryBO.getInvoiceDate();
            if (invoiceDate == null) {
                invoiceDate = entryInvoiceDate;
            } else if (entryInvoiceDate != null && entryInvoiceDate.compareTo(invoiceDate) < 0) {
                invoiceDate = entryInvoiceDate;
            }
        }

        if (invoiceDate == null) {
            // An empty group, or one with no dates at all, falls back to the current time.
            invoiceDate = new Date();
        }
        return invoiceDate;
    }

    /**
     * 商品明细只对应一个费用项目时，设置发票联动明细
     */
    protected void updateLinkDetail() {
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        invoiceEntryBOs.forEach(invoiceEntry -> {
            List<InvoiceItemEntryBO> invoiceItemEntry = invoiceEntry.getInvoiceItemEntryBOs();
            // Items with a null or non-positive expense item id count as unmapped and are left
            // out.
            Set<Long> expenseItemIdList = invoiceItemEntry.stream()
                    .filter(invoiceItem -> invoiceItem.getExpenseItemId() != null && invoiceItem.getExpenseItemId() > 0L)
                    .map(InvoiceItemEntryBO::getExpenseItemId).collect(Collectors.toSet());

            // Exactly one distinct expense item turns linkage on; zero or several leave the flag
            // as it was rather than setting it to false.
            if (expenseItemIdList.size() == 1) {
                // 联动费用
                invoiceEntry.setLinkageDetail(true);
            }
        });
    }


    /**
     * 设置进出项及抵扣金额
     */
    protected void setOffset(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs, ExpenseEntryBO expenseEntryBO) {
        Boolean isInvoiceOffset;
        Boolean isItemOffset = false;
        // The invoice config decides which per-item flag counts as deductible, and one deductible
        // item makes the whole group deductible.
        boolean invoicesCredits = invoiceContext.getInvoiceConfig().isInvoicesCredits();
        if (invoicesCredits) {
            isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem ->
                    invoiceItem.getInvoiceItemOffset());
        } else
            isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem ->
                    invoiceItem.getInvoiceCloudOffset());
        // Without a non-zero expense item, isItemOffset stays false, so the entry cannot be
        // offset.
        if (expenseEntryBO.getExpenseItemId() != null && expenseEntryBO.getExpenseItemId().longValue() != 0L) {
            // The group must be non-empty here, because the first item's enum chooses the entity
            // and the offset field to read.
            ItemEnum item = groupedInvoiceItemEntryBOs.get(0).getItemEnum();

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(expenseEntryBO.getExpenseItemId(), item.getEntityName());
            isItemOffset = dynamicObject.getBoolean(item.getOffsetName());
        }
        //发票是否可抵扣
        expenseEntryBO.setInvoiceIsOffset(isInvoiceOffset);
        boolean orgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
        // The entry is offset only when the invoice, the expense item and the org config all allow
        // it.
        expenseEntryBO.setIsOffset(isInvoiceOffset && isItemOffset && orgOffset);
        // 计算抵扣金额
        if (expenseEntryBO.getIsOffset()) {
            Optional<BigDecimal> offsetAmountSum;
            // Sums the tax amounts of the items flagged by the same flag as above; for example,
            // taxes 6 and 3 with flags true and false give 6.
            if (invoicesCredits)
                offsetAmountSum = groupedInvoiceItemEntryBOs.stream().filter(invoiceItem ->
                        invoiceItem.getInvoiceItemOffset()).map(invoiceItem ->
                        invoiceItem.getInvoiceItemTaxAmout()).reduce(BigDecimal::add);
            else
                offsetAmountSum = groupedInvoiceItemEntryBOs.stream().filter(invoiceItem ->
                        invoiceItem.getInvoiceCloudOffset()).map(invoiceItem ->
                        invoiceItem.getInvoiceItemTaxAmout()).reduce(BigDecimal::add);

            // With no flagged items the sum is empty and the offset amount is left unchanged.
            if (offsetAmountSum.isPresent()) {
                expenseEntryBO.setOffsetAmount(offsetAmountSum.get());
            }
        } else {
            expenseEntryBO.setOffsetAmount(BigDecimal.ZERO);
        }
        //设置进出项金额
        expenseEntryBO.setItemInOutAmount(expenseEntryBO.getTaxAmount().subtract(expenseEntryBO.getOffsetAmount()));
    }
}

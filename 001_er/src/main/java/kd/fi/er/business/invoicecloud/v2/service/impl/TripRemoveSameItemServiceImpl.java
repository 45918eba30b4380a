/*
 * Before invoices are imported into a trip reimbursement, this removes detail rows from the
 * currently selected trip that duplicate expense items already mapped into the invoice context. A
 * row is removed only if its amount is zero or empty, it has no invoice number, and its settlement
 * type is not monthly settlement. Rows are read through the view's data model and deleted in
 * place, so the trip entry's current row must be set before process runs. A configuration switch
 * skips the whole step.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.sdk.annotation.SdkDeprecated;

public class TripRemoveSameItemServiceImpl extends BeforeImportInvoiceService {

    private static final String TRIP_ITEM_ENTRY = "entryentity";
    private static final String TRIP_ENTRY = "tripentry";

    private static final Log log = LogFactory.getLog(TripRemoveSameItemServiceImpl.class);
    private IDataModel dataModel;

    public TripRemoveSameItemServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.dataModel = invoiceContext.getView().getModel();
    }

    @SdkDeprecated
    @Deprecated
    public TripRemoveSameItemServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        this.dataModel = invoiceContext.getView().getModel();
    }

    @Override
    public void process() {

        if (ErStdConfig.getBoolean("orientryamount_of_tripreimbill")) { //如果差旅单据的报销金额取的是费用明细的数据；则不需要本servcie；
            return;
        }
        // Index of the trip row that is currently selected; every detail row read below is
        // addressed under this trip.
        int tripRowIndex = dataModel.getEntryCurrentRowIndex("tripentry");
        log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细, tripRowIndex: %d", tripRowIndex));

        DynamicObjectCollection tripEntry = dataModel.getEntryEntity("tripentry");
        DynamicObject tripEntryDOs = tripEntry.get(tripRowIndex);
        DynamicObjectCollection tripItemEntryDOs = tripEntryDOs.getDynamicObjectCollection("entryentity");

        int expenseItemEntryCount = tripItemEntryDOs.size();

        // Ids of the expense items already built into the context; a zero-amount row is removed
        // only when its item is in this set.
        Set<Long> expenseItemIdSets = invoiceContext.getExpenseEntryBOs().stream().map(item -> item.getExpenseItemId()).collect(Collectors.toSet());

        // The loop walks backwards so that deleting a row does not shift rows still to be checked.
        // With rows 0 to 2, deleting row 2 leaves the indexes of rows 0 and 1 unchanged.
        for (int rowIndex = expenseItemEntryCount - 1; rowIndex >= 0; rowIndex--) {
            BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("orientryamount", rowIndex, tripRowIndex);
            String invoiceNo = (String) dataModel.getValue("invoiceno_entry", rowIndex, tripRowIndex);
            DynamicObject expenseItem = (DynamicObject) dataModel.getValue("expenseitem", rowIndex, tripRowIndex);
            String settlement = (String) dataModel.getValue("settlementtype", rowIndex, tripRowIndex);
            // A row without an expense item gets id 0, so it is removed only if the mapped ids
            // also contain 0.
            Long expenseItemid = 0L;
            if (expenseItem != null) {
                expenseItemid = (Long) expenseItem.getPkValue();
            }

            // A null amount counts as zero, and so does any amount whose absolute value is below
            // 1e-8: 0.000000001 qualifies, while 0.01 does not.
            if (expenseAmount == null || expenseAmount.abs().compareTo(BigDecimal.valueOf(0.00000001)) < 0) {
                if (expenseItemIdSets.contains(expenseItemid) && StringUtils.isBlank(invoiceNo) && !ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settlement)) {
                    log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细，分录标识(%s), new tripRowIndex: %d, rowIndex:%d ", TRIP_ITEM_ENTRY, dataModel.getEntryCurrentRowIndex(TRIP_ENTRY), rowIndex));
                    dataModel.deleteEntryRow(TRIP_ITEM_ENTRY, rowIndex);
                }
            }
        }

    }
}

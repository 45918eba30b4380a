/*
 * Supplies the trip reimbursement bill's hooks for AbstractCheckInvoiceValidator at submit time.
 * Expense rows are nested under trips, so each DetailExpenseModel carries both its row index
 * within its trip and its trip index. The row filters follow the daily bill's rules, but they read
 * orientryamount for the amount. The currency check compares each row with its linked invoices.
 * Every message names both the trip and the row, each shown 1-based.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单，提交时的发票检验器
 */
public class TripReimSubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {
    private static final Log log = LogFactory.getLog(TripReimSubmitCheckInvoiceValidator.class);

    @Override
    public InvoiceBillMappingType getEntityType() {
        return TripReimburseInvoiceMappingType.getInvoiceBillMappingType();
    }

    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // Rows are flattened trip by trip; trips holding two rows and one row give (row, trip)
        // pairs (0,0), (1,0), (0,1). The row index restarts in each trip, so a row is identified
        // only by the pair.
        DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");

        List<DetailExpenseModel> models = new ArrayList<>();
        for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
            DynamicObject parentEntry = tripEntry.get(parentIndex);
            DynamicObjectCollection expenseEntry = parentEntry.getDynamicObjectCollection("entryentity");
            for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
                DynamicObject expenseRow = expenseEntry.get(rowIndex);
                DetailExpenseModel model = new DetailExpenseModel(expenseRow, rowIndex, parentIndex);
                models.add(model);
            }
        }

        return models;
    }


    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // The trip row's amount is read from orientryamount; returning false means the row needs
        // no invoice, and compareTo treats 0.00 as zero.
        BigDecimal expeAmount = detailExpense.getBigDecimal("orientryamount");

        // 金额为0，则不校验发票
        if (expeAmount.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }

        return true;
    }

    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {

        // 未录入费用项目，不校验
        DynamicObject expense = detailExpense.getDynamicObject("expenseitem");
        // A row without an expense item is not checked for invoices.
        if (expense == null) {
            return false;
        }

        // 费用项目可能不存在此字段
        DynamicProperty dynamicProperty = expense.getDynamicObjectType().getProperty("noinvoice");
        // The property lookup guards the getBoolean call for expense item types that lack the
        // "noinvoice" field.
        if (dynamicProperty != null) {
            Boolean noInvoice = expense.getBoolean("noinvoice");
            if (noInvoice) {
                // 无需发票的费用项目，不校验
                return false;
            }
        }

        return true;
    }

    @Override
    public void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, ErrorLevel errorLevel, int rowIndex, int parentIndex) {
        Long tripExpenseCurrency = ErCommonUtils.getPk(detailExpense.getDynamicObject("entrycurrency"));

        boolean autoInvoice = false;
        // Bills without "automapinvoice" fall back to the non-auto invoice lookup.
        if (billObject.containsProperty("automapinvoice")) {
            autoInvoice = billObject.getBoolean("automapinvoice");
        }

        List<DynamicObject> invoiceInfo;
        if (autoInvoice) {
            invoiceInfo = InvoiceUtils.getAutoInvoiceInfoByItemId(billObject, (Long) detailExpense.getPkValue());
        } else {
            invoiceInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(billObject, (Long) detailExpense.getPkValue());
        }

        // All invoice currencies are gathered into a set, and a missing currency counts as 0L; a
        // set that is not a single value, or a single value that differs from the row's currency,
        // adds one message.
        if (invoiceInfo != null && !invoiceInfo.isEmpty()) {
            // 此明细行有关联发票
            Set<Long> invoiceCurrencySet = invoiceInfo.stream().map(invoiceEntry -> {
                // 获取发票明细的发票币种
                DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
                if (invoiceCurrency == null) {
                    return 0L;
                }

                return (Long) invoiceCurrency.getPkValue();
            }).collect(Collectors.toSet());

            // For example, invoices in currencies 1 and 2 give {1, 2} and report the row.
            if (invoiceCurrencySet.size() != 1) {
                // 关联发票之间币种不一致
                addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
                return;
            }

            Long invoiceCurrencyId = invoiceCurrencySet.iterator().next();
            if (!Objects.equals(tripExpenseCurrency, invoiceCurrencyId)) {
                // 明细币种与发票币种不一致
                addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
                return;
            }
        }
    }

    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        String itemFrom = detailExpense.getString("itemfrom");

        // Only rows sourced from InvoiceCloud, Manual or EntryImport need a non-blank
        // invoiceno_entry; any other or null source passes.
        if (StringUtils.equalsIgnoreCase(ItemFrom.InvoiceCloud.getValue(), itemFrom) ||
                StringUtils.equalsIgnoreCase(ItemFrom.Manual.getValue(), itemFrom) ||
                StringUtils.equalsIgnoreCase(ItemFrom.EntryImport.getValue(), itemFrom)) {

            String invoiceNo_entry = detailExpense.getString("invoiceno_entry");
            if (StringUtils.isBlank(invoiceNo_entry)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void addNoneInvoiceErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {
        // 第%s行差旅明细需要导入发票或关联发票。
        String fmt = ResManager.loadKDString("第%s行差旅明细需要导入发票或关联发票。", "TripReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin");
        // The row text is formatted first and then prefixed with the trip text; for a trip index
        // of 1 and a row index of 0, the message names trip 2, row 1.
        fmt = String.format(fmt, rowIndex + 1);

        // 第%s条行程
        String tripInfo = ResManager.loadKDString("第%s条行程", "TripReimSubmitCheckInvoiceValidator_2", "fi-er-opplugin");
        tripInfo = String.format(tripInfo, parentIndex + 1);

        fmt = tripInfo.concat("，").concat(fmt);

        addErrorMessage(dataEntity, String.format(fmt, rowIndex + 1));
    }

    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, ErrorLevel errorLevel, int rowIndex, int parentIndex) {
        // 第%s行差旅明细币种与发票信息币种不一致，请修改。
        String fmt = ResManager.loadKDString("第%s行差旅明细币种与发票信息币种不一致，请修改。", "TripReimSubmitCheckInvoiceValidator_4", "fi-er-opplugin");
        // The row and trip numbers are built the same way as in the missing-invoice message, but
        // here the caller's error level is used.
        fmt = String.format(fmt, rowIndex + 1);

        // 第%s条行程
        String tripInfo = ResManager.loadKDString("第%s条行程", "TripReimSubmitCheckInvoiceValidator_2", "fi-er-opplugin");
        tripInfo = String.format(tripInfo, parentIndex + 1);

        fmt = tripInfo.concat("，").concat(fmt);

        addMessage(dataEntity, String.format(fmt, rowIndex + 1), errorLevel);
    }
}

/*
 * Supplies the daily reimbursement bill's hooks for AbstractCheckInvoiceValidator at submit time.
 * It turns each expense entry row into a DetailExpenseModel and decides, row by row, whether an
 * invoice check applies: a zero amount, a missing expense item or a "noinvoice" item all skip it.
 * It also checks that each row's currency matches its linked invoices, and that row and invoice
 * currencies agree for public reimbursement bills. It extends the base invoice amount check with a
 * comparison of withholding tax totals controlled by the cost company's world config. Row numbers
 * in messages are the 0-based row index plus one.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.CheckLevel;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销单，提交时的发票检验器
 */
public class ReimSubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {
    private static final Log log = LogFactory.getLog(ReimSubmitCheckInvoiceValidator.class);

    @Override
    public InvoiceBillMappingType getEntityType() {
        // The returned mapping supplies the field keys (costCompanyKey, expenseEntityKey,
        // entryCurrencyKey) that the methods below read from the bill.
        return DailyReimburseInvoiceMappingType.getInvoiceBillMappingType();
    }

    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // Entries here are flat, so each row of expenseentryentity becomes one model in bill
        // order; for example, three rows give row indexes 0, 1 and 2.
        DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("expenseentryentity");

        List<DetailExpenseModel> models = new ArrayList<>(expenseEntry.size());
        for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
            DynamicObject expenseRow = expenseEntry.get(rowIndex);
            // -1 marks a row with no parent entry, unlike the trip bill, where the parent index is
            // the trip's position.
            int parentIndex = -1;

            DetailExpenseModel model = new DetailExpenseModel(expenseRow, rowIndex, parentIndex);

            models.add(model);
        }

        return models;
    }

    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // Returning false means this row needs no invoice; compareTo ignores scale, so 0.00 is
        // treated as zero just like 0.
        BigDecimal expeAmount = detailExpense.getBigDecimal("expenseamount");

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
        // A row without an expense item returns false and is not checked for invoices.
        if (expense == null) {
            return false;
        }

        // 费用项目可能不存在此字段
        DynamicProperty dynamicProperty = expense.getDynamicObjectType().getProperty("noinvoice");
        // The property lookup guards the getBoolean call, because expense item types without the
        // "noinvoice" field would otherwise be read for a missing property.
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
        // The row's currency id, compared below with the currency of the invoices linked to this
        // row.
        Long entryCurrency = ErCommonUtils.getPk(detailExpense.getDynamicObject("entrycurrency"));

        boolean autoInvoice = false;
        // Bills whose type lacks "automapinvoice" are treated as not auto-mapped.
        if (billObject.containsProperty("automapinvoice")) {
            autoInvoice = billObject.getBoolean("automapinvoice");
        }

        List<DynamicObject> invoiceInfo;
        // The auto-mapped flag selects which InvoiceUtils lookup finds the invoices linked to this
        // row's primary key.
        if (autoInvoice) {
            invoiceInfo = InvoiceUtils.getAutoInvoiceInfoByItemId(billObject, (Long) detailExpense.getPkValue());
        } else {
            invoiceInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(billObject, (Long) detailExpense.getPkValue());
        }

        if (invoiceInfo != null && !invoiceInfo.isEmpty()) {
            // 此明细行有关联发票
            Set<Long> invoiceCurrencySet = invoiceInfo.stream().map(invoiceEntry -> {
                DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
                if (invoiceCurrency == null) {
                    return 0L;
                }

                return (Long) invoiceCurrency.getPkValue();
            }).collect(Collectors.toSet());

            // The list is non-empty here, so the set has at least one member; invoices in
            // currencies 1 and 2 give {1, 2}, a size of 2, and one message for the row.
            if (invoiceCurrencySet.size() != 1) {
                // 关联发票之间币种不一致
                addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
                return;
            }

            Long invoiceCurrencyId = invoiceCurrencySet.iterator().next();
            // Objects.equals also covers a null row currency, which never matches a Long id, so
            // the message is added.
            if (!Objects.equals(entryCurrency, invoiceCurrencyId)) {
                // 明细币种与发票币种不一致
                addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
                return;
            }
        }
    }

    @Override
    public void checkWhTaxCurrency(DynamicObject billObject, ExtendedDataEntity dataEntity) {
        // Only bills whose entity name passes isPublicReimburseBill are checked; all other bills
        // return without a message.
        if (!ErEntityTypeUtils.isPublicReimburseBill(billObject.getDataEntityType().getName())) {
            return;
        }

        InvoiceBillMappingType entityType = getEntityType();
        List<DetailExpenseModel> detailExpenseEntry = getDetailExpenseEntry(billObject, dataEntity);
        DynamicObjectCollection invoiceEntry = billObject.getDynamicObjectCollection("invoiceentry");
        // Currency ids from every detail row and every invoice entry go into one set; rows in
        // currency 1 and an invoice in currency 2 give {1, 2} and a single bill-level error.
        Set<Long> currencySet = new HashSet<>(0);

        for (DetailExpenseModel expenseModel : detailExpenseEntry) {
            DynamicObject detailExpense = expenseModel.getDynamicObject();
            DynamicObject expenseCurrency = detailExpense.getDynamicObject(entityType.entryCurrencyKey);

            currencySet.add(ErCommonUtils.getPk(expenseCurrency));
        }

        for(DynamicObject invoiceObj: invoiceEntry) {
            DynamicObject invoiceCurrency = invoiceObj.getDynamicObject("invoicecurrency");

            currencySet.add(ErCommonUtils.getPk(invoiceCurrency));
        }

        String errMsg = ResManager.loadKDString("启用预扣税下，明细行的币种需要保持一致。", "EM-D-447042", "fi-er-business");
        // The emptiness test keeps a bill with no rows and no invoices, whose set size is 0, from
        // being reported.
        if (CollectionUtils.isNotEmpty(currencySet) && currencySet.size() != 1) {
            addErrorMessage(dataEntity, errMsg);
        }
    }

    /**
     * 发票金额校验，并校验费用明细与发票信息的预扣税额
     */
    @Override
    protected void checkInvoiceAmount(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // The base amount check runs first, and the withholding tax comparison only adds to its
        // messages.
        super.checkInvoiceAmount(bill, dataEntity);

        InvoiceBillMappingType billType = this.getEntityType();
        DynamicObject costCompany = bill.getDynamicObject(billType.costCompanyKey);
        Long costCompanyId = (Long) costCompany.getPkValue();

        DynamicObjectCollection expenseEntryDc = bill.getDynamicObjectCollection(billType.expenseEntityKey);
        DynamicObjectType expenseEntryType = expenseEntryDc.getDynamicObjectType();

        DynamicObjectCollection invoiceEntryDc = bill.getDynamicObjectCollection("invoiceentry");
        DynamicObjectType invoiceEntryType = invoiceEntryDc.getDynamicObjectType();
        // The comparison is skipped when the bill has no invoice entry, the cost company has no
        // world config, or any of the four withholding tax fields is missing from the entry types.
        if (!bill.containsProperty("invoiceentry") || !ErWorldConfig.hasConfig(costCompanyId)
                // 缺少预扣税字段时不校验
                || invoiceEntryType.getProperty("invwithholdingtax") == null
                || invoiceEntryType.getProperty("invcurwithholdingtax") == null
                || expenseEntryType.getProperty("withholdingtaxamount") == null
                || expenseEntryType.getProperty("curwithholdingtaxamount") == null) {
            return;
        }

        WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
        CheckLevel checkLevel = configBO.getCheckWithholdingTaxLevel();
        // With withholding tax disabled, the configured level is overridden, so neither branch
        // below runs.
        if (!configBO.enableWithholdingTax()) {
            //未启用预扣税时，按 无控制 进行处理
            checkLevel = CheckLevel.NoControl;
        }

        if (CheckLevel.StrictControl == checkLevel || CheckLevel.OnlySuggest == checkLevel) {
            // 费用明细，预扣税总额
            BigDecimal expWithholdingTax = BigDecimal.ZERO;
            // 发票信息，预扣税总额
            BigDecimal invWithholdingTax = BigDecimal.ZERO;

            // The sum is taken over curwithholdingtaxamount of every expense row; reduce gives an
            // empty Optional for no rows, so the total stays zero.
            Optional<BigDecimal> expenseReduce = expenseEntryDc.stream()
                    .map((expense) -> expense.getBigDecimal("curwithholdingtaxamount"))
                    .reduce(BigDecimal::add);
            if (expenseReduce.isPresent()) {
                expWithholdingTax = expenseReduce.get();
            }

            // The invoice total uses invcurwithholdingtax; invwithholdingtax is only required to
            // exist in the check above.
            Optional<BigDecimal> invoiceReduce = invoiceEntryDc.stream().map((invoice) -> invoice.getBigDecimal("invcurwithholdingtax")).reduce(BigDecimal::add);
            if (invoiceReduce.isPresent()) {
                invWithholdingTax = invoiceReduce.get();
            }

            // compareTo ignores scale, so 10.0 and 10.00 match; on a mismatch StrictControl adds
            // an error and OnlySuggest adds a warning.
            if (expWithholdingTax.compareTo(invWithholdingTax) != 0) {
                // 对比不一致
                if (CheckLevel.StrictControl == checkLevel) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("费用明细与发票信息的预扣税额不一致，请修改后再提交。", "ER-D-826624", "fi-er-business"));
                } else {
                    addWarningMessage(dataEntity, ResManager.loadKDString("费用明细与发票信息的预扣税额不一致，是否提交？", "ER-D-153432", "fi-er-business"));
                }
            }


        }

    }

    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        String itemFrom = detailExpense.getString("itemfrom");

        // Only rows sourced from InvoiceCloud, Manual or EntryImport need a non-blank
        // invoiceno_entry; any other or null source returns true.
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
        // 第%s行费用明细分录需要导入发票或关联发票。
        String fmt = ResManager.loadKDString("第%s行费用明细分录需要导入发票或关联发票。", "ReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin");
        // The 0-based index is shown 1-based: row index 0 is reported as row 1. This message is
        // always added as an error.
        addErrorMessage(dataEntity, String.format(fmt, rowIndex + 1));
    }

    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, ErrorLevel errorLevel, int rowIndex, int parentIndex) {
        // 第%s行费用明细币种与发票信息币种不一致，请修改。
        String fmt = ResManager.loadKDString("第%s行费用明细币种与发票信息币种不一致，请修改。", "ReimSubmitCheckInvoiceValidator_3", "fi-er-opplugin");
        // Unlike the missing-invoice message, this one uses the error level passed in by the
        // caller.
        addMessage(dataEntity, String.format(fmt, rowIndex + 1), errorLevel);
    }
}

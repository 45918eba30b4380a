/*
 * Fits the invoice checks to the checking-payment bill. The company for the currency parameter
 * comes from appliercompany, and the cost company comes from "company". Detail rows are the flat
 * "entryentity" rows. The amount, item and invoice hooks always pass, and the no-invoice and
 * must-map checks are switched off. Currency is therefore the only per-row check here that can
 * report, using 1-based row numbers.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;

/**
 * 对账付款单
 */
public class CheckingPaySubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {
    @Override
    public String getCostCompanyField() {
        // The buyer title check and the world config lookup both read the bill's "company" field.
        return "company";
    }

    @Override
    public String getCompanyField() {
        return "appliercompany";
    }

    @Override
    public InvoiceBillMappingType getEntityType() {
        return CheckingPayInvoiceMappingType.getInvoiceBillMappingType();
    }

    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("entryentity");
        List<DetailExpenseModel> models = new ArrayList<>(expenseEntry.size());
        for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
            DynamicObject dynamicObject = expenseEntry.get(rowIndex);
            // The entry is flat, so the parent index is always -1 and rowIndex is 0-based.
            DetailExpenseModel model = new DetailExpenseModel(dynamicObject, rowIndex, -1);
            models.add(model);
        }
        return models;
    }

    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject,
                                   ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        return true;
    }

    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject,
                             ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        return true;
    }

    @Override
    public void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, ErrorLevel errorLevel, int rowIndex, int parentIndex) {
        // Compares the bill currency with the currencies of the invoices linked to this row,
        // excluding automatic invoices.
        DynamicObject currency = billObject.getDynamicObject("currency");
        long currencyId = (Long) currency.getPkValue();

        // 查询除掉自动发票后，剩下的发票信息
        List<DynamicObject> invoiceInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(billObject, (Long) detailExpense.getPkValue());
        Set<Long> invoiceCurrencySet = invoiceInfo.stream()
                .map(invoiceEntry -> {
                    DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
                    if (invoiceCurrency == null) {
                        // An invoice without a currency maps to 0L and counts as a distinct
                        // currency. Invoices in {A, none} give the set {A, 0}, whose size of 2
                        // triggers the message.
                        return 0L;
                    }
                    return (Long) invoiceCurrency.getPkValue();
                })
                .collect(Collectors.toSet());

        // 没有发票信息时不校验
        if (invoiceInfo == null || invoiceInfo.isEmpty()) {
            return;
        }
        // Mixed invoice currencies are reported without comparing them to the bill's currency.
        if (invoiceCurrencySet.size() != 1) {
            this.addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
            return;
        }
        Long invoiceCurrencyId = invoiceCurrencySet.iterator().next();
        // Objects.equals boxes currencyId and compares the values, so bill A against invoices {A,
        // A} passes.
        if (!Objects.equals(currencyId, invoiceCurrencyId)) {
            this.addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
        }
    }

    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense,
                                             DynamicObject billObject,
                                             ExtendedDataEntity dataEntity,
                                             int rowIndex, int parentIndex) {
        // Always true, so no row would be reported as missing an invoice.
        return true;
    }

    @Override
    protected void checkNoInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        //对账付款单 不校验免票
    }

    @Override
    protected void checkMustMapInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        //对账付款单 不进行校验
    }


    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, ErrorLevel errorLevel, int rowIndex, int parentIndex) {
        // The message shows rowIndex + 1, so row index 0 appears as 第1行. parentIndex is ignored.
        String fmt = ResManager.loadKDString("“结算单关联信息”第%s行的币种与发票信息的币种不一致，请修改。",
                "CheckingPaySubmitCheckInvoiceValidator_0",
                "fi-er-opplugin",
                new Object[0]);
        this.addMessage(dataEntity,
                String.format(fmt, rowIndex + 1),
                errorLevel);
    }


}

/*
 * A settings holder for invoice processing whose field initialisers set the defaults. Four offset
 * and import switches start true, use of the expense date starts false with a value of 1, and the
 * currency id starts null. Three further flags start false, and the two entry keys default to
 * "invoiceentry" and "invoiceitementry". Nothing here checks values; callers read the flags
 * through the getters.
 */
package kd.fi.er.common.model.invoice;

import kd.sdk.annotation.SdkDeprecated;

public class InvoiceConfig {

    private boolean isOrgOffset = true;

    private boolean isImportNonDeductionTaxAmount = true;
    
    private boolean offsetOnlyFromInvoice = true;

    private boolean invoicesCredits = true;

    /**
     * A boxed Integer with a capitalised name; the setter accepts null, so a reader that unboxes
     * it must handle that case.
     */
    private Integer ExpenseDateValue = 1;

    private boolean useExpenseDate = false;

    /**
     * Stays null until a currency id is set; no default is assigned.
     */
    private Long invoiceCurrencyId;

    /**
     * Plain booleans with no initialiser, so they start false, unlike the four switches above that
     * start true.
     */
    private boolean mustRelateExpenseItem;

    private boolean isPreciseMatch;

    private boolean isOutLog;

    /**
     * The default key name for head entries; the setter can replace it with any string, including
     * null.
     */
    private String invoiceHeadKey = "invoiceentry";

    /**
     * The default key name for item entries, replaceable in the same way as the head key.
     */
    private String  invoiceItemKey = "invoiceitementry";

    public Integer getExpenseDateValue() {
        return ExpenseDateValue;
    }

    public void setExpenseDateValue(Integer expenseDateValue) {
        ExpenseDateValue = expenseDateValue;
    }

    @SdkDeprecated
    public boolean isOrgOffset() {
        return isOrgOffset;
    }

    @SdkDeprecated
    public void setOrgOffset(boolean orgOffset) {
        isOrgOffset = orgOffset;
    }

    public boolean isInvoicesCredits() {
        return invoicesCredits;
    }

    public void setInvoicesCredits(boolean invoicesCredits) {
        this.invoicesCredits = invoicesCredits;
    }

    public String getInvoiceHeadKey() {
        return invoiceHeadKey;
    }

    public void setInvoiceHeadKey(String invoiceHeadKey) {
        this.invoiceHeadKey = invoiceHeadKey;
    }

    public String getInvoiceItemKey() {
        return invoiceItemKey;
    }

    public void setInvoiceItemKey(String invoiceItemKey) {
        this.invoiceItemKey = invoiceItemKey;
    }

    public boolean isOffsetOnlyFromInvoice() {
        return offsetOnlyFromInvoice;
    }

    public void setOffsetOnlyFromInvoice(boolean offsetOnlyFromInvoice) {
        this.offsetOnlyFromInvoice = offsetOnlyFromInvoice;
    }

    public boolean isUseExpenseDate() {
        return useExpenseDate;
    }

    public void setUseExpenseDate(boolean useExpenseDate) {
        this.useExpenseDate = useExpenseDate;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    @SdkDeprecated
    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public boolean isMustRelateExpenseItem() {
        return mustRelateExpenseItem;
    }

    public void setMustRelateExpenseItem(boolean mustRelateExpenseItem) {
        this.mustRelateExpenseItem = mustRelateExpenseItem;
    }

    public boolean isPreciseMatch() {
        return isPreciseMatch;
    }

    public void setPreciseMatch(boolean preciseMatch) {
        isPreciseMatch = preciseMatch;
    }

    public boolean isOutLog() {
        return isOutLog;
    }

    public void setOutLog(boolean outLog) {
        isOutLog = outLog;
    }

    /**
     * This deprecated pair spelled with Amout reads and writes the same field as the Amount pair
     * below, so a change made through either pair is seen by the other.
     */
    @Deprecated
    @SdkDeprecated
    public boolean isImportNonDeductionTaxAmout() {
		return isImportNonDeductionTaxAmount;
	}

	@Deprecated
	@SdkDeprecated
	public void setImportNonDeductionTaxAmout(boolean isImportNonDeductionTaxAmount) {
		this.isImportNonDeductionTaxAmount = isImportNonDeductionTaxAmount;
	}

	public boolean isImportNonDeductionTaxAmount() {
		return isImportNonDeductionTaxAmount;
	}
	
	public void setImportNonDeductionTaxAmount(boolean isImportNonDeductionTaxAmount) {
		this.isImportNonDeductionTaxAmount = isImportNonDeductionTaxAmount;
	}
}

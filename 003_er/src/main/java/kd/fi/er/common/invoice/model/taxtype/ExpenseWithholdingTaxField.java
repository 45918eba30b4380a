/*
 * Supplies the withholding-tax field names for the expense-row view. One eagerly built instance is
 * reached through getWithholdingTaxField. Its constructor fills the inherited public fields with
 * expense-row keys and with the non-invoice detail keys from WithholdingTaxDetail.
 */
package kd.fi.er.common.invoice.model.taxtype;

import kd.fi.er.common.constant.WithholdingTaxDetail;

public class ExpenseWithholdingTaxField extends WithholdingTaxField{
    private final static ExpenseWithholdingTaxField instance = new ExpenseWithholdingTaxField();
    public static WithholdingTaxField getWithholdingTaxField(){
        return instance;
    }

    /**
     * Private so the shared instance is the only one. Unlike the invoice variant, it also sets the
     * two second-amount keys, pairing the approved amount with the expense amount in both original
     * and "curr" form.
     */
    private ExpenseWithholdingTaxField(){
        this.headTotalTaxAmount = "totalwhtaxamount";
        this.headCurTotalTaxAmount = "totalcurwhtaxamount";
        this.parentTotalAmount = "expeapproveamount";
        this.parentTotalAmount_2 = "expenseamount";
        this.parentCurTotalAmount = "expeapprovecurramount";
        this.parentCurTotalAmount_2 = "currexpenseamount";
        this.parentTaxRate = "withholdingtaxrate";
        this.parentTaxAmount = "withholdingtaxamount";
        this.parentCurTaxAmount = "curwithholdingtaxamount";
        this.parentQuoteType = "expquotetype";
        this.parentExchangeRate = "exchangerate";
        this.parentCurrency = "entrycurrency";
        this.taxCode = WithholdingTaxDetail.WH_TAX_CODE;
        this.taxCategory = WithholdingTaxDetail.WH_TAX_CATEGORY;
        this.taxRateBase = WithholdingTaxDetail.WH_TAX_RATE_BASE;
        this.taxRatePercent = WithholdingTaxDetail.WH_TAX_RATE_PERCENT;
        this.taxCurrency = WithholdingTaxDetail.WH_TAX_CURRENCY;
        this.taxAmount = WithholdingTaxDetail.WH_TAX_AMOUNT;
        this.offsetLogo = WithholdingTaxDetail.WH_OFFSET_LOGO;
        this.taxDesc = WithholdingTaxDetail.WH_TAX_DESC;
    }
}

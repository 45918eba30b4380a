/*
 * Supplies the withholding-tax field names for the invoice-row view, in parallel with the expense
 * variant. One eagerly built instance is returned by getWithholdingTaxField, carrying invoice-row
 * keys and the WH_INV_ detail keys.
 */
package kd.fi.er.common.invoice.model.taxtype;

import kd.fi.er.common.constant.WithholdingTaxDetail;

public class InvoiceWithholdingTaxField extends WithholdingTaxField{
    private final static InvoiceWithholdingTaxField instance = new InvoiceWithholdingTaxField();
    public static WithholdingTaxField getWithholdingTaxField(){
        return instance;
    }

    /**
     * Private so the shared instance is the only one. The two second-amount keys are not set here,
     * so they keep the empty default declared in WithholdingTaxField.
     */
    private InvoiceWithholdingTaxField(){
        this.headTotalTaxAmount = "totalinvwhtaxamount";
        this.headCurTotalTaxAmount = "totalcurinvwhtaxamount";
        this.parentTotalAmount = "totalamount";
        this.parentCurTotalAmount = "currtotalamount";
        this.parentTaxRate = "invwithholdingtaxrate";
        this.parentTaxAmount = "invwithholdingtax";
        this.parentCurTaxAmount = "invcurwithholdingtax";
        this.parentQuoteType = "invexpquotetype";
        this.parentExchangeRate = "invexchangerate";
        this.parentCurrency = "invoicecurrency";
        this.taxCode = WithholdingTaxDetail.WH_INV_TAX_CODE;
        this.taxCategory = WithholdingTaxDetail.WH_INV_TAX_CATEGORY;
        this.taxRateBase = WithholdingTaxDetail.WH_INV_TAX_RATE_BASE;
        this.taxRatePercent = WithholdingTaxDetail.WH_INV_TAX_RATE_PERCENT;
        this.taxCurrency = WithholdingTaxDetail.WH_INV_TAX_CURRENCY;
        this.taxAmount = WithholdingTaxDetail.WH_INV_TAX_AMOUNT;
        this.offsetLogo = WithholdingTaxDetail.WH_INV_OFFSET_LOGO;
        this.taxDesc = WithholdingTaxDetail.WH_INV_TAX_DESC;
    }
}

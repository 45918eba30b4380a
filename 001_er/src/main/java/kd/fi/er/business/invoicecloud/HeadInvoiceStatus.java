/*
 * Status codes for a bill header's invoice check. Each constant carries the string that getValue
 * returns.
 */
package kd.fi.er.business.invoicecloud;

/**
 * 单据的发票状态（是否满足全电判定，单头 is_all_einvoice）。全是电子发票（"1"）和无发票（"0"）时无纸化报账不需要影像扫描
 */
public enum HeadInvoiceStatus {
    //无发票
    NO_INVOICE("0"),
    //发票云发票全是电子发票
    IS_ALL_EINVOICE("1"),
    //发票云发票不全是电子发票
    IS_NOT_ALL_EINVOICE("2"),
    //其他：无发票云发票
    OTHER("3");

    private final String value;

    HeadInvoiceStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.fi.er.business.servicehelper.invoice;

/**
 * 开票订单（er_invoiceorderbill）上的发票类型编码。
 * 报表的发票类型与之对应：type1 对应报表 "3"，type2 对应 "4"，type3 对应 "1"，type4 对应 "10"。
 */
public enum InvoiceType {
    type1("0"),
    type2("1"),
    type3("2"),
    type4("3");

    private final String value;

    InvoiceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

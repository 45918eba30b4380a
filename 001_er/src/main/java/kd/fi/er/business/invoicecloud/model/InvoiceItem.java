/*
 * Deprecated empty model; the constructor is private and the Builder has no members, so no code
 * here creates an instance.
 */
package kd.fi.er.business.invoicecloud.model;

/**
 * 发票明细（旧版发票解析的结果，由 Builder 创建）
 */
@Deprecated
public class InvoiceItem {

    private InvoiceItem() {
    }

    public static class Builder {
    }
}

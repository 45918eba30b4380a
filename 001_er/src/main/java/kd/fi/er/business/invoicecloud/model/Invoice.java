/*
 * Deprecated empty model; because the constructor is private, Builder.build is the only way to get
 * an instance.
 */
package kd.fi.er.business.invoicecloud.model;

/**
 * 发票（旧版发票解析的结果，由 Builder 创建）
 */
@Deprecated
public class Invoice {

    private Invoice() {
    }

    public static class Builder {

        public Invoice build() {
            return new Invoice();
        }
    }
}

/*
 * Maps invoice cloud operation codes to constants. getByValue does a linear search over values().
 */
package kd.fi.er.business.invoicecloud.asynclog;

/**
 * 记录在发票云请求日志（er_invoiceasynclog.invoicecloudoper）中的发票云操作
 */
public enum InvoiceCloudOperEnum {
    //修改发票状态
    update("1"),
    //删除单据绑定的发票
    delete("2");

    private final String value;

    InvoiceCloudOperEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按日志中记录的值取操作，未知的值返回null
     */
    public static InvoiceCloudOperEnum getByValue(String value) {
        for (InvoiceCloudOperEnum oper : values()) {
            // The comparison starts from the constant's value, so a null argument yields null
            // instead of an exception.
            if (oper.value.equals(value)) {
                return oper;
            }
        }
        return null;
    }
}

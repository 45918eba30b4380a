// Stand-in for the host platform: the voucher operation that a write-back to the source bills reports.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create("0", "create"),
    Submit("1", "submit"),
    Delete("2", "delete"),
    AdjustBillno("3", "adjustbillno");

    private final String value;
    private final String name;

    VoucherOperation(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

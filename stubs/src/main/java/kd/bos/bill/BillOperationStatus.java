// Stand-in for the host platform: the state a bill form shows.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2), SUBMIT(3), AUDIT(4);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The state with the given value; null for an unknown value. */
    public static BillOperationStatus fromValue(int value) {
        for (BillOperationStatus s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return null;
    }
}

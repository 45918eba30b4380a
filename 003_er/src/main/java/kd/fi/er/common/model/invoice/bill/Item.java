/*
 * Pairs each expense kind with the property key that getIsOffsetKey returns: isoffset for trips,
 * offset otherwise.
 */
package kd.fi.er.common.model.invoice.bill;

@Deprecated
public enum Item {
    TripItem("isoffset"),
    ExpenseItem("offset");

    private final String isOffsetKey;

    Item(String isOffsetKey) {
        this.isOffsetKey = isOffsetKey;
    }

    public String getIsOffsetKey() {
        return isOffsetKey;
    }
}

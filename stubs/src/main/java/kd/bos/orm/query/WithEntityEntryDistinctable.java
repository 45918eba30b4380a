// Stand-in for the host platform: the switch that makes a query over a bill and its entries return each head once.
package kd.bos.orm.query;

public class WithEntityEntryDistinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}

// Stand-in for the host platform: the "select distinct" switch of an ORM query.
package kd.bos.orm.query;

public class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable(true);
    private final boolean distinct;

    private WithDistinctable(boolean distinct) {
        this.distinct = distinct;
    }

    public static WithDistinctable get() {
        return DISTINCT;
    }

    public boolean isDistinct() {
        return distinct;
    }
}

// Stand-in for the host platform: a transaction scope. The stand-in's store has no transactions: a scope marked for rollback only remembers it.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}

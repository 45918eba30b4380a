// Stand-in for the host platform: a named lock shared by all callers of this process.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    /**
     * Owners are kept only in this process's memory, so this stub's lock is never held against
     * other processes, unlike the platform's distributed lock.
     */
    private static final Map<String, DLock> OWNERS = new HashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key) {
        return new DLock(key, null);
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public DLock fastMode() {
        return this;
    }

    /** Takes the lock when free (or already held by this instance), without waiting. */
    public boolean tryLock() {
        synchronized (OWNERS) {
            DLock owner = OWNERS.get(key);
            if (owner == null || owner == this) {
                OWNERS.put(key, this);
                return true;
            }
            return false;
        }
    }

    /** Waits up to the given milliseconds for the lock. */
    public boolean tryLock(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (OWNERS) {
            while (true) {
                if (tryLock()) {
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    OWNERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void lock() {
        tryLock(Long.MAX_VALUE / 4);
    }

    public void unlock() {
        synchronized (OWNERS) {
            if (OWNERS.get(key) == this) {
                OWNERS.remove(key);
                OWNERS.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}

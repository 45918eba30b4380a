// Stand-in for the host platform: the locks that operations hold on bills, by entity, operation and bill id.
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MutexHelper {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    private MutexHelper() {
    }

    /** Releases the lock; true when it was held. */
    public static boolean release(String entityKey, String operationKey, String pkId) {
        return LOCKS.remove(entityKey + "|" + operationKey + "|" + pkId);
    }
}

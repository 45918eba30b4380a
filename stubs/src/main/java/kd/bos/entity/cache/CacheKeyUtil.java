// Stand-in for the host platform: parts of cache keys.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    /** The current account (data centre) id. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}

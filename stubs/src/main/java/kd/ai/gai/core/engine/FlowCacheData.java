// Stand-in for the host platform: the cache of an AI flow's data by chat session; the AI engine fills it, nothing runs here.
package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlowCacheData {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /** The value kept for the session under the key, or null. */
    public static String getCache(String sessionId, String key) {
        return CACHE.get(sessionId + "|" + key);
    }
}

// Stand-in for the host platform: a span of the call trace; the stand-in keeps its tags and reports nothing.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpan implements AutoCloseable {

    private final String type;
    private final String name;
    private final EntityTraceHint hint;
    private final Map<String, Object> tags = new LinkedHashMap<>();

    EntityTraceSpan(String type, String name, EntityTraceHint hint) {
        this.type = type;
        this.name = name;
        this.hint = hint;
    }

    public void addTag(String key, Object value) {
        tags.put(key, value);
    }

    /** Whether tags are reported as the call runs (from the hint). */
    public boolean isRealtime() {
        return hint != null && hint.isRealtime();
    }

    @Override
    public void close() {
    }
}

// Stand-in for the host platform: options of a trace span.
package kd.bos.dataentity.trace;

public class EntityTraceHint {

    private final boolean realtime;

    public EntityTraceHint(boolean realtime) {
        this.realtime = realtime;
    }

    public boolean isRealtime() {
        return realtime;
    }
}

// Stand-in for the host platform: the trace id of the current request.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

public class TraceIdUtil {

    public static String getCurrentTraceIdString() {
        return RequestContext.get().getTraceId();
    }
}

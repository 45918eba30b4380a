// Stand-in for the host platform: exception text helpers.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    /** The exception's stack trace as text. */
    public static String getExceptionStackTraceMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}

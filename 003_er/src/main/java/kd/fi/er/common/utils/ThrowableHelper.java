/*
 * Renders exceptions as text: an optional formatted message followed by stack traces.
 * toString(Throwable) first recurses into the cause, so the deepest cause's trace comes first and
 * each outer trace follows after a newline. A null throwable gives null.
 */
package kd.fi.er.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.sdk.annotation.SdkDeprecated;

public class ThrowableHelper {
    public static String toString(Exception exception, String msg, Object... args) {
        // msg is a String.format pattern. A null exception adds the text "null" after the newline.
        return String.format(msg, args) + "\n" + toString((Throwable) exception);
    }

    @SdkDeprecated
    public static String toString(Exception exception) {
        return toString((Throwable) exception);
    }

    public static String toString(Throwable t) {
        if (null == t) {
            return null;
        }

        StringBuilder upper = new StringBuilder();
        if (null != t.getCause() && null != t.getCause().getStackTrace()) {
            upper.append(toString(t.getCause()) + "\n");
        }

        StringWriter sw = new StringWriter();
        try {
            PrintWriter writer = new PrintWriter(sw);
            t.printStackTrace(writer);
            writer.flush();
            writer.close();
        } catch (Exception e) {
        }
        return upper.append(sw.toString()).toString();
    }
}

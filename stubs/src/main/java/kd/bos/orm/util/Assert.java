// Stand-in for the host platform: argument checks.
package kd.bos.orm.util;

public class Assert {

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}

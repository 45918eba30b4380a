// Stand-in for the host platform: small helpers of the org service.
package kd.bos.org.utils;

import java.util.List;

public class Utils {

    public static boolean isListNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    public static boolean isListEmpty(java.util.Collection<?> list) {
        return list == null || list.isEmpty();
    }
}

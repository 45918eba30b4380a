// Stand-in for the host platform: short random ids.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {

    /** Eight characters from a random UUID. */
    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}

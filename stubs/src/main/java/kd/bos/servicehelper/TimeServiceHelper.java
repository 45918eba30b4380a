// Stand-in for the host platform: the server time; here the time of this machine.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    /** Milliseconds of the server time. */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public static Date getCurrentSystemTime() {
        return new Date();
    }
}

// Stand-in for the host platform: the server time service; here the time of this machine.
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}

// Stand-in for the host platform: vouchers the accounting platform built from bills (another app); none here.
package kd.bos.ext.fi.ai;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DapVoucherUtil {

    public static Set<Long> getBuildVch(Collection<Object> billIds, String billType) {
        return new HashSet<>();
    }
}

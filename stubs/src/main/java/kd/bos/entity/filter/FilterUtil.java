// Stand-in for the host platform: builds the data permission filters of a list; no data permission rules are kept
// here, so only the enabled (showUsed) and audited (showApproved) conditions of base data are given.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterUtil {
    public static List<QFilter> buildDataPermissionFilter(String entityNumber, boolean showUsed, boolean showApproved) {
        List<QFilter> filters = new ArrayList<>();
        if (showUsed) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        if (showApproved) {
            filters.add(new QFilter("status", "=", "C"));
        }
        return filters;
    }
}

// Stand-in for the host platform: database helpers (primary keys).
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }

    public static String[] genStringIds(int count) {
        return DB.genStringIds(null, count);
    }
}

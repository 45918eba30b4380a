// Stand-in for the host platform: writes the rows of a table as INSERT statements.
package kd.bos.sqlscript;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {
    /** Returns "sql": one INSERT per row of the table that meets the where clause, and "xml": empty. */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String fields, String where,
                                                   String orderBy, String extra) {
        String sql = "select " + fields + " from " + tableName + (where == null || where.isEmpty() ? "" : " where " + where);
        String script = DB.query(route, sql, rs -> {
            StringBuilder sb = new StringBuilder();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                sb.append("INSERT INTO ").append(tableName).append(" (").append(fields).append(") VALUES (");
                for (int i = 1; i <= n; i++) {
                    Object v = rs.getObject(i);
                    sb.append(i > 1 ? "," : "").append(v == null ? "NULL" : v instanceof Number ? v.toString()
                            : "'" + v.toString().replace("'", "''") + "'");
                }
                sb.append(");\n");
            }
            return sb.toString();
        });
        Map<String, Object> result = new HashMap<>();
        result.put("sql", script);
        result.put("xml", "");
        return result;
    }
}

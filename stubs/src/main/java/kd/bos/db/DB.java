// Stand-in for the host platform: raw SQL, handed on to one in-memory H2 database so that given SQL runs as written.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.datastore.MemoryStore;

/**
 * Route, algoKey and tableName arguments are ignored: each call opens its own connection to the
 * one H2 database and closes it on return, so no statement shares a connection or transaction with
 * another, and executeBatch runs each parameter row as a separate update.
 */
public class DB {
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_UPPER=TRUE";

    public static Connection connection() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    private static final java.util.regex.Pattern TS_ESCAPE = java.util.regex.Pattern.compile(
            "\\{ts\\s*'(\\d{4})-(\\d{1,2})-(\\d{1,2})\\s+(\\d{1,2}):(\\d{1,2}):(\\d{1,2})'\\s*\\}");

    /** JDBC timestamp escapes such as {ts'2018-8-8  18:08:08'} are read as the host's database reads them. */
    private static String escapes(String sql) {
        java.util.regex.Matcher m = TS_ESCAPE.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, String.format("TIMESTAMP '%s-%02d-%02d %02d:%02d:%02d'", m.group(1),
                    Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(escapes(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
            }
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), DataType.AnyType);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(new RowMeta(fields), rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * Each id comes from the one MemoryStore counter whatever table is named.
     */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }

    public static long genLongId(String tableName) {
        return MemoryStore.nextId();
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(MemoryStore.nextId());
        }
        return ids;
    }
}

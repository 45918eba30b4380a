// Stand-in for the host platform: parses and evaluates the expressions of QFilter.of.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Evaluates QFilter.of expressions in memory, row by row through a path resolver, unlike the
 * platform, which passes them to the database as SQL. This stub reads only what its token pattern
 * allows: quoted text, plain numbers, ? parameters, property paths, and/or/not, brackets,
 * comparisons, in, like, is null and to_char. A comparison passes when any one of the values its
 * path reaches meets it. Empty text counts as null.
 */
final class FilterExpression {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|(\\?)|(>=|<=|!=|<>|=|>|<|\\(|\\)|,)|([A-Za-z_][A-Za-z0-9_.]*))");

    private FilterExpression() {
    }

    interface Node extends Serializable {
        boolean test(QFilter.PathResolver entity);
    }

    static Node parse(String text, Object... params) {
        return new Parser(text, params).parse();
    }

    private static final Pattern TO_CHAR = Pattern.compile("(?i)to_char\\(\\s*([A-Za-z_][A-Za-z0-9_.]*)\\s*,\\s*'([^']*)'\\s*\\)");

    /** The values of a property path; to_char(path, 'YYYY-MM-DD') gives the path's dates as text in that pattern. */
    static List<Object> resolve(QFilter.PathResolver entity, String property) {
        Matcher m = TO_CHAR.matcher(property.trim());
        if (!m.matches()) {
            return entity.resolve(property);
        }
        String pattern = m.group(2).replace("YYYY", "yyyy").replace("DD", "dd").replace("HH24", "HH").replace("MI", "mm").replace("SS", "ss");
        List<Object> texts = new ArrayList<>();
        for (Object v : entity.resolve(m.group(1))) {
            Date d = v == null ? null : kd.bos.dataentity.utils.Convert.toDate(v);
            texts.add(d == null ? null : new java.text.SimpleDateFormat(pattern).format(d));
        }
        return texts;
    }

    /** Any of the values that the path reaches meets the comparison. */
    static boolean compare(List<Object> values, String cp, Object expected) {
        if (values.isEmpty()) {
            values = new ArrayList<>();
            values.add(null);
        }
        for (Object v : values) {
            if (compareOne(plain(v), cp, expected)) {
                return true;
            }
        }
        return false;
    }

    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static boolean compareOne(Object v, String cp, Object expected) {
        switch (cp) {
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "in":
                return in(v, expected);
            case "not in":
                return !in(v, expected);
            case "like":
            case "ftlike":
                return v != null && like(v.toString(), String.valueOf(plain(expected)));
            case "not like":
                return v == null || !like(v.toString(), String.valueOf(plain(expected)));
            case "=":
                return order(v, plain(expected)) == 0;
            case "!=":
            case "<>":
                return order(v, plain(expected)) != 0;
            case ">":
                return order(v, plain(expected)) > 0;
            case ">=":
                return order(v, plain(expected)) >= 0;
            case "<":
                return order(v, plain(expected)) < 0;
            case "<=":
                return order(v, plain(expected)) <= 0;
            default:
                throw new IllegalArgumentException("unknown comparison: " + cp);
        }
    }

    private static boolean in(Object v, Object expected) {
        Collection<?> options = expected instanceof Collection ? (Collection<?>) expected
                : expected instanceof Object[] ? Arrays.asList((Object[]) expected)
                : expected != null && expected.getClass().isArray() ? primitiveList(expected)
                : Arrays.asList(expected);
        for (Object o : options) {
            if (order(v, plain(o)) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> primitiveList(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            list.add(java.lang.reflect.Array.get(array, i));
        }
        return list;
    }

    private static boolean like(String v, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return v.matches("(?s)" + regex);
    }

    /** Orders two values: numbers as numbers, booleans as 1 and 0, dates by time, else as text; null is lowest. */
    @SuppressWarnings("unchecked")
    static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? ("".equals(b) ? 0 : -1) : ("".equals(a) ? 0 : 1);
        }
        if (a instanceof Boolean) {
            a = (Boolean) a ? "1" : "0";
        }
        if (b instanceof Boolean) {
            b = (Boolean) b ? "1" : "0";
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            long t1 = a instanceof Date ? ((Date) a).getTime() : kd.bos.dataentity.utils.Convert.toDate(a).getTime();
            long t2 = b instanceof Date ? ((Date) b).getTime() : kd.bos.dataentity.utils.Convert.toDate(b).getTime();
            return Long.compare(t1, t2);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) o);
        }
        return null;
    }

    private static final class Parser {
        private final List<Object[]> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;
        private final String text;

        Parser(String text, Object[] params) {
            this.text = text;
            this.params = params == null ? new Object[0] : params;
            Matcher m = TOKEN.matcher(text);
            int at = 0;
            while (at < text.length() && m.find(at) && m.start() == at) {
                if (m.group(1) != null) {
                    String s = m.group(1);
                    tokens.add(new Object[]{"value", s.substring(1, s.length() - 1).replace("''", "'")});
                } else if (m.group(2) != null) {
                    tokens.add(new Object[]{"value", new BigDecimal(m.group(2))});
                } else if (m.group(3) != null) {
                    tokens.add(new Object[]{"param", null});
                } else if (m.group(4) != null) {
                    tokens.add(new Object[]{"op", m.group(4)});
                } else if (m.group(5) != null) {
                    tokens.add(new Object[]{"word", m.group(5)});
                }
                at = m.end();
            }
            if (!text.substring(at).trim().isEmpty()) {
                throw new IllegalArgumentException("cannot read filter: " + text);
            }
        }

        Node parse() {
            Node n = orExpr();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("cannot read filter: " + text);
            }
            return new Described(n, text);
        }

        private boolean word(String w) {
            if (pos < tokens.size() && "word".equals(tokens.get(pos)[0]) && w.equalsIgnoreCase((String) tokens.get(pos)[1])) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean op(String o) {
            if (pos < tokens.size() && "op".equals(tokens.get(pos)[0]) && o.equals(tokens.get(pos)[1])) {
                pos++;
                return true;
            }
            return false;
        }

        private Node orExpr() {
            Node left = andExpr();
            while (word("or")) {
                Node l = left;
                Node r = andExpr();
                left = e -> l.test(e) || r.test(e);
            }
            return left;
        }

        private Node andExpr() {
            Node left = unary();
            while (word("and")) {
                Node l = left;
                Node r = unary();
                left = e -> l.test(e) && r.test(e);
            }
            return left;
        }

        private Node unary() {
            if (word("not")) {
                Node n = unary();
                return e -> !n.test(e);
            }
            if (op("(")) {
                Node n = orExpr();
                if (!op(")")) {
                    throw new IllegalArgumentException("missing ) in filter: " + text);
                }
                return n;
            }
            return comparison();
        }

        private Object operand() {
            Object[] t = tokens.get(pos++);
            if ("param".equals(t[0])) {
                return new Object[]{"value", params[param++]};
            }
            return t;
        }

        private Node comparison() {
            Object[] left = (Object[]) operand();
            String cp;
            if (word("is")) {
                cp = word("not") ? "is not null" : "is null";
                word("null");
            } else if (word("not")) {
                cp = word("in") ? "not in" : word("like") ? "not like" : null;
            } else if (word("in")) {
                cp = "in";
            } else if (word("like")) {
                cp = "like";
            } else {
                cp = (String) tokens.get(pos++)[1];
            }
            Object[] right = new Object[]{"value", null};
            if ("in".equals(cp) || "not in".equals(cp)) {
                List<Object> values = new ArrayList<>();
                op("(");
                do {
                    Object[] o = (Object[]) operand();
                    values.add(o[1]);
                } while (op(","));
                op(")");
                right = new Object[]{"value", values.size() == 1 && values.get(0) instanceof Collection ? values.get(0) : values};
            } else if (!cp.startsWith("is")) {
                right = (Object[]) operand();
            }
            final Object[] l = left;
            final Object[] r = right;
            final String c = cp;
            return e -> {
                List<Object> lv = "word".equals(l[0]) ? e.resolve((String) l[1]) : single(l[1]);
                Object rv = "word".equals(r[0]) ? firstOf(e.resolve((String) r[1])) : r[1];
                return compare(lv, c, rv);
            };
        }

        private static List<Object> single(Object v) {
            List<Object> list = new ArrayList<>();
            list.add(v);
            return list;
        }

        private static Object firstOf(List<Object> values) {
            return values.isEmpty() ? null : plain(values.get(0));
        }
    }

    private static final class Described implements Node {
        private static final long serialVersionUID = 1L;
        private final Node node;
        private final String text;

        Described(Node node, String text) {
            this.node = node;
            this.text = text;
        }

        @Override
        public boolean test(QFilter.PathResolver entity) {
            return node.test(entity);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}

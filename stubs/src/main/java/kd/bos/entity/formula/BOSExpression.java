// Stand-in for the host platform: a parsed expression, giving the names of the values it uses.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

public class BOSExpression {
    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression == null ? "" : expression;
    }

    public String getExpression() {
        return expression;
    }

    /** The variable names: identifiers (dotted paths allowed) outside quotes that are not function names. */
    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        String text = expression;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                int end = text.indexOf(c, i + 1);
                i = end < 0 ? text.length() : end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
                String name = text.substring(start, i);
                int j = i;
                while (j < text.length() && text.charAt(j) == ' ') {
                    j++;
                }
                boolean function = j < text.length() && text.charAt(j) == '(';
                if (!function && !"true".equalsIgnoreCase(name) && !"false".equalsIgnoreCase(name) && !"null".equalsIgnoreCase(name)) {
                    vars.add(name);
                }
            } else if (Character.isDigit(c)) {
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
            } else {
                i++;
            }
        }
        return vars;
    }
}

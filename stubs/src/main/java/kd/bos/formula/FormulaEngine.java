// Stand-in for the host platform: evaluates Excel-style formulas over named values (arithmetic, comparisons,
// "&" joining, and the functions ROUND, IF, ABS, MAX, MIN), here through the Rhino script engine.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class FormulaEngine {

    /**
     * ROUND here uses Math.round, which sends halves toward positive infinity (ROUND(-2.5,0) gives
     * -2), while Excel's ROUND sends them away from zero (-3).
     */
    private static final String FUNCTIONS = "function ROUND(v,n){var p=Math.pow(10,n||0);return Math.round(v*p)/p;}"
            + "function IF(c,a,b){return c?a:b;}function ABS(v){return Math.abs(v);}"
            + "function MAX(){return Math.max.apply(null,arguments);}function MIN(){return Math.min.apply(null,arguments);}";

    private FormulaEngine() {
    }

    /** The formula's value; numbers come back as BigDecimal, text as String, comparisons as Boolean. */
    public static Object execExcelFormula(String formula, Map<String, Object> values) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, FUNCTIONS, "functions", 1, null);
            if (values != null) {
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    Object v = e.getValue();
                    if (v instanceof BigDecimal || v instanceof Number) {
                        v = ((Number) v).doubleValue();
                    }
                    scope.put(e.getKey(), scope, v == null ? null : Context.javaToJS(v, scope));
                }
            }
            Object result = cx.evaluateString(scope, toScript(formula), "formula", 1, null);
            result = Context.jsToJava(result, Object.class);
            if (result instanceof Number) {
                return BigDecimal.valueOf(((Number) result).doubleValue()).stripTrailingZeros();
            }
            return result;
        } finally {
            Context.exit();
        }
    }

    /** "=" to "==", "<>" to "!=", "&" to "+"; text in quotes is left alone. */
    static String toScript(String formula) {
        String text = formula.trim();
        if (text.startsWith("=")) {
            text = text.substring(1);
        }
        StringBuilder sb = new StringBuilder();
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                inString = !inString;
                sb.append(c);
            } else if (inString) {
                sb.append(c);
            } else if (c == '<' && i + 1 < text.length() && text.charAt(i + 1) == '>') {
                sb.append("!=");
                i++;
            } else if (c == '=' && (i == 0 || "<>!=".indexOf(text.charAt(i - 1)) < 0)
                    && (i + 1 >= text.length() || text.charAt(i + 1) != '=')) {
                sb.append("==");
            } else if (c == '&') {
                // Excel joins =1&2 into the text "12", but JavaScript's + adds two numbers, so
                // here the same formula gives 3; it only joins when one side is text.
                sb.append('+');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}

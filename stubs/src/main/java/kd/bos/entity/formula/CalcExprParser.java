// Stand-in for the host platform: evaluates a field expression against the active row of a row data model.
package kd.bos.entity.formula;

import java.util.HashMap;
import java.util.Map;

import kd.bos.formula.FormulaEngine;

public class CalcExprParser {
    private CalcExprParser() {
    }

    /** Each variable is read from the active row (then its parents); a missing field counts as null. */
    public static Object getExpressionValue(ExpressionParameter parameter) {
        BOSExpression expression = new BOSExpression(parameter.getExpression());
        Map<String, Object> values = new HashMap<>();
        for (String var : expression.getVars()) {
            OutValue<Object> value = new OutValue<>();
            if (parameter.getRowDataModel().tryGetValue(var, value)) {
                values.put(var, value.get());
            } else {
                values.put(var, null);
            }
        }
        return FormulaEngine.execExcelFormula(parameter.getExpression(), values);
    }
}

// Stand-in for the host platform: what an expression is evaluated against: the expression, the row data model
// and the active row.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

public class ExpressionParameter {
    private final String expression;
    private final RowDataModel rowDataModel;
    private final Object context;

    public ExpressionParameter(String expression, RowDataModel rowDataModel, Object context) {
        this.expression = expression;
        this.rowDataModel = rowDataModel;
        this.context = context;
    }

    public String getExpression() {
        return expression;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    public Object getContext() {
        return context;
    }

    /** The row the expression's fields are read from. */
    public void setActiveRow(DynamicObject row) {
        rowDataModel.setRowContext(row);
    }
}

// Stand-in for the host platform: before the source rows' filter is built; plug-ins add filters with a description.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs extends ConvertPluginEventArgs {
    private final List<ListSelectedRow> selectedRows;
    private final List<QFilter> custQFilters = new ArrayList<>();
    private String custFilterDesc;
    private String custFilterExpression;

    public BeforeBuildRowConditionEventArgs(List<ListSelectedRow> selectedRows) {
        super(null, null);
        this.selectedRows = selectedRows;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }

    public String getCustFilterDesc() {
        return custFilterDesc;
    }

    public void setCustFilterDesc(String custFilterDesc) {
        this.custFilterDesc = custFilterDesc;
    }

    public String getCustFilterExpression() {
        return custFilterExpression;
    }

    public void setCustFilterExpression(String custFilterExpression) {
        this.custFilterExpression = custFilterExpression;
    }
}

/*
 * Holds the form view of a mobile report query and a table list that starts empty; getTables
 * returns that same list, so callers add tables to it directly.
 */
package kd.fi.er.business.reportmb.context;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.business.reportmb.core.TableDO;

/**
 * 移动端报表一次查询的上下文：报表界面与要查询的单据表
 */
public abstract class AbstractReportContext {

    private final IFormView view;
    private final List<TableDO> tables = new ArrayList<>();

    protected AbstractReportContext(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public List<TableDO> getTables() {
        return tables;
    }
}

/*
 * Reuses the inherited quota query but names the department query entity, so department quota
 * records are read.
 */
package kd.fi.er.report.query;

/**
 * 部门报销额度查询（er_dept_reimctl_query）：部门额度记录
 */
public class DeptAmountQueryReportQuery extends AmountQueryReportQuery {

    @Override
    protected String getReportEntity() {
        return "er_dept_reimctl_query";
    }
}

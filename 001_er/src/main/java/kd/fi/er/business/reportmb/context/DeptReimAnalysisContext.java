/*
 * Extends the report context with the month range, which is set once in the constructor and stored
 * as given.
 */
package kd.fi.er.business.reportmb.context;

import kd.bos.form.IFormView;

/**
 * 部门报销分析的上下文：统计截至业务日期所在月的最近若干个月（monthrange，1到12）
 */
public class DeptReimAnalysisContext extends AbstractReportContext {

    private Integer monthrange;

    public DeptReimAnalysisContext(IFormView view, Integer monthrange) {
        super(view);
        this.monthrange = monthrange;
    }

    public Integer getMonthrange() {
        return monthrange;
    }
}

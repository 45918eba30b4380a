/*
 * Turns quota report filter items into QFilters on quota fields, and fills each report row's
 * balance in place from its year total and used amount. getImplService picks the implementation by
 * report entity. Personal and departmental row handling both end in the same null-tolerant
 * subtraction.
 */
package kd.fi.er.report.amount.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * 报销额度查询报表的构建服务：把报表过滤条件转为额度（er_reimburseamount）查询条件，并逐行加工报表数据
 * （本期余额 = 年度总额度 − 本年已用额度）。部门额度查询报表（er_dept_reimctl_query）用部门服务，其余用人员额度的处理。
 */
public abstract class AbstractAmountQueryService {

    private static final String DEPT_AMOUNT_QUERY = "er_dept_reimctl_query";

    /** 按报表实体取构建服务。 */
    public static AbstractAmountQueryService getImplService(String entityId) {
        // Any other entity id, null included, gets an anonymous subclass that keeps every base
        // behaviour.
        if (DEPT_AMOUNT_QUERY.equals(entityId)) {
            return new DeptAmountQueryService();
        }
        return new AbstractAmountQueryService() {
        };
    }

    /**
     * 报表过滤条件转为额度查询条件：过滤字段名去掉 "_filter" 即额度字段（company_filter.id 为 company.id）；
     * 期间（dateyear_filter，如 "2024_LM"）取其年份；应用标识与单据类别不是额度字段。
     */
    public List<QFilter> getQFilters(ReportQueryParam queryParam) {
        List<QFilter> qFilters = new ArrayList<>();
        // The query param and its filter must be non-null here.
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            String propName = item.getPropName();
            if (propName == null || "appId".equals(propName) || propName.startsWith("billkind_filter") || item.getValue() == null) {
                continue;
            }
            // Every "_filter" occurrence is removed, e.g. company_filter.id becomes company.id.
            String field = propName.replace("_filter", "");
            Object value = item.getValue();
            if ("dateyear".equals(field)) {
                // Only the year survives: "2024_LM" and "2024_TM" both give "2024", and a bare
                // "2023" stays as it is.
                value = String.valueOf(value).split("_")[0];
            }
            // A missing compare type means equality; any other is trimmed and lower-cased.
            String cp = item.getCompareType() == null ? "=" : item.getCompareType().trim().toLowerCase();
            qFilters.add(new QFilter(field, cp, value));
        }
        return qFilters;
    }

    /** 逐行加工人员额度查询的数据。 */
    public void processRowDatasForPersonal(DynamicObjectCollection rowDatas, ReportQueryParam queryParam) {
        for (DynamicObject rowData : rowDatas) {
            processRowData(rowData, queryParam);
        }
    }

    /** 加工一行：本期余额。 */
    public void processRowData(DynamicObject rowData, ReportQueryParam queryParam) {
        // Shared by the personal loop above; only the balance column is written.
        setBalanceAmount(rowData);
    }

    /** 加工部门额度的一行：本期余额。 */
    protected void processRowDataForDepartmental(DynamicObject rowData, ReportQueryParam queryParam) {
        setBalanceAmount(rowData);
    }

    private static void setBalanceAmount(DynamicObject rowData) {
        BigDecimal total = rowData.getBigDecimal("yeartotalamount");
        BigDecimal used = rowData.getBigDecimal("thisyearusedamount");
        // Null counts as zero and the result may go below zero: a total of 3000 with 2500 used
        // gives 500, and a null total with 200 used gives -200.
        rowData.set("thistermbalanceamount", (total == null ? BigDecimal.ZERO : total)
                .subtract(used == null ? BigDecimal.ZERO : used));
    }
}

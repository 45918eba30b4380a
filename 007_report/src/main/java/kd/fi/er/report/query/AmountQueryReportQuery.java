/*
 * Builds the quota report data set in four steps. It queries quota records of the report's kind,
 * computes each record's used amount for its year through the quota control mode, and collects
 * those amounts in an in-memory data set keyed by record id. It then joins the two sets back
 * together. getReportEntity decides between personal and departmental quotas, so a subclass
 * overriding it switches every query step at once.
 */
package kd.fi.er.report.query;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.report.amount.service.AbstractAmountQueryService;
import kd.fi.er.report.amount.service.DeptAmountQueryService;

/**
 * 报销额度查询：人员额度（er_reimburseamount）或部门额度（er_dept_reimctl）按报表过滤条件查询，
 * 每行为额度记录的年度、年度总额度与本年已用额度（与“本年已用额度”联查的口径一致），本期余额由报表插件逐行算出。
 */
public class AmountQueryReportQuery extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        // The service is chosen from getReportEntity, so overriding that method is what turns this
        // into the department report.
        AbstractAmountQueryService service = AbstractAmountQueryService.getImplService(getReportEntity());
        boolean dept = service instanceof DeptAmountQueryService;
        // Owner column name, used both in the select lists and when the used amount is computed.
        String userOrDept = dept ? "dept" : "employee";
        List<QFilter> qFilters = service.getQFilters(queryParam);
        // Year and year total are aliased to the report's column names.
        DataSet amounts = QueryServiceHelper.queryDataSet(getClass().getName(), dept ? "er_dept_reimctl" : "er_reimburseamount",
                "id,company," + userOrDept + ",currency,expenseitem,dateyear as year,totalamount as yeartotalamount",
                qFilters.toArray(new QFilter[0]), null);
        DataSetBuilder usedAmounts = Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(new Field[]{
                new Field("amountid", DataType.LongType), new Field("thisyearusedamount", DataType.BigDecimalType)}));
        // A copy is iterated so that amounts itself is still available for the join below; each
        // record costs one separate used-amount calculation.
        for (Row row : amounts.copy()) {
            usedAmounts.append(new Object[]{row.getLong("id"), getUsedAmount(row, userOrDept, dept)});
        }
        // Records are joined to their used amount on id = amountid; the result carries the seven
        // record columns plus thisyearusedamount.
        return amounts.join(usedAmounts.build()).on("id", "amountid")
                .select(new String[]{"id", "company", userOrDept, "currency", "expenseitem", "year", "yeartotalamount"},
                        new String[]{"thisyearusedamount"}).finish();
    }

    /**
     * 报表实体：部门额度查询（er_dept_reimctl_query）查部门额度，其余查人员额度
     */
    protected String getReportEntity() {
        // Any entity other than the department query id makes getImplService pick the personal
        // handling.
        return "er_finance_amount_query";
    }

    /**
     * 额度所属年度内已报销的金额，按费用项目的额度控制方式（人员/部门）统计
     */
    private BigDecimal getUsedAmount(Row row, String userOrDept, boolean dept) {
        Long companyId = row.getLong("company");
        Long currencyId = row.getLong("currency");
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId(companyId);
        reimAmountBO.setUserOrDeptId(row.getLong(userOrDept));
        // The control currency is the company's department or person parameter; the record's
        // currency is given twice, as both currencies the helper takes.
        QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, dept ? SystemParamterUtil.getDeptCtlCurrency(companyId)
                : SystemParamterUtil.getPersonCtlCurrency(companyId), currencyId, currencyId);
        QuotaCtrlUtil.genQuotaExpItem(reimAmountBO, row.getLong("expenseitem"));
        // Comma-separated lists such as "a,b" become [a, b]; the parameter must be a non-null
        // String, or this line throws.
        reimAmountBO.setEmpCtlBill(Arrays.asList(((String) ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill")).split(",")));
        reimAmountBO.setDeptCtlBill(Arrays.asList(((String) ErCommonUtils.getEMParameter(companyId, "deptquotaapplicablebill")).split(",")));
        // The year column must be numeric text, e.g. "2024"; otherwise parsing throws.
        int year = Integer.parseInt(row.getString("year"));
        reimAmountBO.setHappenYear(year);
        // The whole calendar year, 1 January to 31 December, is the period searched.
        reimAmountBO.setHappenDatePeriod(LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31));
        // The factory picks the control mode from the filled business object, and that mode then
        // totals the reimbursed amount.
        return QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO).getReimedAmount(reimAmountBO);
    }
}

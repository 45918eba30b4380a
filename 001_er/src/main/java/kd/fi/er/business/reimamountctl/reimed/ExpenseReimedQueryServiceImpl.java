/*
 * Reads daily reimbursement bills (er_dailyreimbursebill) to find what has already been reimbursed
 * against a quota, either per employee or per controlling department. Each public query first
 * builds a filter with the employee or department filter builder, then passes it to a private
 * reader that either sums the amount column or turns each row into a detail bean. The batch
 * variant merges many quota requests into one widened filter and lets QuotaCtrlUtil split the rows
 * back out per request. The amount and currency field names, the date field and the control period
 * all come from each QuotaAmountBO and its control method.
 */
package kd.fi.er.business.reimamountctl.reimed;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodService;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.model.ReimAmountQuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.model.WrappedObject;

public class ExpenseReimedQueryServiceImpl implements ReimedQueryService{
    /**
     * Employee-scoped total: the filter limits rows to this reimburser, company, expense item,
     * reimbursed statuses, period and currency, and the reader sums the amount field over them.
     */
    @Override
    public BigDecimal queryEmpReimedAmount(QuotaAmountBO reimAmountBO) {
        QFilter qFilter = getEmpQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO,qFilter);
    }

    /**
     * Same summing path, but the filter scopes by the controlling department on the expense entry
     * instead of by the reimburser.
     */
    @Override
    public BigDecimal queryDeptReimedAmount(QuotaAmountBO reimAmountBO) {
        QFilter qFilter = getDeptQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO,qFilter);
    }

    /**
     * Selects id and the expense entry alongside the amount key, so each row is one expense entry
     * and the total is the sum across entries rather than across bills. The total starts at zero,
     * so a query with no matching rows yields BigDecimal.ZERO. WrappedObject holds the running
     * total because the forEach lambda cannot reassign a local variable.
     */
    private BigDecimal getReimedAmount(QuotaAmountBO reimAmountBO, QFilter qFilter) {
        WrappedObject<BigDecimal> wo = new WrappedObject<>(BigDecimal.ZERO);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                ExpenseReimedQueryServiceImpl.class.getCanonicalName(),
                "er_dailyreimbursebill",
                "id,expenseentryentity," + reimAmountBO.getExpenseAmountKey(),
                new QFilter[]{ qFilter},
                null)) {
            // 累加查询到的每条记录的金额
            dataSet.forEach(data -> {
                BigDecimal amount = data.getBigDecimal(reimAmountBO.getExpenseAmountKey());
                wo.setValue(wo.getValue().add(amount));
            });
        }
        return wo.getValue();
    }

    /**
     * Lists the matching rows for an employee instead of summing them, using the same filter as
     * queryEmpReimedAmount.
     */
    @Override
    public List<ReimburseAmountDetailBean> queryEmpReimedBill(QuotaAmountBO quotaAmountBO) {
        QFilter qFilter = getEmpQueryFilter(quotaAmountBO);
        return getReimedBill(quotaAmountBO, qFilter);
    }

    @Override
    public List<ReimburseAmountDetailBean> queryDeptReimedBill(QuotaAmountBO quotaAmountBO) {
        QFilter qFilter = getDeptQueryFilter(quotaAmountBO);
        return getReimedBill(quotaAmountBO, qFilter);
    }

    /**
     * Builds one detail bean per returned row, so a bill with several matching expense entries
     * appears several times with the same bill id. The form caption is read once from the form
     * metadata and shared by every bean. The date comes from the configured quota date field, read
     * from the row by that name.
     */
    private List<ReimburseAmountDetailBean> getReimedBill(QuotaAmountBO quotaAmountBO, QFilter qFilter) {
        String formName = FormMetadataCache.getFormConfig("er_dailyreimbursebill").getCaption().getLocaleValue();
        String quotaDateField = ErStdConfig.getQuotaDateField();
        List<ReimburseAmountDetailBean> deptExpenseReimedBills = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                ExpenseReimedQueryServiceImpl.class.getCanonicalName(),
                "er_dailyreimbursebill",
                "id,billno,bizdate,expenseentryentity,expenseentryentity.happendate,"+ quotaAmountBO.getExpenseAmountKey(),
                new QFilter[]{qFilter},
                null
                )) {
            for (Row data : dataSet) {
                ReimburseAmountDetailBean reimburseAmountDetailBean = new ReimburseAmountDetailBean();
                // The metadata key and the mobile form key tell the bean's consumer which form
                // each listed bill belongs to.
                reimburseAmountDetailBean.setMetaKey("er_dailyreimbursebill");
                reimburseAmountDetailBean.setMobFormKey("er_dailyreimbursebill_mob");
                reimburseAmountDetailBean.setBillName(formName);
                reimburseAmountDetailBean.setBillId(data.getLong("id"));
                reimburseAmountDetailBean.setBillno(data.getString("billno"));
                reimburseAmountDetailBean.setHappenedDate(ErCommonUtils.getLocalDateFromDate(data.getDate(quotaDateField)));
                reimburseAmountDetailBean.setReimburseAmount(data.getBigDecimal(quotaAmountBO.getExpenseAmountKey()));
                deptExpenseReimedBills.add(reimburseAmountDetailBean);
            }
        }
        return deptExpenseReimedBills;
    }
    /**
     * Combines reimburser, the company filter from ReimburseControlUtils, the excluded bill ids,
     * the expense item, the reimbursed bill statuses, an optional date range and the currency into
     * one filter.
     */
    @Override
    public QFilter getEmpQueryFilter(QuotaAmountBO quotaAmountBO) {
        //费用报销人
        QFilter qFilter = QFilter.of("expenseentryentity.reimburser=?", quotaAmountBO.getUserOrDeptId());
        // 数据权限
        qFilter = qFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(quotaAmountBO.getCompanyId()));
        // 排除sourceBillid
        List<Long> notInIds = quotaAmountBO.getNotInIds();
        if (notInIds != null && !notInIds.isEmpty()) {
            qFilter.and(new QFilter("id","not in",notInIds));
        }
        // 费用事项
        QFilter expenseItemFilter = QFilter.of("expenseentryentity.expenseitem = ? ", quotaAmountBO.getExpenseItemId());
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE);
        // The control method decides the period; a null map means it imposes no date limit, so no
        // range condition is added.
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        if (happenDatePeriod != null){
            String quotaDateField = ErStdConfig.getQuotaDateField();
            // The configured field name fills both placeholders, giving an inclusive range: a bill
            // dated exactly on the period start or end is counted.
            String filterStr = "%s >= ? and %s <= ?";
            filterStr = String.format(filterStr, quotaDateField, quotaDateField);
            qFilter.and(QFilter.of(filterStr, ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")), ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))));
        }
        // The currency field name varies per request, so the equality condition is built from
        // getExpenseCurrencyKey rather than a fixed column.
        return expenseItemFilter.and(billStatusFilter).and(qFilter).and(new QFilter(quotaAmountBO.getExpenseCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));
    }

    /**
     * Department version: the department condition is added only when an id is present, so a null
     * id counts entries for every department with the same item, status, period and currency.
     */
    @Override
    public QFilter getDeptQueryFilter(QuotaAmountBO quotaAmountBO) {
        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ?", quotaAmountBO.getExpenseItemId());
        if (quotaAmountBO.getUserOrDeptId() != null) {
            qFilter.and(QFilter.of("expenseentryentity.reimctldept=? ",quotaAmountBO.getUserOrDeptId()));
        }
        qFilter.and(new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE));
        // 排除本单
        List<Long> notInIds = quotaAmountBO.getNotInIds();
        if (notInIds != null && !notInIds.isEmpty()) {
            qFilter.and(new QFilter("id","not in",notInIds));
        }
        // Uses the same period rule as the employee filter, so both scopes agree on which dates
        // count.
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        if (happenDatePeriod != null){
            String quotaDateField = ErStdConfig.getQuotaDateField();
            String filterStr = "%s >= ? and %s <= ?";
            filterStr = String.format(filterStr, quotaDateField, quotaDateField);
            qFilter.and(QFilter.of(filterStr, ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")), ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))));
        }
        qFilter.and(new QFilter(quotaAmountBO.getExpenseCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));
        return qFilter;
    }

    /**
     * Batch form: one database query serves all requests. A null or empty list returns an empty
     * list without querying.
     */
    @Override
    public List<ReimAmountQuotaAmountBO> queryEmpReimedAmount(List<QuotaAmountBO> expenseReimedQueryList) {
        if (expenseReimedQueryList == null || expenseReimedQueryList.isEmpty()) {
            return new ArrayList<>(1);
        }
        QFilter qFilter = getEmpQueryFilter(expenseReimedQueryList);
        return getReimedAmount(expenseReimedQueryList,qFilter);
    }

    /**
     * The currency and amount key sets collapse duplicates, so requests sharing a field name
     * select that column once; for example, three requests using two distinct amount keys add two
     * columns. Reimburser, company, date and item columns are selected too, and their field names
     * are handed to QuotaCtrlUtil.buildReimedAmount together with the rows and the request list;
     * its result is returned unchanged.
     */
    private List<ReimAmountQuotaAmountBO> getReimedAmount(List<QuotaAmountBO> reimAmountBOList, QFilter qFilter) {
        Set<String> ExpenseCurrencyKeys = reimAmountBOList.stream().map(er -> er.getExpenseCurrencyKey()).collect(Collectors.toSet());
        String currencyFields = ExpenseCurrencyKeys.stream().collect(Collectors.joining(","));

        Set<String> expenseAmountKeys = reimAmountBOList.stream().map(er -> er.getExpenseAmountKey()).collect(Collectors.toSet());
        String expenseAmountFields = expenseAmountKeys.stream().collect(Collectors.joining(","));
        String companyField = ReimburseControlUtils.getPersonReimCtlCompanyField();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ExpenseReimedQueryServiceImpl.class.getCanonicalName(), "er_dailyreimbursebill",
                "id,expenseentryentity,expenseentryentity.reimburser," + companyField + "," + ErStdConfig.getQuotaDateField() +",expenseentryentity.expenseitem "
                        + "," + currencyFields + "," + expenseAmountFields, new QFilter[]{qFilter}, null)) {
            // 对于查询的每条记录，如果日期在周期中，计入额度计算
            String employeeKey = "expenseentryentity.reimburser";
            String expenseitem = "expenseentryentity.expenseitem";
            String quotaDateField = ErStdConfig.getQuotaDateField();
            return QuotaCtrlUtil.buildReimedAmount(dataSet, reimAmountBOList, "er_dailyreimbursebill", companyField, employeeKey, expenseitem, quotaDateField);
        }
    }

    /**
     * Matches one row against one request and folds its amount into resultList. Null ids on either
     * side become 0L, so a null on both sides still counts as equal. A missing period start
     * becomes the latest possible Date and a missing end the earliest, so either makes the date
     * test fail and the row is skipped. A row without a date is tested with the current time.
     */
    private void buildAmount(List<ReimAmountQuotaAmountBO> resultList, Row data, QuotaAmountBO quotaAmountBO, Set<Long> billIDS) {
        String employeeKey = "expenseentryentity.reimburser";
        Long dataEmployee = data.getLong(employeeKey) == null ? 0L : data.getLong(employeeKey);
        Long employee = quotaAmountBO.getUserOrDeptId() == null ? 0L : quotaAmountBO.getUserOrDeptId();
        String currencyKey = quotaAmountBO.getExpenseCurrencyKey();
        Long dataCurrency = data.getLong(currencyKey) == null ? 0L : data.getLong(currencyKey);
        Long currency = quotaAmountBO.getCurrencyId() == null ? 0L : quotaAmountBO.getCurrencyId();
        String companyField = ReimburseControlUtils.getPersonReimCtlCompanyField();
        Long dataCompanyId = data.getLong(companyField) == null ? 0L : data.getLong(companyField);
        Long companyId = quotaAmountBO.getCompanyId() == null ? 0L : quotaAmountBO.getCompanyId();

        String expenseitem = "expenseentryentity.expenseitem";
        Long dataExpenseitemId = data.getLong(expenseitem) == null ? 0L : data.getLong(expenseitem);
        Long expenseItemId = quotaAmountBO.getExpenseItemId() == null ? 0L : quotaAmountBO.getExpenseItemId();

        String quotaDateField = ErStdConfig.getQuotaDateField();
        // 启始日期 和 截止日期
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        // 方便筛选掉空值
        Date startDate = ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")) == null ? new Date(Long.MAX_VALUE) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start"));
        Date endDate = ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end")) == null ? new Date(Long.MIN_VALUE) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"));
        Date dataSetDate = data.getDate(quotaDateField) == null ? new Date() : data.getDate(quotaDateField);

        String expenseAmountKey = quotaAmountBO.getExpenseAmountKey();
        BigDecimal amount = data.getBigDecimal(expenseAmountKey);
        // 员工、币别、公司、费用事项相同, 日期在启始日期和截止日期之间
        if (employee.compareTo(dataEmployee) == 0 && currency.compareTo(dataCurrency) == 0
                && companyId.compareTo(dataCompanyId) == 0
                && expenseItemId.compareTo(dataExpenseitemId) == 0
                && startDate.compareTo(dataSetDate) <= 0 && endDate.compareTo(dataSetDate) >= 0) {
            // The bill id is recorded for every matched row, even when its amount merges into an
            // existing result entry.
            billIDS.add(data.getLong("id"));
            ReimAmountQuotaAmountBO newReimAmountQuotaAmountBO = new ReimAmountQuotaAmountBO(quotaAmountBO, amount);
            // indexOf compares by ReimAmountQuotaAmountBO equality, so a row for an already-listed
            // request adds to that entry's amount instead of creating a second entry.
            int existIndex = resultList.indexOf(newReimAmountQuotaAmountBO);
            if (existIndex >= 0) {
                ReimAmountQuotaAmountBO existReimAmountQuotaAmountBO = resultList.get(existIndex);
                WrappedObject<BigDecimal> wo = new WrappedObject<>(existReimAmountQuotaAmountBO.getReimAmount());
                wo.setValue(wo.getValue().add(amount));
                existReimAmountQuotaAmountBO.setReimAmount(wo.getValue());
            } else {
                resultList.add(newReimAmountQuotaAmountBO);
            }
        }
    }

    /**
     * Builds one filter for many requests. Each condition uses the union of values across all
     * requests, so a row may match one request's employee and another request's expense item. The
     * filter alone therefore does not pair values per request; it only narrows the rows fetched.
     */
    private QFilter getEmpQueryFilter(List<QuotaAmountBO> expenseReimedQueryList) {
        //费用报销人
        Set<Long> employees = expenseReimedQueryList.stream().map(er -> er.getUserOrDeptId()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("expenseentryentity.reimburser", "in", employees);
        // 数据权限
        Set<Long> companyIds = expenseReimedQueryList.stream().map(er -> er.getCompanyId()).collect(Collectors.toSet());
        qFilter = qFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyIds));
        // 排除sourceBillid
        List<Long> notInIds = new ArrayList<>();
        // Exclusion ids from all requests are pooled, so a bill excluded for one request is left
        // out for every request in the batch. Requests with null exclusion lists contribute
        // nothing.
        expenseReimedQueryList.stream().forEach(er -> {
            notInIds.addAll(er.getNotInIds() == null ? new ArrayList<>() : er.getNotInIds());
        });
        if (!notInIds.isEmpty()) {
            qFilter.and(new QFilter("id", "not in", notInIds));
        }
        // 费用事项
        Set<Long> expenseItemIdSet = expenseReimedQueryList.stream().map(er -> er.getExpenseItemId()).collect(Collectors.toSet());
        QFilter expenseItemFilter = new QFilter("expenseentryentity.expenseitem ", "in", expenseItemIdSet);
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE);

        // 取所有的额度方式
        Date minStartDate = null;
        Date maxEndDate = null;
        // The date bound is the widest span, from the earliest start to the latest end over all
        // requests. For periods running from day 1 to day 10 and from day 5 to day 20, the query
        // covers day 1 to day 20.
        for (QuotaAmountBO quotaAmountBO : expenseReimedQueryList) {
            QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
            Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
            // A request without a full period has no date bound, so the batch query gets none either.
            if (happenDatePeriod == null || happenDatePeriod.get("start") == null || happenDatePeriod.get("end") == null) {
                minStartDate = null;
                maxEndDate = null;
                break;
            }

            Date currentMinStartDate = ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start"));
            Date currentMaxEndDate = ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"));
            if (minStartDate == null || currentMinStartDate.compareTo(minStartDate) < 0) {
                minStartDate = currentMinStartDate;
            }
            if (maxEndDate == null || currentMaxEndDate.compareTo(maxEndDate) > 0) {
                maxEndDate = currentMaxEndDate;
            }
        }
        // Both bounds are set together or not at all, because the loop either assigns both on each
        // pass or clears both before breaking.
        if (minStartDate != null && maxEndDate != null) {
            String quotaDateField = ErStdConfig.getQuotaDateField();
            String filterStr = "%s >= ? and %s <= ?";
            filterStr = String.format(filterStr, quotaDateField, quotaDateField);
            qFilter.and(QFilter.of(filterStr, minStartDate, maxEndDate));
        }
        //币别
        QFilter currencyFilter = null;
        Set<String> ExpenseCurrencyKeys = expenseReimedQueryList.stream().map(er -> er.getExpenseCurrencyKey()).collect(Collectors.toSet());
        Set<Long> currencyIds = expenseReimedQueryList.stream().filter(er -> er.getCurrencyId() != null).map(er -> er.getCurrencyId()).collect(Collectors.toSet());
        // Each distinct currency field gets an in-condition over all requested currency ids, and
        // these conditions are OR-ed together, so a row passes if any of those fields holds any
        // requested currency. Requests with a null currency id contribute their field name but no
        // id.
        for (String expenseCurrencyKey : ExpenseCurrencyKeys) {
            if (currencyFilter == null) {
                currencyFilter = new QFilter(expenseCurrencyKey, "in", currencyIds);
            } else {
                currencyFilter = currencyFilter.or(new QFilter(expenseCurrencyKey, "in", currencyIds));
            }
        }
        // Joins the expense item, the bill status, the combined employee, company, exclusion and
        // date filter, and the currency alternatives with AND.
        return expenseItemFilter.and(billStatusFilter).and(qFilter).and(currencyFilter);
    }
}

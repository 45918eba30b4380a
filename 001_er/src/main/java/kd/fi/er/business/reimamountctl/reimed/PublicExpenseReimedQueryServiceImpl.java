/*
 * Totals and lists already-reimbursed public expense bills (er_publicreimbursebill) for quota
 * control, per employee or per control department. Each query takes its conditions from a
 * QuotaAmountBO: expense item, bill status, excluded bill ids, a date window from the control
 * method, company for employees, and a currency column named by the BO. The single-query methods
 * build a filter with getEmpQueryFilter or getDeptQueryFilter and pass it to a private query
 * helper that sums amounts or builds detail beans. The batch method merges many BOs into one wide
 * filter and hands the rows to QuotaCtrlUtil.buildReimedAmount for per-query totals.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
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

/**
 * 公务费用报销单
 */
public class PublicExpenseReimedQueryServiceImpl implements ReimedQueryService {

    /**
     * Employee total: the filter matches the reimburser on the expense entry and the company
     * condition from ReimburseControlUtils, and getReimedAmount sums what it returns.
     */
    @Override
    public BigDecimal queryEmpReimedAmount(QuotaAmountBO reimAmountBO) {
        QFilter empQueryFilter = getEmpQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO, empQueryFilter);

    }

    /**
     * Department total keyed by expenseentryentity.reimctldept; when getUserOrDeptId is null that
     * condition is left out, so every department's bills count.
     */
    @Override
    public BigDecimal queryDeptReimedAmount(QuotaAmountBO reimAmountBO) {
        QFilter deptQueryFilter = getDeptQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO, deptQueryFilter);
    }

    /**
     * Selects the amount column named by getExpenseAmountKey and adds each returned row's value to
     * a running total that starts at zero. No matching rows gives BigDecimal.ZERO, and rows of 100
     * and 50 give 150.
     */
    private BigDecimal getReimedAmount(QuotaAmountBO reimAmountBO, QFilter qFilter) {
        // A lambda may only capture effectively final locals, so the running total lives in a
        // mutable holder instead of a reassigned variable.
        WrappedObject<BigDecimal> wo = new WrappedObject<>(BigDecimal.ZERO);
        // The try-with-resources block closes the DataSet even if summing a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PublicExpenseReimedQueryServiceImpl.class.getCanonicalName(),
                "er_publicreimbursebill", "id,expenseentryentity," + reimAmountBO.getExpenseAmountKey(),
                new QFilter[]{qFilter}, null)) {

            dataSet.forEach(data -> {
                BigDecimal amount = data.getBigDecimal(reimAmountBO.getExpenseAmountKey());
                wo.setValue(wo.getValue().add(amount));
            });
        }
        return wo.getValue();
    }

    @Override
    public List<ReimburseAmountDetailBean> queryEmpReimedBill(QuotaAmountBO quotaAmountBO) {
        QFilter empQueryFilter = getEmpQueryFilter(quotaAmountBO);
        return getReimedBill(quotaAmountBO, empQueryFilter);
    }

    @Override
    public List<ReimburseAmountDetailBean> queryDeptReimedBill(QuotaAmountBO quotaAmountBO) {
        QFilter deptQueryFilter = getDeptQueryFilter(quotaAmountBO);
        return getReimedBill(quotaAmountBO, deptQueryFilter);
    }

    /**
     * Builds one detail bean per returned row. The form's localized display name is read once
     * before the loop and set on every bean, with the desktop and mobile form keys used to open
     * the bill.
     */
    private List<ReimburseAmountDetailBean> getReimedBill(QuotaAmountBO quotaAmountBO, QFilter queryFilter) {
        String formName = MetadataServiceHelper.getDataEntityType("er_publicreimbursebill").getDisplayName().getLocaleValue();
        String quotaDateField = ErStdConfig.getQuotaDateField();
        List<ReimburseAmountDetailBean> deptExpenseReimedBills = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PublicExpenseReimedQueryServiceImpl.class.getCanonicalName(), "er_publicreimbursebill",
                "id,billno,bizdate,expenseentryentity,expenseentryentity.happendate," + quotaAmountBO.getExpenseAmountKey(), new QFilter[]{queryFilter}, null)) {
            for (Row data : dataSet) {

                ReimburseAmountDetailBean reimburseAmountDetailBean = new ReimburseAmountDetailBean();
                reimburseAmountDetailBean.setMetaKey("er_publicreimbursebill");
                reimburseAmountDetailBean.setMobFormKey("er_publicreimbursebill_mob");
                reimburseAmountDetailBean.setBillName(formName);
                reimburseAmountDetailBean.setBillId(data.getLong("id"));
                reimburseAmountDetailBean.setBillno(data.getString("billno"));
                // The happened date comes from the configured quota date field, the same field the
                // period filter compares against.
                reimburseAmountDetailBean.setHappenedDate(ErCommonUtils.getLocalDateFromDate(data.getDate(quotaDateField)));
                reimburseAmountDetailBean.setReimburseAmount(data.getBigDecimal(quotaAmountBO.getExpenseAmountKey()));
                deptExpenseReimedBills.add(reimburseAmountDetailBean);
            }
        }
        return deptExpenseReimedBills;
    }

    /**
     * Combines expense item, allowed bill status, reimburser plus company, optional excluded ids,
     * an optional date window and the BO's currency column into one AND filter.
     */
    @Override
    public QFilter getEmpQueryFilter(QuotaAmountBO quotaAmountBO) {
        QFilter otherFilter = QFilter.of("expenseentryentity.pubreimburser=?", quotaAmountBO.getUserOrDeptId());
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(quotaAmountBO.getCompanyId()));

        List<Long> notInIds = quotaAmountBO.getNotInIds();
        // Null and empty exclusion lists both skip the not-in clause.
        if(!(notInIds == null || notInIds.isEmpty())){
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ? ", quotaAmountBO.getExpenseItemId());
        QFilter billStatusFilter = new QFilter("billstatus", "in", ReimedQueryService.BILL_STATUS_WITH_REIMBURSE);

        // The BO's control method picks the service that produces the window. Its "start" and
        // "end" entries bound the quota date field inclusively at both ends. A null map adds no
        // date clause, so bills of any date count.
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        if (happenDatePeriod != null) {
            String quotaDateField = ErStdConfig.getQuotaDateField();
            String filterStr = "%s >= ? and %s <= ?";
            // Both placeholders get the same field name, giving "field >= ? and field <= ?".
            filterStr = String.format(filterStr, quotaDateField,quotaDateField);
            otherFilter.and(QFilter.of(filterStr, ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")), ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))));
        }

        // The currency condition compares the column named by getExpenseCurrencyKey with
        // getCurrencyId, so the BO decides which currency field of the bill is checked.
        return qFilter.and(billStatusFilter).and(otherFilter).and(new QFilter(quotaAmountBO.getExpenseCurrencyKey(),"=",quotaAmountBO.getCurrencyId()));
    }

    /**
     * Builds the same conditions as the employee filter but without any company condition. The
     * reimburser test becomes an optional control-department test.
     */
    @Override
    public QFilter getDeptQueryFilter(QuotaAmountBO quotaAmountBO) {

        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ?", quotaAmountBO.getExpenseItemId());

        if (quotaAmountBO.getUserOrDeptId() != null) {
            //若传递报销部门，加入报销部门过滤不然不加
            qFilter.and(QFilter.of("expenseentryentity.reimctldept=? ", quotaAmountBO.getUserOrDeptId()));
        }
        // Only bills whose status is in BILL_STATUS_WITH_REIMBURSE are counted.
        qFilter.and(new QFilter("billstatus", "in", ReimedQueryService.BILL_STATUS_WITH_REIMBURSE));

        List<Long> notInIds = quotaAmountBO.getNotInIds();
        if(!(notInIds == null || notInIds.isEmpty())){
            qFilter.and(new QFilter("id", "not in", notInIds));
        }

        // The date window is built exactly as in getEmpQueryFilter, including the open range when
        // the control method returns null.
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        if (happenDatePeriod != null) {
            String quotaDateField = ErStdConfig.getQuotaDateField();
            String filterStr = "%s >= ? and %s <= ?";
            filterStr = String.format(filterStr, quotaDateField,quotaDateField);
            qFilter.and(QFilter.of(filterStr, ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")), ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))));
        }
        qFilter.and(new QFilter(quotaAmountBO.getExpenseCurrencyKey(),"=",quotaAmountBO.getCurrencyId()));

        return qFilter;
    }

    /**
     * A null or empty list returns an empty list without querying. Otherwise every BO is served by
     * one query and one filter.
     */
    @Override
    public List<ReimAmountQuotaAmountBO> queryEmpReimedAmount(List<QuotaAmountBO> expenseReimedQueryList) {
        if (expenseReimedQueryList == null || expenseReimedQueryList.isEmpty()) {
            return new ArrayList<>(1);
        }
        QFilter empQueryFilter = getEmpQueryFilter(expenseReimedQueryList);
        return getReimedAmount(expenseReimedQueryList,empQueryFilter);
    }

    /**
     * Currency and amount keys are collected into sets, so a column shared by several BOs is
     * selected once. The reimburser, company, quota date and expense item columns are selected as
     * well, so QuotaCtrlUtil.buildReimedAmount can match each row to the BOs it belongs to.
     */
    private List<ReimAmountQuotaAmountBO> getReimedAmount(List<QuotaAmountBO> expenseReimedQueryList, QFilter qFilter) {

        Set<String> ExpenseCurrencyKeys = expenseReimedQueryList.stream().map(er -> er.getExpenseCurrencyKey()).collect(Collectors.toSet());
        String currencyFields = ExpenseCurrencyKeys.stream().collect(Collectors.joining(","));

        Set<String> expenseAmountKeys = expenseReimedQueryList.stream().map(er -> er.getExpenseAmountKey()).collect(Collectors.toSet());
        String expenseAmountFields = expenseAmountKeys.stream().collect(Collectors.joining(","));

        String companyField = ReimburseControlUtils.getPersonReimCtlCompanyField();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PublicExpenseReimedQueryServiceImpl.class.getCanonicalName(), "er_publicreimbursebill",
                "id,expenseentryentity,expenseentryentity.pubreimburser," + companyField + "," + ErStdConfig.getQuotaDateField() + ",expenseentryentity.expenseitem," + currencyFields + "," + expenseAmountFields, new QFilter[]{qFilter}, null)) {
            // These key names must match the columns selected above, since buildReimedAmount reads
            // rows by them.
            String employeeKey = "expenseentryentity.pubreimburser";
            String expenseitem = "expenseentryentity.expenseitem";
            String quotaDateField = ErStdConfig.getQuotaDateField();
            return QuotaCtrlUtil.buildReimedAmount(dataSet, expenseReimedQueryList, "er_publicreimbursebill",companyField,employeeKey,expenseitem,quotaDateField);
        }
    }

    private void buildAmount(List<ReimAmountQuotaAmountBO> resultList, Row data, QuotaAmountBO quotaAmountBO,Set<Long> billIDS){

        String employeeKey = "expenseentryentity.pubreimburser";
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

        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        Date startDate = ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")) == null ? new Date(Long.MAX_VALUE) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start"));
        Date endDate = ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end")) == null ? new Date(Long.MIN_VALUE):ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"));

        Date dataSetDate = data.getDate(quotaDateField) == null ? new Date():data.getDate(quotaDateField);

        String expenseAmountKey = quotaAmountBO.getExpenseAmountKey();
        BigDecimal amount = data.getBigDecimal(expenseAmountKey);
        if (employee.compareTo(dataEmployee) == 0 &&  // 员工
                currency.compareTo(dataCurrency) == 0
                && companyId.compareTo(dataCompanyId) == 0  // 公司
                && expenseItemId.compareTo(dataExpenseitemId) == 0  // 费用项目
                && startDate.compareTo(dataSetDate) <= 0  // 有效期
                && endDate.compareTo(dataSetDate) >= 0) {
            billIDS.add(data.getLong("id"));
            ReimAmountQuotaAmountBO newReimAmountQuotaAmountBO = new ReimAmountQuotaAmountBO(quotaAmountBO, amount);
            int existIndex = resultList.indexOf(newReimAmountQuotaAmountBO);
            if (existIndex >= 0){
                ReimAmountQuotaAmountBO existReimAmountQuotaAmountBO = resultList.get(existIndex);
                WrappedObject<BigDecimal> wo = new WrappedObject<>(existReimAmountQuotaAmountBO.getReimAmount());
                wo.setValue(wo.getValue().add(amount));
                existReimAmountQuotaAmountBO.setReimAmount(wo.getValue());
            }else {
                resultList.add(newReimAmountQuotaAmountBO);
            }
        }
    }

    /**
     * Batch filter: each condition uses the union of values over all BOs rather than per-BO pairs.
     * For example, BOs for reimburser 1 with item 10 and reimburser 2 with item 20 also fetch
     * reimburser 1's item-20 rows. Telling those rows apart is left to the selected columns.
     */
    public QFilter getEmpQueryFilter(List<QuotaAmountBO> expenseReimedQueryList) {
        Set<Long> appliers = expenseReimedQueryList.stream().map(er -> er.getUserOrDeptId()).collect(Collectors.toSet());
        QFilter otherFilter = new QFilter("expenseentryentity.pubreimburser", "in", appliers);

        Set<Long> companyIds = expenseReimedQueryList.stream().map(er -> er.getCompanyId()).collect(Collectors.toSet());
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyIds));

        List<Long> notInIds = new ArrayList<>();
        // Excluded ids from every BO are merged into one not-in list, so an id excluded by one BO
        // is excluded for all of them. A BO with a null list adds nothing.
        expenseReimedQueryList.stream().forEach(er -> notInIds.addAll(er.getNotInIds() == null ? new ArrayList<>() : er.getNotInIds()));
        if (!notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        Set<Long> expenseItemIdSet = expenseReimedQueryList.stream().map(er -> er.getExpenseItemId()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("expenseentryentity.expenseitem ", "in", expenseItemIdSet);
        QFilter billStatusFilter = new QFilter("billstatus", "in", ReimedQueryService.BILL_STATUS_WITH_REIMBURSE);

        // 取所有查询条件中最早的开始日期和最晚的结束日期
        Date minStartDate = null;
        Date maxEndDate = null;
        for (QuotaAmountBO quotaAmountBO : expenseReimedQueryList) {
            QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
            Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
            // A null period from the control method leaves the date unrestricted for the whole batch.
            if (happenDatePeriod == null) {
                minStartDate = null;
                maxEndDate = null;
                break;
            }

            Date currentMinStartDate = ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start"));
            Date currentMaxEndDate = ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"));
            // Windows A..B and C..D widen to min(A,C)..max(B,D), so bills dated between two
            // disjoint windows are fetched too.
            if (minStartDate == null || currentMinStartDate.compareTo(minStartDate) < 0) {
                minStartDate = currentMinStartDate;
            }
            if ((maxEndDate == null || currentMaxEndDate.compareTo(maxEndDate) > 0)) {
                maxEndDate = currentMaxEndDate;
            }
        }
        // If any BO's control method returns no period, the loop clears both bounds and stops, and
        // no date clause is added.
        if (minStartDate != null && maxEndDate != null) {
            String quotaDateField = ErStdConfig.getQuotaDateField();
            String filterStr = "%s >= ? and %s <= ?";
            filterStr = String.format(filterStr, quotaDateField, quotaDateField);
            otherFilter.and(QFilter.of(filterStr, minStartDate, maxEndDate));
        }

        QFilter currencyFilter = null;
        Set<String> ExpenseCurrencyKeys = expenseReimedQueryList.stream().map(er -> er.getExpenseCurrencyKey()).collect(Collectors.toSet());
        // BOs with a null currency id add no id to the set, but their currency key still takes
        // part in the OR below.
        Set<Long> currencyIds = expenseReimedQueryList.stream().filter(er -> er.getCurrencyId() != null).map(er -> er.getCurrencyId()).collect(Collectors.toSet());
        // Each distinct currency column is tested against every collected currency id, and the
        // tests are ORed together. Two keys give "key1 in ids or key2 in ids".
        for (String expenseCurrencyKey : ExpenseCurrencyKeys) {
            if (currencyFilter == null) {
                currencyFilter = new QFilter(expenseCurrencyKey, "in", currencyIds);
            } else {
                currencyFilter = currencyFilter.or(new QFilter(expenseCurrencyKey, "in", currencyIds));
            }
        }

        // Expense item, status, the reimburser/company/exclusion/date group and the currency OR
        // group are joined with AND.
        return qFilter.and(billStatusFilter).and(otherFilter).and(currencyFilter);
    }
}

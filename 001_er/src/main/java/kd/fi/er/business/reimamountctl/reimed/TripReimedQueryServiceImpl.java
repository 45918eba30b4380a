/*
 * Finds and sums the amounts on trip reimbursement bills (er_tripreimbursebill) that already count
 * against an expense quota, either for one employee, for one department, or for a batch of
 * employee queries. Each public query first builds a QFilter from a QuotaAmountBO. The filter
 * covers expense item, bill status, traveler or quota-control department, excluded bill ids, the
 * happen date period given by the control method, and currency. It then runs a DataSet query whose
 * rows are trip entry detail rows, reading the amount column named by getTripAmountKey. Single
 * queries sum the amounts or turn each row into a detail bean. The batch query widens every
 * condition to the union of its queries and leaves matching rows back to each query to
 * QuotaCtrlUtil.buildReimedAmount. No state is kept between calls.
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
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.model.WrappedObject;

/**
 * 行程已报销金额查询实现
 */
public class TripReimedQueryServiceImpl implements ReimedQueryService {


    /**
     * Total for one employee: the filter keeps rows where the employee is among the entry's
     * travelers, and getReimedAmount adds up their amounts.
     */
    @Override
    public BigDecimal queryEmpReimedAmount(QuotaAmountBO reimAmountBO) {
        QFilter empQueryFilter = getEmpQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO, empQueryFilter);
    }

    /**
     * Total for one department, matched on the entry row's quota-control department instead of its
     * travelers; unlike the employee filter, no company condition is added.
     */
    @Override
    public BigDecimal queryDeptReimedAmount(QuotaAmountBO reimAmountBO) {
        QFilter deptQueryFilter = getDeptQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO, deptQueryFilter);
    }

    /**
     * 查询已报销金额
     *
     * @param reimAmountBO 报销金额查询参数
     * @param queryFilter  单据查询条件
     * @return 已报销金额
     */
    private BigDecimal getReimedAmount(QuotaAmountBO reimAmountBO, QFilter queryFilter) {
        // The running total lives in a WrappedObject because the forEach lambda cannot reassign a
        // local variable; starting at zero means no matching rows returns 0.
        WrappedObject<BigDecimal> wo = new WrappedObject<>(BigDecimal.ZERO);
        // Selecting tripentry and tripentry.entryentity yields one row per trip entry detail row,
        // so a bill with two matching rows of 100 and 50 adds 150. The try-with-resources closes
        // the DataSet even if summing throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TripReimedQueryServiceImpl.class.getCanonicalName(),
                "er_tripreimbursebill",
                "id,tripentry,tripentry.entryentity," + reimAmountBO.getTripAmountKey(),
                new QFilter[]{queryFilter},
                null)) {
            dataSet.forEach(data -> {
                // BigDecimal.add throws on a null argument, so every matching row must carry a
                // non-null amount in this column.
                BigDecimal amount = data.getBigDecimal(reimAmountBO.getTripAmountKey());
                wo.setValue(wo.getValue().add(amount));
            });
        }

        return wo.getValue();
    }

    /**
     * Lists the single rows behind an employee's total, using the same filter as
     * queryEmpReimedAmount so the list and the sum cover the same rows.
     */
    @Override
    public List<ReimburseAmountDetailBean> queryEmpReimedBill(QuotaAmountBO quotaAmountBO) {

        QFilter empQueryFilter = getEmpQueryFilter(quotaAmountBO);
        return getReimedBill(quotaAmountBO, empQueryFilter);
    }

    /**
     * Department counterpart of queryEmpReimedBill, built on the department filter.
     */
    @Override
    public List<ReimburseAmountDetailBean> queryDeptReimedBill(QuotaAmountBO quotaAmountBO) {
        QFilter deptQueryFilter = getDeptQueryFilter(quotaAmountBO);
        return getReimedBill(quotaAmountBO, deptQueryFilter);
    }

    /**
     * 查询已报销单据
     *
     * @param quotaAmountBO 报销金额查询参数
     * @param queryFilter   单据查询条件
     * @return 已报销单据
     */
    private List<ReimburseAmountDetailBean> getReimedBill(QuotaAmountBO quotaAmountBO, QFilter queryFilter) {
        // The form caption is looked up once in the current locale and shared by every bean.
        String formName = FormMetadataCache.getFormConfig("er_tripreimbursebill").getCaption().getLocaleValue();
        List<ReimburseAmountDetailBean> deptReimedBills = new ArrayList<>(16);
        // One bean is built per matching entry detail row, so one bill can appear several times,
        // each with its own happen date and amount; the capacity of 16 is only a sizing hint.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TripReimedQueryServiceImpl.class.getCanonicalName(),
                "er_tripreimbursebill",
                "id,billno,tripentry,tripentry.entryentity,tripentry.entryentity.travelhappendate," + quotaAmountBO.getTripAmountKey(),
                new QFilter[]{queryFilter},
                null)) {
            dataSet.forEach(data -> {
                ReimburseAmountDetailBean reimburseAmountDetailBean = new ReimburseAmountDetailBean();
                // The meta key and the mobile form key identify which PC and mobile forms the bill
                // belongs to.
                reimburseAmountDetailBean.setMetaKey("er_tripreimbursebill");
                reimburseAmountDetailBean.setMobFormKey("er_tripreimbursebill_mob");
                reimburseAmountDetailBean.setBillName(formName);
                reimburseAmountDetailBean.setBillId(data.getLong("id"));
                reimburseAmountDetailBean.setBillno(data.getString("billno"));
                // The row's happen date is turned into a LocalDate so each bean shows the date of
                // that entry row, not of the whole bill.
                reimburseAmountDetailBean.setHappenedDate(ErCommonUtils.getLocalDateFromDate(data.getDate("tripentry.entryentity.travelhappendate")));
                reimburseAmountDetailBean.setReimburseAmount(data.getBigDecimal(quotaAmountBO.getTripAmountKey()));
                deptReimedBills.add(reimburseAmountDetailBean);
            });
        }
        return deptReimedBills;
    }

    /**
     * 构造已报销员工查询filter
     * 费用项目
     * 发生日期
     * 报销币种
     *
     * @param quotaAmountBO 报销金额查询参数
     * @return 单据查询条件
     */
    @Override
    public QFilter getEmpQueryFilter(QuotaAmountBO quotaAmountBO) {

        // Matches the employee as one of the travelers of the entry row, not as the bill's
        // applicant.
        QFilter otherFilter = QFilter.of("tripentry.entryentity.trip2travelers.fbasedataid=?", quotaAmountBO.getUserOrDeptId());
        // Adds the company condition produced by ReimburseControlUtils for the query's company id;
        // the batch path reads the same company field through getPersonReimCtlCompanyField.
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(quotaAmountBO.getCompanyId()));
        List<Long> notInIds = quotaAmountBO.getNotInIds();
        // The exclusion is added only when there are ids, so a null or empty list never yields a
        // "not in" on an empty set.
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }
        //费用项目
        QFilter qFilter = QFilter.of("tripentry.entryentity.travelexpenseitem = ? ", quotaAmountBO.getExpenseItemId());
        //状态
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE);

        // The control method from the query picks the service whose period map, with keys "start"
        // and "end", bounds the happen date on both ends inclusively; a null map leaves the date
        // open.
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);

        if (happenDatePeriod != null) {
            otherFilter.and(QFilter.of("tripentry.entryentity.travelhappendate >= ? and tripentry.entryentity.travelhappendate <= ? ", ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")), ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))));
        }

        //币种
        return qFilter.and(billStatusFilter)
                .and(otherFilter)
                .and(new QFilter(quotaAmountBO.getTripCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));
    }

    /**
     * 构造已报销部门查询
     * 费用项目
     * 发生日期
     * 报销币种
     *
     * @param quotaAmountBO 报销金额查询参数
     * @return 单据查询条件
     */
    @Override
    public QFilter getDeptQueryFilter(QuotaAmountBO quotaAmountBO) {

        // The department is taken from the entry row's quota-control department, so rows of one
        // bill can count toward different departments.
        QFilter otherFilter = QFilter.of("tripentry.entryentity.travelquotactldept=?", quotaAmountBO.getUserOrDeptId());
        List<Long> notInIds = quotaAmountBO.getNotInIds();
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }
        //费用项目
        QFilter qFilter = QFilter.of("tripentry.entryentity.travelexpenseitem = ? ", quotaAmountBO.getExpenseItemId());
        //状态
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE);

        // Period handling matches getEmpQueryFilter: inclusive start and end, no date condition
        // when the control method returns null.
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);

        if (happenDatePeriod != null) {
            otherFilter.and(QFilter.of("tripentry.entryentity.travelhappendate >= ? and tripentry.entryentity.travelhappendate <= ? ", ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")), ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))));

        }

        //币种
        QFilter keyQFilter = qFilter.and(billStatusFilter).and(otherFilter)
                .and(new QFilter(quotaAmountBO.getTripCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));


        return keyQFilter;
    }


    /**
     * A null or empty batch returns an empty list without running a query.
     */
    @Override
    public List<ReimAmountQuotaAmountBO> queryEmpReimedAmount(List<QuotaAmountBO> expenseReimedQueryList) {
        if (expenseReimedQueryList == null || expenseReimedQueryList.isEmpty()) {
            return new ArrayList<>(1);
        }
        QFilter empQueryFilter = getEmpQueryFilter(expenseReimedQueryList);
        return getReimedAmount(expenseReimedQueryList, empQueryFilter);
    }


    /**
     * 获取差旅已报销金额
     */
    private List<ReimAmountQuotaAmountBO> getReimedAmount(List<QuotaAmountBO> expenseReimedQueryList, QFilter queryFilter) {
        // Distinct currency and amount keys are collected into sets so each column is selected
        // only once, even when many queries name the same field.
        Set<String> tripCurrencyKeys = expenseReimedQueryList.stream().map(er -> er.getTripCurrencyKey()).collect(Collectors.toSet());
        String currencyFields = tripCurrencyKeys.stream().collect(Collectors.joining(","));
        Set<String> tripAmountKeys = expenseReimedQueryList.stream().map(er -> er.getTripAmountKey()).collect(Collectors.toSet());
        String tripAmountFields = tripAmountKeys.stream().collect(Collectors.joining(","));
        // The company field is selected so each row carries the company that the batch result is
        // matched against.
        String companyField = ReimburseControlUtils.getPersonReimCtlCompanyField();

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TripReimedQueryServiceImpl.class.getCanonicalName(),
                "er_tripreimbursebill",
                "id,tripentry,tripentry.entryentity,tripentry.entryentity.trip2travelers.fbasedataid," + companyField + ",tripentry.entryentity.travelhappendate,tripentry.entryentity.travelexpenseitem," + currencyFields + "," + tripAmountFields,
                new QFilter[]{queryFilter},
                null)) {

            // These field names tell buildReimedAmount which columns hold traveler, expense item
            // and happen date, so it can assign each row to the query it fits. It runs inside the
            // try so the DataSet is still open while being read.
            String employeeKey = "tripentry.entryentity.trip2travelers.fbasedataid";
            String expenseitem = "tripentry.entryentity.travelexpenseitem";
            String quotaDateField = "tripentry.entryentity.travelhappendate";
            return QuotaCtrlUtil.buildReimedAmount(dataSet, expenseReimedQueryList, "er_tripreimbursebill", companyField, employeeKey, expenseitem, quotaDateField);

        }
    }

    /**
     * 构建差旅已报销金额
     */
    private void buildAmount(List<ReimAmountQuotaAmountBO> resultList, Row data, QuotaAmountBO quotaAmountBO, Set<Long> billIDS) {
        // Checks one row against one query. A null id on either side is read as 0 for traveler,
        // currency, company and expense item, so a null matches only a null or a 0.
        String employeeKey = "tripentry.entryentity.trip2travelers.fbasedataid";
        Long dataEmployee = data.getLong(employeeKey) == null ? Long.valueOf(0L) : data.getLong(employeeKey);
        Long employee = quotaAmountBO.getUserOrDeptId() == null ? Long.valueOf(0L) : quotaAmountBO.getUserOrDeptId();
        String currencyKey = quotaAmountBO.getTripCurrencyKey();
        Long dataCurrency = data.getLong(currencyKey) == null ? Long.valueOf(0L) : data.getLong(currencyKey);
        Long currency = quotaAmountBO.getCurrencyId() == null ? Long.valueOf(0L) : quotaAmountBO.getCurrencyId();
        String companyField = ReimburseControlUtils.getPersonReimCtlCompanyField();
        Long dataCompanyId = data.getLong(companyField) == null ? Long.valueOf(0L) : data.getLong(companyField);
        Long companyId = quotaAmountBO.getCompanyId() == null ? Long.valueOf(0L) : quotaAmountBO.getCompanyId();
        String expenseitem = "tripentry.entryentity.travelexpenseitem";
        Long dataExpenseitemId = data.getLong(expenseitem) == null ? Long.valueOf(0L) : data.getLong(expenseitem);
        Long expenseItemId = quotaAmountBO.getExpenseItemId() == null ? Long.valueOf(0L) : quotaAmountBO.getExpenseItemId();

        String quotaDateField = "tripentry.entryentity.travelhappendate";

        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        Date startDate = ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")) == null ? new Date(Long.MAX_VALUE) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start"));
        Date endDate = ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end")) == null ? new Date(Long.MIN_VALUE) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"));
        // A row without a happen date is compared as if it happened at the current time.
        Date dataSetDate = data.getDate(quotaDateField) == null ? new Date() : data.getDate(quotaDateField);
        String tripAmountKey = quotaAmountBO.getTripAmountKey();
        BigDecimal amount = data.getBigDecimal(tripAmountKey);
        // All four ids must be equal and the happen date must lie within start and end, both
        // inclusive, for the row to count.
        if (employee.compareTo(dataEmployee) == 0
                && currency.compareTo(dataCurrency) == 0
                && companyId.compareTo(dataCompanyId) == 0
                && expenseItemId.compareTo(dataExpenseitemId) == 0
                && (startDate.compareTo(dataSetDate) <= 0
                && endDate.compareTo(dataSetDate) >= 0)) {
            // The bill id is recorded in billIDS for every matching row, whether or not a result
            // entry already exists.
            billIDS.add(data.getLong("id"));
            ReimAmountQuotaAmountBO newReimAmountQuotaAmountBO = new ReimAmountQuotaAmountBO(quotaAmountBO, amount);
            // indexOf relies on ReimAmountQuotaAmountBO.equals. A match found this way gets the
            // row amount added; otherwise the new object, which already holds the amount, is
            // appended.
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
     * 获取查询差旅已报销员工的Filter
     */
    private QFilter getEmpQueryFilter(List<QuotaAmountBO> expenseReimedQueryList) {
        // In the batch the traveler condition is widened to every id from all queries, and the
        // same happens below for company and expense item. Cross pairs, such as one query's
        // employee with another's expense item, can therefore be returned and are sorted out when
        // rows are matched back.
        Set<Long> travelers = expenseReimedQueryList.stream().map(er -> er.getUserOrDeptId()).collect(Collectors.toSet());

        QFilter otherFilter = new QFilter("tripentry.entryentity.trip2travelers.fbasedataid", "in", travelers);
        Set<Long> companyIds = expenseReimedQueryList.stream().map(er -> er.getCompanyId()).collect(Collectors.toSet());
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyIds));
        List<Long> notInIds = new ArrayList<>();
        // Excluded ids from all queries are merged, so a bill excluded for one query is left out
        // for every query in the batch.
        expenseReimedQueryList.stream().forEach(er -> notInIds.addAll(er.getNotInIds() == null ? new ArrayList<>() : er.getNotInIds()));
        if (!notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        //费用项目
        Set<Long> expenseItemIdSet = expenseReimedQueryList.stream().map(er -> er.getExpenseItemId()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("tripentry.entryentity.travelexpenseitem", "in", expenseItemIdSet);
        //状态
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE);
        // The batch date window spans from the earliest start to the latest end. For example,
        // periods of days 1 to 10 and days 20 to 30 give a window of days 1 to 30, including days
        // that neither query asks for.
        Date minStartDate = null;
        Date maxEndDate = null;
        for (QuotaAmountBO quotaAmountBO : expenseReimedQueryList) {
            QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
            Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
            // A query without a full period leaves the batch happen date unrestricted.
            if (happenDatePeriod == null || happenDatePeriod.get("start") == null || happenDatePeriod.get("end") == null) {
                // Both bounds are reset before leaving the loop, so one open-ended query removes
                // the date condition for the whole batch, even if earlier queries had already set
                // bounds.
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
        if (minStartDate != null && maxEndDate != null) {
            otherFilter.and(QFilter.of("tripentry.entryentity.travelhappendate >= ? and tripentry.entryentity.travelhappendate <= ? ", minStartDate, maxEndDate));
        }

        //币种

        QFilter currencyFilter = null;
        // The currency condition ORs one test per distinct currency field, each against the union
        // of all non-null currency ids. For example, keys k1 and k2 give (k1 in ids) or (k2 in
        // ids).
        Set<String> ExpenseCurrencyKeys = expenseReimedQueryList.stream().map(er -> er.getTripCurrencyKey()).collect(Collectors.toSet());
        Set<Long> currencyIds = expenseReimedQueryList.stream().filter(er -> er.getCurrencyId() != null).map(er -> er.getCurrencyId()).collect(Collectors.toSet());
        for (String expenseCurrencyKey : ExpenseCurrencyKeys) {
            if (currencyFilter == null) {
                currencyFilter = new QFilter(expenseCurrencyKey, "in", currencyIds);
            } else {
                currencyFilter = currencyFilter.or(new QFilter(expenseCurrencyKey, "in", currencyIds));
            }
        }
        // Expense item, status, traveler, company, exclusion, date and currency conditions are
        // joined with AND. This gives the widest set of rows that any query in the batch could
        // need.
        QFilter keyQFilter = qFilter.and(billStatusFilter)
                .and(otherFilter)
                .and(currencyFilter);


        return keyQFilter;
    }


}

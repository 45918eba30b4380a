/*
 * Works out how much has already been reimbursed against a travel quota on trip card-grid bills,
 * either as a total or as a per-line bill list. Each single-quota request first builds a filter,
 * with traveler and company conditions for a person or a department condition for a department. It
 * then queries er_tripreimburse_cardgrid and either adds up the quota's amount field or turns each
 * row into a ReimburseAmountDetailBean. The batch path builds one broad filter from the union of
 * all quotas' conditions and runs one query. It then passes the rows to
 * QuotaCtrlUtil.buildReimedAmount to split the amounts per quota.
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
 * 差旅服务
 *
 */
public class TripCardGridReimedQueryServiceImpl implements ReimedQueryService {

    @Override
    public BigDecimal queryEmpReimedAmount(QuotaAmountBO reimAmountBO) {
        // The personal total uses the traveler, company and currency filter; the department
        // variant below swaps in the department filter but shares the same summing step.
        QFilter empQueryFilter = getEmpQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO, empQueryFilter);
    }

    @Override
    public BigDecimal queryDeptReimedAmount(QuotaAmountBO reimAmountBO) {
        QFilter deptQueryFilter = getDeptQueryFilter(reimAmountBO);
        return getReimedAmount(reimAmountBO, deptQueryFilter);
    }


    /**
     * Selects tripentry.entryentity, so the query yields one row per trip detail line rather than
     * per bill, and the amount from every such line is added; with no matching rows the result
     * stays zero.
     */
    private BigDecimal getReimedAmount(QuotaAmountBO reimAmountBO, QFilter queryFilter) {
        // The holder lets the forEach lambda update the running total, since a plain local
        // BigDecimal could not be reassigned inside it.
        WrappedObject<BigDecimal> wo = new WrappedObject(BigDecimal.ZERO);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TripCardGridReimedQueryServiceImpl.class.getCanonicalName(),
                "er_tripreimburse_cardgrid",
                "id,tripentry,tripentry.entryentity," + reimAmountBO.getTripAmountKey(),
                new QFilter[]{queryFilter},
                null)) {
            // The amount column is named by the quota itself via getTripAmountKey, so the same
            // code sums whichever amount field the quota points at.
            dataSet.forEach(data -> {
                BigDecimal amount = data.getBigDecimal(reimAmountBO.getTripAmountKey());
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
     * 返回已经报销的差旅单据列表
     * @param quotaAmountBO
     * @param queryFilter
     * @return
     */
    private List<ReimburseAmountDetailBean> getReimedBill(QuotaAmountBO quotaAmountBO, QFilter queryFilter) {
        // The form caption is resolved once, in the current locale, and shared by every bean built
        // below.
        String formName = FormMetadataCache.getFormConfig("er_tripreimburse_cardgrid")
                                           .getCaption()
                                           .getLocaleValue();
        List<ReimburseAmountDetailBean> deptReimedBills = new ArrayList<>(16);
        // One bean is built per detail-line row, so a bill with three matching lines appears three
        // times, each with that line's happen date and amount.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TripCardGridReimedQueryServiceImpl.class.getCanonicalName(),
                "er_tripreimburse_cardgrid",
                "id,billno,tripentry,tripentry.entryentity,tripentry.entryentity.travelhappendate," + quotaAmountBO.getTripAmountKey(),
                new QFilter[]{queryFilter},
                null)) {
            dataSet.forEach(data -> {
                ReimburseAmountDetailBean reimburseAmountDetailBean = new ReimburseAmountDetailBean();
                // 单据标识
                reimburseAmountDetailBean.setMetaKey("er_tripreimburse_cardgrid");
                // Besides the desktop form key, the mobile form key is stored so a detail entry
                // can also be opened on the mobile form.
                reimburseAmountDetailBean.setMobFormKey("er_tripreimburse_cardgrid_mob");
                // 单据名称
                reimburseAmountDetailBean.setBillName(formName);
                // 单据id
                reimburseAmountDetailBean.setBillId(data.getLong("id"));
                // 单号
                reimburseAmountDetailBean.setBillno(data.getString("billno"));
                // 出差日期
                reimburseAmountDetailBean.setHappenedDate(ErCommonUtils.getLocalDateFromDate(data.getDate("tripentry.entryentity.travelhappendate")));
                // 金额
                reimburseAmountDetailBean.setReimburseAmount(data.getBigDecimal(quotaAmountBO.getTripAmountKey()));
                deptReimedBills.add(reimburseAmountDetailBean);
            });
        }
        return deptReimedBills;
    }


    /**
     * 获取个人报销金额查询条件
     *
     * @param quotaAmountBO
     * @return
     */
    @Override
    public QFilter getEmpQueryFilter(QuotaAmountBO quotaAmountBO) {
        // 按出差人过滤
        QFilter otherFilter = QFilter.of("tripentry.entryentity.trip2travelers.fbasedataid=?",
                                         quotaAmountBO.getUserOrDeptId());
        // The company condition comes from ReimburseControlUtils, which decides which company
        // field of the bill counts for personal quota control.
        otherFilter = otherFilter.and(
                ReimburseControlUtils.getPersonReimCtlCompanyQFilter(quotaAmountBO.getCompanyId()));

        // 排除指定单据
        List<Long> notInIds = quotaAmountBO.getNotInIds();
        // A null or empty exclusion list adds no id condition, so no bill is excluded.
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        QFilter qFilter = QFilter.of("tripentry.entryentity.travelexpenseitem = ? ",
                                     quotaAmountBO.getExpenseItemId());
        // Only bills whose status is in BILL_STATUS_WITH_REIMBURSE count as already reimbursed.
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE);
        QuotaCtlMethodService quotaCtlMethodService =
                QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        // The quota's control method supplies the period under keys start and end; a null map
        // means no happen-date bound is applied.
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        if (happenDatePeriod != null) {
            otherFilter.and(QFilter.of(
                    "tripentry.entryentity.travelhappendate >= ? and tripentry.entryentity.travelhappendate <= ? ",
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")),
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))));
        }
        // The final filter requires the expense item, the bill status, the traveler, company,
        // exclusion and date conditions, and the quota's currency field equal to its currency id.
        return qFilter.and(billStatusFilter)
                                    .and(otherFilter)
                                    .and(new QFilter(quotaAmountBO.getTripCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));
    }


    /**
     * 构建部门报销金额查询条件
     *
     * @param quotaAmountBO
     * @return
     */
    @Override
    public QFilter getDeptQueryFilter(QuotaAmountBO quotaAmountBO) {

        // 增加部门查询条件
        QFilter otherFilter = QFilter.of("tripentry.entryentity.travelquotactldept=?",
                                         quotaAmountBO.getUserOrDeptId());

        // 排除指定单据
        List<Long> notInIds = quotaAmountBO.getNotInIds();
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        QFilter qFilter = QFilter.of("tripentry.entryentity.travelexpenseitem = ? ",
                                     quotaAmountBO.getExpenseItemId());
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE);
        QuotaCtlMethodService quotaCtlMethodService =
                QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        if (happenDatePeriod != null) {
            otherFilter.and(QFilter.of(
                    "tripentry.entryentity.travelhappendate >= ? and tripentry.entryentity.travelhappendate <= ? ",
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")),
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"))));

        }
        return qFilter.and(billStatusFilter)
                                    .and(otherFilter)
                                    .and(new QFilter(quotaAmountBO.getTripCurrencyKey(), "=", quotaAmountBO.getCurrencyId()));
    }

    /**
     * 查询并组装单据的数据(个人)
     *
     * @param expenseReimedQueryList
     */
    @Override
    public List<ReimAmountQuotaAmountBO> queryEmpReimedAmount(List<QuotaAmountBO> expenseReimedQueryList) {
        // An empty or null batch returns an empty list at once, so no query runs without
        // conditions.
        if (expenseReimedQueryList == null || expenseReimedQueryList.isEmpty()) {
            return new ArrayList<>(1);
        }
        QFilter empQueryFilter = getEmpQueryFilter(expenseReimedQueryList);
        return getReimedAmount(expenseReimedQueryList, empQueryFilter);
    }

    /**
     * Reads every distinct currency and amount field used by any quota in the batch, plus the
     * columns needed to match a row to a quota, in one query. QuotaCtrlUtil.buildReimedAmount then
     * does the per-quota split.
     */
    private List<ReimAmountQuotaAmountBO> getReimedAmount(List<QuotaAmountBO> expenseReimedQueryList,
                                                          QFilter queryFilter) {
        Set<String> tripCurrencyKeys = expenseReimedQueryList.stream().map(er -> er.getTripCurrencyKey())
                                                             .collect(Collectors.toSet());
        // Duplicate keys collapse in the set, so for quotas using fields a, a and b the select
        // list gets a,b once each.
        String currencyFields = tripCurrencyKeys.stream().collect(Collectors.joining(","));
        Set<String> tripAmountKeys = expenseReimedQueryList.stream().map(er -> er.getTripAmountKey())
                                                           .collect(Collectors.toSet());
        String tripAmountFields = tripAmountKeys.stream().collect(Collectors.joining(","));
        String companyField = ReimburseControlUtils.getPersonReimCtlCompanyField();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TripCardGridReimedQueryServiceImpl.class.getCanonicalName(),
                "er_tripreimburse_cardgrid",
                "id,tripentry,tripentry.entryentity,tripentry.entryentity.trip2travelers.fbasedataid," + companyField +
                ",tripentry.entryentity.travelhappendate,tripentry.entryentity.travelexpenseitem," + currencyFields + "," + tripAmountFields,
                new QFilter[]{queryFilter},
                null)) {
            // These names must match the columns selected above, since they are passed to
            // QuotaCtrlUtil to read each row.
            String employeeKey = "tripentry.entryentity.trip2travelers.fbasedataid";
            String expenseitem = "tripentry.entryentity.travelexpenseitem";
            String quotaDateField = "tripentry.entryentity.travelhappendate";

            return QuotaCtrlUtil.buildReimedAmount(dataSet, expenseReimedQueryList,
                    "er_tripreimburse_cardgrid", companyField, employeeKey, expenseitem,
                    quotaDateField);
        }
    }

    /**
     * Checks one detail-line row against one quota and, if traveler, currency, company, expense
     * item and happen date all match, adds the row's amount to that quota's result entry. Null ids
     * on either side become 0, so two nulls count as a match.
     */
    private void buildAmount(List<ReimAmountQuotaAmountBO> resultList, Row data, QuotaAmountBO quotaAmountBO, Set<Long> billIDS) {
        String employeeKey = "tripentry.entryentity.trip2travelers.fbasedataid";
        Long dataEmployee = data.getLong(employeeKey) == null ? 0L : data.getLong(employeeKey);
        Long employee = quotaAmountBO.getUserOrDeptId() == null ? 0L : quotaAmountBO.getUserOrDeptId();
        String currencyKey = quotaAmountBO.getTripCurrencyKey();
        Long dataCurrency =
                data.getLong(currencyKey) == null ? 0L : data.getLong(currencyKey);
        Long currency = quotaAmountBO.getCurrencyId() == null ? 0L : quotaAmountBO.getCurrencyId();
        String companyField = ReimburseControlUtils.getPersonReimCtlCompanyField();
        Long dataCompanyId =
                data.getLong(companyField) == null ? 0L : data.getLong(companyField);
        Long companyId = quotaAmountBO.getCompanyId() == null ? 0L : quotaAmountBO.getCompanyId();
        String expenseitem = "tripentry.entryentity.travelexpenseitem";
        Long dataExpenseitemId =
                data.getLong(expenseitem) == null ? 0L : data.getLong(expenseitem);
        Long expenseItemId =
                quotaAmountBO.getExpenseItemId() == null ? 0L : quotaAmountBO.getExpenseItemId();
        String quotaDateField = "tripentry.entryentity.travelhappendate";
        QuotaCtlMethodService quotaCtlMethodService =
                QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        // A missing period start becomes the latest possible date and a missing end the earliest.
        // Either way the range check below fails and the row is not counted.
        Date startDate =
                ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")) == null ? new Date(Long.MAX_VALUE) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start"));
        Date endDate =
                ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end")) == null ? new Date(Long.MIN_VALUE) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"));
        // A row with no happen date is compared as the current time.
        Date dataSetDate = data.getDate(quotaDateField) == null ? new Date() :
                data.getDate(quotaDateField);
        String tripAmountKey = quotaAmountBO.getTripAmountKey();
        BigDecimal amount = data.getBigDecimal(tripAmountKey);
        if (employee.compareTo(dataEmployee) == 0
            && currency.compareTo(dataCurrency) == 0
            && companyId.compareTo(dataCompanyId) == 0
            && expenseItemId.compareTo(dataExpenseitemId) == 0
            && (startDate.compareTo(dataSetDate) <= 0 && endDate.compareTo(dataSetDate) >= 0)
        ) {

            // 从单据id集合中取唯一单据id(多条明细会返回多次)
            billIDS.add(data.getLong("id"));
            ReimAmountQuotaAmountBO newReimAmountQuotaAmountBO =
                    new ReimAmountQuotaAmountBO(quotaAmountBO, amount);
            // Lookup relies on ReimAmountQuotaAmountBO.equals, so rows belonging to the same quota
            // merge into one entry. For example, lines of 100 and 50 end up as a single entry of
            // 150.
            int existIndex = resultList.indexOf(newReimAmountQuotaAmountBO);
            if (existIndex >= 0) {
                ReimAmountQuotaAmountBO existReimAmountQuotaAmountBO = resultList.get(existIndex);
                WrappedObject<BigDecimal> wo =
                        new WrappedObject(existReimAmountQuotaAmountBO.getReimAmount());
                wo.setValue(wo.getValue().add(amount));
                existReimAmountQuotaAmountBO.setReimAmount(wo.getValue());
            } else {
                resultList.add(newReimAmountQuotaAmountBO);
            }
        }
    }

    /**
     * Each condition uses the union across all quotas, so the filter returns a superset. A row may
     * match one quota's traveler and another's expense item, which is why rows are re-matched per
     * quota after the query.
     */
    private QFilter getEmpQueryFilter(List<QuotaAmountBO> expenseReimedQueryList) {
        Set<Long> travelers = expenseReimedQueryList.stream().map(er -> er.getUserOrDeptId())
                                                    .collect(Collectors.toSet());
        QFilter otherFilter = new QFilter("tripentry.entryentity.trip2travelers.fbasedataid",
                                          "in", travelers);

        Set<Long> companyIds = expenseReimedQueryList.stream().map(er -> er.getCompanyId())
                                                     .collect(Collectors.toSet());
        otherFilter =
                otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyIds));

        List<Long> notInIds = new ArrayList<>();
        // Exclusions from every quota are merged; a quota with null notInIds contributes nothing.
        expenseReimedQueryList.stream().forEach(er -> notInIds.addAll(er.getNotInIds() == null ? new ArrayList<>() : er.getNotInIds()));
        if (!notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }
        Set<Long> expenseItemIdSet = expenseReimedQueryList.stream()
                                                       .map(er -> er.getExpenseItemId())
                                                       .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("tripentry.entryentity.travelexpenseitem",
                                      "in",
                                      expenseItemIdSet);
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE);
        Date minStartDate = null;
        Date maxEndDate = null;
        // The bound is the widest span covering every quota. For example, periods from day 3 to
        // day 10 and from day 5 to day 20 give day 3 to day 20.
        for (QuotaAmountBO quotaAmountBO : expenseReimedQueryList) {
            QuotaCtlMethodService quotaCtlMethodService =
                    QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
            Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
            // A quota without a full period leaves the batch happen date unrestricted.
            if (happenDatePeriod == null || happenDatePeriod.get("start") == null || happenDatePeriod.get("end") == null) {
                // One quota without a full period clears both bounds and stops the loop, since any
                // narrower range could drop rows that quota needs.
                minStartDate = null;
                maxEndDate = null;
                break;
            }
            Date currentMinStartDate =
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start"));
            Date currentMaxEndDate =
                    ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"));
            // The first quota seeds both bounds, because the null check accepts its dates
            // outright.
            if (minStartDate == null || currentMinStartDate.compareTo(minStartDate) < 0) {
                minStartDate = currentMinStartDate;
            }
            if (maxEndDate == null || currentMaxEndDate.compareTo(maxEndDate) > 0) {
                maxEndDate = currentMaxEndDate;
            }
        }
        // If the list yields no dates, or a quota has no full period, no date bound is added.
        if (minStartDate != null && maxEndDate != null) {
            otherFilter.and(QFilter.of(
                    "tripentry.entryentity.travelhappendate >= ? and tripentry.entryentity.travelhappendate <= ? ",
                    minStartDate, maxEndDate));
        }
        // Quotas may keep currency in different fields, so the currency conditions are ORed across
        // fields. With fields a and b and ids 1 and 2, this gives a in (1,2) or b in (1,2).
        QFilter currencyFilter = null;
        Set<String> ExpenseCurrencyKeys = expenseReimedQueryList.stream()
                                                                .map(er -> er.getTripCurrencyKey())
                                                                .collect(Collectors.toSet());
        // Null currency ids are dropped so the in-list holds only real ids.
        Set<Long> currencyIds = expenseReimedQueryList.stream().filter(er -> er.getCurrencyId() != null)
                                                      .map(er -> er.getCurrencyId())
                                                      .collect(Collectors.toSet());
        for (String expenseCurrencyKey : ExpenseCurrencyKeys) {
            if(currencyFilter == null){
                currencyFilter =
                        new QFilter(expenseCurrencyKey, "in", currencyIds);
            } else {
                currencyFilter = currencyFilter.or(
                        new QFilter(expenseCurrencyKey, "in", currencyIds));
            }

        }
        // As in the single-quota filters, expense item, status, traveler and date conditions, and
        // currency are combined with AND.
        return qFilter.and(billStatusFilter).and(otherFilter).and(currencyFilter);
    }
}

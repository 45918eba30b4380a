/*
 * Builds the query filters and ORM inputs for trip-order indicators, then filters the returned
 * rows by organization whenever that filter could not go into the query itself. It has two modes.
 * Real-time mode is on when the param map holds "isReal", which getResult(String) sets; it filters
 * by a time field over a date range. Otherwise it matches summary rows whose stored period equals
 * the requested dates. getCommonFilters sets the org-filter flag and dataFilter reads it, so the
 * filters must be built before dataFilter runs for it to skip the in-memory organization
 * filtering. getResult(String) turns the date range into one current-period input and one
 * prior-year input per range.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.model.Indicator;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

@SuppressWarnings({"unchecked", "rawtypes"})
public class TripOrderDataProcessHandle extends DataProcessHandle {

    // key:指标key,value:指标展示的内容
    public static Map<String, Indicator> INDICATORS = Maps.newConcurrentMap();
    private static final Log logger = LogFactory.getLog(TripOrderDataProcessHandle.class);

    public TripOrderDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        // Every handler of this type asks the base class for a year-on-year comparison, whichever
        // constructor is used.
        this.setNeedYoY(Boolean.TRUE);
    }

    public TripOrderDataProcessHandle() {
        this.setNeedYoY(Boolean.TRUE);
    }

    // In real-time mode the range runs from the start of beginDate to the end of endDate, with the
    // nanoseconds cut off; LocalTime.MAX is 23:59:59.999999999, so the upper bound becomes
    // 23:59:59. A non-null set of up to 1000 org IDs is pushed into the query as a match on either
    // the company key or the department key, and the flag is set. A null set, or one with more
    // than 1000 IDs, leaves the flag unset, so dataFilter filters the rows in memory instead.
    public QFilter[] getCommonFilters(String timeKey, String companyKey, String deptKey, Map<String, Object> filterMap) {
        if (this.getParam().containsKey("isReal")) {
            final LocalDate beginDate = (LocalDate) filterMap.get("beginDate");
            final LocalDate endDate = (LocalDate) filterMap.get("endDate");
            QFilter startFilter = new QFilter(timeKey, ">=", beginDate.atTime(LocalTime.MIN).withNano(0));
            QFilter endFilter = new QFilter(timeKey, "<=", endDate.atTime(LocalTime.MAX).withNano(0));
            QFilter current = startFilter.and(endFilter);
            Set<Long> orgIds = (Set<Long>) this.getParam().get("orgIds");
            if (orgIds != null && orgIds.size() <= 1000) {
                // 组织数量不多时直接在查询中按组织过滤
                this.setOrgFilter(Boolean.TRUE);
                return new QFilter[]{current, new QFilter(companyKey, "in", orgIds).or(new QFilter(deptKey, "in", orgIds))};
            }
            return new QFilter[]{current};
        }
        Set<Long> orgIds = (Set<Long>) filterMap.get("orgIds");
        final LocalDate beginDate = (LocalDate) filterMap.get("beginDate");
        final LocalDate endDate = (LocalDate) filterMap.get("endDate");
        // Summary mode needs an exact period match: a row is returned only when both its stored
        // start and end equal the requested dates.
        QFilter startFilter = new QFilter("summarystart", "=", beginDate);
        QFilter endFilter = new QFilter("summaryend", "=", endDate);
        QFilter current = startFilter.and(endFilter);
        if (orgIds != null && orgIds.size() <= 1000) {
            // 组织数量不多时直接在查询中按组织过滤
            this.setOrgFilter(Boolean.TRUE);
            // The summary org field is matched as strings, so the Long IDs are converted and any
            // null IDs are dropped first.
            current.and(new QFilter("orgid", "in", orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList())));
        }
        return new QFilter[]{current};
    }

    @Override
    public Object dataFilter(Object data) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        Map<String, Object> param = this.getParam();
        if (param.containsKey("isReal")) {
            if (data instanceof Map) {
                Map<String, Object> returnData = (Map<String, Object>) data;
                List<DynamicObject> currentData;
                if (returnData.containsKey("current")) {
                    currentData = (List<DynamicObject>) returnData.get("current");
                    // 实时需要进行部门的过滤
                    if (!this.isOrgFilter()) {
                        Set<Long> orgIds = (Set<Long>) param.get("orgIds");
                        currentData = TripBoardsUtil.orgFilterFun(currentData, orgIds);
                    }
                    resultMap.put("current", currentData);
                }
                // 去年同期数据同样按组织过滤
                List<DynamicObject> compareData;
                if (returnData.containsKey("compare")) {
                    compareData = (List<DynamicObject>) returnData.get("compare");
                    // 实时需要进行部门的过滤
                    if (!this.isOrgFilter()) {
                        Set<Long> orgIds = (Set<Long>) param.get("orgIds");
                        compareData = TripBoardsUtil.orgFilterFun(compareData, orgIds);
                    }
                    resultMap.put("compare", compareData);
                }
            } else if (data instanceof Collection) {
                List<DynamicObject> dataList = (List<DynamicObject>) data;
                if (!this.isOrgFilter()) {
                    Set<Long> orgIds = (Set<Long>) param.get("orgIds");
                    dataList = TripBoardsUtil.orgFilterFun(dataList, orgIds);
                    return dataList;
                }
                return dataList;
            }
            return resultMap;
        }
        if (data instanceof Collection &&  !this.isOrgFilter()) {
            List<DynamicObject> dataList = (List<DynamicObject>) data;
            Set<Long> orgIds = (Set<Long>) this.getParam().get("orgIds");
            dataList = dataList.stream().filter(obj -> {
                String orgIdStr = obj.getString("orgId");
                // Rows with a blank orgId are dropped, and a non-numeric orgId throws
                // NumberFormatException from parseLong.
                return StringUtils.isNotBlank(orgIdStr) && orgIds.contains(Long.parseLong(orgIdStr));
            }).collect(Collectors.toList());
            return dataList;
        }
        return data;
    }

    @Override
    public void dataHandle(Object data) {

    }

    /**
     * 既需要展示值又需要展示和去年同期的对比
     */
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        for (Map.Entry<String, Indicator> entry : INDICATORS.entrySet()) {
            Indicator indicator = entry.getValue();
            Object compareValue = compareResultMap.getOrDefault(indicator.getCompareKey(), "-");
            Object value = resultMap.getOrDefault(indicator.getResultKey(), "-");
            TripBoardsUtil.dealRateResult(resultMap, compareValue, value, indicator.getArrowKey(), indicator.getRateKey());
        }
    }

    /**
     * 获取不同维度下金额指标标题
     *
     * @param totalamount 区间总金额
     * @param amountTitle 总金额标题
     * @param tenThousandTitle 以万元为单位的总金额标题
     * @return 总金额标题
     */
    public String getNewAmountTitle(double totalamount, String amountTitle, String tenThousandTitle) {
        // The ten-thousand title replaces the given one only when getAmountUnit reports
        // "tenThousand"; for any other unit the caller's amountTitle is returned unchanged.
        String amountUnit = TripBoardsUtil.getAmountUnit(BigDecimal.valueOf(totalamount));
        if ("tenThousand".equals(amountUnit)) { // 当前金额单位为万元
            amountTitle = tenThousandTitle;
        }
        return amountTitle;
    }

    // As a side effect this puts "isReal" into the shared param map, which switches later
    // getCommonFilters and dataFilter calls to real-time mode. ChronoUnit.MONTHS counts whole
    // months. For example, 2024-01-01 to 2024-01-31 gives 0 + 1 = 1, so the range comes from
    // getPairs. 2024-01-01 to 2024-03-31 gives 2 + 1 = 3, so it is split into monthly ranges.
    protected OrderInputs getResult(String timeKey) {

        final Map<String, Object> param = this.getParam();
        final LocalDate localBeginDate = (LocalDate) param.get("beginDate");
        final LocalDate localEndDate = (LocalDate) param.get("endDate");
        long betweenMonth = ChronoUnit.MONTHS.between(localBeginDate, localEndDate) + 1;
        param.put("isReal", "flag");
        this.setParam(param);
        Set<Long> orgIds = (Set<Long>) this.getParam().get("orgIds");

        List<DateRange> pairs;
        // 日期按月分布
        if (betweenMonth <= 1) {
            pairs = TripBoardsUtil.getPairs(this.getParam());
        } else {
            pairs = TripBoardsUtil.getMonthlyDateRanges(localBeginDate, localEndDate); // 示例：2024-01,2024-02,2024-03
        }
        List<Input> inputs = Lists.newArrayListWithCapacity(16);
        List<Input> compareInputs = Lists.newArrayListWithCapacity(16);
        // 分月度查询
        for (DateRange pair : pairs) {
            QFilter startFilter = new QFilter(timeKey, ">=", pair.getStart().atTime(LocalTime.MIN));
            QFilter endFilter = new QFilter(timeKey, "<=", pair.getEnd().atTime(LocalTime.MAX));
            QFilter current = startFilter.and(endFilter);
            // The param map must hold the orgIds set. Each range gets its own copy of the IDs and
            // adds exactly one input to each list.
            this.dealInputs(new ArrayList<>(orgIds), current, inputs);
            // minusMonths clamps to month end, e.g. 2024-02-29 becomes 2023-02-28; a month-end
            // range end stays the month end, e.g. 2025-02-28 becomes 2024-02-29.
            LocalDate beginDate = pair.getStart().minusMonths(12);
            LocalDate endDate = shiftEnd(pair.getEnd(), 12);
            // The compare inputs are added in the same loop as the current ones, so position i in
            // each list covers the same calendar range one year apart.
            startFilter = new QFilter(timeKey, ">=", beginDate.atTime(LocalTime.MIN));
            endFilter = new QFilter(timeKey, "<=", endDate.atTime(LocalTime.MAX));
            current = startFilter.and(endFilter);
            this.dealInputs(new ArrayList<>(orgIds), current, compareInputs);
        }
        return new OrderInputs(inputs, compareInputs);
    }

    // Combines the date filter with an organization filter that matches either the committing
    // company or the committing department. The ORM input is named after the runtime class and
    // reads this handler's form and select properties.
    private void dealInputs(List<Long> orgGroup, QFilter current, List<Input> inputs) {
        QFilter orgFilter = new QFilter("expcommitcomnum", "in", orgGroup)
                .or(new QFilter("expcommitdepnum", "in", orgGroup));
        OrmInput ormInput = new OrmInput(getClass().getName(), this.getFormId(), this.getSelectProps(),
                new QFilter[]{current, orgFilter});
        inputs.add(ormInput);
    }

    // The output must be attached to the DataSetX before commit, because readDataSet looks up the
    // committed result by that output's id. The commit waits up to 600 seconds.
    protected static DataSet getResult(DataSetX dataSetX, JobSession session) {
        final RowMeta rowMeta = dataSetX.getRowMeta();
        DataSetOutput dataSetOutput = new DataSetOutput(rowMeta);
        dataSetX.output(dataSetOutput);
        session.commit(600, TimeUnit.SECONDS);
        return session.readDataSet(dataSetOutput.getId());
    }

    // Pairs the current-period inputs with the prior-year inputs built by getResult(String); the
    // two lists line up by position.
    protected static class OrderInputs {
        public final List<Input> inputs;
        public final List<Input> compareInputs;

        public OrderInputs(List<Input> inputs, List<Input> compareInputs) {
            this.inputs = inputs;
            this.compareInputs = compareInputs;
        }
    }


    /**
     * 获取总金额多语言
     *
     * @return 总金额多语言
     */
    protected String getAmountTitle() {
        // The titles come in yuan and ten-thousand-yuan pairs, which match the two title arguments
        // that getNewAmountTitle chooses between.
        return ResManager.loadKDString("月结总额（元）", "TripBoard_5", "fi-er-business", new Object[0]);
    }

    /**
     * 获取总金额多语言
     *
     * @return 总金额多语言
     */
    protected String getTenThousandAmountTitle() {
        return ResManager.loadKDString("月结总额（万元）", "TripBoard_5_1", "fi-er-business", new Object[0]);
    }

    /**
     * 获取总服务费多语言
     *
     * @return 总服务费多语言
     */
    protected String getServiceTitle() {
        return ResManager.loadKDString("服务费（元）", "TripBoard_8", "fi-er-business", new Object[0]);
    }

    /**
     * 获取总服务费多语言
     *
     * @return 总服务费多语言
     */
    protected String getTenThousandServiceTitle() {
        return ResManager.loadKDString("服务费（万元）", "TripBoard_8_1", "fi-er-business", new Object[0]);
    }

    /**
     * 获取改签费多语言
     *
     * @return 改签费多语言
     */
    protected String getChangeTitle() {
        return ResManager.loadKDString("改签费（元）", "TripBoard_6", "fi-er-business", new Object[0]);
    }

    /**
     * 获取改签费多语言
     *
     * @return 改签费多语言
     */
    protected String getTenThousandChangeTitle() {
        return ResManager.loadKDString("改签费（万元）", "TripBoard_6_1", "fi-er-business", new Object[0]);
    }

    /**
     * 获取退票费多语言
     *
     * @return 退票费多语言
     */
    protected String getRefundTitle() {
        return ResManager.loadKDString("退票费（元）", "TripBoard_7", "fi-er-business", new Object[0]);
    }

    /**
     * 获取退票费多语言
     *
     * @return 退票费多语言
     */
    protected String getTenThousandRefundTitle() {
        return ResManager.loadKDString("退票费（万元）", "TripBoard_7_1", "fi-er-business", new Object[0]);
    }

    @Override
    protected Map extraDealDataResult(Map dataResult) {
        this.getPageCache();
        Map<String, Object> param = getParam();
        if (param.containsKey("mob_cacheKey")){  //mob
            if ("mob".equals(param.get(param.get("mob_cacheKey").toString()).toString())) {
                Map<String, Object> dataMap = dataResult;
                Map<String, Object> mobDataMap = new HashMap<>(dataMap.size());
                for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                    String key = entry.getKey();
                    mobDataMap.put(key + ("_mob"), entry.getValue());
                }
                return mobDataMap;
            }
        }
        return dataResult;
    }
}

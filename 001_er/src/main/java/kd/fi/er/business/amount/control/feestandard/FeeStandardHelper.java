/*
 * Static helpers for expense fee standards. They load enabled "er_standard" records visible to a
 * company and pick the one whose dimension values match, preferring the company's own standard and
 * otherwise the most recently modified one. They turn a control period and a business date into a
 * start and end date, and set an entry row's "isover" flag by comparing the reimbursed and spare
 * amounts with their control amounts. They also check bill fields for sensitive words. The amount
 * field keys and the over-limit tolerance all read ErStdConfig on every call, so the same setting
 * decides both which amounts are read and whether the tolerance applies.
 */
package kd.fi.er.business.amount.control.feestandard;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.OutValue;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * 费控标准
 */
public class FeeStandardHelper {

    /**
     * Used only by getFieldValues to log field paths that do not exist on the bill.
     */
    private static Log logger = LogFactory.getLog(FeeStandardHelper.class);

    /**
     * Returns false on the first call for a row index and records it in the thread cache, then
     * true on later calls while that key stays cached. The key is the class name followed by the
     * index, so row 3 and row 13 get distinct keys.
     */
    public static boolean firedRefreshEvent(int rowIndex) {
        String key = FeeStandardHelper.class.getName().concat(String.valueOf(rowIndex));
        if (ThreadCache.exists(key)) {
            return true;
        }
        ThreadCache.put(key, 1);
        return false;
    }

    /**
     * @deprecated 使用queryFeeStandard(DynamicObject company,DynamicObject currency,DynamicObject expenseitem,DynamicObject bizItem)
     */
    @Deprecated
    public static Collection<DynamicObject> queryFeeStandard(DynamicObject company, DynamicObject reimburselevel, DynamicObject currency, DynamicObject expenseitem, DynamicObject bizItem) {
        // The reimbursement level argument is ignored; the call is forwarded unchanged.
        return queryFeeStandard(company, currency, expenseitem, bizItem);
    }

    /**
     * Any null argument returns an empty list without querying. Otherwise the query keeps enabled
     * standards that are visible to the company, list the expense item in their multi-select
     * expense items, use the currency, and have the biz item as their standard type.
     */
    public static Collection<DynamicObject> queryFeeStandard(DynamicObject company, DynamicObject currency, DynamicObject expenseitem, DynamicObject bizItem) {
        if (currency == null || expenseitem == null || bizItem == null || company == null) {
            return Collections.emptyList();
        }

        // The company's primary key must be a Long, or this cast throws.
        QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataFilter("er_standard", (Long) company.getPkValue());

        QFilter[] qfilters = new QFilter[]{
                baseDataIdInFilter,
                new QFilter("mulexpenseitem.fbasedataid_id", "in", expenseitem.getPkValue()),
                new QFilter("currency", "=", currency.getPkValue()),
                new QFilter("stardardtype", "=", bizItem.getPkValue()),
                new QFilter("enable", "=", "1")
        };

        // At most 5000 primary keys are fetched, so any matching standards beyond that limit are
        // not returned.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("er_standard", qfilters, "id", 5000);

        // Full records are loaded from the cache by primary key, and the values of the resulting
        // map are returned.
        return BusinessDataServiceHelper.loadFromCache(pks.toArray(), "er_standard").values();
    }

    /**
     * query by company and biz item
     **/
    public static Collection<DynamicObject> queryFeeStandard(DynamicObject company, DynamicObject bizItem) {
        // This is the same lookup as the four-argument overload, but without the currency and
        // expense item filters.
        if (bizItem == null || company == null) {
            return Collections.emptyList();
        }

        QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataFilter("er_standard", (Long) company.getPkValue());

        QFilter[] qfilters = new QFilter[]{
                baseDataIdInFilter,
                new QFilter("stardardtype", "=", bizItem.getPkValue()),
                new QFilter("enable", "=", "1")
        };

        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("er_standard", qfilters, "id", 5000);

        return BusinessDataServiceHelper.loadFromCache(pks.toArray(), "er_standard").values();
    }

    /**
     * 查询当前用户的差旅标准
     */
    @SdkDeprecated
    public static List<DynamicObject> queryMyFeeStandard() {

        // The current user decides the company; when no company is found, the method returns an
        // empty list.
        long currUserId = RequestContext.get().getCurrUserId();

        Long companyId = CommonServiceHelper.getCompanyIdByUserId(currUserId);

        // 使用当前的公司作为条件filter 在查询各个公司的数据

        List<DynamicObject> lists = Lists.newArrayListWithCapacity(16);

        if (companyId != null) {

            Set<Object> pkSet = Sets.newHashSet(16);

            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Only the listed fields are loaded into each returned object, so callers cannot read
            // other properties from them.
            Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache("er_standard", companyId, enableFilter,
                    "id,stardardtype,standardamount,ctlnumber,ctlperiod,currency.sign,currency.amtprecision,dimension,expenseitem,mulexpenseitem,otherstand,otherstandamount,actualreimexpense");
            // The set of primary keys keeps each standard in the list once, even if the map holds
            // it under several keys.
            queryBaseDataFromCache.forEach((k, v) -> {
                if (pkSet.add(v.getPkValue())) {
                    lists.add(v);
                }
            });
        }
        return lists;
    }

    /**
     * Query the dynamic attributes of this standard
     *
     * @return attribute names
     */
    public static List<String> queryDimensions(String standardNum) {
        // An empty number or an unknown biz item gives an empty list.
        DynamicObject standardType = queryBizItem(standardNum);

        return collectDimension(standardType);
    }

    /**
     * Reads the multi-select "dimension" collection and returns the number of each referenced
     * dimension, skipping empty references. A null biz item gives a new empty list. The list is
     * always mutable, because getHeadPropDimensions removes items from it.
     */
    public static List<String> collectDimension(DynamicObject standardType) {
        if (standardType == null) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        DynamicObjectCollection objectCollection = standardType.getDynamicObjectCollection("dimension");
        List<String> dimensions = Lists.newArrayListWithExpectedSize(objectCollection.size());
        for (int i = 0; i < objectCollection.size(); i++) {
            DynamicObject fbasedataid = objectCollection.get(i).getDynamicObject("fbasedataid");
            if (fbasedataid != null)
                dimensions.add(fbasedataid.getString("number"));
        }

        return dimensions;
    }

    /**
     * @deprecated 使用 queryBizItem(String standardNum)
     */
    @Deprecated
    public static DynamicObject queryStandardType(String standardNum) {
        return queryBizItem(standardNum);
    }

    /**
     * A null or empty number returns null without a query; otherwise one "er_standard_type" record
     * is loaded from the cache by number.
     */
    public static DynamicObject queryBizItem(String bizItemNum) {
        if (StringUtils.isEmpty(bizItemNum)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("er_standard_type", new QFilter[]{new QFilter("number", "=", bizItemNum)});
    }

    /**
     * Collects the numbers of the expense items in the biz item's entry rows, so duplicates
     * collapse. A null biz item or one with no rows gives an immutable empty set.
     */
    public static Set<String> getStandardTypeFilterInExpenseItem(DynamicObject standardType) {
        if (standardType != null) {
            DynamicObjectCollection entryentity = standardType.getDynamicObjectCollection("entryentity");
            if (!entryentity.isEmpty()) {
                Set<String> nums = Sets.newHashSetWithExpectedSize(entryentity.size());
                for (DynamicObject entry : entryentity) {
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
                    if (expenseitem != null) {
                        nums.add(expenseitem.getString("number"));
                    }
                }
                return nums;
            }
        }

        return Collections.emptySet();
    }

    /**
     * match fee standard in memory
     **/
    public static DynamicObject matchFeeStandardInMemory(Collection<DynamicObject> feeStandList, Map<String, Object> dimensionMap, Long applierCompany) {
        // Stays null until a matching standard from another company is seen, so the method returns
        // null when nothing matches.
        Set<DynamicObject> result = null;
        for (DynamicObject feeStand : feeStandList) {
            if (allSame(dimensionMap, feeStand)) {

                // 本公司差标范围
                if (applierCompany.equals(feeStand.getDynamicObject("createorg").getPkValue())) {
                    return feeStand;
                }

                // 差标的创建公司不是本公司，按照修改时间降序排

                if (result == null) {
                    // The comparator never returns 0, so two standards are never treated as
                    // duplicates. Later modify times sort first: for times 200 and 100,
                    // compare(200, 100) returns -1, so 200 leads. When the times are equal, the
                    // standard added later sorts after the earlier one.
                    result = Sets.newTreeSet((o1, o2) -> o1.getDate("modifytime").getTime() - o2.getDate("modifytime").getTime() > 0L ? -1 : 1);
                }

                result.add(feeStand);
            }
        }

        // 取修改时间最新的标准
        return result == null ? null : result.iterator().next();
    }

    /**
     * A standard matches only when each key in the map, read as a property of the standard, equals
     * the map's value under equals below. An empty map matches every standard.
     */
    private static boolean allSame(Map<String, Object> dimensionMap, DynamicObject feeStand) {
        for (Map.Entry<String, Object> entry : dimensionMap.entrySet()) {
            String dimension = entry.getKey();

            Object o1 = feeStand.get(dimension);
            Object o2 = entry.getValue();

            if (!equals(o1, o2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same reference, including two nulls, counts as equal, while exactly one null does not.
     * Two data objects that both have a "number" property are compared by number text only. In
     * every other case each data object is replaced by its primary key and compared with
     * Object.equals, so a data object equals its own raw key, but a Long 5 does not equal an
     * Integer 5.
     */
    public static boolean equals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }

        if (o1 != null && o2 != null) {

            if ((o1 instanceof DynamicObject) && (o2 instanceof DynamicObject)
                    && ((DynamicObject) o1).containsProperty("number")
                    && ((DynamicObject) o2).containsProperty("number")) {

                if (StringUtils.equals(((DynamicObject) o1).getString("number"), ((DynamicObject) o2).getString("number"))) {
                    return true;
                }

                return false;
            }

            if (o1 instanceof DynamicObject) {
                o1 = ((DynamicObject) o1).getPkValue();
            }

            if (o2 instanceof DynamicObject) {
                o2 = ((DynamicObject) o2).getPkValue();
            }


            return o1.equals(o2);
        }
        return false;
    }

    public static Date[] getPeriodDate(String ctrlPeriod, Date bizdate) {
        // The business date is converted to a local date in the JVM's default time zone, so the
        // period boundaries follow that zone. Both arguments must be non-null: a null period
        // string makes the switch throw.
        LocalDate localDate = bizdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        LocalDate[] localDatePeriod = null;


        switch (ctrlPeriod) {
            case "week":
                localDatePeriod = getWeek(localDate);
                break;
            case "month":
                localDatePeriod = getMonth(localDate);
                break;
            case "season":
                localDatePeriod = getSeason(localDate);
                break;
            case "year":
                localDatePeriod = getYear(localDate);
                break;
            default:
                // An unknown period gives a one-day range, with the business date as both start
                // and end.
                localDatePeriod = new LocalDate[]{localDate, localDate};
                break;
        }

        return new Date[]{ErCommonUtils.getDateFromLocalDate(localDatePeriod[0]), ErCommonUtils.getDateFromLocalDate(localDatePeriod[1])};
    }

    /**
     * lengthOfYear returns 366 in leap years, so the end is always the last day of that year.
     */
    private static LocalDate[] getYear(LocalDate localDate) {
        LocalDate firstDay = localDate.withDayOfYear(1);
        LocalDate lastDay = localDate.withDayOfYear(localDate.lengthOfYear());
        return new LocalDate[]{firstDay, lastDay};
    }

    /**
     * Starts on day 1 of the quarter's first month and ends on the last day of the month two
     * months later. For any day in month 5, the range is month 4 day 1 to month 6 day 30.
     */
    private static LocalDate[] getSeason(LocalDate localDate) {
        LocalDate firstDay = localDate.with(localDate.getMonth().firstMonthOfQuarter()).withDayOfMonth(1);
        LocalDate lastDay = firstDay.plusMonths(2).withDayOfMonth(firstDay.plusMonths(2).lengthOfMonth());
        return new LocalDate[]{firstDay, lastDay};
    }

    /**
     * lengthOfMonth handles February, giving day 29 in a leap year.
     */
    private static LocalDate[] getMonth(LocalDate localDate) {
        LocalDate firstDay = localDate.withDayOfMonth(1);
        LocalDate lastDay = localDate.withDayOfMonth(localDate.lengthOfMonth());
        return new LocalDate[]{firstDay, lastDay};
    }

    /**
     * Both adjustments stay inside the Monday-to-Sunday week of the date, so a Sunday maps back to
     * the Monday six days earlier and to itself.
     */
    private static LocalDate[] getWeek(LocalDate localDate) {
        LocalDate firstDay = localDate.with(DayOfWeek.MONDAY);
        LocalDate lastDay = localDate.with(DayOfWeek.SUNDAY);
        return new LocalDate[]{firstDay, lastDay};
    }


    /**
     * 是否启用报销差标控制
     *
     * @deprecated 使用 isOpenFeeStand(DynamicObject bizItem, Long companyId)
     */
    @SdkDeprecated
    @Deprecated
    public static boolean isOpenFeeStand(String bizItemNum, Long companyId) {
        // Returns false for the number "asset", for a number with no biz item record, or when the
        // company parameter "feestandardcontrol" is off. Unlike the object overload, this one
        // checks the record by querying and does not exclude "expense".
        return !"asset".equals(bizItemNum)
                && queryBizItem(bizItemNum) != null
                && SystemParamterUtil.getBoolParamResult(companyId, "feestandardcontrol");
    }

    /**
     * 是否启用报销差标控制
     */
    public static boolean isOpenFeeStand(DynamicObject bizItem, Long companyId) {
        // Because of short-circuiting, the company parameter is read only for a non-null biz item
        // whose number is neither "expense" nor "asset".
        return bizItem != null
                && !"expense".equals(bizItem.getString("number"))
                && !"asset".equals(bizItem.getString("number"))
                && SystemParamterUtil.getBoolParamResult(companyId, "feestandardcontrol");
    }

    /**
     * 费用超标计算
     *
     * @param rowIndex 分录行index
     */
    public static void calcIsOverStd(int rowIndex, IDataModel dataModel) {
        // 仅对报销金额控制方式为3的费用项目计算超标
        DynamicObject expenseitem = ((DynamicObject) dataModel.getValue("expenseitem", rowIndex));
        // Only rows whose expense item has isreimburseamountctl equal to "3" are evaluated; every
        // other row falls through to the final reset to false.
        if (expenseitem != null && "3".equals(expenseitem.get("isreimburseamountctl"))) {
            DynamicObject feeStand = (DynamicObject) dataModel.getValue("feestandid", rowIndex);
            // The key getters choose the base-currency or original-currency fields, depending on
            // headCurrencyControl.
            BigDecimal controlAmt = (BigDecimal) dataModel.getValue(getControlAmtKey(), rowIndex);
            BigDecimal reimburseAmt = (BigDecimal) dataModel.getValue(getReimburseAmtKey(), rowIndex);
            // 如果本金额超标并且标准不是按单汇总和实报实销，则标识为超标
            if (overFeeAmount(reimburseAmt, controlAmt)) {
                // A row with no standard, or with a standard that is neither summary-controlled
                // nor actual-reimbursement, is flagged as soon as its own amount is over.
                // Otherwise the row's own excess alone does not flag it here.
                if (feeStand == null || (!feeStand.getBoolean("summarycontrol") && !feeStand.getBoolean("actualreimexpense"))) {
                    dataModel.setValue("isover", true, rowIndex);
                    return;
                }
            }
            // 如果标准启用了备用标准并且非实报实销，则检测备用金额是否超标
            if (feeStand != null && feeStand.getBoolean("otherstand") && !feeStand.getBoolean("actualreimexpense")) {
                // 获取备用标准的控制金额
                BigDecimal otherControlAmt = (BigDecimal) dataModel.getValue(getOtherControlAmtKey(), rowIndex);
                // 获取备用费用金额
                BigDecimal otherFeeAmt = (BigDecimal) dataModel.getValue(getOtherFeeAmtKey(), rowIndex);
                // 如果备用金额超标则标识为超标
                if (overFeeAmount(otherFeeAmt, otherControlAmt)) {
                    // Exceeding the spare control amount flags the row, even if the main amount is
                    // within its limit.
                    dataModel.setValue("isover", true, rowIndex);
                    return;
                }
                // When wineway is "1" and the standard is not summary-controlled, the spare fee
                // and the reimbursed amount are added and compared with the main control amount.
                // For example, 300 reimbursed plus 150 spare is 450 against a control of 400,
                // which is over, subject to the tolerance in overFeeAmount.
                if ("1".equals(dataModel.getValue("wineway", rowIndex)) &&
                        feeStand.getBoolean("otherstand") &&
                        !feeStand.getBoolean("actualreimexpense") &&
                        !feeStand.getBoolean("summarycontrol")) {
                    BigDecimal totalAmt = otherFeeAmt.add((BigDecimal) dataModel.getValue(getReimburseAmtKey(), rowIndex));
                    if (overFeeAmount(totalAmt, controlAmt)) {
                        dataModel.setValue("isover", true, rowIndex);
                        return;
                    }
                }
            }
        }
        // Every path that does not flag the row clears the flag, so a row that was over earlier is
        // reset once its amounts are within the limits.
        dataModel.setValue("isover", false, rowIndex);
    }

    /**
     * 判断金额是否超出控制金额 <br>
     * prce = 用来比较的金额 - 控制金额 <br>
     * 按本位币控制且控制金额大于0时，prce >范围  才是超标金额。
     */
    public static boolean overFeeAmount(BigDecimal amt, BigDecimal controlAmt) {

        // A missing amount or control amount never counts as over.
        if (amt == null || controlAmt == null) {
            return false;
        }
        // Only a strictly greater amount is over; an amount equal to the control is not.
        boolean isOver = (amt.compareTo(controlAmt) > 0);

        // 超标检测，差额须超出允许范围
        if (controlAmt.compareTo(BigDecimal.ZERO) > 0 && headCurrencyControl()) {

            // With base-currency control and a positive control amount, the excess must exceed the
            // configured difference range. For a control of 100, an amount of 100.03 and a range
            // of 0.05, the excess 0.03 is not over. A control of 0 applies no tolerance, so any
            // positive amount is over.
            return isOver ? amt.subtract(controlAmt).compareTo(ErStdConfig.getAccentryDiffRange()) > 0 : isOver;
        }

        return isOver;
    }

    /**
     * Returns the base-currency field key when headCurrencyControl is true, and the
     * original-currency key otherwise; the other three key getters follow the same rule.
     */
    public static String getOtherFeeAmtKey() {
        if (headCurrencyControl()) {
            return "curotherfeeamount";
        }
        return "otherfeeamount";
    }

    public static String getOtherControlAmtKey() {
        if (headCurrencyControl()) {
            return "curothercontrolamt";
        }
        return "othercontrolamt";
    }

    public static String getControlAmtKey() {
        if (headCurrencyControl()) {
            return "curcontrolamt";
        }

        return "controlamt";
    }

    public static String getReimburseAmtKey() {
        if (headCurrencyControl()) {
            return "expeapprovecurramount";
        }

        return "expeapproveamount";
    }

    /**
     * True only when the config value "BaseCurrencyControl" is the text "2"; a missing value gives
     * false. The setting is read again on each call.
     */
    public static boolean headCurrencyControl() {
        return "2".equals(ErStdConfig.get("BaseCurrencyControl"));
    }

    /**
     * 获取控制期间的名称
     */
    @SdkDeprecated
    public static String getPeriodStr(String ctrlPeriod) {
        // A null period makes the switch throw, and an unknown period is returned unchanged as its
        // own label.
        switch (ctrlPeriod) {
            case "year":
                return ResManager.loadKDString("年", "FeeStandard_period_year", "fi-er-formplugin");
            case "season":
                return ResManager.loadKDString("季", "FeeStandard_period_season", "fi-er-formplugin");
            case "month":
                return ResManager.loadKDString("月", "FeeStandard_period_month", "fi-er-formplugin");
            case "week":
                return ResManager.loadKDString("周", "FeeStandard_period_week", "fi-er-formplugin");
            default:
                return ctrlPeriod;
        }

    }

    /**
     * <pre>
     *     判断是否存在 表头扩展出来的维度
     * </pre>
     */
    public static boolean existHeadProp(IDataModel model) {

        // A bill with no biz item has no dimensions, so the method returns false.
        DynamicObject bizitem = (DynamicObject) model.getValue("bizitem");
        List<String> collectDimension = collectDimension(bizitem);

        for (String dimensnion : collectDimension) {
            if (headProp(model, dimensnion)) {
                return true;
            }
        }

        return false;
    }

    /**
     * <pre>
     *      是头上的 返回true
     * </pre>
     */
    public static boolean headProp(IDataModel model, String propName) {
        // True only for a known property whose parent is the main entity type, meaning it is
        // declared on the bill header rather than in an entry.
        IDataEntityProperty property = model.getProperty(propName);
        if (property != null && property.getParent() != null) {
            if (property.getParent() instanceof MainEntityType) {
                return true;
            }
        }

        return false;
    }

    /**
     *
     * <pre>
     *     头的维度
     *
     * </pre>
     */
    public static List<String> getHeadPropDimensions(IFormView view) {
        List<String> collectDimension = null;
        if (view != null) {
            IDataModel model = view.getModel();
            DynamicObject bizItem = (DynamicObject) model.getValue("bizitem");

            // collectDimension returns a fresh mutable list, so removing the non-header dimensions
            // in place affects no other caller.
            collectDimension = collectDimension(bizItem);

            Iterator<String> iterator = collectDimension.iterator();

            while (iterator.hasNext()) {
                IDataEntityProperty property = model.getProperty(iterator.next());
                // Removes dimensions that are not properties of the model, together with those
                // that belong to an entry.
                if (property == null || !(property.getParent() instanceof MainEntityType)) {
                    iterator.remove();
                }
            }
            return collectDimension;

        }

        // A null view gives a new, empty, mutable list.
        return Lists.newArrayListWithExpectedSize(1);
    }

    /**
     * 获取差标的描述
     *
     * @return localstring
     */
    public static String getDesc(DynamicObject feeStand) {
        DynamicObject currency = feeStand.getDynamicObject("currency");
        BigDecimal standAmt = feeStand.getBigDecimal("standardamount");
        int ctrlNum = feeStand.getInt("ctlnumber");
        // The property is checked before it is read, so standards whose type lacks
        // "actualreimexpense" fall through to the amount text instead of failing.
        if (feeStand.getDynamicObjectType().getProperty("actualreimexpense") != null && feeStand.getBoolean("actualreimexpense")) {
            return String.format(ResManager.loadKDString("实报实销", "FeeStandardControlFormPlugin_actualReimExpense", "fi-er-formplugin"));

        } else if (ctrlNum > 0) {
            return String.format(ResManager.loadKDString("%1s", "FeeStandardControlFormPlugin_1", "fi-er-formplugin"), AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getCurrUserId()),
                    currency, standAmt));
        } else {
            return String.format(ResManager.loadKDString("%1s", "FeeStandardControlFormPlugin_2", "fi-er-formplugin"), AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getCurrUserId()),
                    currency, standAmt));
        }

    }

    /**
     * 备用标准描述
     */
    public static String getOtherDesc(DynamicObject feeStand) {
        // Formats the spare standard amount with the same resource key as the no-count branch of
        // getDesc.
        BigDecimal otherstandAmt = feeStand.getBigDecimal("otherstandamount");
        DynamicObject currency = feeStand.getDynamicObject("currency");
        return String.format(ResManager.loadKDString("%1s", "FeeStandardControlFormPlugin_2", "fi-er-formplugin"),
                AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getCurrUserId()), currency, otherstandAmt));
    }

    public static DynamicObject queryStandardTypeById(Long id) {
        // A null id or an id of 0 returns null without a query.
        if (Objects.isNull(id) || id.equals(0L)) {
            return null;
        }

        return BusinessDataServiceHelper.loadSingleFromCache("er_standard_type", new QFilter[]{new QFilter("id", "=", id)});
    }

    public static Map<String, String> getSensetiveField(Long id) {
        return getKeyValue(id, "sensetiveentity", "verifyfield", "sensetivefield");
    }

    public static Map<String, String> getAttachmentCheckName(Long id) {
        return getKeyValue(id, "attachmententity", "attachno", "attachname");
    }


    /**
     * Maps each row's key column to its value column, reading the rows of the named entry on the
     * standard type. An IdentityHashMap compares keys by reference, so rows whose key text matches
     * are kept apart unless they share one String instance. An unknown id gives an empty map.
     */
    private static Map<String, String> getKeyValue(Long id, String entry, String key, String valueKey) {
        DynamicObject standard = queryStandardTypeById(id);
        Map<String, String> map = new IdentityHashMap<>(10);

        if (standard == null) {
            return map;
        }

        DynamicObjectCollection collection = standard.getDynamicObjectCollection(entry);
        for (DynamicObject dyn : collection) {
            map.put(dyn.getString(key), dyn.getString(valueKey));
        }
        return map;
    }

    /**
     * Each map entry holds comma-separated field paths and semicolon-separated words. Every
     * non-blank word is tested against every non-empty value found at each path. A value that
     * contains a word is recorded as a failure. The failure messages go into outValue, even when
     * the list is empty, and the method returns true only when nothing failed.
     */
    public static boolean checkSensetive(DynamicObject bill, Map<String, String> sensetiveMap, OutValue outValue) {
        List<FieldValue> checkFail = new ArrayList<>(10);
        String splitKey = ",";
        for (Map.Entry<String, String> entry : sensetiveMap.entrySet()) {
            String fieldKey = entry.getKey();
            String sense = entry.getValue();

            if (StringUtils.isEmpty(fieldKey) || StringUtils.isEmpty(sense)) {
                continue;
            }

            for (String k : fieldKey.split(splitKey)) {
                if (StringUtils.isBlank(k)) {
                    continue;
                }
                //找到字段的值
                String[] sensetive = splitSensetive(sense);
                if (sensetive.length == 0) {
                    continue;
                }

                for (String s : sensetive) {
                    if (StringUtils.isBlank(s)) {
                        continue;
                    }
                    List<FieldValue> list = getFieldValues(bill, k, s);
                    for (FieldValue f : list) {
                        // check returns false when the value contains the word, and that counts as
                        // a failure.
                        if (!check(s, f.getValue().toString())) {
                            checkFail.add(f);
                        }
                    }
                }

            }
        }

        bill.getDynamicObjectType().getProperties();
        // The bill's data entity type must be a MainEntityType, or this cast throws.
        MainEntityType mainEntityType = (MainEntityType) bill.getDataEntityType();

        // This sets a List of message strings, with one message for each failing value.
        outValue.set(buildMsg(mainEntityType, checkFail));
        return checkFail.size() == 0;
    }

    /**
     * A path can take three forms. "field" reads the header. "entry.field" reads each row, indexed
     * from 1. "entry.sub.field" reads each sub-row, recording its index within the sub-entry and
     * the index of its parent row. Unknown names are logged and give an empty list. Paths with
     * four or more segments give an empty list without a log entry.
     */
    private static List<FieldValue> getFieldValues(DynamicObject bill, String fieldKey, String sensitive) {
        MainEntityType mainEntityType = (MainEntityType) bill.getDataEntityType();
        Map<String, IDataEntityProperty> propertyMap = mainEntityType.getAllFields();
        Map<String, EntityType> allEntry = mainEntityType.getAllEntities();

        List<FieldValue> list = new ArrayList<>(10);
        if (!fieldKey.contains(".")) {
            if (!propertyMap.containsKey(fieldKey)) {
                logger.error("单据： {} 不存在的字段： {}", mainEntityType.getName(), fieldKey);
                return new ArrayList<>(0);
            }

            add(list, new FieldValue(fieldKey, bill.get(fieldKey), sensitive, -1, -1, null, null));

        } else {

            String[] keys = fieldKey.split("\\.");
            if (keys.length == 2) {

                // The field name is looked up among all fields of the bill, not only among those
                // of the named entry.
                if (!allEntry.containsKey(keys[0]) || !propertyMap.containsKey(keys[1])) {
                    logger.error("单据： {} 不存在的字段： {}", mainEntityType.getName(), fieldKey);
                    return new ArrayList<>(0);
                }
                DynamicObjectCollection collection = bill.getDynamicObjectCollection(keys[0]);

                int i = 1;
                for (DynamicObject d : collection) {
                    add(list, new FieldValue(keys[1], d.get(keys[1]), sensitive, i++, -1, keys[0], null));
                }
            } else if (keys.length == 3) {
                if (!allEntry.containsKey(keys[0]) || !allEntry.containsKey(keys[1]) || !propertyMap.containsKey(keys[2])) {
                    logger.error("单据： {} 不存在的字段： {}", mainEntityType.getName(), fieldKey);
                    return new ArrayList<>(0);
                }

                DynamicObjectCollection collection = bill.getDynamicObjectCollection(keys[0]);

                int i = 1;
                for (DynamicObject s : collection) {
                    DynamicObjectCollection subs = s.getDynamicObjectCollection(keys[1]);
                    int j = 1;
                    for (DynamicObject t : subs) {
                        // Here i is the row number in the outer entry and j restarts at 1 in each
                        // row's sub-entry, so messages can name both rows.
                        add(list, new FieldValue(keys[2], t.get(keys[2]), sensitive, j++, i, keys[1], keys[0]));
                    }
                    i++;
                }
            }

        }
        return list;
    }


    /**
     * return true 不包含敏感字
     */
    public static boolean check(String sensetive, String val) {
        // An empty or null value cannot contain a word, so it passes.
        if (StringUtils.isEmpty(val)) {
            return true;
        }

        // Only the all-uppercase and all-lowercase forms of the word are searched. For the word
        // "ab", the value "xABy" fails, but "xAby" passes.
        return !(val.contains(sensetive.toUpperCase()) || val.contains(sensetive.toLowerCase()));
    }

    /**
     * Sub-entry values are prefixed with the outer entry's name and parent row index, entry values
     * with the entry's name and row index, and header values get no prefix. The field's display
     * name and the word follow.
     */
    private static List buildMsg(MainEntityType mainEntityType, List<FieldValue> list) {
        List<String> errs = new ArrayList<>(list.size());
        for (FieldValue f : list) {
            StringBuilder sb = new StringBuilder();
            if (StringUtils.isNotEmpty(f.getParentEntry())) {
                sb.append(String.format(ResManager.loadKDString("%1$s" + "第%2$s行", "FeeStandardHelper_9", "fi-er-business"), getFieldName(f.getParentEntry(), mainEntityType), f.getParentIndex()));
            } else if (StringUtils.isNotEmpty(f.getEntry())) {
                sb.append(String.format(ResManager.loadKDString("%1$s" + "第%2$s行", "FeeStandardHelper_9", "fi-er-business"), getFieldName(f.getEntry(), mainEntityType), f.getIndex()));
            }

            sb.append(String.format(ResManager.loadKDString("“%1$s”包含敏感字“%2$s”。", "FeeStandardHelper_8", "fi-er-business"), getFieldName(f.getField(), mainEntityType), f.getSensitive()));


            errs.add(sb.toString());
        }

        return errs;
    }


    private static void add(List list, FieldValue fieldValue) {
        // Null values and values whose text is empty are not collected, so check only sees
        // non-empty text.
        if (fieldValue.getValue() == null || StringUtils.isEmpty(fieldValue.getValue().toString())) {
            return;
        }

        // Storing the value as text means later toString calls return exactly the text that was
        // checked.
        fieldValue.setValue(fieldValue.getValue().toString());
        list.add(fieldValue);
    }


    /**
     * Falls back from the field's display name to the entity's display name, and then to the raw
     * key when neither is found or has a display name.
     */
    private static String getFieldName(String fieldKey, MainEntityType mainEntityType) {
        Map<String, IDataEntityProperty> propertyMap = mainEntityType.getAllFields();
        IDataEntityProperty property = propertyMap.get(fieldKey);
        if (property == null) {
            EntityType entityType = mainEntityType.getAllEntities().get(fieldKey);
            return entityType == null ? fieldKey : entityType.getDisplayName() == null ? fieldKey : entityType.getDisplayName().getLocaleValue();
        }
        return property.getDisplayName() == null ? fieldKey : property.getDisplayName().getLocaleValue();
    }

    /**
     * 敏感字用 分号切割
     */
    public static String[] splitSensetive(String str) {
        // String.split keeps empty parts in the middle but drops trailing ones, so "a;;b;" gives
        // "a", "", "b". Callers skip the blank parts.
        if (StringUtils.isEmpty(str)) {
            return new String[0];
        }
        String split = ";";
        return str.split(split);
    }


    /**
     * One collected value and where it came from. index is the 1-based row number, or -1 for a
     * header value. parentIndex is the outer row number for sub-entry values and -1 otherwise.
     * entry and parentEntry are null where they do not apply.
     */
    public static class FieldValue {
        private int parentIndex;
        private int index;
        private String field;
        private Object value;
        private String parentEntry;
        private String entry;
        private String sensitive;

        FieldValue(String field, Object value, String sensitive, int index, int parentIndex, String entry, String parentEntry) {
            this.field = field;
            this.value = value;
            this.index = index;
            this.parentIndex = parentIndex;
            this.entry = entry;
            this.parentEntry = parentEntry;
            this.sensitive = sensitive;
        }

        public int getParentIndex() {
            return parentIndex;
        }

        public void setParentIndex(int parentIndex) {
            this.parentIndex = parentIndex;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getParentEntry() {
            return parentEntry;
        }

        public void setParentEntry(String parentEntry) {
            this.parentEntry = parentEntry;
        }

        public String getEntry() {
            return entry;
        }

        public void setEntry(String entry) {
            this.entry = entry;
        }

        public String getSensitive() {
            return sensitive;
        }
    }

}

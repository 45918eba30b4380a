/*
 * Computes how many days of a trip fall inside the high-season month/day ranges set on a trip area
 * record, adds a compensation allowance, and checks high-season day counts against standard day
 * counts on form rows. getHighSeasonDays loads the area's ranges twice through
 * getDateRangeByTripArea: once in the leap template year 2020 and once in the common template year
 * 2021. It then splits the trip by calendar year, sums calHighSeasonDaysByOneYearRange for each
 * year, and finally adds compensateDayCount. DateRange objects are mutable, so every caller first
 * moves a list into the year it evaluates with incrementToDesYear and only then compares dates.
 * When the trip's end date lies in a range, the compensation step also sets
 * TripReimburseBill.objectThreadLocal to true, but only if that thread-local already holds a
 * value.
 */
package kd.fi.er.business.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.constant.formproperties.mainbill.trip.TripReimburseBill;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差旺季标准工具：计算旺季天数及补偿天数
 */
public class TripHighSeasonStandardUtil {

    /**
     * Receives stack traces of date parse failures and the notice for an area with no high-season
     * months.
     */
    private static Log logger = LogFactory.getLog(TripHighSeasonStandardUtil.class);

    /**
     * Expense item attribute values for which the three-index checkAndSetHighSeasonDays enforces
     * the cap; a row whose item has any other attribute is not checked there.
     */
    protected static final String[] ACCD_ALLOWANCE_ATTRIBUTE = {"5", "1"};


    /**
     * 获取旺季天数
     *
     * @param begin            开始时间
     * @param end              结束时间
     * @param area             出差地区
     * @param expenseitem      费用项目
     * @return
     */
    @SdkDeprecated
    public static BigDecimal getHighSeasonDays(Long companyId, Date begin, Date end, DynamicObject area, DynamicObject expenseitem) {
        // Same calculation with trip date control off.
        return getHighSeasonDays(companyId, begin, end, area, expenseitem, false);
    }

    /**
     * 老接口  直接返回 0
     * @return
     */
    @Deprecated
    public static BigDecimal getHighSeasonDays(BigDecimal delay, Date begin, Date end, DynamicObject tripArea, DynamicObject expenseitem) {
        // Ignores every argument and always returns zero.
        return BigDecimal.ZERO;
    }
    public static BigDecimal getHighSeasonDays(Date begin, Date end, DynamicObject area) {
        // No company or expense item is passed, so compensation never uses the subsidy parameter
        // from getDelayDay, though compensateDayCount's non-subsidy branches can still add one
        // day.
        return getHighSeasonDays((Long) null, begin, end, area, null);
    }

    @Deprecated
    public static BigDecimal getHighSeasonDays(Long companyId, Date begin, Date end, DynamicObject tripArea, DynamicObject expenseitem, RefObject<BigDecimal> ref) {
        // Ignores every argument, including the reference holder, and always returns zero.
        return BigDecimal.ZERO;
    }


    /***
     * 返回值是具体的行程的日数
     * @param companyId
     * @param begin
     * @param end
     * @param tripArea
     * @param expenseitem
     * @return
     */
    public static BigDecimal getHighSeasonDays(Long companyId, Date begin, Date end, DynamicObject tripArea, DynamicObject expenseitem, boolean isOpenTripDateControl) {
        // 如果这些维度数据为空，则表示不需要计算旺季天数和旺季标准，也就是0其他都按照正常字段处理
        if(isNullDimensionOfHighSeasonDay(begin,end,tripArea)){
            // A missing begin, end or area returns zero before any area lookup or compensation.
            return BigDecimal.ZERO;
        }
        // Both lists are built from the same date entries. The leap list is parsed in 2020 and the
        // common list in 2021, where Feb 29 is clamped to Feb 28; each call does its own cached
        // load, so the two lists never share DateRange objects.
        List<DateRange> leapYearDateRangeList = getDateRangeByTripArea(tripArea,true);
        List<DateRange> commonYearDateRangeList = getDateRangeByTripArea(tripArea,false);
        // 如果出差地区没有设置日期，那么直接返回0天
        if(leapYearDateRangeList.isEmpty()){
            // No configured ranges means no high season and no compensation.
            return BigDecimal.ZERO;
        }

        BigDecimal highSeasonDays = BigDecimal.ZERO;
        // Years are read in the default time zone of Calendar.getInstance, the same calendar that
        // incrementToDesYear uses.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(begin);
        int startYear = calendar.get(Calendar.YEAR);
        calendar.setTime(end);
        int endYear = calendar.get(Calendar.YEAR);
        int diff = endYear - startYear;
        // Used only to build Jan 1 boundaries of the template and trip years.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // A negative diff (end year before start year) skips both branches, so the sum stays zero
        // and only compensation is added.
        if (diff > 0) {
            // 不是同一年，就按照闰年和非闰年进行计算
            try {
                // 求出中间相差的年份
                if (diff > 1) {
                    // 求出所需要的闰年和非闰年
                    BigDecimal isLeapYearDayCount = calHighSeasonDaysByOneYearRange(2020,format.parse("2020-1-1"),
                            format.parse("2021-1-1"), leapYearDateRangeList, commonYearDateRangeList);
                    // This common-year total and the leap total on the previous statement each
                    // cover a whole template year, from Jan 1 to the next Jan 1. Each full middle
                    // year reuses one of them: a trip from 2019 to 2023 adds the 2020 total for
                    // 2020 and the 2021 total for both 2021 and 2022. The start year is then
                    // counted from begin to the next Jan 1, and the end year from Jan 1 to end.
                    BigDecimal isCommYearDayCount = calHighSeasonDaysByOneYearRange(2021,format.parse("2021-1-1"),
                            format.parse("2022-1-1"), leapYearDateRangeList, commonYearDateRangeList);
                    // 算出中间相差完整年份的旺季天数
                    for (int midYear = startYear + 1; midYear < endYear; midYear++) {
                        // 是闰年或者非闰年
                        highSeasonDays = highSeasonDays.add(isLeapYear(midYear) ? isLeapYearDayCount : isCommYearDayCount);
                    }
                }
                // 算出开始时间至次年开始时间内的旺季天数
                highSeasonDays = highSeasonDays.add(calHighSeasonDaysByOneYearRange(startYear, begin, format.parse(startYear + 1 + "-1-1"),
                        leapYearDateRangeList, commonYearDateRangeList));
                // 算出年初至结束时间的旺季天数
                highSeasonDays = highSeasonDays.add(calHighSeasonDaysByOneYearRange(endYear, format.parse(endYear + "-1-1"), end,
                        leapYearDateRangeList, commonYearDateRangeList));
            } catch (ParseException exception) {
                // A parse failure is only logged. The days summed so far are kept, and
                // compensation is still added on the final return.
                StringWriter out = new StringWriter();
                exception.printStackTrace(new PrintWriter(out, true));
                String errMsg = out.toString();
                logger.error(errMsg);
            }
        } else if (diff == 0) {
            // 如果是同一年，直接计算即可
            highSeasonDays = calHighSeasonDaysByOneYearRange(startYear, begin, end, leapYearDateRangeList, commonYearDateRangeList);
        }
        // 需要计算补偿天数，虽然初始化之后不为空，但是判断没啥事，不进入循环即可
            return highSeasonDays.add(compensateDayCount(companyId,expenseitem,endYear,begin,end,leapYearDateRangeList
                    ,commonYearDateRangeList,isOpenTripDateControl));
    }



    /**
     * 老接口  补偿天数
     * @param companyId 公司
     * @return 按补助天数管控参数得到的补偿天数
     */
    @SdkDeprecated
    public static BigDecimal getDelayDay(Long companyId) {
        // 获取当前补助天数管控参数
        int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);

        // getDelayDay reads the company's subsidy-days control value and lets the standard-control
        // service turn it into days, starting from zero; the result is the compensation that
        // subsidy rows receive.
        ErTripStdControlServiceImpl erTripStdControlService = new ErTripStdControlServiceImpl();

        return erTripStdControlService.addDaysBySubsidiesDayControl(BigDecimal.ZERO, subsidiesDayControl);

    }

    /**
     * 老接口 封顶标准
     * @param highSeason
     * @param entry
     * @return
     */
    @SdkDeprecated
    public static BigDecimal getStandardamountTotal(boolean highSeason, DynamicObject entry) {
        // All four entry fields must be non-null, because they are multiplied directly.
        BigDecimal tripSTDAmount = entry.getBigDecimal("tripstandardamount");
        BigDecimal caldaycount = entry.getBigDecimal("caldaycount");
        BigDecimal highSeasonTripSTDAmount = entry.getBigDecimal("hightripstandardamount");
        BigDecimal highSeasonDayCount = entry.getBigDecimal("highseasondaycount");

        BigDecimal oriMaxStdAmount = null;
        if(highSeason){
            // Normal days are priced at the normal rate and high-season days at the high rate;
            // e.g. rate 100, 5 days, high rate 150, 2 high days gives 100*3 + 150*2 = 600.
            oriMaxStdAmount = tripSTDAmount.multiply(caldaycount.subtract(highSeasonDayCount));
            oriMaxStdAmount = oriMaxStdAmount.add(highSeasonTripSTDAmount.multiply(highSeasonDayCount));
        }else{
            // Outside high season every calculated day uses the normal standard.
            oriMaxStdAmount = tripSTDAmount.multiply(caldaycount);
        }
        return oriMaxStdAmount;
    }




    /**
     * 校验日数和旺季日数
     * @param view
     * @param dataModel
     * @param rowIndex
     * @param parentIndex
     * @param oldDayCount
     * @return
     */
    @SdkDeprecated
    public static boolean checkAndSetHighSeasonDays(IFormView view, final IDataModel dataModel, final int rowIndex, final int parentIndex, BigDecimal oldDayCount) {
        // Reads the value in the sub-entry row at rowIndex under parent row parentIndex.
        BigDecimal caldayCount = (BigDecimal)dataModel.getValue("caldaycount",rowIndex,parentIndex);
        BigDecimal highSeasonDayCount = (BigDecimal)dataModel.getValue("highseasondaycount",rowIndex,parentIndex);
        // Without both counts there is nothing to compare, and nothing is changed.
        if(caldayCount == null || highSeasonDayCount == null){
            return false;
        }
        List<String> accAttributeList = Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE);
        final DynamicObject tripExp = (DynamicObject) dataModel.getValue("expenseitem", rowIndex,parentIndex);
        // The cap applies only to expense items whose attribute is in ACCD_ALLOWANCE_ATTRIBUTE. An
        // item whose attribute is not in that list keeps an oversized high-season count.
        if (tripExp != null && accAttributeList.contains(tripExp.getString("attribute")) && highSeasonDayCount.compareTo(caldayCount) > 0) {
            // Restores the caller's previous value rather than clamping; returning true tells the
            // caller that the edit was undone.
            dataModel.setValue("highseasondaycount", oldDayCount,rowIndex,parentIndex);
            view.showTipNotification(ResManager.loadKDString("旺季天数不允许大于标准天数。","TripHighSeasonStandardUtil_0","fi-er-business",new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 校验日数和旺季日数
     * @param view
     * @param dataModel
     * @param rowIndex
     * @param oldDayCount
     * @return
     */
    public static boolean checkAndSetHighSeasonDays(IFormView view, final IDataModel dataModel, final int rowIndex, BigDecimal oldDayCount) {
        // The two-index variant works on a top-level entry row and caps every expense item,
        // whatever its attribute.
        BigDecimal caldayCount = (BigDecimal)dataModel.getValue("caldaycount",rowIndex);
        BigDecimal highSeasonDayCount = (BigDecimal)dataModel.getValue("highseasondaycount",rowIndex);
        if(caldayCount == null || highSeasonDayCount == null){
            return false;
        }

        if (highSeasonDayCount.compareTo(caldayCount) > 0) {
            // Unlike the three-index variant, the revert is bracketed by beginInit and endInit.
            dataModel.beginInit();
            dataModel.setValue("highseasondaycount", oldDayCount, rowIndex);
            dataModel.endInit();
            view.showTipNotification(ResManager.loadKDString("旺季天数不允许大于标准天数。", "TripHighSeasonStandardUtil_0", "fi-er-business", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 校验日数和旺季日数
     * @param dataModel
     * @param rowIndex
     * @param parentIndex
     * @return
     */
    @SdkDeprecated
    public static boolean checkAndSetHighSeasonDay(final IDataModel dataModel, final int rowIndex, final int parentIndex) {
        // This variant clamps instead of reverting and shows no message: caldaycount 3 with
        // highseasondaycount 5 sets the high-season count to 3.
        BigDecimal caldayCount = (BigDecimal)dataModel.getValue("caldaycount",rowIndex,parentIndex);
        BigDecimal highSeasonDayCount = (BigDecimal)dataModel.getValue("highseasondaycount",rowIndex,parentIndex);
        if(caldayCount == null || highSeasonDayCount == null){
            return false;
        }
        if(highSeasonDayCount.compareTo(caldayCount) > 0){
            // True means the stored value was lowered to the calculated day count.
            dataModel.setValue("highseasondaycount",caldayCount,rowIndex,parentIndex);
            return true;
        }
        return false;
    }

    /**
     * 校验日数和旺季日数
     * @param dataModel
     * @param rowIndex
     * @return
     */
    public static boolean checkAndSetHighSeasonDay(final IDataModel dataModel, final int rowIndex) {
        // Same clamp as the sub-entry variant, applied to a top-level entry row.
        BigDecimal caldayCount = (BigDecimal) dataModel.getValue("caldaycount", rowIndex);
        BigDecimal highSeasonDayCount = (BigDecimal) dataModel.getValue("highseasondaycount", rowIndex);
        if (caldayCount == null || highSeasonDayCount == null) {
            return false;
        }
        if (highSeasonDayCount.compareTo(caldayCount) > 0) {
            dataModel.setValue("highseasondaycount", caldayCount, rowIndex);
            return true;
        }
        return false;
    }

    /**
     * 判断是否是空数据
     * 是空数据返回true 否则返回false
     * @param begin
     * @param end
     * @param area
     * @return
     */
    private static boolean isNullDimensionOfHighSeasonDay(Date begin, Date end, DynamicObject area) {
        // Each of the three is required to place the trip in time and to find the area's ranges.
        if(begin == null || end == null || area == null){
            return true;
        }
        return false;
    }

    /****
     * 是否是旺季
     * @param begin
     * @param end
     * @param tripArea
     * @return
     */
    public static boolean isHighSeason(Date begin, Date end, DynamicObject tripArea) {
        // 如果是空数据，返回false
        if(begin == null || end == null || tripArea == null){
            // Missing data is treated as not high season.
            return false;
        }

        // Loaded fresh for each call; incrementToDesYear below moves these objects into the trip's
        // years.
        List<DateRange> isLeapDateRangeList = getDateRangeByTripArea(tripArea,true);
        List<DateRange> isCommonDateRangeList = getDateRangeByTripArea(tripArea,false);
        // An area without ranges never has a high season.
        if(isLeapDateRangeList.isEmpty()){
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(begin);
        int startYear = calendar.get(Calendar.YEAR);
        calendar.setTime(end);
        int endYear = calendar.get(Calendar.YEAR);
        int diff = endYear - startYear;
        // 两者只要有一者是旺季，就为旺季
        // 如果隔了一年或以上了，那只要有一个年份有日期【必然有日期】则为旺季
        if(diff > 1){
            // At least one whole calendar year lies inside the trip, and every range sits inside a
            // calendar year, so some range is surely covered.
            return true;
        }
        if(diff > 0){
            // The list that matches the start year's leap status is moved into that year.
            List<DateRange>  dateRanges = isLeapYear(startYear)?isLeapDateRangeList:isCommonDateRangeList;
            dateRanges.stream().forEach(record -> record.incrementToDesYear(startYear));
            // In the start year the trip runs on to year end, so overlap only needs begin to be no
            // later than a range's end. Range ends are midnight at the start of the end day: with
            // a range of Dec 1–Dec 20, a begin of Dec 20 00:00 matches, but Dec 20 09:00 does not.
            boolean isHighSeason = dateRanges.stream()
                    .anyMatch(dateRange ->begin.getTime() <= dateRange.getEndDate().getTime());
            if(isHighSeason){
                return isHighSeason;
            }
            // This may be the same list as before when both years share leap status;
            // incrementToDesYear simply moves it again.
            dateRanges = isLeapYear(endYear)?isLeapDateRangeList:isCommonDateRangeList;
            dateRanges.stream().forEach(record -> record.incrementToDesYear(endYear));
            // In the end year the trip starts on Jan 1, so overlap only needs end to be no earlier
            // than a range's start.
            return dateRanges.stream().anyMatch(dateRange ->end.getTime() >= dateRange.getStartDate().getTime());
        }
        if(diff == 0){
            List<DateRange>  dateRanges = isLeapYear(startYear)?isLeapDateRangeList:isCommonDateRangeList;
            dateRanges.stream().forEach(record -> record.incrementToDesYear(startYear));
            // Same-year trips use the usual two-sided interval overlap test, with both range
            // bounds at midnight.
            return dateRanges.stream().anyMatch(dateRange ->begin.getTime() <= dateRange.getEndDate().getTime()
                    && end.getTime() >= dateRange.getStartDate().getTime());
        }
        // Reached only when the end year is before the start year.
        return false;
    }


    /**
     * 计算这个时间段存在的所有月份
     * @param begin
     * @param end
     * @return
     */
    @Deprecated
    public static Set getMonths(Date begin, Date end) {
        // The set holds month numbers 1–12 without the year, so January of two different years
        // counts once.
        Set months = new HashSet(2);//begin == end可能只需要一个月份
        if (begin == null || end == null) {
            return months;
        }

        Calendar cbegin = Calendar.getInstance();
        cbegin.setTime(begin);
        // 置为当月第一天
        cbegin.set(Calendar.DAY_OF_MONTH, 1);

        Calendar cend = Calendar.getInstance();
        cend.setTime(end);
        // E.g. Jan 15 to Mar 3 visits Jan 1 and Feb 1, then Mar 1 (not before Mar 3 only if the
        // time of day is later), and the final add of end's month yields {1, 2, 3}.
        while (cbegin.before(cend)) {
            int m = getMonthByDate(cbegin.getTime());
            months.add(m);
            cbegin.add(Calendar.MONTH, 1);
        }
        months.add(getMonthByDate(end));
        return months;
    }


    /**
     * 获取出差地区设置的旺季月份
     *
     * @return
     */
    @Deprecated
    public static Set getHighMonthsStandard(DynamicObject tripArea) {
        Set highMonthsStandard = new HashSet();
        DynamicObject area = tripArea;
        // Months come from the comma-separated "mulcombofield" value on the area.
        if (area == null || StringUtils.isBlank(area.getString("mulcombofield"))) {
            logger.info("出差地域无数据," + "地域");
            return highMonthsStandard;
        }

        String mulcombofield = area.getString("mulcombofield");
        String[] months = mulcombofield.split(",");
        for (String m : months) {
            // Empty pieces from doubled or trailing commas are skipped, so ",7,8," gives {7, 8}; a
            // non-numeric piece makes Integer.parseInt throw NumberFormatException.
            if (!StringUtils.isEmpty(m)) {
                highMonthsStandard.add(Integer.parseInt(m));
            }
        }

        return highMonthsStandard;
    }

    /**
     * 老接口  直接返回 0
     * @param begin
     * @param end
     * @param delay 补偿天数
     * @param tripArea
     * @return
     */
    @Deprecated
    protected static BigDecimal getHighSeasonDays(Date begin, Date end, BigDecimal delay, DynamicObject tripArea) {
        // Ignores its arguments and always returns zero.
        return BigDecimal.ZERO;
    }


    /**
     * 按月拆分日期区间
     *
     * @param datePeriodList 每个月区间 的开始和结束日期
     */
    @Deprecated
    private static void splitByMonth(Date begin, Date end, List<DatePeriod> datePeriodList) {
        // Recursion adds one period per calendar month. Adjacent periods share their boundary
        // date: Jan 15 to Mar 3 yields [Jan 15, Feb 1], [Feb 1, Mar 1] and [Mar 1, Mar 3].
        Date newBegin = getNextMonthFirstDay(begin);
        if (newBegin.before(end)) {
            DatePeriod datePeriod = new DatePeriod(begin, newBegin);
            datePeriodList.add(datePeriod);

            splitByMonth(newBegin, end, datePeriodList);
        } else {
            // The last period, or the only one when begin and end share a month, ends exactly at
            // end.
            DatePeriod datePeriod = new DatePeriod(begin, end);
            datePeriodList.add(datePeriod);
        }
    }

    /**
     * 下个月的第一天
     *
     * @param date
     * @return
     */
    @Deprecated
    protected static Date getNextMonthFirstDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 取出传进来时间的当前月第一天
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // 在当前月第一天基础上加一月，形成下一月份第一天
        calendar.add(Calendar.MONTH, 1);
        // 取出下个月第一天值并返回
        return calendar.getTime();

    }



    /**
     * 根据时间获取时间"月"，不包含年份
     *
     * @param date
     * @return
     */
    @Deprecated
    protected static Integer getMonthByDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 for January through 12 for December.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /***
     * 日期区间
     *
     */
    @Deprecated
    private static class DatePeriod {
        /**
         * Bounds of one month slice as produced by splitByMonth; the begin of one slice equals the
         * end of the previous one.
         */
        private Date begin;

        private Date end;

        public DatePeriod(Date begin, Date end) {
            this.begin = begin;
            this.end = end;
        }

        public Date getBegin() {
            return begin;
        }

        public void setBegin(Date begin) {
            this.begin = begin;
        }

        public Date getEnd() {
            return end;
        }

        public void setEnd(Date end) {
            this.end = end;
        }

    }


    /***
     * 返回值是具体的行程的日数
     * @param companyId
     * @param preRowEndDate
     * @param begin
     * @param end
     * @param tripArea
     * @param expenseItem
     * @return
     */
    @SdkDeprecated
    public static BigDecimal getHighSeasonDays(Long companyId, Date preRowEndDate, Date begin, Date end, DynamicObject tripArea, DynamicObject expenseItem,boolean isOpenTripDateControl) {
        if(isNullDimensionOfHighSeasonDay(begin,end,tripArea)){
            return BigDecimal.ZERO;
        }
        // This already includes the compensation for the row.
        BigDecimal highSeasonDays = getHighSeasonDays(companyId, begin, end, tripArea, expenseItem,isOpenTripDateControl);
        // 如果上一行结束日期不早于本行开始日期，那就扣除一次补偿即可
        if(isOpenTripDateControl && isHighSeason(end,end,tripArea)
                && expenseItem != null
                && preRowEndDate != null
                && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(), expenseItem.getString("attribute"))
                && preRowEndDate.getTime() >= begin.getTime()){
            // Reached only with trip date control on, a subsidy item, an end day inside high
            // season, and a previous row ending on or after this row's begin.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(end);
            int endYear = calendar.get(Calendar.YEAR);
            List<DateRange> leapYearDateRangeList = getDateRangeByTripArea(tripArea,true);
            List<DateRange> commonYearDateRangeList = getDateRangeByTripArea(tripArea,false);
            // The same compensation is recomputed with the same arguments and subtracted, so a row
            // continuing the previous one ends up with no compensation of its own.
            highSeasonDays = highSeasonDays.subtract(compensateDayCount(companyId,expenseItem,endYear,begin,end,leapYearDateRangeList,commonYearDateRangeList,isOpenTripDateControl));
        }

        return highSeasonDays;
    }


    /*************************************************日数计算逻辑开始****************************************************/
    private static BigDecimal calHighSeasonDaysByOneYearRange(int year, Date begin, Date end, List<DateRange> leapDateRange, List<DateRange> commDateRange) {
        // Picks the template list that matches the year's leap status and moves its ranges into
        // that year before comparing.
        List<DateRange>  dateRanges = isLeapYear(year)?leapDateRange:commDateRange;
        dateRanges.stream().forEach(record -> record.incrementToDesYear(year));
        long beginTime = begin.getTime();
        // The end is truncated to its date, then set to the last millisecond of that day, so the
        // whole end day counts. Begin keeps its time of day.
        end = TripCommonUtil.timeStamp2Date(String.valueOf(end.getTime()), "yyyy-MM-dd");
        long endTime = end.getTime() + 1000 * 60 * 60 * 24 -1;
        long dayCount = 0;
        for (DateRange range : dateRanges) {
            long rangeStartTime = range.getStartDate().getTime();
            // Range ends are also extended to the last millisecond of their end day.
            long rangeEndTime = range.getEndDate().getTime() + 1000 * 60 * 60 * 24 -1;
            // The trip starts inside the range and runs past it. E.g. range Jul 1–Jul 31 with trip
            // Jul 10–Aug 5: calcDays truncates to Jul 10 and Jul 31 and yields 21.
            if (beginTime > rangeStartTime && endTime >= rangeEndTime && beginTime <= rangeEndTime) {
                dayCount += calcDays(beginTime,rangeEndTime);
            }  else if (beginTime <= rangeStartTime && endTime >= rangeEndTime) {
                dayCount += calcDays(rangeStartTime,rangeEndTime);
            } else if (beginTime <= rangeStartTime && endTime < rangeEndTime && rangeStartTime <= endTime) {
                dayCount += calcDays(rangeStartTime,endTime);
            } else if (beginTime > rangeStartTime && endTime < rangeEndTime) {
                dayCount += calcDays(beginTime,endTime);
            } else if (endTime < rangeStartTime) {
                break;
            }
        }
        return new BigDecimal(dayCount);
    }
    /**
     * 补偿天数
     * @param companyId         公司
     * @param expenseitem   费用项目
     * @param year          年份
     * @param end           住宿结束日期
     * @param leapDateRange 闰年日期区间
     * @param commDateRange 非闰年日期区间
     * @param isOpenTripDateControl 旅途日期管控开关
     * @return
     */
    private static BigDecimal compensateDayCount(Long companyId, DynamicObject expenseitem, int year, Date end,
                                                 List<DateRange> leapDateRange, List<DateRange> commDateRange, boolean isOpenTripDateControl) {
        // Compensation that uses only the end date: zero unless a company and a subsidy expense
        // item are given and end lies in a range, in which case it is getDelayDay's value.
        BigDecimal delay = BigDecimal.ZERO;
        List<DateRange>  dateRanges = isLeapYear(year)?leapDateRange:commDateRange;
        dateRanges.stream().forEach(record -> record.incrementToDesYear(year));
        // 结束时间落在日期区间内时，在线程变量中做标记
        for (DateRange dateRange:dateRanges) {
            if (end.getTime() >= dateRange.getStartDate().getTime()
                    && end.getTime() <= dateRange.getEndDate().getTime() ) {
                // The flag is set only if the thread-local already holds a value, so a caller must
                // initialize it to receive the mark.
                if ( TripReimburseBill.objectThreadLocal.get() != null){
                    TripReimburseBill.objectThreadLocal.set(true);
                }
            }
        }

        // 补助特判，补偿天数
        if(companyId == null || expenseitem == null){
            return BigDecimal.ZERO;
        }
        // Only subsidy items receive compensation here.
        if(!StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(), expenseitem.getString("attribute"))){
            return BigDecimal.ZERO;
        }
        delay = getDelayDay(companyId);
        for (DateRange dateRange:dateRanges) {
            if (end.getTime() >= dateRange.getStartDate().getTime()
                    && end.getTime() <= dateRange.getEndDate().getTime()) {
                // Range bounds are midnight, so an end later than 00:00 on a range's last day does
                // not match.
                return delay;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Compensation used by getHighSeasonDays. For the first range the trip touches, it returns one
     * day, or the subsidy parameter from getDelayDay for subsidy items, but only when begin or end
     * falls in that range and the overlap span exceeds one day; otherwise it returns zero. Before
     * that, it flags the thread-local like the end-date overload.
     */
    private static BigDecimal compensateDayCount(Long companyId, DynamicObject expenseitem, int year, Date begin, Date end,
                                                 List<DateRange> leapDateRange, List<DateRange> commDateRange, boolean isOpenTripDateControl) {
        BigDecimal delay = BigDecimal.ZERO;
        List<DateRange>  dateRanges = isLeapYear(year)?leapDateRange:commDateRange;
        dateRanges.stream().forEach(record -> record.incrementToDesYear(year));
        // 结束时间落在日期区间内时，在线程变量中做标记
        for (DateRange dateRange:dateRanges) {
            if (end.getTime() >= dateRange.getStartDate().getTime()
                    && end.getTime() <= dateRange.getEndDate().getTime() ) {
                if ( TripReimburseBill.objectThreadLocal.get() != null){
                    TripReimburseBill.objectThreadLocal.set(true);
                }
            }
        }

        // 计算补偿天数
        Long oneDayM = 24 * 60 * 60 * 1000L;
        // 年月日格式化
        Date begins = TripCommonUtil.timeStamp2Date(String.valueOf(begin.getTime()), "yyyy-MM-dd");
        // Both ends are truncated to dates; endTime is then extended to the last millisecond of
        // the end day.
        Date ends = TripCommonUtil.timeStamp2Date(String.valueOf(end.getTime()), "yyyy-MM-dd");
        Long diff = 0L;
        long beginTime = begins.getTime();
        long endTime = ends.getTime() + oneDayM - 1;
        boolean subsidy = null != expenseitem
                && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(), expenseitem.getString("attribute"));
        // Without a company the subsidy value is zero, so subsidy rows get no compensation.
        BigDecimal delayFromSysParam = (companyId == null) ? BigDecimal.ZERO : getDelayDay(companyId);
        for (DateRange dateRange: dateRanges) {
            long rangeStartTime = dateRange.getStartDate().getTime();
            long rangeEndTime = dateRange.getEndDate().getTime() + oneDayM - 1 ;
            // The trip starts in the range and runs past it; diff is the span from begin to the
            // range end. Neither delay nor diff is reset between ranges, so branches that leave
            // them untouched keep the values of an earlier range, or zero.
            if (beginTime > rangeStartTime && endTime > rangeEndTime && beginTime <= rangeEndTime) {
                //扣除年末补偿天数
                diff = rangeEndTime - beginTime;
                delay = BigDecimal.ONE;
                if(subsidy){
                    //扣除年末补偿天数 补助特殊
                    delay = delayFromSysParam;
                }
            } else if (beginTime > rangeStartTime && endTime == rangeEndTime && beginTime <= rangeEndTime) {
                //扣除年末补偿天数
                diff = rangeEndTime - beginTime;
                if(subsidy){
                    //扣除年末补偿天数 补助特殊
                    delay = delayFromSysParam;
                }
            } else if (beginTime <= rangeStartTime && endTime >= rangeEndTime) {
                //扣除年初补偿天数
                diff = rangeEndTime - rangeStartTime;
                // Covering a whole range yields one day. A subsidy item gets the parameter only
                // when the trip starts on the range's first day or ends on its last day.
                delay = BigDecimal.ONE;//如果在一年内则不能补偿两天
                if(subsidy && (beginTime == rangeStartTime || endTime == rangeEndTime)){
                    //扣除年初年末补偿天数 补助特殊
                    delay = delayFromSysParam;
                }
            } else if (beginTime <= rangeStartTime && endTime < rangeEndTime && rangeStartTime <= endTime){
                //扣除年初补偿天数
                diff = endTime - rangeStartTime;
                if(subsidy){
                    //扣除年初补偿天数 补助特殊
                    delay = delayFromSysParam;
                }
            } else if (beginTime > rangeStartTime && endTime < rangeEndTime) {
                diff = endTime - beginTime;
                if(subsidy){
                    //补助特殊
                    delay = delayFromSysParam;
                }
            } else if (endTime < rangeStartTime) {
                // Sorted ranges let the loop stop at the first range that starts after the trip.
                break;
            }

            // E.g. non-subsidy trip Jul 10–Aug 5 against Jul 1–Jul 31: diff is almost 22 days and
            // Jul 10 lies in the range, so 1 is returned. For a trip Jul 31–Aug 5, diff is one
            // millisecond short of a day, so nothing is returned and the loop continues.
            if (((begin.getTime() >= dateRange.getStartDate().getTime() && begin.getTime() <= dateRange.getEndDate().getTime())
                    || (ends.getTime() >= dateRange.getStartDate().getTime() && ends.getTime() <= dateRange.getEndDate().getTime()))
                    && (diff > oneDayM)) {
                // 开始或结束日期落在区间内且跨度超过一天时返回补偿天数
                return delay;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * 日期区间
     */
    private static class DateRange {

        /**
         * Absolute dates at midnight; incrementToDesYear rewrites them in place.
         */
        private Date startDate;
        private Date endDate;

        public Date getStartDate() {
            return startDate;
        }
        public Date getEndDate() {
            return endDate;
        }
        /**
         * 按给定年份生成区间的起止时间，非闰年的2月29日按2月28日处理
         * @param year
         * @param startMonth
         * @param startDay
         * @param endMonth
         * @param endDay
         * @throws ParseException
         */
        public DateRange(String year, String startMonth, String startDay, String endMonth, String endDay) throws ParseException {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // 如果不是闰年，自动修复2月份单独处理一次
            if(!isLeapYear(Integer.parseInt(year))){
                if(StringUtils.equals(startMonth,"2") && StringUtils.equals(startDay,"29")){
                    startDay = "28";
                }
                if(StringUtils.equals(endMonth,"2") && StringUtils.equals(endDay,"29")){
                    endDay = "28";
                }
            }
            // SimpleDateFormat accepts unpadded months and days, such as "2021-7-1".
            startDate = format.parse(year + "-" + startMonth + "-" + startDay);
            endDate = format.parse(year + "-" + endMonth + "-" + endDay);
        }
        /**
         * 将此区间自动转化为对应年的日期
         * @param desYear 目标年份
         */
        public void incrementToDesYear(int desYear){
            Calendar calendar = Calendar.getInstance();
            //获取开始时间，重新计算年份
            calendar.setTime(startDate);
            // Calendar.add shifts by the year difference and clamps Feb 29 to Feb 28 when the
            // target year is not leap.
            calendar.add(Calendar.YEAR,desYear - calendar.get(Calendar.YEAR));
            startDate = calendar.getTime();
            //获取结束时间，重新计算年份
            calendar.setTime(endDate);
            calendar.add(Calendar.YEAR,desYear - calendar.get(Calendar.YEAR));
            endDate = calendar.getTime();
        }
    }


    private static Long calcDays(long startDate, long endDate) {
        Long dayCount = 0L;
        Long oneDayM = 24 * 60 * 60 * 1000L;
        Long diff = endDate - startDate;
        // Identical instants count as zero days.
        if (diff == 0) {
            return dayCount;
        }
        // Any positive span of at most one day counts as one day.
        if (diff <= oneDayM) {
            return 1L;
        }
        Date start = TripCommonUtil.timeStamp2Date(String.valueOf(startDate),"yyyy-MM-dd");
        Date end = TripCommonUtil.timeStamp2Date(String.valueOf(endDate),"yyyy-MM-dd");
        // Longer spans count whole days between the two truncated dates, e.g. Jul 1 00:00 to Jul 3
        // end of day gives 2.
        dayCount = (end.getTime() - start.getTime()) / oneDayM;
        return dayCount;
    }
    private static List<DateRange> getDateRangeByTripArea(DynamicObject tripArea, boolean isLeapYear) {

        // Loads only the date entry fields of the area with the same primary key, through the
        // cache.
        final DynamicObject tripAreaDy = BusinessDataServiceHelper.loadSingleFromCache("er_triparea",
                "dateentry.startmonth,dateentry.startday,dateentry.endmonth,dateentry.endday,"
                , new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(tripArea))});
        DynamicObjectCollection dateEntry = tripAreaDy.getDynamicObjectCollection("dateentry");

        List<DateRange> dateRangeList = new ArrayList<>();
        // 2020 is a leap year and 2021 is not, which lets the DateRange constructor clamp Feb 29
        // only for the common list.
        String year = isLeapYear ? "2020" : "2021";

        for (int i = 0; i < dateEntry.size(); i++) {
            DynamicObject record = dateEntry.get(i);
            try {
                String startMonth = record.getString("startmonth");
                String startDay = record.getString("startday");
                String endMonth = record.getString("endmonth");
                String endDay = record.getString("endday");
                dateRangeList.add(new DateRange(year, startMonth, startDay, endMonth, endDay));
            } catch (ParseException exception) {
                StringWriter out = new StringWriter();
                exception.printStackTrace(new PrintWriter(out, true));
                String errMsg = out.toString();
                logger.error(errMsg);
            }
        }
        Comparator<DateRange> rangeCompar = new Comparator<DateRange>() {
            @Override
            public int compare(DateRange o1, DateRange o2) {
                return o1.startDate.compareTo(o2.startDate);
            }
        };
        // Sorting by start date is what allows both calculators to stop at the first range that
        // starts after the trip.
        dateRangeList.sort(rangeCompar);
        return dateRangeList;
    }
    private static boolean isLeapYear(int year){
        // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
        return year % 4 == 0 &&  (year % 100 != 0 || year % 400 == 0);
    }

    /*************************************************日数计算逻辑结束****************************************************/
}

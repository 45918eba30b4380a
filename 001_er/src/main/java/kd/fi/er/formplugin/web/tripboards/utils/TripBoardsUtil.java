/*
 * Helpers for the trip finance board: they find which organizations the current user may see,
 * format amounts and period-over-period rates for display, and split date spans into ranges for
 * charts. setKeyFiguresToPageCache and getHasPermOrgResult ask the permission service for orgs.
 * query loads their org-structure rows, getRootOgrId picks the shallowest one, and buildOrgTree
 * expands ids to their descendants. Amounts pass through numberFormatter, digitalProcess and
 * formatDecimal, and amountUnitConvert decides whether a whole series should switch to
 * ten-thousand units. Date helpers convert between java.time and Date in the system zone and build
 * DateRange lists, and getPairs reads the map that createParamMap builds.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.service.OrgTreeService;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers only; results go back through return values or into the page cache and maps the
 * caller passes in.
 */
public class TripBoardsUtil {


    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(TripBoardsUtil.class);

    /**
     * 分隔符
     */
    public static final String DELIMITER = "_";

    public static final BigDecimal MILLION = new BigDecimal("1000000");
    public static final BigDecimal TEN_MILLION = new BigDecimal("10000000");

    /**
     * Value 10000, used as numberFormatter's divisor, so converted amounts are counted in
     * ten-thousands.
     */
    public static final BigDecimal ONE_HUNDRED_THOUSAND = new BigDecimal("10000");
    /**
     * Value 100000: amounts strictly above it take the ten-thousand unit in numberFormatter,
     * getAmountUnit and amountUnitConvert.
     */
    public static final BigDecimal TEN_HUNDRED_THOUSAND = new BigDecimal("100000");
    /**
     * Unit tags returned by getAmountUnit; amountUnitConvert counts every amount not tagged YUAN.
     */
    public static final String TEN_THOUSAND = "tenThousand";
    public static final String YUAN = "yuan";


    /**
     * The underscore has no special regex meaning, so this splits on the literal character;
     * getRootOgrId uses the segment count of a full org name as its depth.
     */
    public static String[] splitByDelimiter(String str) {
        return StringUtils.isEmpty(str) ? "".split(DELIMITER) : str.split(DELIMITER);
    }

    /**
     * Stores two page-cache entries: "root", the id of the top org the user can see, and
     * "hasPermOrgs", the permitted org ids joined with '#'. With all-org permission the root comes
     * from OrgUnitServiceHelper; otherwise it is the shallowest permitted org found in the
     * org-structure rows.
     */
    public static void setKeyFiguresToPageCache(IPageCache pageCache) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("em").getId();
        String entityNum = "er_trip_boards_finance";
        String permItemId = "47150e89000000ac";
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
        List<Long> hasPermOrgs = permOrgRs.getHasPermOrgs();

        if (permOrgRs.hasAllOrgPerm()){
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            pageCache.put("root", String.valueOf(rootOrgId));
        }else {
            // Ids are loaded in batches of 200 so each "in" filter stays bounded, and the results
            // are merged into one map before the root is chosen.
            int tmpSize = 200;
            Map<Object, DynamicObject> allOrgMap = Maps.newHashMapWithExpectedSize(hasPermOrgs.size());
            if (hasPermOrgs.size() > tmpSize) {
                List<List<Long>> partition = Lists.partition(hasPermOrgs, tmpSize);
                for (List<Long> orgIds : partition) {
                    allOrgMap.putAll(TripBoardsUtil.query(orgIds));
                }
                // If no row matches, getRootOgrId returns -1, and that value is what gets cached.
                pageCache.put("root", String.valueOf(TripBoardsUtil.getRootOgrId(allOrgMap)));
            } else {
                allOrgMap = TripBoardsUtil.query(hasPermOrgs);
                pageCache.put("root", String.valueOf(TripBoardsUtil.getRootOgrId(allOrgMap)));
            }
        }

        // Written in both branches, so even with all-org permission the cache holds whatever list
        // the service returned.
        pageCache.put("hasPermOrgs", StringUtils.join(hasPermOrgs, "#"));

    }

    /**
     * Merges the permitted orgs under view types "10", "01" and "12" into one list. The second and
     * third lists are appended to the list returned for "10", so an org present in several results
     * appears several times; nothing removes duplicates.
     */
    public static List<Long> getHasPermOrgResult(){
        long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("em").getId();
        String entityNum = "er_trip_boards_finance";
        String permItemId = "47150e89000000ac";
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, entityNum, permItemId, Boolean.TRUE);
        HasPermOrgResult adminHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "01", appId, entityNum, permItemId, Boolean.TRUE);
        HasPermOrgResult sccHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", appId, entityNum, permItemId, Boolean.TRUE);
        List<Long> allHasPermOrgs = allPermOrgs.getHasPermOrgs();
        allHasPermOrgs.addAll(adminHasPermOrgs.getHasPermOrgs());
        allHasPermOrgs.addAll(sccHasPermOrgs.getHasPermOrgs());
        return allHasPermOrgs;
    }

    public static Map<Object, DynamicObject> query(List<Long> orgIds) {
        // Parses to 1, 12 and 10, the numeric forms of the view codes used in getHasPermOrgResult;
        // an org with rows in several views yields several entries.
        List<Integer> viewType = Arrays.asList( Integer.parseInt("01"),  Integer.parseInt("12"),Integer.parseInt("10"));
        return BusinessDataServiceHelper.loadFromCache("bos_org_structure",
                "fullname,org",
                new QFilter[]{
                        new QFilter("org", "in", orgIds),
                        new QFilter("view", "in", viewType)
                });
    }

    /**
     * Treats the number of underscore-separated segments in fullname as depth and returns the org
     * of the first entry with the fewest segments; later ties don't replace it because the test is
     * strict. An empty map returns -1, and a row whose org pk is null yields 0. Example: names "A"
     * and "A_B" give lengths 1 and 2, so A's org wins.
     */
    public static long getRootOgrId(Map<Object, DynamicObject> orgMap) {
        int minLength = Integer.MAX_VALUE;
        long orgId = -1L;
        Set<Map.Entry<Object, DynamicObject>> entries = orgMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            DynamicObject org = entry.getValue();
            String fullname = org.getString("fullname");
            Long id = ErCommonUtils.getPk(org.get("org"));
            int oldLen = splitByDelimiter(fullname).length;
            if (oldLen < minLength) {
                minLength = oldLen;
                orgId = id == null ? 0L : id;
            }
        }
        return orgId;
    }

    /**
     * Rounds half-up to two places and treats a zero result as no value: 1.235 gives 1.24, while
     * 0.004 rounds to 0.00 and returns null. The argument's toString must be numeric, or the
     * BigDecimal constructor throws NumberFormatException.
     */
    public static BigDecimal digitalProcess(Object digital) {
        if (digital == null) {
            return null;
        }
        BigDecimal bigDecimal = new BigDecimal(digital.toString());
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
        if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        return bigDecimal;
    }


    /**
     * True when either argument is the "-" placeholder that formatDecimal(Map) writes for missing
     * figures.
     */
    public static Boolean isCrossBar(Object compareObject, Object object) {
        if (!"-".equals(compareObject) && !"-".equals(object)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Relative change (data - compareData) / compareData, rounded half-up to four places: compare
     * 200 and data 150 give -0.2500. compareData must be non-null and non-zero, or the divide
     * throws; dealRateResult checks this first.
     */
    public static BigDecimal getRate(Object compareData, Object data) {

        BigDecimal compareDecimal = new BigDecimal(compareData.toString());
        BigDecimal bigDecimal = new BigDecimal(data.toString());

        BigDecimal subtract = bigDecimal.subtract(compareDecimal);
        return subtract.divide(compareDecimal, 4, RoundingMode.HALF_UP);
    }

    /**
     * Writes three entries. rateKey gets the absolute percentage text or "-", arrowKey gets "up",
     * "down", "eq" or the string "null", and rateKey + "_font" gets a style string. isCrossBar
     * runs before isZeroOrNull so that a "-" is never handed to the BigDecimal constructor, which
     * would reject it.
     */
    public static void dealRateResult(Map<String, Object> resultMap, Object compareObject, Object object, String arrowKey, String rateKey) {
        if (TripBoardsUtil.isCrossBar(compareObject, object) || TripBoardsUtil.isZeroOrNull(compareObject) || Objects.isNull(object)) {
            resultMap.put(rateKey, "-");
            resultMap.put(arrowKey, "null");
            // The no-data case uses the same style literal as the equal case below.
            resultMap.put(rateKey + "_font", "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMDA7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=");
        } else {
            // 计算同环比率
            BigDecimal rate = TripBoardsUtil.getRate(compareObject, object);
            // A negative rate means the current value fell below the comparison value; each
            // direction gets its own style literal.
            if (rate.compareTo(BigDecimal.ZERO) < 0) {
                resultMap.put(arrowKey, "down");
                resultMap.put(rateKey + "_font", "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMEI5Mjg7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=");
            } else if (rate.compareTo(BigDecimal.ZERO) > 0) {
                resultMap.put(arrowKey, "up");
                resultMap.put(rateKey + "_font", "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiNGRjUyNTI7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=");
            } else {
                resultMap.put(arrowKey, "eq");
                resultMap.put(rateKey + "_font", "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMDA7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=");
            }
            // Example: rate -0.2500 becomes 25.00 after abs and scaling, then "25.00%"; only
            // arrowKey carries the sign. A rate of 12.3456 gives "1,234.56%".
            resultMap.put(rateKey, TripBoardsUtil.formatDecimal(rate.abs().multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP)) + "%");
        }
    }

    /**
     * Null or any numeric zero, such as 0 or 0.00, counts as true; a non-numeric string throws
     * instead.
     */
    private static boolean isZeroOrNull(Object compareObject) {
        if (compareObject == null) {
            return Boolean.TRUE;
        }
        BigDecimal compareDecimal = new BigDecimal(compareObject.toString());
        if (compareDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Converts each BigDecimal value in place to display text and replaces null values with "-";
     * other types stay as they are. Amounts above 100000 become ten-thousand units first:
     * 1234567.891 gives "123.46", and 5000 gives "5,000.00". A value that rounds to zero comes
     * back from digitalProcess as null and ends up as "0.00", not "-".
     */
    public static void formatDecimal(Map<String, Object> resultMap) {
        for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof BigDecimal) {
                BigDecimal newValue = (BigDecimal) value;
                newValue = TripBoardsUtil.digitalProcess(numberFormatter(newValue));
                resultMap.put(entry.getKey(), TripBoardsUtil.formatDecimal(newValue));
            } else if (value == null) {
                resultMap.put(entry.getKey(), "-");
            }
        }
    }

    /**
     * Groups with commas and always shows two decimals; null is shown as "0.00". DecimalFormat
     * rounds HALF_EVEN by default, but every caller here passes values already scaled to two
     * places.
     */
    public static String formatDecimal(BigDecimal value) {
        if (value == null) {
            value = BigDecimal.ZERO;
        }
        DecimalFormat format = new DecimalFormat("#,##0.00");
        return format.format(value);
    }

    /**
     * Converts only when the value is above the threshold.
     */
    public static BigDecimal numberFormatter(BigDecimal number) {
        return numberFormatter(number, Boolean.FALSE);
    }

    /**
     * 大于十万或强制转换时，将单位为元的数字转换为以万为单位
     *
     * @param number 元格式数字
     * @return 转换后的数字, e.g. 1200000.00 转换为 120.00
     */
    public static BigDecimal numberFormatter(BigDecimal number, Boolean compulsionConvert) {
        // The threshold is strict: exactly 100000 stays in yuan, while 100000.01 becomes 10.00.
        // number must be non-null, and compulsionConvert must not be a null Boolean, since it is
        // unboxed.
        if (TEN_HUNDRED_THOUSAND.compareTo(number) < 0 || compulsionConvert) {
            number = number.divide(ONE_HUNDRED_THOUSAND, 2, RoundingMode.HALF_UP);
        }
        return number;
    }


    /**
     * 大于十万时单位为万，否则为元
     */
    public static String getAmountUnit(BigDecimal number) {
        // Null counts as YUAN; the test uses the same strict threshold as numberFormatter, so the
        // unit label matches the converted value.
        return number != null && TEN_HUNDRED_THOUSAND.compareTo(number) < 0 ? TEN_THOUSAND : YUAN;
    }


    /**
     * Decides whether a whole series should be shown in ten-thousand units. True when more than
     * half of the amounts exceed 100000, with integer halving: for 5 amounts, 5 / 2 = 2, so three
     * are needed. Otherwise both the population standard deviation and the spread between the two
     * values from calculateQuartiles must reach 100000. A null or empty list returns false, which
     * also keeps calculateQuartiles from indexing an empty list.
     */
    public static Boolean amountUnitConvert(List<BigDecimal> amountList) {
        if (amountList == null || amountList.isEmpty()) {
            return Boolean.FALSE;
        }
        long tenThousandCount = amountList.stream()
                .filter(amount -> !YUAN.equals(TripBoardsUtil.getAmountUnit(amount)))
                .count();

        if (tenThousandCount > amountList.size() / 2) {
            return true;
        }
        double standardDeviation = TripBoardsUtil.calculateStandardDeviation(amountList);
        double[] quartiles = TripBoardsUtil.calculateQuartiles(amountList);
        return BigDecimal.valueOf(standardDeviation).compareTo(TEN_HUNDRED_THOUSAND) >= 0 &&
                BigDecimal.valueOf(quartiles[1] - quartiles[0]).compareTo(TEN_HUNDRED_THOUSAND) >= 0;
    }

    /**
     * Uses the population formula (divides by n, not n - 1) in double precision; an empty list
     * gives 0. Example: 1 and 3 have mean 2 and variance 1, so the result is 1.0.
     */
    public static double calculateStandardDeviation(List<BigDecimal> amounts) {
        double mean = amounts.stream().mapToDouble(BigDecimal::doubleValue).average().orElse(0);
        double variance = amounts.stream()
                .mapToDouble(val -> Math.pow(val.doubleValue() - mean, 2))
                .average().orElse(0);
        return Math.sqrt(variance);
    }

    /**
     * Picks the sorted elements at indexes n / 4 and 3n / 4, without interpolation; for 8 values
     * these are the 3rd and 7th smallest. The list must be non-empty, or get throws
     * IndexOutOfBoundsException.
     */
    public static double[] calculateQuartiles(List<BigDecimal> amounts) {
        List<Double> sortedAmounts = amounts.stream()
                .map(BigDecimal::doubleValue)
                .sorted()
                .collect(Collectors.toList());
        int n = sortedAmounts.size();
        double q1 = sortedAmounts.get(n / 4);
        double q3 = sortedAmounts.get(3 * n / 4);
        return new double[]{q1, q3};
    }


    /**
     * 根据组织过滤数据.
     *
     * @param filterData 过滤数据
     * @param finalOrgIds   组织id集合
     * @return 过滤后的数据
     */
    public static List<DynamicObject> orgFilterFun(List<DynamicObject> filterData, Set<Long> finalOrgIds) {
        // A row passes if expcommitcomnum or expcommitdepnum is non-null and contained in
        // finalOrgIds. The result is a new list in the input's order; the argument list itself is
        // not modified.
        filterData = filterData.parallelStream()
                .filter(obj -> (obj.get("expcommitcomnum") != null && finalOrgIds.contains(obj.getLong("expcommitcomnum")))
                        || (obj.get("expcommitdepnum") != null && finalOrgIds.contains(obj.getLong("expcommitdepnum"))))
                .collect(Collectors.toList());
        return filterData;
    }

    /**
     * 行程总金额
     *
     * @param dataList 行程维度
     * @return 订单总金额
     */
    @SafeVarargs
    public static double getTotalamount(List<DynamicObject>... dataList) {
        // Adds up totalamount across all given lists as doubles, skipping rows where it is null or
        // compares equal to ConvertUtil.getOrderAmountInit(). compareTo ignores scale, so the skip
        // works whatever the decimal scale. Passing no lists gives 0.0.
        double all = 0.0d;
        for (List<DynamicObject> dynamicObjects : dataList) {
            all = Double.sum(dynamicObjects.parallelStream()
                    .filter(obj -> obj.get("totalamount") != null && obj.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get("totalamount").toString()))
                    .summaryStatistics().getSum(), all);
        }
        return all;
    }

    /**
     * Null gives the current instant rather than null; otherwise the result is midnight of the
     * date in the JVM default zone.
     */
    public static Date converLocalDataToDate(LocalDate date) {
        return date == null ? new Date() : Date.from(date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Null gives today; every conversion here uses the JVM default zone, so round trips agree only
     * while that zone stays the same.
     */
    public static LocalDate convertDateToLocalDate(Date date) {
        return date == null ? LocalDate.now() : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Null gives the current instant; otherwise the local time is read in the JVM default zone.
     */
    public static Date convertLocalDateTimeToDate(LocalDateTime dateTime) {
        return dateTime == null ? new Date() : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Null gives the current date-time rather than null.
     */
    public static LocalDateTime convertDateToLocalDateTime(Date date) {
        return date == null ? LocalDateTime.now() : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * Splits a span into calendar-month ranges: the first runs from startDate to its month end,
     * whole months follow, and the last is the month containing endDate through its last day.
     * endDate is moved to its month end first, so a start on the 15th of one month and an end
     * anywhere in the second month after it give three ranges. Each range carries its dates plus
     * start-of-day and end-of-day times, and LocalTime.MAX keeps its nanoseconds.
     */
    public static List<DateRange> getMonthlyDateRanges(LocalDate startDate, LocalDate endDate) {
        // 统一日期到月末
        endDate = endDate.withDayOfMonth(endDate.lengthOfMonth());

        // 快速校验有效性
        if (!startDate.isBefore(endDate)) {
            return new ArrayList<>();
        }

        List<DateRange> dateRanges = new ArrayList<>(16); // 预分配空间

        // 处理首月
        LocalDate firstEnd = startDate.withDayOfMonth(startDate.lengthOfMonth());
        // Added every time; when start and end share a month it is the only range, because
        // currentStart then lands after endDate.
        dateRanges.add(new DateRange(startDate, firstEnd,
                startDate.atTime(LocalTime.MIN),
                firstEnd.atTime(LocalTime.MAX)));

        // 处理中间整月
        LocalDate currentStart = firstEnd.plusDays(1);
        // Stops at the first day of endDate's month, which is left for the final range.
        while (currentStart.isBefore(endDate.withDayOfMonth(1))) {
            LocalDate currentEnd = currentStart.withDayOfMonth(currentStart.lengthOfMonth());
            dateRanges.add(new DateRange(currentStart, currentEnd,
                    currentStart.atTime(LocalTime.MIN),
                    currentEnd.atTime(LocalTime.MAX)));
            currentStart = currentEnd.plusDays(1);
        }

        // 处理末月（如果需要）
        if (currentStart.isBefore(endDate)) {
            // currentStart is the first of endDate's month here and endDate is that month's last
            // day, so this range covers the whole final month.
            dateRanges.add(new DateRange(currentStart, endDate,
                    currentStart.atTime(LocalTime.MIN),
                    endDate.atTime(LocalTime.MAX)));
        }

        return dateRanges;
    }

    /**
     * Builds a chart option map with empty legend data, series, grid and graphic, and isMerge set
     * to true.
     */
    public static Map<String, Object> getNullChartMap() {
        Map<String, Object> commandMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> legendMap = Maps.newHashMapWithExpectedSize(16);
        legendMap.put("data", new JSONArray());
        commandMap.put("legend", legendMap);
        commandMap.put("series", new JSONArray());
        commandMap.put("grid", new JSONObject());
        commandMap.put("isMerge", true);
        commandMap.put("graphic", new JSONArray());
        return commandMap;
    }

    /**
     * Both dates must be LocalDate values under "beginDate" and "endDate". The span is split into
     * 32 ranges, or 12 when it is under 32 days (totalDays ranges when under 12). Each range
     * lasts totalDays / count days, and the last runs to endDate. For 70 days, each range covers 2
     * days and the last absorbs the rest.
     */
    public static List<DateRange> getPairs(Map<String, Object> param) {
        // Both values are cast directly, so a missing key leads to a NullPointerException at
        // isBefore and a non-LocalDate value to a ClassCastException.
        LocalDate startDate = (LocalDate) param.get("beginDate");
        LocalDate endDate = (LocalDate) param.get("endDate");

        // 快速校验有效性
        if (!startDate.isBefore(endDate)) {
            return new ArrayList<>();
        }

        int timeDays = 32;

        // Counts days from startDate up to but not including endDate, so endDate is reached only
        // through the last range.
        long totalDays = ChronoUnit.DAYS.between(startDate, endDate);

        // 不足32天时分为12段
        timeDays = totalDays < timeDays ? (int) Math.min(12, totalDays) : timeDays;
        // Short spans: 5 days gives 5 one-day ranges, with the last covering the final two dates;
        // 20 days gives 12 ranges, 11 single days plus a last one of 10 dates.
        long averageDays = totalDays / timeDays;
        List<DateRange> pairs = new ArrayList<>(timeDays);
        LocalDate currentStartDate = startDate;

        for (int i = 0; i < timeDays; i++) {
            // averageDays - 1 makes each range include both of its end dates; the last range
            // ignores it and ends at endDate.
            LocalDate currentEnd = (i == timeDays - 1) ? endDate : currentStartDate.plusDays(averageDays - 1);
            // withNano(0) trims LocalTime.MAX to 23:59:59, unlike the times in
            // getMonthlyDateRanges.
            pairs.add(new DateRange(
                    currentStartDate,
                    currentEnd,
                    currentStartDate.atTime(LocalTime.MIN).withNano(0),
                    currentEnd.atTime(LocalTime.MAX).withNano(0)));
            currentStartDate = currentEnd.plusDays(1);
        }
        return pairs;
    }

    /**
     * Builds the map that getPairs reads. ConcurrentHashMap rejects null values, so a null date or
     * context throws NullPointerException here.
     */
    public static Map<String, Object> createParamMap(LocalDate beginDate, LocalDate endDate, RequestContext context) {
        Map<String, Object> param = new ConcurrentHashMap<>(4);
        param.put("beginDate", beginDate);
        param.put("endDate", endDate);
        param.put("context", context);
        return param;
    }


    /**
     * Runs the bos_org name query on the ER_TRIP_TASK pool and blocks until it returns. Any
     * failure, including interruption or a toMap error from a duplicate id or a null name, returns
     * an empty map instead of propagating.
     */
    public static Map<Long, String> getOrganizationInfo(List<Long> orgIdList) {
        Future<DynamicObjectCollection> future = ThreadService.submit(() -> QueryServiceHelper.query("bos_org", "name,id", new QFilter[]{new QFilter("id", "in", orgIdList)}), TaskType.ER_TRIP_TASK);
        try {
            DynamicObjectCollection orgs = future.get();
            return orgs.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("name")));
        } catch (Exception ex) {
            return new HashMap<>();
        }
    }

    /**
     * Lists each month from startDate's month through endDate's month inclusive, formatted with
     * pattern; a start late in one month and an end early two months later give three entries.
     * Returns an empty list when startDate's month comes after endDate's.
     */
    public static List<String> getMonthsBetweenDates(LocalDate startDate, LocalDate endDate, String pattern) {
        List<String> months = new ArrayList<>(16);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        LocalDate current = startDate.withDayOfMonth(1); // 将日期设置到当月的第一天
        while (current.isBefore(endDate.withDayOfMonth(1).plusMonths(1))) { // 包括结束月份
            months.add(current.format(formatter));
            current = current.plusMonths(1); // 移动到下个月
        }
        return months;
    }

    /**
     * Returns defaultValue when the object is null, lacks the property, holds null or an empty
     * string, or when converter throws; otherwise converter gets the value's toString. Example:
     * with Long::valueOf, "12" gives 12L and "abc" gives the default.
     */
    public static <T> T getValue(DynamicObject jsonObject, String fieldName, T defaultValue, Function<String, T> converter) {
        // 校验JSON对象是否为空
        if (Objects.isNull(jsonObject)) {
            return defaultValue;
        }

        // 检查是否包含指定的字段
        if (!jsonObject.containsProperty(fieldName)) {
            return defaultValue;
        }

        // 尝试获取字段的原始值
        Object fieldValue = jsonObject.get(fieldName);

        // 校验字段值是否为空或空字符串
        if (Objects.isNull(fieldValue) || StringUtils.isEmpty(fieldValue.toString())) {
            return defaultValue;
        }

        // 使用函数式接口处理不同类型的字段值转换
        try {
            return converter.apply(fieldValue.toString());
        } catch (Exception e) {
            // 捕获异常，返回默认值
            return defaultValue;
        }
    }

    /**
     * 判断索引是否合法
     *
     * @param array 数组
     * @param index 索引
     * @return 是否合法
     */
    public static boolean isIndexValid(Object[] array, int index) {
        // array must be non-null; negative indexes and indexes past the end both give false.
        return index >= 0 && index < array.length;
    }

    /**
     * Returns each permitted id together with all its descendants from OrgTreeService, with the
     * set removing duplicates. Each loop pass adds the id itself, so the fallback to the request
     * context's org applies only when hasPermIds is empty.
     */
    public static Set<Long> buildOrgTree(List<Long> hasPermIds) {
        Set<Long> childIdSet = Sets.newHashSetWithExpectedSize(hasPermIds.size());
        List<Long> allChildIds;
        for (Long hasPermId : hasPermIds) {
            allChildIds = OrgTreeService.getAllChildIds(hasPermId);
            childIdSet.add(hasPermId);
            if (allChildIds.isEmpty()) {
                continue;
            }
            childIdSet.addAll(allChildIds);
        }
        if (CollectionUtils.isEmpty(childIdSet)){
            childIdSet.add(RequestContext.get().getOrgId());
        }
        return childIdSet;
    }

    /**
     * Concatenates user id and page id as a string: user 42 and page "p1" give "42p1", so the
     * prefix differs per user and page.
     */
    public static String returnCommonCacheFix(IPageCache pageCache) {
        return RequestContext.get().getCurrUserId() + pageCache.getPageId();
    }

    /**
     * Looks for any character from U+4E00 to U+9FA5, the CJK Unified Ideographs block; null and
     * empty strings give false.
     */
    public static boolean containsChinese(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        return str.matches(".*[\\u4e00-\\u9fa5].*");
    }
}

/*
 * Static helpers for travel standard checks. They collect dimension numbers from a business item,
 * count trip, subsidy and peak season days between two Dates, and choose one standard currency
 * setting for a country. Every day count first converts its Dates with convertToLocalDateTime, so
 * results follow the JVM default time zone. getStdCurrencySet loads candidates from the cache and
 * keeps the first after sorting.
 */
package kd.fi.er.business.tripstd.v2.util;

import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅标准工具类
 */
public class TripStandControlUtils {
    /**
     * Collects the number of each fbasedataid in the tripentrydim rows of the matching
     * tripdimensionentity rows. A null attribute matches every row; any other value matches only
     * rows whose tripattribute equals it. Duplicates collapse. A null bizItem gives an immutable
     * empty set; any other input gives a new mutable set.
     */
    public static Set<String> collectDimension(DynamicObject bizItem, String attribute) {
        if (bizItem == null) {
            return Collections.emptySet();
        }
        DynamicObjectCollection tripDimensionEntity = bizItem.getDynamicObjectCollection("tripdimensionentity");
        Set<String> dimensions = Sets.newHashSetWithExpectedSize(8);
        for (int i = 0; i < tripDimensionEntity.size(); i++) {
            if (attribute == null || (attribute != null && tripDimensionEntity.get(i).getString("tripattribute").equals(attribute))) {
                DynamicObjectCollection collection = tripDimensionEntity.get(i).getDynamicObjectCollection("tripentrydim");
                collection.stream().forEach(v -> dimensions.add(v.getDynamicObject("fbasedataid").getString("number")));
            }
        }
        return dimensions;
    }

    /**
     * Takes the long value of CommonServiceHelper.calcDays, so any fractional part of its result
     * is dropped before widening to double.
     */
    public static double calculateTripDays(Date startDate, Date endDate) {
        return CommonServiceHelper.calcDays(startDate, endDate).longValue();
    }

    public static double calculateSubsidyDays(Date startDate, Date endDate, Long companyId) {
        // 将Date转换为LocalDateTime
        LocalDateTime startDateTime = convertToLocalDateTime(startDate);

        // 将Date转换为LocalDateTime
        LocalDateTime endDateTime = convertToLocalDateTime(endDate);

        if (startDateTime.isAfter(endDateTime)) {
            return 0;
        }

        LocalDate startLocalDate = startDateTime.toLocalDate();
        LocalDate endLocalDate = endDateTime.toLocalDate();
        // 判断日期是否是整天
        if (startDateTime.toLocalTime().equals(LocalTime.MIN) && endDateTime.toLocalTime().equals(LocalTime.MIN)) {
            // Only when both times are exactly midnight are whole calendar days counted. The
            // company parameter then adds 1 for ADD_ONE_CONTROL, 0.5 for ADD_HALF_CONTROL, or
            // nothing for any other value. Example: 3 March 00:00 to 5 March 00:00 gives 2, or 3
            // with ADD_ONE_CONTROL.
            int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
            // 使用ChronoUnit计算两个日期之间的天数
            long tripDays = ChronoUnit.DAYS.between(startLocalDate, endLocalDate);
            if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
                return tripDays + 1;
            } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
                return tripDays + 0.5;
            }
            return tripDays;
        }

        // On the same calendar day, whole hours are truncated. 09:00 to 16:59 is 7 hours and gives
        // 0.5, while 09:00 to 17:00 gives 1.
        boolean sameDay = startLocalDate.isEqual(endLocalDate);
        if (sameDay) {
            // 判断是否超过8小时
            long hours = ChronoUnit.HOURS.between(startDateTime, endDateTime);
            return (hours >= 8) ? 1.0 : 0.5;
        } else {
            // On different days, the start day counts 1 if the trip starts before noon, else 0.5.
            // The end day counts 1 if it ends after noon, else 0.5, so an end at exactly 12:00 is
            // half. Example: 10:00 on 3 March to 12:00 on 5 March gives 1 + 0.5 + 1 = 2.5.
            double totalDays = 0;
            LocalTime noon = LocalTime.NOON;
            if (startDateTime.toLocalTime().isBefore(noon)) {
                totalDays += 1;
            } else {
                totalDays += 0.5;
            }

            if (endDateTime.toLocalTime().isAfter(noon)) {
                totalDays += 1;
            } else {
                totalDays += 0.5;
            }

            // Adds each full day strictly between the two dates. Adjacent dates add 0 because
            // plusDays(1) already equals the end date.
            totalDays += ChronoUnit.DAYS.between(startLocalDate.plusDays(1), endLocalDate);

            return totalDays;
        }
    }

    /**
     * Splits the trip into calendar years and intersects each part with that year's peak window.
     * A part that goes on into the next year ends on 1 January, so its night of 31 December counts.
     * parseInt throws on non-numeric parts. LocalDate.of throws on an impossible date, such as 29
     * February in a non-leap year.
     */
    public static int calculatePeakSeasonDays(Date startDate, Date endDate, String peakStartMonth,
                                              String peakStartDay, String peakEndMonth, String peakEndDay) {
        LocalDateTime startDateTime = convertToLocalDateTime(startDate);

        LocalDateTime endDateTime = convertToLocalDateTime(endDate);
        LocalDate startLocalDate = startDateTime.toLocalDate();
        LocalDate endLocalDate = endDateTime.toLocalDate();

        int totalPeakDays = 0;
        // 遍历出差期间内的每一年
        for (int curYear = startLocalDate.getYear(); curYear <= endLocalDate.getYear(); curYear++) {
            // 旺季的开始和结束日期
            LocalDate peakStart = LocalDate.of(curYear, Integer.parseInt(peakStartMonth), Integer.parseInt(peakStartDay));
            LocalDate peakEnd = LocalDate.of(curYear, Integer.parseInt(peakEndMonth), Integer.parseInt(peakEndDay));

            // 出差开始日期和结束日期
            LocalDate curStartDate = null;
            LocalDate curEndDate = null;

            if (curYear == startLocalDate.getYear()) {
                curStartDate = startLocalDate;
            } else {
                curStartDate = LocalDate.of(curYear, 1, 1);
            }

            if (curYear == endLocalDate.getYear()) {
                curEndDate = endLocalDate;
            } else {
                curEndDate = LocalDate.of(curYear + 1, 1, 1);
            }

            // Example with peak 12-20..12-31 and a trip from 28 December to 3 January of the next
            // year. The first part runs to 1 January, is clamped to 28 to 31 December, and gives 3
            // + 1 = 4. The second part, 1 to 3 January, ends before that year's peak and gives 0.
            totalPeakDays += calculatePeakSeasonDays(peakStart, peakEnd, curStartDate, curEndDate);
        }

        return totalPeakDays;
    }

    /**
     * If the peak window starts after it ends, the result is 0. Worked numbers with peak
     * 07-01..08-31: trip 07-10..07-20 gives 10, and trip 08-25..09-05 gives 6 + 1 = 7. Trip
     * 06-30..07-05 gives 4, the same as any trip that starts before the peak and ends 07-05.
     */
    private static long calculatePeakSeasonDays(LocalDate peakStartDate, LocalDate peakEndDate,
                                                LocalDate tripStartDate, LocalDate tripEndDate) {
        // 检查日期是否有效
        if (peakStartDate.isAfter(peakEndDate) || tripStartDate.isAfter(tripEndDate)) {
            return 0;
        }

        // 计算出差日期与旺季的交集
        boolean startDateInEffective = tripStartDate.isAfter(peakStartDate) || tripStartDate.isEqual(peakStartDate);
        // Takes the later of the two start dates, so a trip that begins before the peak is counted
        // from the peak start.
        LocalDate effectiveStartDate = startDateInEffective ? tripStartDate : peakStartDate;

        boolean endDateAfterEffective = tripEndDate.isAfter(peakEndDate);
        LocalDate effectiveEndDate = endDateAfterEffective ? peakEndDate : tripEndDate;

        // 计算交集的天数
        if (effectiveStartDate.isBefore(effectiveEndDate) || effectiveStartDate.isEqual(effectiveEndDate)) {
            // DAYS.between counts nights. The last peak day is added only when the trip runs past
            // the peak end, so a trip ending inside the peak does not get its end day.
            long between = ChronoUnit.DAYS.between(effectiveStartDate, effectiveEndDate);
            if (endDateAfterEffective) {
                between += 1;
            }

            return between;
        } else {
            // Reached when the trip ends before the peak starts or starts after the peak ends.
            return 0;
        }
    }

    /**
     * Date转换为LocalDateTime
     */
    public static LocalDateTime convertToLocalDateTime(Date date) {
        // A null Date throws NullPointerException here. The same instant can fall on a different
        // calendar day on a server in another zone.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /**
     * Loads enabled er_standardcurrency_set records for the country. When orgId is non-null and
     * the helper returns a filter, the org's base data filter narrows the query. Returns the first
     * record after sorting, or null when nothing matches.
     */
    public static DynamicObject getStdCurrencySet(Object countryId, Long orgId) {

        //默认条件：国家，启用状态
        QFilter qFilter = new QFilter("country", "=", countryId)
                .and("enable", "=", "1");

        //若传了编码为主体的条件，获取该主体基础资料过滤
        if (orgId != null) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_standardcurrency_set", orgId);
            if (baseDataFilter != null) {
                qFilter.and(baseDataFilter);
            }
        }
        Map<Object, DynamicObject> setMap = BusinessDataServiceHelper.loadFromCache("er_standardcurrency_set",
                "id, createorg, ctrlstrategy, modifytime, country, currency,applytoall, entry.expenseitem, entry.entrycurrency",
                new QFilter[]{qFilter});

        if (setMap == null || setMap.isEmpty()) {
            return null;
        }

        Collection<DynamicObject> configs = setMap.values();

        //先筛主体，再筛控制策略，再按更新时间筛
        return configs.stream().sorted((c1, c2) -> {
            // Sort keys in order: records created by orgId come first, then records whose
            // ctrlstrategy is "7", then the later modifytime first, with a null modifytime after
            // any dated record. A tie on one key falls through to the next.
            Long createOrg1 = ErCommonUtils.getPk(c1.getDynamicObject("createorg"));
            Long createOrg2 = ErCommonUtils.getPk(c2.getDynamicObject("createorg"));
            if (Objects.equals(createOrg1, orgId) && !Objects.equals(createOrg2, orgId))
                return -1;
            if (Objects.equals(createOrg2, orgId) && !Objects.equals(createOrg1, orgId))
                return 1;

            String ctlStrategy1 = c1.getString("ctrlstrategy");
            String ctlStrategy2 = c2.getString("ctrlstrategy");

            if (StringUtils.equals(ctlStrategy1, "7") && !StringUtils.equals(ctlStrategy2, "7"))
                return -1;

            if (StringUtils.equals(ctlStrategy2, "7") && !StringUtils.equals(ctlStrategy1, "7"))
                return 1;

            Date modifyDate1 = c1.getDate("modifytime");
            Date modifyDate2 = c2.getDate("modifytime");
            if (modifyDate2 == null && modifyDate1 == null) {
                return 0;
            } else if (modifyDate2 == null) {
                return -1;
            } else if (modifyDate1 == null) {
                return 1;
            }
            return modifyDate2.compareTo(modifyDate1);
        }).findFirst().orElse(null);
    }
}

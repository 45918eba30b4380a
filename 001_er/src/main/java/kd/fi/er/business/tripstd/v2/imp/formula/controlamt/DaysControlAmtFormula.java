/*
 * Computes the control amount for day-based trip expenses from the matched trip standards.
 * calcControlAmt picks a path by the expense item's attribute. Attribute 5 reads two company
 * system parameters and goes to a peak-season-aware max or sum mode. Any other attribute goes to
 * the subsidy path, which can split the days into ladder ranges through calculateDaysPerRange.
 * getListenerFields exposes the entry fields that the amount depends on.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.controlamt;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.tripstd.v2.ITripControlAmtFormula;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class DaysControlAmtFormula implements ITripControlAmtFormula {
    /**
     * Entry field names returned by getListenerFields; the set is filled once in the constructor
     * and handed out as the same mutable set.
     */
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);

    public DaysControlAmtFormula() {
        fields.add("caldaycount");
        fields.add("highseasondaycount");
        fields.add("trip2travelerscount");
        fields.add("accstands");
    }

    @Override
    public Set<String> getListenerFields() {
        return fields;
    }

    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry, Collection<DynamicObject> tripStandInfos) {
        BigDecimal controlAmt = BigDecimal.ZERO;
        // Null or empty standards, or a missing expense item below, give zero.
        if (tripStandInfos == null || tripStandInfos.size() <= 0) {
            return controlAmt;
        }
        //按费用项目属性区分计算方式
        DynamicObject tripexpenseitem = (DynamicObject) entry.getValueSafe("expenseitem");
        if (tripexpenseitem == null) {
            return controlAmt;
        }
        String attribute = tripexpenseitem.getString("attribute");
        if ("5".equals(attribute)) {
            long companyId = ErCommonUtils.getPk(entry.getValueSafe("company"));
            boolean enableHighSeasonTripStandard = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
            String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(companyId);
            //多人出差按最高标准控制
            if ("max".equals(mulTraStdCtrType)) {
                controlAmt = maxModeControAmt(enableHighSeasonTripStandard, entry, tripStandInfos);
            } else {
                //多人出差按累计控制
                controlAmt = sumModeControlAmt(enableHighSeasonTripStandard, entry, tripStandInfos);
            }
        } else {
            //差旅补助
            controlAmt = subsidyControlAmt(entry, tripStandInfos);
        }
        return controlAmt;
    }

    /**
     * Adds one amount per matched standard. A flat standard contributes standardamount times
     * caldaycount; a ladder standard splits caldaycount across its entry rows by endday and
     * multiplies each slice by that row's stepstandardamount.
     */
    private static BigDecimal subsidyControlAmt(DetailEntryDynamicObjectWrapper entry, Collection<DynamicObject> tripStandInfos) {
        BigDecimal controlAmt = BigDecimal.ZERO;
        if (tripStandInfos == null || tripStandInfos.size() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal caldayCount = (BigDecimal) entry.getValueSafe("caldaycount");
        for (DynamicObject tripStandInfo : tripStandInfos) {
            boolean laddersubsidy = tripStandInfo.getBoolean("isladdersubsidy");
            if (laddersubsidy) {
                DynamicObjectCollection entries = tripStandInfo.getDynamicObjectCollection("entryentity");
                if (!entries.isEmpty()) {
                    Iterator<DynamicObject> iterator = entries.iterator();
                    // endDays follows the row order of entryentity, and the iterator walks the
                    // same rows, so slice i pairs with row i.
                    List<BigDecimal> endDays = entries.stream().map(v -> v.getBigDecimal("endday")).collect(Collectors.toList());
                    List<BigDecimal> ranges = calculateDaysPerRange(caldayCount, endDays.toArray(new BigDecimal[endDays.size()]));
                    for (int i = 0; i < ranges.size(); i++) {
                        // Slices beyond the rows, such as days past the last endday, are priced at
                        // zero. Example: 10 days, enddays 3 and 7, step amounts 100 and 80 give
                        // slices 3, 4 and 3, and 3×100+4×80+3×0=620.
                        BigDecimal standardamount = iterator.hasNext() ? iterator.next().getBigDecimal("stepstandardamount") : BigDecimal.ZERO;
                        controlAmt = controlAmt.add(standardamount.multiply(ranges.get(i)));
                    }
                }
            } else {
                BigDecimal standardamount = tripStandInfo.getBigDecimal("standardamount");
                controlAmt = controlAmt.add(standardamount.multiply(caldayCount));
            }
        }
        return controlAmt;
    }

    /**
     * Splits caldayCount into consecutive slices whose widths are the gaps between successive
     * upper limits, starting from 0. A limit of 0 takes every remaining day. The loop stops once
     * no days remain, so the list can be shorter than the limits. Days left after the last limit
     * are appended as an extra slice. Example: 10 days with limits 3 and 0 gives 3 and 7.
     */
    private static List<BigDecimal> calculateDaysPerRange(BigDecimal caldayCount, BigDecimal[] ranges) {
        List<BigDecimal> daysPerRange = Lists.newArrayListWithExpectedSize(ranges.length);
        BigDecimal remainingDays = caldayCount;
        BigDecimal previousLimit = BigDecimal.ZERO;
        for (BigDecimal upperLimit : ranges) {
            if (upperLimit.compareTo(BigDecimal.ZERO) == 0) {
                //上限为0时剩余天数全部计入该区间
                daysPerRange.add(remainingDays);
                remainingDays = BigDecimal.ZERO;
            } else {
                BigDecimal curRange = upperLimit.subtract(previousLimit);
                BigDecimal currentRangeDays = curRange.min(remainingDays);
                daysPerRange.add(currentRangeDays);
                remainingDays = remainingDays.subtract(currentRangeDays);
                previousLimit = upperLimit;
                if (remainingDays.compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }
            }
        }
        if (remainingDays.compareTo(BigDecimal.ZERO) > 0) {
            daysPerRange.add(remainingDays);
        }
        return daysPerRange;
    }

    /**
     * 多人出差，按人计算控制额度，然后累计。
     */
    private static BigDecimal sumModeControlAmt(boolean enableHighSeasonTripStandard, DetailEntryDynamicObjectWrapper entry, Collection<DynamicObject> tripStandInfos) {
        BigDecimal controlAmt = BigDecimal.ZERO;
        if (tripStandInfos == null || tripStandInfos.size() <= 0) {
            return controlAmt;
        }
        BigDecimal caldayCount = (BigDecimal) entry.getValueSafe("caldaycount");
        // Each standard adds its own amount: ordinary days at standardamount and
        // highseasondaycount days at peakseasonamount. Example: standard 300, peak 400, 5 days of
        // which 2 fall in peak season gives 300×3+400×2=1700 per standard.
        for (DynamicObject tripStandInfo : tripStandInfos) {
            BigDecimal standardamount = tripStandInfo.getBigDecimal("standardamount");
            if (enableHighSeasonTripStandard) {
                BigDecimal peakseasonamount = tripStandInfo.getBigDecimal("peakseasonamount");
                BigDecimal highSeasonDayCount = (BigDecimal) entry.getValueSafe("highseasondaycount");
                controlAmt = controlAmt.add(
                        standardamount.multiply(caldayCount.subtract(highSeasonDayCount)).add(peakseasonamount.multiply(highSeasonDayCount)));
            } else {
                controlAmt = controlAmt.add(standardamount.multiply(caldayCount));
            }
        }
        return controlAmt;
    }

    /**
     * 多人出差，按标准最高的计算控制额度，再乘以出差人数。
     */
    private static BigDecimal maxModeControAmt(boolean enableHighSeasonTripStandard, DetailEntryDynamicObjectWrapper entry, Collection<DynamicObject> tripStandInfos) {
        BigDecimal controlAmt = BigDecimal.ZERO;
        // 取标准金额最高的标准进行控制
        Optional<DynamicObject> optional = tripStandInfos.stream().max(Comparator.comparing(v -> v.getBigDecimal("standardamount")));
        if (optional.isPresent()) {
            BigDecimal standardamount = optional.get().getBigDecimal("standardamount");
            BigDecimal caldayCount = (BigDecimal) entry.getValueSafe("caldaycount");
            // trip2travelerscount is cast to int, so the entry must hold an Integer there.
            int travelsCount = (int) entry.getValueSafe("trip2travelerscount");
            if (enableHighSeasonTripStandard) {
                BigDecimal peakseasonamount = optional.get().getBigDecimal("peakseasonamount");
                BigDecimal highSeasonDayCount = (BigDecimal) entry.getValueSafe("highseasondaycount");
                // Same split as in sum mode for the single chosen standard, then multiplied by the
                // traveler count: the 1700 example with 2 travelers gives 3400.
                controlAmt = standardamount.multiply(caldayCount.subtract(highSeasonDayCount)).add(peakseasonamount.multiply(highSeasonDayCount)).multiply(new BigDecimal(travelsCount));
            } else {
                controlAmt = standardamount.multiply(caldayCount).multiply(new BigDecimal(travelsCount));
            }
        }
        return controlAmt;
    }
}

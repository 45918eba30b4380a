/*
 * Compares QuotaAmountBO instances for equality. The public check looks only at their reimburse
 * amount row ids. The private helpers compare one kind of value each in a null-aware way: both
 * null counts as equal, except for YearMonth, and exactly one null counts as unequal.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

public class QuotaAmountBOUtil {

    /**
     * Returns true when both row ids are equal, or when both are null.
     */
    public static boolean equalsAmountBO(QuotaAmountBO quotaAmountBO, QuotaAmountBO expenseReimedQuotaAmountBO) {
        return LongEquals(quotaAmountBO.getReimburseamountrowID(), expenseReimedQuotaAmountBO.getReimburseamountrowID());
    }

    /**
     * Unlike the other helpers, two null values give false here, so a missing month never matches.
     */
    private static boolean YearMonthEuals(YearMonth sourceYearMonth, YearMonth targetYearMonth) {
        if (sourceYearMonth == null && targetYearMonth == null) {
            return false;
        } else if (sourceYearMonth == null || targetYearMonth == null) {
            return false;
        } else {
            if (sourceYearMonth.equals(targetYearMonth)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The lists match only when they hold equal elements in the same order. The same ids in a
     * different order do not match.
     */
    private static boolean ListEquals(List<Long> sourceList, List<Long> targetList) {
        if (sourceList == null && targetList == null) {
            return true;
        } else if (sourceList == null || targetList == null) {
            return false;
        } else {
            if (Arrays.equals(sourceList.toArray(), targetList.toArray())) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Compares with compareTo rather than ==, so equal values held in different Long objects still
     * match.
     */
    private static boolean LongEquals(Long souceLong, Long targetLong) {
        if (souceLong == null && targetLong == null) {
            return true;
        } else if (souceLong == null || targetLong == null) {
            return false;
        } else {
            if (souceLong.compareTo(targetLong) == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static boolean StringEquals(String sourceString, String targetString) {
        return !Objects.equals(sourceString, targetString) ? false :true ;
    }


    /**
     * Compares entries with Map.equals, so key order does not matter.
     */
    private static boolean mapEquals(Map<String, LocalDate> sourceMap, Map<String, LocalDate> targetMap) {
        if (sourceMap == null && targetMap == null) {
            return true;
        } else if (sourceMap == null || targetMap == null) {
            return false;
        } else {
            if (sourceMap.equals(targetMap)) {
                return true;
            } else {
                return false;
            }
        }
    }
}

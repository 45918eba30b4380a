/*
 * Normalises a train seat grade for comparison with travel standards. A blank input is returned as
 * given, so null stays null. Otherwise the text is trimmed, one leading air-conditioned prefix is
 * removed, and two names are mapped. For example, " 新空调一等软座 " becomes "一等软座" and then "一等座", while
 * "新空调硬座" becomes "硬座".
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 火车票席别映射：把发票上的席别写法映射为差旅标准的席别名称（见 TrainSeatGradeType），无对应的保持原值
 */
public class TrainSeatGradeMap {

    /**
     * 空调车的前缀，如“新空调硬座”即“硬座”
     */
    private static final String AIR_CONDITIONED_PREFIX = "新空调";

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> SEAT_GRADE_MAP = new HashMap<>(4);

    static {
        SEAT_GRADE_MAP.put("一等软座", "一等座");
        SEAT_GRADE_MAP.put("二等软座", "二等座");
    }

    public static String getTargetSeatGrade(String seatGrade) {
        if (StringUtils.isBlank(seatGrade)) {
            return seatGrade;
        }
        // Trimming comes before the prefix test, so leading spaces cannot hide the prefix.
        String target = seatGrade.trim();
        if (target.startsWith(AIR_CONDITIONED_PREFIX)) {
            // Only one occurrence of the prefix is removed.
            target = target.substring(AIR_CONDITIONED_PREFIX.length());
        }
        return SEAT_GRADE_MAP.getOrDefault(target, target);
    }
}

/*
 * Holds helpers shared by supplier order converters: the sentinel amount for new orders, and a
 * lookup from a supplier code to an enum constant through the enum's getKey method. The class has
 * no state beyond the constant.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * 供应商订单转换的公共方法
 */
public class ConvertUtil {

    /**
     * 新订单初始化的订单金额：供应商没有给出金额的订单保持这个值，汇总与提醒时按它排除
     */
    private static final BigDecimal ORDER_AMOUNT_INIT = new BigDecimal("-99999999");

    public static BigDecimal getOrderAmountInit() {
        return ORDER_AMOUNT_INIT;
    }

    /**
     * 按供应商给出的编码（枚举的getKey()）取枚举常量。枚举名与编码不同，不能用valueOf。
     * 没有匹配的编码时取名为UNKNOWN的常量，没有这个常量时为null。
     */
    public static <E extends Enum<E>> E getEnum(String key, Class<E> enumClass) {
        E unknown = null;
        try {
            Method getKey = enumClass.getMethod("getKey");
            for (E constant : enumClass.getEnumConstants()) {
                Object constantKey = getKey.invoke(constant);
                // A matching key returns at once, even before an UNKNOWN constant has been seen; a
                // null key never matches, so it always ends with the UNKNOWN fallback.
                if (constantKey != null && constantKey.toString().equals(key)) {
                    return constant;
                }
                if ("UNKNOWN".equals(constant.name())) {
                    unknown = constant;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(enumClass.getName() + " has no getKey()", e);
        }
        return unknown;
    }
}

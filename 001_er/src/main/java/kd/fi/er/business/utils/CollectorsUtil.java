/*
 * Supplies a BigDecimal summing collector for streams, built on Collectors.reducing with zero as
 * the identity and BigDecimal::add as the combiner.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * 流式汇总的收集器
 */
public class CollectorsUtil {

    /**
     * 按映射出的金额求和，映射为null的金额不计入；没有元素时为0
     */
    public static <T> Collector<T, ?, BigDecimal> summingBigDecimal(Function<? super T, BigDecimal> mapper) {
        return Collectors.reducing(BigDecimal.ZERO, item -> {
            // A null mapped value becomes zero, so add never receives null. For example, 1.50,
            // null and 2 sum to 3.50.
            BigDecimal value = mapper.apply(item);
            return value == null ? BigDecimal.ZERO : value;
        }, BigDecimal::add);
    }
}

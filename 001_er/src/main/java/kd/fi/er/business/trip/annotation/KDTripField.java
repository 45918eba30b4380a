/*
 * Field annotation kept at runtime that describes how a trip model field maps onto a bill field.
 * Every element has a default, so a bare @KDTripField sets no name or alias and leaves all three
 * flags false.
 */
package kd.fi.er.business.trip.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 商旅模型字段注解：描述模型字段与单据字段的对应关系。
 * name：单据字段标识（为空时按字段名或别名处理）；alias：字段显示名（必录校验提示用）；
 * ignore：通用赋值时跳过；mustInput：必录；orderUpdateCol：订单更新时参与比较的列。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KDTripField {

    String name() default "";

    String alias() default "";

    boolean ignore() default false;

    boolean mustInput() default false;

    boolean orderUpdateCol() default false;
}

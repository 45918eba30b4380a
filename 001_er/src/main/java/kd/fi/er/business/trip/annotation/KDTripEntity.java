/*
 * Type annotation kept at runtime that ties a trip model class to a bill entity key through its
 * single required name element, so reflection can read it.
 */
package kd.fi.er.business.trip.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 商旅模型实体注解：name 为模型对应的单据标识（如 er_planebill、er_planecheckingbill）。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KDTripEntity {

    String name();
}

/*
 * Takes three inputs and returns one result, so amount formulas stay interchangeable.
 */
package kd.fi.er.common.invoice.utils.calFunction;

/**
 *  多参数策略模式
 */
@FunctionalInterface
public interface AmountFunction<A,B,C,R> {
    R cal(A a, B b, C c);
}

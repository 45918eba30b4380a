/*
 * Fixes the function name budgetInvoke and a null supplier for output-template calls that push
 * budget data; subclasses add the rest.
 */
package kd.fi.er.business.trip.service.function;

import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;

/**
 * 推送预算数据给商旅
 */
public abstract class AbstractTripBudgetInvoke<T> extends OutPutFunctionTemp {


    @Override
    protected String supplier() {
        return null;
    }

    @Override
    protected String function() {
        return "budgetInvoke";
    }

}

/*
 * Base for automatic invoicing handlers; it only fixes the function key to autoOpenedInvoke.
 */
package kd.fi.er.business.trip.service.function;

import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;

/**
 * 商旅集成-自动开票处理类
 */
public abstract class AbstractAutoOpenedInvoke extends OutPutFunctionTemp {


    @Override
    protected String function() {
        return "autoOpenedInvoke";
    }

}

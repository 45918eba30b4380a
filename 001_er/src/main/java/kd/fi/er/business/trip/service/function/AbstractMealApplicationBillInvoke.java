/*
 * Base for meal-application push jobs; it fixes the log function identifier, and the supplier
 * stays null until a subclass overrides it.
 */
package kd.fi.er.business.trip.service.function;

import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;

/**
 * 商旅集成-用餐申请单推送处理类
 */
public abstract class AbstractMealApplicationBillInvoke extends OutPutFunctionTemp {

    @Override
    protected String supplier() {
        // 由具体服务商子类提供
        return null;
    }

    @Override
    protected String function() {
        return "mealApplicationBillInvoke";
    }
}

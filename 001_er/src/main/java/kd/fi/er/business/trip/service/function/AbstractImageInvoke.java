/*
 * Base for image-sync pull jobs; it fixes the log function identifier to imageInvoke and leaves
 * every other step to subclasses.
 */
package kd.fi.er.business.trip.service.function;

import java.util.Map;

import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;

/**
 * 商旅集成-影像同步处理类
 */
public abstract class AbstractImageInvoke<T> extends InPutFunctionTemp {

    public AbstractImageInvoke() {
    }

    public AbstractImageInvoke(Map params) {
        super(params);
    }

    @Override
    protected String function() {
        return "imageInvoke";
    }
}

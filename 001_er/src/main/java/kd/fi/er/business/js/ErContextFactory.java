/*
 * Overrides makeContext so that every Context this factory creates uses optimisation level -1.
 */
package kd.fi.er.business.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * 执行费用配置的js条件（合并规则、可抵扣条件等）的Rhino上下文工厂：脚本按解释模式执行，不生成字节码类
 */
public class ErContextFactory extends ContextFactory {

    @Override
    public Context makeContext() {
        Context context = super.makeContext();
        // Applied after the superclass builds the context, so the other defaults it sets are kept.
        context.setOptimizationLevel(-1);
        return context;
    }
}

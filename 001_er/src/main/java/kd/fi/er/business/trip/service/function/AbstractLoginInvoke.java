/*
 * Base for single sign-on: subclasses build a login address from the parameter map and decide how
 * to use it.
 */
package kd.fi.er.business.trip.service.function;

import java.util.Map;

/**
 * 商旅集成 单点登录：login 生成登录地址，process 处理登录地址（如在视图中打开）。
 */
public abstract class AbstractLoginInvoke {

    /**
     * 登录参数（视图、业务类型、是否PC端等）
     */
    protected Map<String, Object> param;

    public AbstractLoginInvoke() {
    }

    public AbstractLoginInvoke(Map<String, Object> param) {
        this.param = param;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * 生成登录地址
     */
    public abstract String login();

    /**
     * 处理登录地址
     */
    protected abstract void process(String loginString);

    /**
     * 生成登录地址并处理
     */
    public void execute() {
        // The address from login is handed unchanged to process, so process must accept whatever
        // login returns, including null.
        String loginString = login();
        process(loginString);
    }
}

package kd.fi.er.business.utils;

/**
 * 费用公共常量
 */
public class ErConstants {

    /**
     * 缓存中代表null的值：按身份比较，用来区分“已取过且为空”和“未取过”
     */
    public static final Object NULL_OBJECT = new Object();
}

package kd.sdk.fi.er.extpoint.dailyreimbursebill;

/**
 * 扩展点（FI_ER_SUPERCLOSEDCALLBACK）：子页面关闭回调处理前后
 */
public interface ISuperClosedCallBack {

    /**
     * 回调处理前；返回false时不做标准处理
     *
     * @param pluginClass 触发回调的插件类
     * @param actionId    子页面标识（回调标识）
     * @param isStandard  是否标准处理流程
     * @param params      视图、返回数据等
     */
    default boolean beforeClosedCallBack(Class<?> pluginClass, String actionId, boolean isStandard, Object... params) {
        return true;
    }

    /**
     * 回调处理后
     */
    default void afterClosedCallBack(Class<?> pluginClass, String actionId, boolean isStandard, Object... params) {
    }
}

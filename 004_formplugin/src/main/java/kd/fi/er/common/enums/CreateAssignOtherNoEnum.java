/*
 * Holds marker keys for use within one request; each constant carries a string key, returned by
 * getVal.
 */
package kd.fi.er.common.enums;

/**
 * 请求内的标记键：标记某页面已完成赋值，同一请求中的其他处理不再重复赋值
 */
public enum CreateAssignOtherNoEnum {

    /**
     * 移动端差旅标准明细页已回写父页面
     */
    TRIPSTD_GRID_MOB("tripstd_grid_mob");

    private final String val;

    CreateAssignOtherNoEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

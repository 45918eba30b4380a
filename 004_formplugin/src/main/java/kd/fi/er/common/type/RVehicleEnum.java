/*
 * Vehicle codes for reimbursement trips; each constant stores a string code from 1 to 5, read
 * through getValue.
 */
package kd.fi.er.common.type;

/**
 * 报销单行程的交通工具编码（与交通类费用项目属性对应：飞机2、火车4、汽车3、轮船7、其他6）
 */
public enum RVehicleEnum {
    /** 飞机 */
    AIR("1"),
    /** 火车 */
    TRAIN("2"),
    /** 汽车 */
    CAR("3"),
    /** 轮船 */
    SHIP("4"),
    /** 其他 */
    OTHER("5");

    private final String value;

    RVehicleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

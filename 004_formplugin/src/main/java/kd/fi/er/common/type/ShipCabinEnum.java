/*
 * Ship cabin grades. Each grade pairs a code with a localized display name, which ResManager loads
 * when the enum is initialized.
 */
package kd.fi.er.common.type;

import kd.bos.dataentity.resource.ResManager;

/**
 * 轮船舱位：name 为舱位编码（"ship-"加两位序号，序号越小舱位越高），value 为舱位名称
 */
public enum ShipCabinEnum {
    /** 一等舱 */
    FIRST_CABIN("ship-11", getFirstCabin()),
    /** 二等舱 */
    SECOND_CABIN("ship-12", getSecondCabin()),
    /** 三等舱 */
    THIRD_CABIN("ship-13", getThirdCabin()),
    /** 四等舱 */
    FOURTH_CABIN("ship-14", getFourthCabin()),
    /** 散席 */
    SEAT("ship-15", getSeat());

    /**
     * These private static helpers can be called in the constant arguments because static methods,
     * unlike static fields, can be used while enum constants are being built.
     */
    private static String getFirstCabin() {
        return ResManager.loadKDString("一等舱", "ShipCabinEnum_0", "fi-er-common", new Object[0]);
    }

    private static String getSecondCabin() {
        return ResManager.loadKDString("二等舱", "ShipCabinEnum_1", "fi-er-common", new Object[0]);
    }

    private static String getThirdCabin() {
        return ResManager.loadKDString("三等舱", "ShipCabinEnum_2", "fi-er-common", new Object[0]);
    }

    private static String getFourthCabin() {
        return ResManager.loadKDString("四等舱", "ShipCabinEnum_3", "fi-er-common", new Object[0]);
    }

    private static String getSeat() {
        return ResManager.loadKDString("散席", "ShipCabinEnum_4", "fi-er-common", new Object[0]);
    }

    private final String name;
    private final String value;

    ShipCabinEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the cabin code, such as ship-11, not the constant name that Enum.name() gives.
     */
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

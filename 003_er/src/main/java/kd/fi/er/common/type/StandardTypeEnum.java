/*
 * Lists the expense-standard transport types. Each constant pairs a short code ("air", "train",
 * "ship") with a localized description loaded once from the "fi-er-common" resources.
 */
package kd.fi.er.common.type;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 费用标准类型-枚举
 */
public enum StandardTypeEnum {

    /** 飞机 */
    AIR("air", getAir()),
    /** 火车 */
    TRAIN("train", getTrain()),
    /** 轮船 */
    SHIP("ship", getShip());

    /**
     * Resolves the label for AIR from key StandardTypeEnum_0, falling back to the Chinese text
     * given here.
     */
    private static String getAir(){
        return ResManager.loadKDString("机票","StandardTypeEnum_0", "fi-er-common", new Object[0]);
    }

    private static String getTrain(){
        return ResManager.loadKDString("火车","StandardTypeEnum_1", "fi-er-common", new Object[0]);
    }
    private static String getShip(){
        return ResManager.loadKDString("轮船","StandardTypeEnum_2", "fi-er-common", new Object[0]);
    }

    private String name;
    private String desc;
    /**
     * name stores the code and desc stores the loaded label, e.g. TRAIN is "train" with the
     * StandardTypeEnum_1 text.
     */
    StandardTypeEnum(String name,String desc){
        this.name =name;
        this.desc=desc;
    }

    @SdkDeprecated
    public String getName() {
        return name;
    }

    @SdkDeprecated
    public String getDesc() {
        return desc;
    }
}

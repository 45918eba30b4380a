/*
 * Lists the two write-off types, original-currency and local-currency, each pairing a stored code,
 * "1" or "2", with a label loaded through ResManager from the fi-er-business resource group.
 */
package kd.fi.er.business.daily.reimburse;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 冲销类型
 */
public enum WriteOffTypeEnum {
    /**
     * The label is loaded once while the enum initializes and kept in desc, so getDesc returns
     * that string afterwards.
     */
    ORGI_WO("1", getOrgiWo()),
    CURR_WO("2", getCurrWo());;
    private String value;
    private String desc;
    WriteOffTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }
    private static String getOrgiWo() {
        return ResManager.loadKDString("原币冲销", "WriteOffTypeEnum_0",
                "fi-er-business");
    }
    private static  String getCurrWo(){
        return ResManager.loadKDString("本位币冲销", "WriteOffTypeEnum_1",
                "fi-er-business");
    }
    @SdkDeprecated
    public String getValue() {
        return value;
    }
    /**
     * Enum constants are shared across the JVM, so calling either setter changes the value for
     * every user of that constant.
     */
    public void setValue(String value) {
        this.value = value;
    }
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
}

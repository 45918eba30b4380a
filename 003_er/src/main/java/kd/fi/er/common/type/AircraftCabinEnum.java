/*
 * Lists aircraft cabin classes. Each constant pairs a cabin code such as "air-10" with a display
 * label loaded through ResManager from the "fi-er-common" resources. The private helpers supply
 * those labels while the constants are built.
 */
package kd.fi.er.common.type;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum AircraftCabinEnum {
    /** 头等舱 */
    FIRSTCLASS("air-10", getA()),
    /** 商务舱 */
    BUSINESSCLASS("air-20",  getB()),
    /** 经济舱 */
    ECONOMYCLASS("air-30",getC()),
    /** 高端经济舱*/
    PREMIUMECONOMYCLASS("air_40", getD());

    /**
     * Each helper loads a label by its resource key, with the Chinese text as the fallback. It
     * runs once, when the enum class initialises the constants, so getValue returns that stored
     * string rather than loading it again.
     */
    private static String getA(){
        return ResManager.loadKDString("头等舱","AircraftCabinEnum_0", "fi-er-common", new Object[0]);
    }
    private static String getB(){
        return ResManager.loadKDString("商务舱","AircraftCabinEnum_1", "fi-er-common", new Object[0]);
    }
    private static String getC(){
        return ResManager.loadKDString("经济舱","AircraftCabinEnum_2", "fi-er-common", new Object[0]);
    }
    private static String getD(){
        return ResManager.loadKDString("高端经济舱","AircraftCabinEnum_3", "fi-er-common", new Object[0]);
    }
    private String name;
    private String value;
    /**
     * The first argument, held in name, is the cabin code. The second, held in value, is the
     * localized label, so getName returns a code like "air-20" and not a display text.
     */
    AircraftCabinEnum(String name,String value){
        this.name =name;
        this.value=value;
    }

    @SdkDeprecated
    public String getName() {
        return name;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

}

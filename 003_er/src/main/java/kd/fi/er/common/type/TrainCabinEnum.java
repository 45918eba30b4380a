/*
 * Lists train seat classes. Each constant pairs a seat code ("train-00" or "train-11" to
 * "train-20") with a display label loaded through ResManager from the "fi-er-common" resources.
 * There is one private helper per label, and each runs once while the enum class builds its
 * constants. Resource keys follow the helpers rather than the constant order, so SPECIAL_SEAT,
 * declared second, uses key TrainCabinEnum_10.
 */
package kd.fi.er.common.type;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum TrainCabinEnum {
    /** 商务座 */
    BUSINESSSEAT("train-11", getBUSINESSSEAT()),
    /** 特等座 */
    SPECIAL_SEAT("train-00", getSpecialSeat()),
    /** 一等座 */
    FIRSTSEAT("train-12",getFIRSTSEAT()),
    /** 二等座 */
    SECONDSEAT("train-13",getSECONDSEAT()),
    /** 动卧 */
    RECLINING("train-14",getRECLINING()),
    /** 高级软卧 */
    HIGH_RECLINING("train-15",getHIGH_RECLINING()),
    /** 软卧 */
    SOFT_RECLINING("train-16",getSOFT_RECLINING()),
    /** 硬卧 */
    HARD_RECLINING("train-17",getHARD_RECLINING()),
    /** 软座 */
    SOFT_SEAT("train-18",getSOFT_SEAT()),
    /** 硬座 */
    HARD_SEAT("train-19",getHARD_SEAT()),
    /** 无座 */
    NO_SEAT("train-20",getNO_SEAT());

    /**
     * Returns the stored text for key TrainCabinEnum_0, or the Chinese default given here when the
     * key has no entry.
     */
    private static String getBUSINESSSEAT(){
        return ResManager.loadKDString("商务座","TrainCabinEnum_0", "fi-er-common", new Object[0]);
    }
    private static String getFIRSTSEAT(){
        return ResManager.loadKDString("一等座","TrainCabinEnum_1", "fi-er-common", new Object[0]);
    }
    private static String getSECONDSEAT(){
        return ResManager.loadKDString("二等座","TrainCabinEnum_2", "fi-er-common", new Object[0]);
    }
    private static String getRECLINING(){
        return ResManager.loadKDString("动卧","TrainCabinEnum_3", "fi-er-common", new Object[0]);
    }
    private static String getHIGH_RECLINING(){
        return ResManager.loadKDString("高级软卧","TrainCabinEnum_4", "fi-er-common", new Object[0]);
    }
    private static String getSOFT_RECLINING(){
        return ResManager.loadKDString("软卧","TrainCabinEnum_5", "fi-er-common", new Object[0]);
    }
    private static String getHARD_RECLINING(){
        return ResManager.loadKDString("硬卧","TrainCabinEnum_6", "fi-er-common", new Object[0]);
    }
    private static String getSOFT_SEAT(){
        return ResManager.loadKDString("软座","TrainCabinEnum_7", "fi-er-common", new Object[0]);
    }
    private static String getHARD_SEAT(){
        return ResManager.loadKDString("硬座","TrainCabinEnum_8", "fi-er-common", new Object[0]);
    }
    private static String getNO_SEAT(){
        return ResManager.loadKDString("无座","TrainCabinEnum_9", "fi-er-common", new Object[0]);
    }
    /**
     * Supplies SPECIAL_SEAT, whose code "train-00" sorts before the others but whose resource key
     * is the last one, TrainCabinEnum_10.
     */
    private static String getSpecialSeat(){
        return ResManager.loadKDString("特等座","TrainCabinEnum_10", "fi-er-common", new Object[0]);
    }
    private String name;
    private String value;
    /**
     * name holds the seat code and value the label, so getName on HARD_SEAT returns "train-19".
     */
    TrainCabinEnum(String name,String value){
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

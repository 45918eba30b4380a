/*
 * Numbers the trip standard bill kinds 0 to 2, air, train and accommodation subsidy. Each kind
 * carries a localized description loaded once from "fi-er-common".
 */
package kd.fi.er.common.type;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum TripStandardBillType {
    /** 机票 */
    AIR(0,getAIR()),
    /** 火车票 */
    TRAIN(1,getTRAIN()),
    /** 住宿补贴 */
    ACCOMODATION(2, getACCOMODATION());

    private int value;
    private String desc;

    private static String getAIR(){
        return ResManager.loadKDString("机票","TripStandardBillType_0", "fi-er-common", new Object[0]);
    }
    private static String getTRAIN (){
        return ResManager.loadKDString("火车","TripStandardBillType_1", "fi-er-common", new Object[0]);
    }
    private static String getACCOMODATION (){
        return ResManager.loadKDString("住宿补贴","TripStandardBillType_2", "fi-er-common", new Object[0]);
    }
    /**
     * value is the numeric code read by getValue, e.g. ACCOMODATION is 2. desc is the label
     * resolved by the matching helper.
     */
    TripStandardBillType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @SdkDeprecated
    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}

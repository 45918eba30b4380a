/*
 * Pairs each payer category with a localized label and a type key, and getValue finds a constant
 * by that key. Labels come from ResManager.loadKDString in static helpers called while the
 * constants are built, so each typeName is set once at class initialization.
 */
package kd.fi.er.common;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 *
 *付款人类型
 */
public enum PayerTypeEnum{

    SUPPLIER(getSUPPLIER(),"bd_supplier"),
    CUSTOMER(getCUSTOMER(),"bd_customer"),
    CASORG(getCASORG(),"bos_org"),
    PAYER(getPAYER(),"er_payeer"),
    OTHER(getOTHER(), "other");

    private String typeName;

    private String type;

    private static String getSUPPLIER() {
        return ResManager.loadKDString("供应商", "PayerTypeEnum_0", "fi-er-common", new Object[0]);
    }

    private static String getCUSTOMER() {
        return ResManager.loadKDString("客户", "PayerTypeEnum_1", "fi-er-common", new Object[0]);
    }

    private static String getCASORG() {
        return ResManager.loadKDString("内部公司", "PayerTypeEnum_2", "fi-er-common", new Object[0]);
    }

    private static String getPAYER() {
        return ResManager.loadKDString("个人", "PayerTypeEnum_3", "fi-er-common", new Object[0]);
    }

    private static String getOTHER() {
        return ResManager.loadKDString("其他", "PayerTypeEnum_4", "fi-er-common", new Object[0]);
    }



    PayerTypeEnum(String name, String type){
        this.typeName = name;
        this.type  = type;
    }

    /**
     * Scans values() in declaration order comparing type with equals, so matching is
     * case-sensitive; for example getValue("bos_org") gives CASORG, while an unknown or null key
     * returns null.
     */
    @SdkDeprecated
    public static PayerTypeEnum getValue(String key){
        PayerTypeEnum[] types = PayerTypeEnum.values();
        for(PayerTypeEnum payer : types){
            if(payer.type.equals(key)){
                return payer;
            }
        }
        return null;
    }
    @SdkDeprecated
    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }
}

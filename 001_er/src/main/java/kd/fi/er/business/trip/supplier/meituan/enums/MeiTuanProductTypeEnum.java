/*
 * Holds MeiTuan product types. getName returns the code sent as productType, such as "sqt_home",
 * and getValue returns the localized description taken once when the enum loads.
 */
package kd.fi.er.business.trip.supplier.meituan.enums;

import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 美团产品类型
 */
public enum MeiTuanProductTypeEnum {

    SQT_HOME("sqt_home",new MultiLangEnumBridge("商企通首页","MeiTuanSqtType_20","fi-er-business").getDescription());

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    MeiTuanProductTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

}

/*
 * Maps the stored code of the related-apply-bill filter range to a constant, from APPLIER ("0") to
 * APPLICANT ("4").
 */
package kd.fi.er.common.sysparam;

import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public enum RelatApplyBillFilterRangeEnum {
    APPLIER("0"),// 申请人
    DEPT("1"), // 申请人所在部门
    COMPANY("2"), // 申请人所在公司
    ALL("3"), // 申请企业所有
    APPLICANT("4");// 填单人

    private String type;

    RelatApplyBillFilterRangeEnum(String type) {
        this.type = type;
    }

    /**
     * Null, empty and unrecognised codes resolve to APPLIER. For example, "2" gives COMPANY while
     * "9" gives APPLIER.
     */
    @SdkDeprecated
    public static RelatApplyBillFilterRangeEnum getSelectRangeByType(String type) {
        if (StringUtils.isEmpty(type)) {
            return APPLIER;
        }
        switch (type) {
            case "0":
                return APPLIER;
            case "1":
                return DEPT;
            case "2":
                return COMPANY;
            case "3":
                return ALL;
            case "4":
                return APPLICANT;
            default:
                return APPLIER;
        }
    }
}

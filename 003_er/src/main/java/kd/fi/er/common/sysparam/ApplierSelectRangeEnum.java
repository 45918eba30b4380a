/*
 * Maps the stored code of the selection-range option to a constant, with CONSIGNER_PLUS for "1"
 * through ALL for "4".
 */
package kd.fi.er.common.sysparam;

import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请单申请人、费用承担人、费用承担部门选择范围选项
 */
public enum ApplierSelectRangeEnum {
    
    /*人员、人员来自HR*/
    CONSIGNER_PLUS("1"),
    /*人员、部门、部门来自HR*/
    DEPARTMENT_PLUS("2"),
    /*人员、企业、部门、部门来自HR*/
    COMPANY_PLUS("3"),
    /*人员、企业、部门、企业、部门来自HR*/
    ALL("4");

    private String type;

    ApplierSelectRangeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Null, empty and unknown codes all fall back to CONSIGNER_PLUS. For example, "3" gives
     * COMPANY_PLUS, while "" or "5" gives CONSIGNER_PLUS.
     */
    @SdkDeprecated
    public static ApplierSelectRangeEnum getSelectRangeByType(String type) {
        if (StringUtils.isEmpty(type)) {
            return CONSIGNER_PLUS;
        }
        switch (type) {
        case "1":
            return CONSIGNER_PLUS;
        case "2":
            return DEPARTMENT_PLUS;
        case "3":
            return COMPANY_PLUS;
        case "4":
            return ALL;
        default:
            return CONSIGNER_PLUS;
        }
    }
}

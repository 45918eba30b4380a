/*
 * Lists tax and approved-amount field keys, each with a code and a localized label; getChangeField
 * maps a key back to its constant and falls back to All.
 */
package kd.fi.er.business.utils.model;

import kd.bos.multilang.MultiLangEnumBridge;

public enum ChangeField {

    TAX_AMOUNT("taxamount", "1", new MultiLangEnumBridge("税额","ChangeField_0","fi-er-business")),
    APPROVE_TAX("approvetax", "2", new MultiLangEnumBridge("核定税额","ChangeField_1","fi-er-business")),
    DEDUCTIBLE_TAX("deductibletax", "3", new MultiLangEnumBridge("抵扣税额","ChangeField_2","fi-er-business")),
    EXPEAPPROVE_AMOUNT("expeapproveamount", "4", new MultiLangEnumBridge("核定金额","ChangeField_3","fi-er-business")),
    /**
     * Reuses resource key ChangeField_3, so its label is the same text as EXPEAPPROVE_AMOUNT's.
     */
    ORIENTRYAPP_AMOUNT("orientryappamount", "5",  new MultiLangEnumBridge("核定金额","ChangeField_3","fi-er-business")),
    All("all", "", new MultiLangEnumBridge("所有","ChangeField_4","fi-er-business"));

    private String field;
    private String value;
    private String desc;

    ChangeField(String field , String value , MultiLangEnumBridge desc){
        this.field = field;
        this.value = value;
        // The label is resolved once, when the enum class initializes, not on each getDesc call.
        this.desc = desc.loadKDString();
    }

    public String getDesc() {
        return desc;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    /**
     * Calls equals on the argument, so a null key throws; matching is case-sensitive, and an
     * unknown key such as "foo" returns All, whose value is "".
     */
    public static ChangeField getChangeField(String field){
        for(ChangeField changeField : ChangeField.values()){
            if(field.equals(changeField.field)){
                return changeField;
            }
        }
        return All;
    }
}

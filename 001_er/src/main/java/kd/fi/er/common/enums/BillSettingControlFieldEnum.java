/*
 * Which bill field the bill settings use to tell bills apart; getValue gives that field's key,
 * either reimbursetype or bizitem.
 */
package kd.fi.er.common.enums;

/**
 * 单据设置按哪个字段区分单据：报销类型或标准类型（业务项目）
 */
public enum BillSettingControlFieldEnum {
    REIMBURSE_TYPE("reimbursetype"),
    STANDARD_TYPE("bizitem");

    private final String value;

    BillSettingControlFieldEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

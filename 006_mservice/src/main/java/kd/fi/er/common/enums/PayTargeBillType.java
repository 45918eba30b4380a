/*
 * Maps each payment log target bill type to the entity name of its cashier bill.
 */
package kd.fi.er.common.enums;

/**
 * 出纳集成付款日志的目标单据类型：付款单、代发单。
 */
public enum PayTargeBillType {
    PAYBILL("cas_paybill"),
    AGENTPAYBILL("cas_agentpaybill");

    private final String code;

    PayTargeBillType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

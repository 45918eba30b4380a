/*
 * Lists the operations of a meal-application bill call. Its single entry, AUDIT_OPERATE, has the
 * code "audit", and getName loads its localized label through the bridge each time it is called.
 */
package kd.fi.er.business.trip.supplier.meituan.enums;

import kd.fi.er.common.enums.MultiLangEnumBridge;

public enum MealApplicationBillInvokeEnum {

    AUDIT_OPERATE("audit", new MultiLangEnumBridge("审核通过", "MeiTuanMealApplicationBillInvoke_3", "fi-er-business")),
    ;

    private String value;
    private MultiLangEnumBridge bridge = null;
    public String getName() {
        return this.bridge.loadKDString();
    }
    public String getValue() {
        return value;
    }

    MealApplicationBillInvokeEnum(String value, MultiLangEnumBridge bridge) {
        this.bridge = bridge;
        this.value = value;
    }

}

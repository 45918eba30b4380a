/*
 * Pairs a response code and an error-code string with a localized description, and tests a
 * received pair against one constant; a pair counts as success only when both parts match
 * INVOICE_SUCCESS.
 */
package kd.fi.er.business.invoicecloud.kingdee.model;

import kd.bos.multilang.MultiLangEnumBridge;

public enum ActionCode {

    INVOICE_ERROR_TOKEN_FAIL(403, "1300", new MultiLangEnumBridge("token失效", "ActionCode_0", "fi-er-business")),
    INVOICE_SUCCESS(200, "0000", new MultiLangEnumBridge("成功", "ActionCode_1", "fi-er-business"));

    private int responseCode;
    private String errorCode;
    private String desc;

    ActionCode(int responseCode, String errorCode, MultiLangEnumBridge multiLangEnumBridge) {
        this.responseCode = responseCode;
        this.errorCode = errorCode;
        // The description is resolved once, when the constant is built, and then kept.
        this.desc = multiLangEnumBridge.loadKDString();
    }

    public static boolean isSuccess(String errorCode, int responseCode){
        return compareActionCode(INVOICE_SUCCESS, errorCode, responseCode);
    }

    public static boolean compareActionCode(ActionCode actionCode, String errorCode, int responseCode){
        // Both parts must match: ("0000", 200) succeeds and ("0000", 403) fails. A null errorCode
        // gives false, because equals is called on the constant's own string.
        return actionCode.errorCode.equals(errorCode) && actionCode.responseCode == responseCode;
    }

}

/*
 * Maps the single-letter form keys a through j to localized reasons for transferring out input
 * tax, and looks up a reason's display text by key. Each constant's form key equals its own name.
 * Each reason bridge is built once, when the enum initializes, by its own private factory method.
 */
package kd.fi.er.common.model.invoice.bo;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.er.common.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 转出选项枚举
 */
public enum  ReasonForTransferOut {
    /**
     * Arguments come from static helper calls, which is allowed during constant initialization
     * because the helpers read no static fields and only construct new bridge objects.
     */
    a("a",getA()),
    b("b",getB()),
    c("c",getC()),
    d("d",getD()),
    e("e",getE()),
    f("f",getF()),
    g("g",getG()),
    h("h",getH()),
    i("i",getI()),
    j("j",getJ());

    private String formKey;
    private MultiLangEnumBridge reason;

    ReasonForTransferOut(String formKey, MultiLangEnumBridge reason) {
        this.formKey = formKey;
        this.reason = reason;
    }

    public String getFormKey() {
        return formKey;
    }

    /**
     * 根据formKey查找显示的内容
     */
    @SdkDeprecated
    public static String getReason(String formKey) {
        // A blank key returns an empty string without scanning the constants.
        if(StringUtils.isBlank(formKey)){
            return "";
        }
        ReasonForTransferOut[] deductionStateEnums = ReasonForTransferOut.values();
        // Linear scan in declaration order; with ten distinct keys at most one matches, so "c"
        // returns the third bridge's description and an unknown key such as "k" falls through to
        // the empty string.
        for(int i = 0 ; i < deductionStateEnums.length ; i++){
            if(StringUtils.equals(deductionStateEnums[i].getFormKey(),formKey)){
                return deductionStateEnums[i].reason.getDescription();
            }
        }
        return "";
    }

    /**
     * Each helper passes default text, a key and "fi-er-common" to a new bridge; the key suffix
     * runs from 0 for a to 9 for j.
     */
    private static MultiLangEnumBridge getA(){
        return  new MultiLangEnumBridge("免税项目用", "ReasonForTransferOut_0", "fi-er-common");
    }
    private static MultiLangEnumBridge getB(){
        return  new MultiLangEnumBridge("集体福利、个人消费", "ReasonForTransferOut_1", "fi-er-common");
    }
    private static MultiLangEnumBridge getC(){
        return  new MultiLangEnumBridge("非正常损失", "ReasonForTransferOut_2", "fi-er-common");
    }
    private static MultiLangEnumBridge getD(){
        return  new MultiLangEnumBridge("简易计税方法征税项目用", "ReasonForTransferOut_3", "fi-er-common");
    }
    private static MultiLangEnumBridge getE(){
        return  new MultiLangEnumBridge("免抵退税办法不得抵扣的进项税额", "ReasonForTransferOut_4", "fi-er-common");
    }
    private static MultiLangEnumBridge getF(){
        return  new MultiLangEnumBridge("纳税检查调减进项税额", "ReasonForTransferOut_5", "fi-er-common");
    }
    private static MultiLangEnumBridge getG(){
        return  new MultiLangEnumBridge("红字专用发票信息表中注明的进项税额。", "ReasonForTransferOut_6", "fi-er-common");
    }
    private static MultiLangEnumBridge getH(){
        return  new MultiLangEnumBridge("上期留抵税额抵减欠税", "ReasonForTransferOut_7", "fi-er-common");
    }
    private static MultiLangEnumBridge getI(){
        return  new MultiLangEnumBridge("上期留抵税额退税", "ReasonForTransferOut_8", "fi-er-common");
    }
    private static MultiLangEnumBridge getJ(){
        return  new MultiLangEnumBridge("其他应作进项税额转出的情形", "ReasonForTransferOut_9", "fi-er-common");
    }
}

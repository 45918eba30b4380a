/*
 * Mutable bean that pairs one verification item key with its message; both fields start null and
 * the setters accept any value.
 */
package kd.fi.er.common.model.invoice;

/**
 * 发票查验结果的一项：key为查验项（如 sequenceNum、verifyBuyerName、verifyBuyerTaxNo），msg为提示信息
 */
public class VerifyResultInfo {
    private String key;
    private String msg;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

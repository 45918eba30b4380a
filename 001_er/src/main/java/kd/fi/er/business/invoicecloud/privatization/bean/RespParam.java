/*
 * Minimal response from the imaging system. errcode stays null when the response lacked it, and
 * comparing it with the success code is left to the reader.
 */
package kd.fi.er.business.invoicecloud.privatization.bean;

/**
 * 影像系统的响应：errcode为"0000"表示成功
 */
public class RespParam {
    //错误编码
    private String errcode;
    //描述
    private String description;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

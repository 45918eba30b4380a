/*
 * Wraps the error code returned by an invoice delete call and turns it into a success flag and a
 * localized message. isSuccess compares the code with "0000". getDescription maps each known
 * failure code to text that ResManager loads by key from the fi-er-business resources.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 删除发票响应参数类
 */
public class DeleteInvoiceRespParam {

    /**
     * 错误编码
     */
    private String errcode;

    /**
     * StringUtils.equals is null-safe, so an errcode that was never set yields false instead of
     * throwing.
     */
    public boolean isSuccess() {
        return StringUtils.equals(errcode, "0000");
    }

    public String getDescription() {
        String msg = null;
        // A switch on a String throws NullPointerException when errcode is null, so the code must
        // be set before this call, unlike with isSuccess.
        switch (errcode) {
            case "1300":
                msg = ResManager.loadKDString("星瀚费用与发票云交互失败，请重新操作或联系管理员。", "DeleteInvoiceRespParam_0", "fi-er-business", new Object[0]);
                break;
            case "1301":
                msg = ResManager.loadKDString("发票云配置信息不正确，请联系管理员。", "DeleteInvoiceRespParam_1", "fi-er-business", new Object[0]);
                break;
            case "0401":
                msg = ResManager.loadKDString("传发票云信息不全，请联系管理员。", "DeleteInvoiceRespParam_2", "fi-er-business", new Object[0]);
                break;
            case "0402":
                msg = ResManager.loadKDString("调用删除单据和发票关联关系失败，请联系管理员。", "DeleteInvoiceRespParam_3", "fi-er-business", new Object[0]);
                break;
            case "0403":
                msg = ResManager.loadKDString("调用删除单据和附件关联关系失败，请联系管理员。", "DeleteInvoiceRespParam_4", "fi-er-business", new Object[0]);
                break;
            case "0404":
                msg = ResManager.loadKDString("删除单据和打印封面关联关系失败，请联系管理员。", "DeleteInvoiceRespParam_5", "fi-er-business", new Object[0]);
                break;
            case "0499":
                msg = ResManager.loadKDString("保存报销单服务异常，请联系管理员。", "DeleteInvoiceRespParam_6", "fi-er-business", new Object[0]);
                break;
            default:
                // Every code not listed above lands here, including "0000". For errcode "9999",
                // the %s placeholder is filled to give a message that names 9999.
                msg = String.format(ResManager.loadKDString("未知的发票云错误码：%s，请联系管理员。", "DeleteInvoiceRespParam_9", "fi-er-business", new Object[0]), errcode);
                break;

        }
        return msg;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }


    @SdkDeprecated
    public String getErrcode() {
        return errcode;
    }
}

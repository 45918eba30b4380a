/*
 * Wraps the result of an invoice status update as an error code and an optional description.
 * isSuccess tests the code against "0000". getDescription returns localized text for each known
 * code, including a success message for "0000", and uses the supplied description only for codes
 * it does not list. All the fixed texts come from ResManager under the fi-er-business resource
 * group.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 更新发票状态响应参数类
 */
public class UpdateInvoiceStatusRespParam {

    /**
     * 错误编码
     */
    private String errcode;

    /**
     * 错误描述
     */
    private String description;

    @SdkDeprecated
    public boolean isSuccess() {
        // Null-safe comparison: if no errcode was set, this returns false.
        return StringUtils.equals(errcode, "0000");
    }

    @SdkDeprecated
    public String getDescription() {
        String msg;
        // errcode must be non-null here, because a String switch on null throws
        // NullPointerException before any case is tried.
        switch (errcode) {
            // Unlike the delete response, this class has its own success text, so getDescription
            // also gives a message after a successful call.
            case "0000":
                msg = ResManager.loadKDString("成功", "UpdateInvoiceStatusRespParam_16", "fi-er-business", new Object[0]);
                break;
            case "1300":
                msg = ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "UpdateInvoiceStatusRespParam_0", "fi-er-business", new Object[0]);
                break;
            case "1301":
                msg = ResManager.loadKDString("发票云配置信息不正确，请联系管理员。", "UpdateInvoiceStatusRespParam_1", "fi-er-business", new Object[0]);
                break;
            case "0401":
                msg = ResManager.loadKDString("传发票云信息不全，请联系管理员。", "UpdateInvoiceStatusRespParam_2", "fi-er-business", new Object[0]);
                break;
            case "0402":
                msg = ResManager.loadKDString("单据编号为空，请配置单据编号规则。", "UpdateInvoiceStatusRespParam_3", "fi-er-business", new Object[0]);
                break;
            case "0403":
                msg = ResManager.loadKDString("单据状态为空，请联系管理员。", "UpdateInvoiceStatusRespParam_4", "fi-er-business", new Object[0]);
                break;
            case "0404":
                msg = ResManager.loadKDString("单据打印封面的文件类型为空，请联系管理员。", "UpdateInvoiceStatusRespParam_5", "fi-er-business", new Object[0]);
                break;
            case "0405":
                msg = ResManager.loadKDString("单据打印封面上传云盘失败，请联系管理员。", "UpdateInvoiceStatusRespParam_6", "fi-er-business", new Object[0]);
                break;
            case "0406":
                msg = ResManager.loadKDString("调用删除单据和附件关联关系失败，请联系管理员。", "UpdateInvoiceStatusRespParam_7", "fi-er-business", new Object[0]);
                break;
            case "0407":
                msg = ResManager.loadKDString("保存单据和附件关联关系失败，请联系管理员。", "UpdateInvoiceStatusRespParam_8", "fi-er-business", new Object[0]);
                break;
            case "0408":
                msg = ResManager.loadKDString("保存单据和打印封面关联关系失败，请联系管理员。", "UpdateInvoiceStatusRespParam_9", "fi-er-business", new Object[0]);
                break;
            // 0409 and 0410 separate a partial duplicate reimbursement from a complete one, so the
            // two cases get different messages.
            case "0409":
                msg = ResManager.loadKDString("部分发票重复报销，请检查。", "UpdateInvoiceStatusRespParam_10", "fi-er-business", new Object[0]);
                break;
            case "0410":
                msg = ResManager.loadKDString("全部发票重复报销，请检查。", "UpdateInvoiceStatusRespParam_11", "fi-er-business", new Object[0]);
                break;
            case "0411":
                msg = ResManager.loadKDString("保存单据和发票关联关系失败，请联系管理员。", "UpdateInvoiceStatusRespParam_12", "fi-er-business", new Object[0]);
                break;
            case "0499":
                msg = ResManager.loadKDString("保存报销单服务异常，请联系管理员。", "UpdateInvoiceStatusRespParam_13", "fi-er-business", new Object[0]);
                break;
            default:
                // For errcode "0500" with description "timeout", the result is "timeout". With a
                // blank description such as "  ", the result is the unknown-code message naming
                // 0500.
                if (StringUtils.isNotBlank(description)) {
                    msg = description;
                } else {
                    msg = String.format(ResManager.loadKDString("未知的发票云错误码：%s，请联系管理员。", "UpdateInvoiceStatusRespParam_17", "fi-er-business", new Object[0]), errcode);
                }
                break;

        }
        return msg;
    }

    @SdkDeprecated
    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    /**
     * Read only in getDescription's fallback branch, so a description set alongside a listed code
     * such as "0401" is never returned.
     */
    public void setDescription(String description) {
        this.description = description;
    }
}

/*
 * Sends an invoice reimbursement-status update for one company. doTokenAction builds the URL from
 * AllInvoiceUrl.updateInvoiceStatus using the token for companyId, posts the caller's prebuilt
 * request string unchanged, and wraps the reply with buildResult. desc() shows that string in a
 * localized message.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

/**
 * 修改发票状态（报销状态）
 */
public class UpdateInvoiceStatusAction extends AbstractAction {
    /**
     * 公司ID
     */
    private long companyId;
    /**
     * 请求参数
     */
    private String stdReqParamStr;

    /**
     * stdReqParamStr is posted unchanged as the request body.
     */
    public UpdateInvoiceStatusAction(long companyId, String stdReqParamStr) {
        this.companyId = companyId;
        this.stdReqParamStr = stdReqParamStr;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        // refreshToken is handed to getToken as is; any refresh decision is made by the caller.
        String url = AllInvoiceUrl.updateInvoiceStatus(getToken(companyId, refreshToken));
        return buildResult(doPost(url, stdReqParamStr));
    }

    @Override
    public String desc() {
        return String.format(ResManager.loadKDString("发票云：修改发票状态%s。", "UpdateInvoiceStatusAction_0", "fi-er-business", new Object[0]), stdReqParamStr);
    }
}

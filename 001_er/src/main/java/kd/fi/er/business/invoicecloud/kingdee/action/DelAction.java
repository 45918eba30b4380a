/*
 * Removes a bill's invoice bindings in the invoice cloud. It posts the caller's parameters to the
 * delete URL built with the company's token.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

/**
 * 删除单据绑定的发票
 */
public class DelAction extends AbstractAction {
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
    public DelAction(long companyId, String stdReqParamStr) {
        this.companyId = companyId;
        this.stdReqParamStr = stdReqParamStr;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        // refreshToken is forwarded to getToken.
        String url = AllInvoiceUrl.delAction(getToken(companyId, refreshToken));
        return buildResult(doPost(url, stdReqParamStr));
    }

    @Override
    public String desc() {
        // The whole request body is embedded in the description, so large parameters produce long
        // log text.
        return String.format(ResManager.loadKDString("发票云：删除单据绑定的发票%s。", "DelAction_0", "fi-er-business", new Object[0]), stdReqParamStr);
    }
}

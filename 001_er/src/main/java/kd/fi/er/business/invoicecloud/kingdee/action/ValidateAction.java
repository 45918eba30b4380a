/*
 * Sends an invoice validation request that is already serialized, with a company token in the URL.
 * The request string goes out unchanged, and the reply is parsed by buildResult.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

/**
 * 查验类型有：
 * 仅查验不入库
 * 只入库
 * 即查验即入库
 */
public class ValidateAction extends AbstractAction {
    /**
     * 公司ID
     */
    private long companyId;
    /**
     * 请求参数
     */
    private String stdReqParamStr;

    public ValidateAction(long companyId, String stdReqParamStr) {
        this.companyId = companyId;
        this.stdReqParamStr = stdReqParamStr;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        // On the retry from execute, refreshToken is true, and the same request string is posted
        // again.
        String url = AllInvoiceUrl.validate(getToken(companyId, refreshToken));
        return buildResult(doPost(url, stdReqParamStr));
    }

    @Override
    public String desc() {
        // The whole request string goes into the description, and execute logs that description.
        return String.format(ResManager.loadKDString("发票云：查验单据%s。", "ValidateAction_0", "fi-er-business", new Object[0]), stdReqParamStr);
    }
}

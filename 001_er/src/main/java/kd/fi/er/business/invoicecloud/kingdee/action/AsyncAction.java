/*
 * Replays one logged invoice cloud request. The constructor unpacks the log row. doTokenAction
 * picks the delete or status-update URL from the logged operation, gets the organization's token
 * and posts the stored parameters unchanged.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.invoicecloud.asynclog.InvoiceCloudOperEnum;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

/**
 * 重发发票云请求日志中未成功的请求：按日志记录的发票云操作，以日志所属组织的token重新提交日志保存的请求参数
 */
public class AsyncAction extends AbstractAction {

    private final String traceId;
    /**
     * 日志id
     */
    private final Object logId;
    /**
     * 组织id
     */
    private final long orgId;
    /**
     * 发票云操作
     */
    private final String invoiceCloudOper;
    /**
     * 日志保存的完整请求参数
     */
    private final String stdReqParamStr;
    /**
     * 本次重发中失败的日志（由调用方汇总）
     */
    private final List<Object[]> fails;

    /**
     * @param logObj 日志：id, org, invoicecloudoper, param_tag
     */
    public AsyncAction(String traceId, Object[] logObj, List<Object[]> fails) {
        this.traceId = traceId;
        this.logId = logObj[0];
        // A missing organization becomes 0, and 0 is still passed to getToken.
        this.orgId = logObj[1] == null ? 0L : ((Number) logObj[1]).longValue();
        // A null code stays null, and doTokenAction then rejects it as unsupported.
        this.invoiceCloudOper = logObj[2] == null ? null : logObj[2].toString();
        // Missing parameters are posted as an empty body.
        this.stdReqParamStr = logObj[3] == null ? "" : logObj[3].toString();
        // The list belongs to the caller. This class only reads its size for desc().
        this.fails = fails;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        InvoiceCloudOperEnum oper = InvoiceCloudOperEnum.getByValue(invoiceCloudOper);
        // Unknown or null codes throw before any token is fetched, so no request is sent.
        if (oper == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("发票云请求日志“%1$s”的发票云操作“%2$s”不支持重发。",
                    "AsyncAction_1", "fi-er-business", new Object[0]), logId, invoiceCloudOper));
        }
        String token = getToken(orgId, refreshToken);
        // delete maps to the delete URL, and update maps to the status-update URL.
        String url = oper == InvoiceCloudOperEnum.delete ? AllInvoiceUrl.delAction(token)
                : AllInvoiceUrl.updateInvoiceStatus(token);
        return buildResult(doPost(url, stdReqParamStr));
    }

    @Override
    public String desc() {
        return String.format(ResManager.loadKDString("发票云：重发请求日志%1$s（traceId：%2$s，已失败%3$s条）。", "AsyncAction_0",
                "fi-er-business", new Object[0]), logId, traceId, fails == null ? 0 : fails.size());
    }
}

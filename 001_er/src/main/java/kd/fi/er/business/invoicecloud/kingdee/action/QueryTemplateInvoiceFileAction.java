/*
 * Asks the invoice cloud for the attachments of one expense and one applier, using a
 * caller-supplied endpoint. When the simulator switch in ErStdConfig is on, it skips the token and
 * the network. It returns a fixed sample reply through buildResult instead.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.utils.ErStdConfig;

public class QueryTemplateInvoiceFileAction extends AbstractAction{

    private static final Log logger = LogFactory.getLog(QueryTemplateInvoiceFileAction.class);

    private long orgId;
    /**
     * attachmentUrl is the full endpoint without a query string, because the access token is
     * appended later with "?".
     */
    private String attachmentUrl, expenseId;
    private long applierId;


    public QueryTemplateInvoiceFileAction(long orgId, String attachmentUrl, String expenseId, long applierId){
        this.orgId = orgId;
        this.attachmentUrl = attachmentUrl;
        this.expenseId = expenseId;
        this.applierId = applierId;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        String result = "";
        if(ErStdConfig.getShowImportInvoiceDataSimulatorPC()){
            // Canned reply for simulation. It reports errcode "0000" and a single attachment
            // entry.
            result = "{\"errcode\":\"0000\",\"data\":[{\"serialNo\":\"f2aec979ac96417a90f428992590aba10\",\"gatherTime\":\"2023-02-20\",\"attachmentName\":\"精神抖擞\",\"attachmentType\":\"2\",\"remark\":\"\",\"originalFileName\":\"精神抖擞.jpg\",\"localUrl\":\"https://api-dev.invoice.example/test/base/download/files/tenant-files/5368720929/9461dv9t6k.jpg\",\"snapshotUrl\":\"https://api-dev.invoice.example/test/base/download/files/tenant-files/5368720929/9461dv9t6k.jpg\",\"frotationAngle\":0}],\"description\":\"成功\"}";
            return buildResult(result);
        }
        String accessToken;
        // A token failure here becomes a KDBizException, so execute never sees a result for it and
        // does not retry.
        try {
            accessToken = getToken(orgId, refreshToken);
        }
        catch (Exception e){
            logger.error("【发票云】同步发票附件报错：", e);
            throw new KDBizException(ResManager.loadKDString("发票云附件同步苍穹单据异常：token获取失败，请联系管理员检查配置和网络或联系发票云服务商。", "APIHelper_25", "fi-er-business", new Object[0]));
        }
        String url = attachmentUrl + "?access_token=" + accessToken;
        JSONObject body = new JSONObject();
        body.put("expenseId", expenseId);
        // The applier id goes out under the key "eid".
        body.put("eid", applierId);
        // 日志中不输出access_token
        logger.info("【发票云】发票集成，执行同步附件post请求：url: {}，param: {}", attachmentUrl, body.toJSONString());
        // The full URL including the token is used only for the post, never for the log line
        // above.
        result = doPost(url, body.toJSONString());

        return buildResult(result);
    }

    @Override
    public String desc() {
        return ResManager.loadKDString("发票云：发票集成，执行同步附件。", "QueryTemplateInvoiceFileAction_0", "fi-er-business", new Object[0]);
    }
}

/*
 * Asks the invoice cloud for the invoices collected by one user within a date range. The filters
 * come from the params map. doTokenAction packs them into a JSON condition and encrypts it with
 * the configured key, then posts it to a URL that carries a token. The raw reply goes through
 * buildResult. Each request asks for the first page only, with up to pageSize rows.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.common.utils.AES128;

/**
 * 查询指定用户的发票
 */
public class QueryByPersonalNoAction extends AbstractAction{

    private static final Log log = LogFactory.getLog(QueryByPersonalNoAction.class);

    /**
     * Kept by reference, so any change the caller makes before execute runs shows up in the
     * request.
     */
    private Map params;

    /**
     * Fixed page size. Combined with pageNo 1, at most 10 invoices come back per call.
     */
    public static final int pageSize = 10;

    public QueryByPersonalNoAction(Map params) {
        this.params = params;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        // 采集起始日期
        String collectTimeStart = (String) params.get("collectTimeStart");
        // 采集结束日期
        String collectTimeEnd = (String) params.get("collectTimeEnd");
        // 费用状态
        int[] expenseStatuses = (int[]) params.get("expenseStatuses");
        // 查验状态
        int[] checkStatuses = (int[]) params.get("checkStatuses");
        // 账号类型 1托管人员 2标准人员
        int userType = (Integer) params.get("userType");
        // 如果是托管账号，传的是员工 ID，如果是标准账号，传的是用户账号 ID
        String userId = (String) params.get("userId");
        // Supplies both the encryption key and the invoice org id that the token is looked up by.
        InvoiceCloudCfgBO config = (InvoiceCloudCfgBO) params.get("config");
        // 以json格式定义入参
        JSONObject queryCondition = new JSONObject();
        queryCondition.put("collectTimeStart", collectTimeStart);
        queryCondition.put("collectTimeEnd", collectTimeEnd);
        queryCondition.put("expenseStatuses", expenseStatuses);
        queryCondition.put("checkStatuses", checkStatuses);
        queryCondition.put("userType", userType);
        queryCondition.put("userId", userId);
        queryCondition.put("pageNo", 1);
        queryCondition.put("pageSize", pageSize);
        // 对入参按照指定算法加密
        String encryptKey = config.getEncryptKey();// 秘钥
        // If encryption throws, the error is logged and rethrown, so nothing is posted.
        String paramsStr = "";
        try {
            paramsStr = AES128.encrypt(queryCondition.toJSONString(), encryptKey);
        } catch (Exception e) {
            log.error("AES128.encrypt中断了", e);
            throw new RuntimeException(e);
        }
        // The token is fetched on each call, so the retry in execute passes refreshToken=true here
        // and gets a new one.
        String url = AllInvoiceUrl.selectInvoiceActionByUser(getToken(config.getInvoiceOrgId(), refreshToken));
        String raw_response = doPost(url, paramsStr);

        // Logs the condition before encryption next to the raw reply.
        log.info(String.format("QueryByPersonalNoAction 入参为:%1$s;返回的原始数据:%2$s", queryCondition.toJSONString(), raw_response));

        return buildResult(raw_response);
    }

    @Override
    public String desc() {
        return ResManager.loadKDString("发票云：根据业务条件查询指定用户采集的发票。", "QueryByPersonalNoAction_0", "fi-er-business", new Object[0]);
    }
}

/*
 * Requests an access token from the invoice cloud. It signs client_id + client_secret + timestamp
 * with MD5 and posts the id, signature and timestamp. It implements Action directly, so no
 * token-refresh retry wraps it.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.common.utils.MD5;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 获取发票云token
 */
public class TokenAction implements Action {
    /**
     * 时间戳
     */
    private long timestamp = (new Date()).getTime();
    /**
     * 纳税人识别号
     */
    private String taxRegNum;

    private Long orgId;

    @Deprecated
    @SdkDeprecated
    public TokenAction(String taxRegNum){
        this.taxRegNum = taxRegNum;
    }

    @SdkDeprecated
    public TokenAction(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    @SdkDeprecated
    public String execute(){
        InvoiceCloudCfgBO config;
        // The org id constructor takes precedence; the tax number lookup runs only when orgId is
        // null, which is always the case after the deprecated constructor.
        if (orgId != null) {
            config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        } else {
            config = KingdeeInvoiceCloudConfig.getConfig(taxRegNum);
        }

        String client_id = config.getClientId();// 客户端id，由客户自定义，一个纳税人对应一个
        String client_secret = config.getClientSecret();// 客户端id对应的秘钥，由客户自定义，一个纳税人对应一个
        String url = AllInvoiceUrl.tokenAction();
        // 对入参按照指定算法加密
        String raw_sign = client_id + client_secret + timestamp;
        String sign = MD5.md5crypt(raw_sign); // MD5加密
        // 以json格式定义入参
        Map requestParams = new HashMap<>();
        requestParams.put("client_id", client_id);
        requestParams.put("sign", sign);
        requestParams.put("timestamp", timestamp);
        // Posts a Map, not a JSON string, and returns the raw reply without passing it through
        // buildResult.
        return doPost(url, requestParams);
    }

    @Override
    public String desc() {
        return ResManager.loadKDString("【发票云】获取token", "TokenAction_0", "fi-er-business", new Object[0]);
    }
}

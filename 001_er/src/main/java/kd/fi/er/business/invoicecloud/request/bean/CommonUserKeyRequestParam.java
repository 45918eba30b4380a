/*
 * Holds the request body for fetching a bill's user key. Every field is filled once by the static
 * factory, and the class exposes getters but no setters. The signature is derived from the
 * configured client credentials and the current millisecond time.
 */
package kd.fi.er.business.invoicecloud.request.bean;

import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.common.utils.MD5;

/**
 * 获取单据userKey的请求参数：客户端签名（同获取token，md5(client_id + client_secret + timestamp)）及单据标识、单据编号
 */
public class CommonUserKeyRequestParam {

    private String client_id;

    private String sign;

    private String timestamp;

    /**
     * 单据标识：实体_单据id
     */
    private String bxdKey;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * One timestamp string is both hashed into sign and sent as timestamp, so the two always
     * agree. An object built now and sent later carries the older time.
     */
    public static CommonUserKeyRequestParam buildUserKeyRequestParam(InvoiceCloudCfgBO config, String bxdKey, String billNo) {
        CommonUserKeyRequestParam param = new CommonUserKeyRequestParam();
        String timestamp = String.valueOf(System.currentTimeMillis());
        param.client_id = config.getClientId();
        param.sign = MD5.md5crypt(config.getClientId() + config.getClientSecret() + timestamp);
        param.timestamp = timestamp;
        param.bxdKey = bxdKey;
        param.billNo = billNo;
        return param;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getSign() {
        return sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public String getBillNo() {
        return billNo;
    }
}

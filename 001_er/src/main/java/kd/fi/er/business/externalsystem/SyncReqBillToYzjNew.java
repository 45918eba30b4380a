/*
 * Reads the connection settings for syncing trip requests. Each getter returns whatever
 * ErStdConfig yields for its fixed key.
 */
package kd.fi.er.business.externalsystem;

import java.util.HashMap;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * 出差申请单同步到云之家的连接参数：地址、企业号（eid）与访问令牌，取自费用标准配置（er_stdconfig）。
 * 未配置时为null，同步任务据此不发送。
 */
public class SyncReqBillToYzjNew {

    public static String getDomain() {
        return ErStdConfig.get("yzj.domain");
    }

    public static String getEid() {
        return ErStdConfig.get("yzj.eid");
    }

    /**
     * 访问令牌：accessToken
     */
    public static HashMap<String, Object> getTokenNew() {
        HashMap<String, Object> token = new HashMap<>(2);
        // The map always holds the accessToken key, even when the config lookup returns null.
        token.put("accessToken", ErStdConfig.get("yzj.accesstoken"));
        return token;
    }
}

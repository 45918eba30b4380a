/*
 * Checks the MD5 signature on pushed data. The signed string is rebuilt from the data with
 * TripCommonUtil.genSign, the server's appsecurity is appended, and the lowercased digest is
 * compared with the "sign" field. A mismatch does not throw; it only sets status B and a message
 * on the sync log entry, so the outcome is read from that entry.
 */
package kd.fi.er.business.trip.v2.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.utils.MD5;

/**
 * OpenAPISyncOrderInvoke 公共方法
 */
public class OpenApiSyncUtils {
    private static final Log logger = LogFactory.getLog(OpenApiSyncUtils.class);

    /**
     *  验证签名信息
     * @param datas
     * @param params
     * @param tripSyncLogParam
     */
    public static void  verifySign(Map<String, Object> datas, Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        String sign = (String) datas.get("sign");
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        String result = TripCommonUtil.genSign(datas);

        String newsign = MD5.getMD5Sign(result + server.getString("appsecurity")).toLowerCase(Locale.ROOT);
        // A missing sign counts as a mismatch. MessageDigest.isEqual compares the bytes in time
        // that does not depend on where they differ.
        if (sign == null || !MessageDigest.isEqual(newsign.getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8))) {
            logger.info("商旅推送:服务商{}推送{},生成签名：{},报文签名：{}", server.getString("number"), fieldmapping.getDynamicObject("function").get("number"), newsign, sign);
            //这里的message不包含密钥，是定位问题需要。
            tripSyncLogParam.setStatus("B");
            // The message holds only the string built before the secret is appended.
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，推送签名错误。（不含密钥）字段串 ：%s", "OpenAPISyncOrderInvoke_01", "fi-er-business", result));
        }
    }
}

/*
 * Builds RSA2 signatures. sign sorts the parameter names and joins the non-empty entries as
 * key=value pairs separated by '&'. rsa2Sign then signs that string with SHA256withRSA, using a
 * Base64 PKCS#8 private key, and returns the signature in Base64.
 */
package kd.fi.er.business.trip.v2.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.codec.binary.Base64;

public class ALiQiYeMaUtils {
    private static Log logger = LogFactory.getLog(ALiQiYeMaUtils.class);

    public static String sign(Map<String, String> params, String privateKey) {
        // 获取所有参数名并按ASCII排序
        List<String> keys = new ArrayList<>(params.keySet());
        // Names are sorted in natural String order, so for {b=2, a=1, c=""} the signed text is
        // "a=1&b=2"; null and empty values are left out.
        Collections.sort(keys);

        // 拼接待签名字符串
        StringBuilder signContent = new StringBuilder();
        for (String key : keys) {
            String value = params.get(key);
            if (value != null && !value.isEmpty()) {
                signContent.append(key).append("=").append(value).append("&");
            }
        }

        // 移除末尾的"&"
        String stringToSign = signContent.substring(0, signContent.length() - 1);

        // 调用RSA2签名方法
        return rsa2Sign(stringToSign, privateKey);
    }

    public static String rsa2Sign(String content, String privateKey) {
        // The key string must be Base64 of a PKCS#8-encoded RSA private key.
        PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
        PrivateKey priKey = null;
        String sign = null;
        try {
            priKey = KeyFactory.getInstance("RSA").generatePrivate(priPKCS8);
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initSign(priKey);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            byte[] signed = signature.sign();
            sign = Base64.encodeBase64String(signed);
        } catch (Exception e) {
            logger.error("ALiQiYeMaUtils.rsa2Sign error ", ThrowableHelper.toString(e));
            // Any key-parsing or signing failure is logged and rethrown as a business exception,
            // so a returned signature is never null.
            throw new KDBizException("ALiQiYeMaUtils.rsa2Sign error.");
        }
        return sign;
    }
}

/*
 * Loads an RSA private key from PKCS#8 text and signs data with SHA256withRSA, returning the
 * signature in Base64. The two static methods share no state: a caller loads the key first and
 * passes it to sign.
 */
package kd.fi.er.business.trip.supplier.meituan.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * RSA 私钥加载与签名（SHA256withRSA，签名结果 Base64 编码）
 */
public class RsaUtil {

    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    private RsaUtil() {
    }

    /**
     * 加载 PKCS#8 私钥，可带 PEM 头尾与换行
     */
    public static RSAPrivateKey loadPrivateKey(String privateKey) throws GeneralSecurityException {
        // The regex removes PEM header and footer lines and then all whitespace, leaving bare
        // Base64; malformed Base64 makes the decoder throw IllegalArgumentException, not
        // GeneralSecurityException.
        String base64 = privateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] keyBytes = Base64.getDecoder().decode(base64.getBytes(StandardCharsets.UTF_8));
        return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    /**
     * 用私钥对数据签名
     */
    public static String sign(byte[] data, RSAPrivateKey privateKey) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(data);
        // The signature covers the raw bytes exactly as passed in; the caller chooses their
        // encoding.
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}

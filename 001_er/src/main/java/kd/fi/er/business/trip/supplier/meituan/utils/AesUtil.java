/*
 * Encrypts request text with AES and returns it Base64-encoded; the cipher and key are created on
 * each call, so there is no shared state.
 */
package kd.fi.er.business.trip.supplier.meituan.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * AES 加密（AES/ECB/PKCS5Padding），密钥为密钥串的 UTF-8 字节（16/24/32 字节），结果 Base64 编码
 */
public class AesUtil {

    private static final String ALGORITHM = "AES";

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AesUtil() {
    }

    /**
     * @param content 明文，为空时返回原值
     * @param key     密钥串
     * @return Base64 密文
     */
    public static String encrypt(String content, String key) {
        // Null or empty text is returned unchanged without encrypting.
        if (content == null || content.isEmpty()) {
            return content;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The UTF-8 key must be 16, 24 or 32 bytes; any other length fails init with a
            // GeneralSecurityException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            // Every security failure is rethrown as a KDBizException carrying the original
            // message.
            throw new KDBizException(new ErrorCode("AesUtil.encrypt", e.getMessage()));
        }
    }
}

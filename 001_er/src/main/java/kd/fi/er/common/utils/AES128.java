/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding and returns the ciphertext as Base64
 * text.
 */
package kd.fi.er.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES（128位密钥）加密：AES/ECB/PKCS5Padding，密文以Base64输出。用于发票云接口的请求参数加密
 */
public class AES128 {

    /**
     * @param content 明文
     * @param key     16字节（128位）密钥
     * @return Base64编码的密文
     */
    public static String encrypt(String content, String key) throws Exception {
        // Key bytes are the UTF-8 encoding of key; AES accepts 16, 24 or 32 bytes, and any other
        // length makes init throw InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // Padding rounds up to whole 16-byte blocks: a 5-byte text gives 16 bytes and a 16-byte
        // text gives 32, which Base64 turns into 24 or 44 characters.
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }
}

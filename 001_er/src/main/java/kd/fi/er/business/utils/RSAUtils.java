/*
 * Decrypts Base64 text with an RSA private key and returns the plaintext as UTF-8. The key is
 * read, as Base64 PKCS#8, from the trip service settings of one supplier.
 */
package kd.fi.er.business.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.ArrayUtils;

public class RSAUtils {

    public static String decrypt(String encryptData)  {
        String ret = null;

        try {
            Map<String, String> rsakeyMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
            // Missing settings give an empty string, while any failure later in the method is
            // swallowed and leaves null. Callers therefore see two different results for failure.
            if (rsakeyMap == null)
                return "";

            byte[] decodedKey = Base64.getDecoder().decode(rsakeyMap.getOrDefault("rsakey", ""));

            RSAPrivateKey privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodedKey));

            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            byte[] allBytes = Base64.getDecoder().decode(encryptData);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // 按128字节分段解密
            for (int i = 0; i < allBytes.length; i += 128) {
                byte[] bytes = cipher.doFinal(ArrayUtils.subarray(allBytes, i, i + 128));
                out.write(bytes, 0, bytes.length);
            }

            ret = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {

        }

        return ret;
    }
}

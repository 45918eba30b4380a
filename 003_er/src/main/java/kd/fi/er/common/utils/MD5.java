/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters.
 * getMD5Sign passes each of the 16 digest bytes to hex, which maps the high and low four bits to
 * two characters from base. md5crypt wraps getMD5Sign and also logs lengths derived from the input
 * and the result.
 */
package kd.fi.er.common.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public class MD5 {

    private static final Log logger = LogFactory.getLog(MD5.class);

    /**
     * md5摘要
     *
     * @param s
     * @return
     */
    @SdkDeprecated
    public static String md5crypt(String s) {

        String sign = getMD5Sign(s);

        logger.info("【发票云】token生成 input：{} token：{}", s != null && s.length() > 0 ? s.length() - 1 : "",
                sign.length() > 0 ? sign.length() - 1 : "");

        return sign;
    }

    public static String getMD5Sign(String s) {
        StringBuilder sb = new StringBuilder(32);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // Null input fails with a RuntimeException, and the catch blocks below do not
            // intercept it.
            if (s == null) {
                throw new RuntimeException("md5 input string couldn't null");
            }


            md5.update(s.getBytes("utf-8"));

            byte[] bs = md5.digest();

            for (byte x : bs) {
                sb.append(hex(x));
            }

        } catch (NoSuchAlgorithmException e) {
            throw new KDException(e, new ErrorCode("md5 error", "not exist md5 instance"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    private final static char[] base = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};


    /**
     * The high nibble needs & 0x0F because >> keeps the sign. For byte 0xA7 (-89), b >> 4 is -6,
     * which masks to 10, so the result is "a7".
     */
    public static char[] hex(byte b) {
        // 取b的低4位
        int lowNibble = b & 0x0F;

        // 取b的高四位
        int highNibble = (b >> 4) & 0x0F;

        char[] c = new char[2];

        c[0] = base[highNibble];

        c[1] = base[lowNibble];

        return c;
    }
}

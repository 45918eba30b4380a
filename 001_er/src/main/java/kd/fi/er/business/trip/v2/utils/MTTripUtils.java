/*
 * Handles payloads for a provider that exchanges AES-encrypted data. processRequestParams encrypts
 * the "content" field of an outgoing JSON map. processResult decrypts the "data" field of a
 * response and expands any JSON held in strings through unwrapAll and parseJsonSmart. Both use an
 * AesCypher built from a Base64 secret. rateLimiter throttles calls per name, tenant and minute
 * through a distributed cache, and getValueByKey reads one setting from a service's configuration.
 */
package kd.fi.er.business.trip.v2.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.codec.binary.Base64;

public class MTTripUtils {
    private static Log logger = LogFactory.getLog(MTTripUtils.class);

    public static Map<String, Object> processRequestParams(Object jsonText, String appsecurity) {

        Map<String, Object> signMap = JSON.parseObject(jsonText.toString(), Map.class);
        String content = "";
        if (null != signMap.get("content")) {
            // A missing "content" field is encrypted as the empty string, so the returned map
            // always holds an encrypted content value.
            content = signMap.getOrDefault("content", "").toString();
        }
        try {
            content = aesEncrypt(content, appsecurity);
        } catch (Exception e) {
            logger.error("AesCypher.aesEncrypt error ", e);
            throw new KDBizException("AesCypher.aesEncrypt error.");
        }
        logger.info("meituan aesEncrypt content:{}", content);
        //替换map里的content为加密后返回
        signMap.put("content", content);
        return signMap;
    }

    public static String aesEncrypt(String originText, String secret) throws Exception {
        // A new AesCypher is built on every call, so the secret is decoded each time and no Cipher
        // is shared between calls.
        AesCypher cypher = new AesCypher(secret);
        return cypher.encrypt(originText);
    }

    public static String aesDecrypt(String encryptedText, String secret) throws Exception {
        AesCypher cypher = new AesCypher(secret);
        return cypher.decrypt(encryptedText);
    }

    public static JSONObject processResult(Object jsonText, String appsecurity) {
        JSONObject result = JSON.parseObject(jsonText.toString());
        String data = "";
        if (null != result.get("data")) {
            data = result.getOrDefault("data", "").toString();
        }
        try {
            // A missing "data" field is passed to decryption as an empty string.
            data = aesDecrypt(data, appsecurity);
        } catch (Exception e) {
            logger.error("AesCypher.aesEncrypt error ", ThrowableHelper.toString(e));
            throw new KDBizException("AesCypher.aesEncrypt error.");
        }
        // For decrypted text such as {"a":"[1,2]"}, the stored value becomes a JSONObject whose
        // "a" is a JSONArray holding 1 and 2.
        result.put("data", unwrapAll(data));
        return result;
    }

    /**
     * AES加密类
     */
    static class AesCypher {
        private byte[] linebreak = {};
        private SecretKey key;
        private Cipher cipher;
        private Base64 coder;

        public AesCypher(String secret) {
            try {
                // The codec uses an empty line separator and the URL-safe alphabet, so encoded
                // output has no line breaks and uses '-' and '_'. The decoded secret bytes become
                // the AES key, so their length sets the key size.
                coder = new Base64(32, linebreak, true);
                byte[] secrets = coder.decode(secret);
                key = new SecretKeySpec(secrets, "AES");
                // ECB mode with PKCS5 padding from the SunJCE provider: no IV is involved, and
                // ciphertext length is padded to a multiple of 16 bytes.
                cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
            } catch (Exception e) {
                logger.error("AesCypher.genKey NoSuchAlgorithmException", e);
            }
        }

        /**
         * Synchronized so that init and doFinal on the one Cipher cannot interleave between
         * threads; the plaintext is encoded as UTF-8 first.
         */
        public synchronized String encrypt(String plainText) throws Exception {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
            return new String(coder.encode(cipherText));
        }

        /**
         * Reverses encrypt: Base64 decode, AES decrypt, then read the bytes as UTF-8. The
         * commons-codec decoder accepts both the standard and the URL-safe alphabets.
         */
        public synchronized String decrypt(String codedText) throws Exception {
            byte[] encypted = coder.decode(codedText.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = cipher.doFinal(encypted);
            return new String(decrypted, "UTF-8");
        }
    }

    /**
     * 限流方法
     * @param number 名称
     * @param limit 最大可查询数
     */
    public static void rateLimiter(String number, int limit){
        // Counts calls per name, minute and tenant. The key joins number, the current minute
        // formatted as yyyy-MM-dd HH:mm, and the tenant id, so the count starts again each
        // calendar minute.
        Calendar calendar = Calendar.getInstance();
        String time = TripCommonUtil.date2TimeStamp(calendar.getTime(), "yyyy-MM-dd HH:mm");
        int second = calendar.get(Calendar.SECOND);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String cachekey = number +"_"+ time + RequestContext.get().getTenantId();
        String cachedCount = (String)cache.get(cachekey);
        if(cachedCount != null){
            if(Long.parseLong(cachedCount) >= limit){
                try {
                    // At the limit, the caller sleeps past the end of the current minute: at
                    // second 45 that is (60-45+1)*1000 = 16000 ms. A call that sleeps does not
                    // raise the counter.
                    Thread.sleep((60 - second +1)*1000);
                } catch (InterruptedException e) {
                    logger.error("限流休眠错误", e);
                }
            }else{
                // Below the limit, the count is stored back as a string one higher, with an expiry
                // of 60.
                cache.put(cachekey, (Long.parseLong(cachedCount) + 1) + "", 60);
            }
        }else{
            cache.put(cachekey, "1", 60);
        }
    }

    public static String getValueByKey(DynamicObject server, String paramKey) {
        // Looks up the settings by the server's number; a missing map or a missing key yields an
        // empty string, never null.
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(server.getString("number"));
        if(supplierMap != null && !supplierMap.isEmpty()){
            if (supplierMap.containsKey(paramKey)) {
                return supplierMap.get(paramKey);
            }
        }
        return "";
    }

    /**
     * 递归解包入口方法（带深度保护）
     * @param input 输入Object
     * @return 完全解包后的Object
     */
    public static Object unwrapAll(Object input) {
        // Up to five levels of nesting are expanded; anything deeper is returned as it is.
        return unwrapAll(input, 5);
    }

    /**
     * 递归解包核心方法
     * @param input 输入Object（可能包含Map/List/JSONObject）
     * @param maxDepth 最大递归深度（防止循环引用）
     * @return 完全解包后的Object
     */
    public static Object unwrapAll(Object input, int maxDepth) {
        // 终止条件1：空值或达到最大深度
        if (input == null || maxDepth <= 0) {
            // When depth reaches zero, the input is returned unparsed, even if it is a JSON
            // string.
            return input;
        }

        // 尝试将字符串解析为JSON
        Object current = parseJsonSmart(input);

        // 分层处理策略
        if (current instanceof JSONObject) {
            JSONObject obj = (JSONObject) current;
            // 遍历所有字段递归处理
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                Object value = entry.getValue();
                // Values are replaced on the same JSONObject under existing keys only, so its key
                // set stays the same while it is iterated.
                obj.put(entry.getKey(), unwrapAll(value, maxDepth - 1));
            }
            return obj;
        } else if (current instanceof JSONArray) {
            JSONArray array = (JSONArray) current;
            // 递归处理数组元素
            for (int i = 0; i < array.size(); i++) {
                Object item = array.get(i);
                // Each element is replaced in place, so positions are kept.
                array.set(i, unwrapAll(item, maxDepth - 1));
            }
            return array;
        } else {
            return current;
        }
    }

    /**
     * 智能字符串转JSON（容错处理）
     * @param input 待解析对象
     * @return 转换后的Object（可能是JSONObject/JSONArray/原值）
     */
    public static Object parseJsonSmart(Object input) {
        if (input == null) {
            return null;
        }

        // Non-string inputs, including JSONObject and JSONArray values that are already parsed,
        // pass through unchanged.
        if (!(input instanceof String)) {
            return input;
        }

        // 尝试解析字符串类型
        String str = input.toString().trim();
        if (str.isEmpty()) {
            // A blank string becomes null, so an empty field is null after unwrapping.
            return null;
        }

        // 递归解析可能存在的多层字符串嵌套
        int maxDepth = 5;
        Object result = str;
        // The loop stops once a parse succeeds, because the result is then no longer a String.
        // Text that does not start with { or [, or that fails to parse, is returned as the trimmed
        // string.
        while (maxDepth-- > 0 && result instanceof String) {
            String trimmed = ((String) result).trim();
            try {
                if (trimmed.startsWith("{")) {
                    result = JSON.parseObject(trimmed);
                } else if (trimmed.startsWith("[")) {
                    result = JSON.parseArray(trimmed);
                } else {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }

        return result;
    }

}

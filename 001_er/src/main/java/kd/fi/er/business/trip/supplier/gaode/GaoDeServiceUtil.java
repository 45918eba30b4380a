/*
 * Prepares request data for the Gaode service. genSign builds an uppercase MD5 signature over the
 * sorted parameters plus a key. getPostParams flattens a JSON object or a map into name–value
 * pairs for an HTTP form body.
 */
package kd.fi.er.business.trip.supplier.gaode;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GaoDeServiceUtil {
    private static final Log logger = LogFactory.getLog(GaoDeServiceUtil.class);

    /**
     * Keys left out of the signed string even when present in the parameters.
     */
    private static List<String> UN_SIGN_KEYS = ImmutableList.of("keyt", "ent", "sign");

    public static String genSign(Map<String, Object> paramsMap, String signKey) {
        // 按照key升序排序，并拼接参数=参数值&并接参数
        paramsMap.remove("sign");
        // Example: {b=2, a=1, ent=x} gives "a=1&b=2", since ent is skipped and keys sort as
        // strings.
        String originParamStr = paramsMap.entrySet().stream()
                .filter((entry) -> !UN_SIGN_KEYS.contains(entry.getKey()))
                .sorted(Comparator.comparing(Map.Entry::getKey))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
        logger.info("JDK1.8参数拼接后的原始签名串：{}", originParamStr);
        // 所有参数按照顺序拼接完成后，在末尾追加 @签名key，进行 MD5 运算(32 位大写)得到签名
        originParamStr = originParamStr + "@" + signKey;
        // For that example and key K the hashed text is "a=1&b=2@K"; the 32-character hex digest
        // is then uppercased.
        return Hashing.md5().hashString(originParamStr, Charsets.UTF_8).toString().toUpperCase();
    }

    /**
     * 高德：获取postData中的参数
     */
    public static List<NameValuePair> getPostParams(Object data) {
        List<NameValuePair> body_params = new ArrayList<>();
        try {
            // A JSONObject is tested first; any other Map takes the second branch, and any other
            // type yields an empty list.
            if (data instanceof JSONObject) {
                JSONObject dataJson = (JSONObject) data;
                for (Map.Entry<String, Object> entry : dataJson.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    body_params.add(new BasicNameValuePair(key, String.valueOf(value)));
                }
            } else if (data instanceof Map) {
                Map<String, Object> dataMap = (Map<String, Object>) data;
                for (Iterator<Map.Entry<String, Object>> iterator = dataMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // A null value is sent as the text "null", as in the JSONObject branch.
                    body_params.add(new BasicNameValuePair(key, String.valueOf(value)));
                }
            }

        } catch (Exception e) {
            // An exception while reading entries is logged, and the pairs added so far are still
            // returned.
            logger.error("GaoDeServiceUtil.getPostParams", e);
        }
        return body_params;
    }
}

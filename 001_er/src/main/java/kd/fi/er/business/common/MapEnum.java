/*
 * Calls a map web service over HTTP GET. Each constant builds the path and query for geocoding,
 * transit routing and weather. The shared get method adds the base URL and key read from system
 * properties, fetches the body as UTF-8 text and turns every failure into null. parse converts
 * that text to JSON for the two methods that return JSONObject, while geocoder hands back the raw
 * text.
 */
package kd.fi.er.business.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 地图服务：地址解析、公交出行规划与天气查询。
 * 服务地址与密钥取自配置项 fi.er.map.&lt;服务&gt;.url / fi.er.map.&lt;服务&gt;.ak，未配置地址时不发起请求，返回null；
 * 请求失败时同样返回null，由调用方按无结果处理。
 */
public enum MapEnum {

    BAIDU("baidu") {
        @Override
        public String geocoder(String address, String city) {
            // Address and city are URL-encoded, and encode turns a null into an empty value.
            return get("/geocoding/v3/", "address=" + encode(address) + "&city=" + encode(city) + "&output=json");
        }

        @Override
        public JSONObject busRoutePlanning(BigDecimal fromLng, BigDecimal toLng, BigDecimal fromLat, BigDecimal toLat) {
            // 坐标参数为“纬度,经度”
            String query = "origin=" + fromLat.toPlainString() + "," + fromLng.toPlainString()
                    + "&destination=" + toLat.toPlainString() + "," + toLng.toPlainString();
            // toPlainString keeps coordinates out of exponent form in the URL; a value such as
            // 1E+2 is sent as 100.
            return parse(get("/direction/v2/transit", query));
        }

        @Override
        public JSONObject weatherReq(String districtId, String dataType, boolean isAbroad) {
            // Domestic and abroad weather differ only in path; the query string is the same.
            String path = isAbroad ? "/weather_abroad/v1/" : "/weather/v1/";
            return parse(get(path, "district_id=" + encode(districtId) + "&data_type=" + encode(dataType)));
        }
    };

    private static final Log logger = LogFactory.getLog(MapEnum.class);

    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Forms part of the property keys, for example fi.er.map.baidu.url and fi.er.map.baidu.ak for
     * BAIDU.
     */
    private final String code;

    MapEnum(String code) {
        this.code = code;
    }

    /**
     * 地址解析
     * @param address 地址（地标）
     * @param city 所在城市
     * @return 服务返回的json文本；未配置或失败时为null
     */
    public abstract String geocoder(String address, String city);

    /**
     * 公交出行规划（含打车信息）
     * @return 服务返回的json；未配置或失败时为null
     */
    public abstract JSONObject busRoutePlanning(BigDecimal fromLng, BigDecimal toLng, BigDecimal fromLat, BigDecimal toLat);

    /**
     * 天气查询
     * @param districtId 行政区划编码
     * @param dataType 数据类型
     * @param isAbroad 是否境外
     * @return 服务返回的json；未配置或失败时为null
     */
    public abstract JSONObject weatherReq(String districtId, String dataType, boolean isAbroad);

    protected String get(String path, String query) {
        String baseUrl = System.getProperty("fi.er.map." + code + ".url");
        // With no base URL configured, no connection is opened at all.
        if (StringUtils.isBlank(baseUrl)) {
            logger.info("地图服务地址未配置：" + code);
            return null;
        }
        String ak = System.getProperty("fi.er.map." + code + ".ak", "");
        // Removing a trailing slash keeps a base ending in / plus a path starting with / from
        // producing a double slash.
        String url = StringUtils.removeEnd(baseUrl, "/") + path + "?" + query + "&ak=" + encode(ak);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200 counts as failure, and the body is then not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.info("地图服务请求失败，状态码：" + conn.getResponseCode());
                return null;
            }
            // Collects the whole body in 4096-byte chunks and decodes only at the end, so a
            // multibyte UTF-8 character split across two reads is still decoded correctly.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.error("地图服务请求异常", e);
            return null;
        } finally {
            // Runs on every exit path, including the early null return after a bad status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Blank text, which includes the null from a failed get, and text that does not parse as a
     * JSON object both give null.
     */
    protected static JSONObject parse(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            logger.error("地图服务返回内容无法解析", e);
            return null;
        }
    }

    /**
     * UTF-8 support is required of every Java runtime, so the catch exists only to satisfy the
     * checked exception.
     */
    protected static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

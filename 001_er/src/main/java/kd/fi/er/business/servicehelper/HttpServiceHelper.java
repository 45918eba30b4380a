/*
 * Makes single-attempt outbound HTTP calls with Apache HttpClient. Public methods assemble a GET
 * or POST request, mostly through jsonPost and buildUri, and pass it to execute. execute sets one
 * timeout for all phases, opens a new client, reads the body as UTF-8 text and closes both client
 * and response. IO errors become a KDBizException with no retry. JSON results are parsed with
 * fastjson, except the form-post Map, which uses the platform's SerializationUtils, and blank
 * bodies give null. doGetInputStream is the one path that skips execute and buffers the download
 * in memory.
 */
package kd.fi.er.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 对外 HTTP 请求（单次，不重试）：返回响应体文本，或按 JSON 解析的结果；连接或读取失败抛出业务异常。
 * 带 noVerify 的方法不校验服务端证书与主机名。
 */
public class HttpServiceHelper {

    private static final Log logger = LogFactory.getLog(HttpServiceHelper.class);

    /**
     * 默认超时（毫秒）
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private HttpServiceHelper() {
    }

    /**
     * POST JSON 报文，返回响应体
     */
    public static String PostData(String url, String jsonData) {
        // Sends no extra headers, uses the JSON content type and verifies certificates.
        return execute(jsonPost(url, jsonData, null, ContentType.APPLICATION_JSON), DEFAULT_TIMEOUT, false);
    }

    /**
     * POST JSON 报文，响应体按 JSON 解析
     */
    public static JSONObject httpPost(String url, JSONObject data, int timeout) {
        String body = execute(jsonPost(url, data == null ? "" : data.toJSONString(), null, ContentType.APPLICATION_JSON),
                timeout, false);
        // A blank body returns null; any other body is parsed as a JSON object.
        return isBlank(body) ? null : JSON.parseObject(body);
    }

    /**
     * POST 表单参数，响应体按 JSON 解析为 Map
     */
    public static Map<String, Object> httpPost(String url, List<NameValuePair> params) {
        // Uses the 30000 ms default timeout.
        return httpPost(url, params, DEFAULT_TIMEOUT);
    }

    /**
     * POST 表单参数，响应体按 JSON 解析为 Map（嵌套对象为 LinkedHashMap，数组为 List）
     */
    public static Map<String, Object> httpPost(String url, List<NameValuePair> params, int timeout) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        String body = execute(post, timeout, false);
        // Unlike the JSONObject overload, the body is read by SerializationUtils into a plain Map.
        return isBlank(body) ? null : SerializationUtils.fromJsonString(body, Map.class);
    }

    /**
     * POST 参数（按 JSON 报文），返回响应体
     */
    public static String doPost(String url, Map<String, ?> params) {
        // fastjson serialises the map into the JSON body; a null map is sent as an empty body.
        return PostData(url, params == null ? "" : JSON.toJSONString(params));
    }

    /**
     * POST 报文，带请求头与内容类型，响应体按 JSON 解析为指定类型
     */
    public static <T> T doPost(String url, Map<String, String> headers, String body, Class<T> clazz, String contentType) {
        // The given MIME type is paired with UTF-8; for example "application/json" becomes
        // application/json; charset=UTF-8, and that charset also encodes the body.
        ContentType type = ContentType.create(contentType, StandardCharsets.UTF_8);
        String response = execute(jsonPost(url, body, headers, type), DEFAULT_TIMEOUT, false);
        if (isBlank(response)) {
            return null;
        }
        // A String target returns the raw body; any other class is bound by fastjson.
        if (clazz == String.class) {
            return clazz.cast(response);
        }
        return JSON.parseObject(response, clazz);
    }

    /**
     * POST JSON 报文，不校验证书；desc 为请求说明，写入日志
     */
    public static String doPost_noVerify(String desc, String url, Map<String, String> headers, String jsonData) {
        // Only desc and the URL are logged, not the headers or the body.
        logger.info(String.format("%s,请求:%s", desc, url));
        return execute(jsonPost(url, jsonData, headers, ContentType.APPLICATION_JSON), DEFAULT_TIMEOUT, true);
    }

    /**
     * POST JSON 报文（校验证书），原样返回响应体
     */
    public static String doPost_returnOriginResponse(String url, String jsonData) {
        return PostData(url, jsonData);
    }

    /**
     * GET，参数拼接到查询串，返回响应体
     */
    public static String doGet(String url, Map<String, Object> params) {
        return execute(new HttpGet(buildUri(url, params)), DEFAULT_TIMEOUT, false);
    }

    /**
     * GET 下载，返回 in（内容的输入流）与 size（字节数）；没有内容时 in 为 null
     */
    public static Map<String, Object> doGetInputStream(String url) {
        HttpGet get = new HttpGet(url);
        // Sets the same timeout config that execute uses, because this path calls the client
        // directly.
        get.setConfig(config(DEFAULT_TIMEOUT));
        Map<String, Object> result = new HashMap<>(2);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            HttpEntity entity = response.getEntity();
            // The whole entity is read into a byte array before the response closes, so the
            // returned stream stays readable after the connection ends, and the full download is
            // held in memory.
            byte[] bytes = entity == null ? null : EntityUtils.toByteArray(entity);
            result.put("in", bytes == null ? null : new ByteArrayInputStream(bytes));
            // Example: a 2048-byte download gives size 2048 and a stream over those bytes; with no
            // entity the size is 0.
            result.put("size", bytes == null ? 0 : bytes.length);
        } catch (IOException e) {
            throw new KDBizException(new ErrorCode("httpGetInputStream", String.format("请求%s失败:%s", url, e.getMessage())));
        }
        return result;
    }

    private static HttpPost jsonPost(String url, String body, Map<String, String> headers, ContentType type) {
        HttpPost post = new HttpPost(url);
        // setHeader replaces any earlier header of the same name, so a repeated key keeps only the
        // last value.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                post.setHeader(header.getKey(), header.getValue());
            }
        }
        post.setEntity(new StringEntity(body == null ? "" : body, type));
        return post;
    }

    private static String buildUri(String url, Map<String, Object> params) {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // Example: {page=2, q=null} appends page=2&q= to the query string, with
                    // URIBuilder encoding the values.
                    builder.addParameter(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
                }
            }
            return builder.build().toString();
        } catch (URISyntaxException e) {
            throw new KDBizException(new ErrorCode("httpGet", e.getMessage()));
        }
    }

    private static RequestConfig config(int timeout) {
        return RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout).build();
    }

    private static CloseableHttpClient client(boolean noVerify) {
        // The default client is used unless noVerify is true, which only doPost_noVerify passes.
        if (!noVerify) {
            return HttpClients.createDefault();
        }
        try {
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
            return HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
        } catch (GeneralSecurityException e) {
            // A failure to build the SSL context becomes a KDBizException before any request is
            // sent.
            throw new KDBizException(new ErrorCode("httpNoVerify", e.getMessage()));
        }
    }

    private static String execute(HttpRequestBase request, int timeout, boolean noVerify) {
        request.setConfig(config(timeout));
        // A new client is built for each call, and try-with-resources closes it with the response,
        // so no connection is reused between calls.
        try (CloseableHttpClient client = client(noVerify);
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The status code is not checked, so error responses return their body just as
            // successes do; with no entity the result is null.
            return entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any IOException, including connect and read timeouts, becomes a KDBizException
            // naming the URI.
            throw new KDBizException(new ErrorCode("http", String.format("请求%s失败:%s", request.getURI(), e.getMessage())));
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}

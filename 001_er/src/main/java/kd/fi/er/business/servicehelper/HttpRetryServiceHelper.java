/*
 * Sends outbound HTTP GET and POST requests with retry. Each public method builds an Apache
 * HttpClient request (JSON body, URL-encoded form, or query-string URI) and passes it to execute.
 * execute applies one timeout and makes up to three attempts, retrying on IO errors and 5xx
 * statuses. A KDBizException is raised when the last attempt fails with an IO error. doGet and
 * doPost catch that exception, log it and return null; non-blank bodies are parsed with fastjson.
 */
package kd.fi.er.business.servicehelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 商旅集成 对外 HTTP 请求（失败重试）：连接或读取失败时重试，重试次数用尽后抛出业务异常。
 * 返回响应体文本；带返回类型的方法把响应体按 JSON 解析为该类型，请求失败时返回 null。
 */
public class HttpRetryServiceHelper {

    private static final Log logger = LogFactory.getLog(HttpRetryServiceHelper.class);

    /**
     * 请求最多尝试次数
     */
    private static final int MAX_TRY_TIMES = 3;

    /**
     * 默认超时（毫秒）
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private HttpRetryServiceHelper() {
    }

    /**
     * POST JSON 报文，返回响应体
     */
    public static String PostData(String url, String jsonData) {
        HttpPost post = new HttpPost(url);
        // A null jsonData is sent as an empty JSON body.
        post.setEntity(new StringEntity(jsonData == null ? "" : jsonData, ContentType.APPLICATION_JSON));
        return execute(post, DEFAULT_TIMEOUT);
    }

    /**
     * POST JSON 报文，返回响应体
     */
    public static String httpPost(String url, JSONObject data) {
        return PostData(url, data == null ? "" : data.toJSONString());
    }

    /**
     * POST 表单参数，响应体按 JSON 解析为 Map
     */
    public static Map<String, Object> httpPost(String url, List<NameValuePair> params, int timeout) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        // A blank or missing body yields null rather than an empty map; other bodies are parsed
        // into a JSONObject, which serves as the Map.
        return toMap(execute(post, timeout));
    }

    /**
     * 同 httpPost(url, params, timeout)：表单参数提交，失败重试
     */
    public static Map<String, Object> httpPostRetry(String url, List<NameValuePair> params, int timeout) {
        // Adds nothing to httpPost; the retry comes from execute, which every public method here
        // reaches.
        return httpPost(url, params, timeout);
    }

    /**
     * POST 表单参数，带 Basic 认证头
     */
    public static String httpPostBasic(String url, List<NameValuePair> params, String authorization) {
        HttpPost post = new HttpPost(url);
        // The authorization value is sent unchanged, so it must already carry its scheme prefix.
        post.setHeader("Authorization", authorization);
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        return execute(post, DEFAULT_TIMEOUT);
    }

    /**
     * POST JSON 报文，带 Bearer 认证头
     */
    public static String httpPostBearer(String url, String jsonData, String authorization) {
        HttpPost post = new HttpPost(url);
        post.setHeader("Authorization", authorization);
        post.setEntity(new StringEntity(jsonData == null ? "" : jsonData, ContentType.APPLICATION_JSON));
        return execute(post, DEFAULT_TIMEOUT);
    }

    /**
     * GET，参数拼接到查询串，返回响应体
     */
    public static String httpGet(String url, Map<String, Object> params) {
        return execute(new HttpGet(buildUri(url, params)), DEFAULT_TIMEOUT);
    }

    /**
     * GET，响应体按 JSON 解析为指定类型；请求失败返回 null
     */
    public static <T> T doGet(String url, Map<String, Object> params, Class<T> clazz) {
        try {
            return parse(httpGet(url, params), clazz);
        } catch (KDBizException e) {
            logger.error("商旅集成,GET请求失败:" + url, e);
            return null;
        }
    }

    /**
     * POST JSON 报文，响应体按 JSON 解析为指定类型；请求失败返回 null
     */
    public static <T> T doPost(String url, String jsonData, Class<T> clazz) {
        try {
            return parse(PostData(url, jsonData), clazz);
        } catch (KDBizException e) {
            logger.error("商旅集成,POST请求失败:" + url, e);
            return null;
        }
    }

    private static <T> T parse(String body, Class<T> clazz) {
        // A null or whitespace-only body gives null, the same result a failed request gets in
        // doGet and doPost.
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        // A String target gets the raw body without JSON parsing.
        if (clazz == String.class) {
            return clazz.cast(body);
        }
        return JSON.parseObject(body, clazz);
    }

    private static Map<String, Object> toMap(String body) {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(body);
    }

    private static String buildUri(String url, Map<String, Object> params) {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // A null value is sent as an empty string and any other value through
                    // String.valueOf; for example {a=1, b=null} appends a=1&b= to the query
                    // string.
                    builder.addParameter(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
                }
            }
            return builder.build().toString();
        } catch (URISyntaxException e) {
            throw new KDBizException(new ErrorCode("httpGet", e.getMessage()));
        }
    }

    /**
     * 执行请求，IO 失败时重试，重试用尽抛出业务异常
     */
    private static String execute(HttpRequestBase request, int timeout) {
        // One value bounds the connect, pool-wait and socket-read phases, each in milliseconds;
        // 30000 allows up to 30 s for each phase, not for the whole call.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout).build();
        request.setConfig(config);
        IOException lastError = null;
        for (int time = 1; time <= MAX_TRY_TIMES; time++) {
            // A new client and response are opened and closed on every attempt, so no connection
            // carries over between tries while the same request object is sent again.
            try (CloseableHttpClient client = HttpClients.createDefault();
                 CloseableHttpResponse response = client.execute(request)) {
                HttpEntity entity = response.getEntity();
                String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
                int status = response.getStatusLine().getStatusCode();
                // A status of 500 or above leads to another try only while attempts remain, and on
                // the third attempt the error body is returned as a success would be. Example:
                // 503, 503, 503 returns the third 503 body, while 503 then 200 returns the 200
                // body. Statuses below 500, such as 404, are returned at once.
                if (status >= 500 && time < MAX_TRY_TIMES) {
                    logger.info(String.format("商旅集成,请求%s返回%s,第%s次重试", request.getURI(), status, time));
                    continue;
                }
                return body;
            } catch (IOException e) {
                lastError = e;
                logger.info(String.format("商旅集成,请求%s失败,第%s次:%s", request.getURI(), time, e.getMessage()));
            }
        }
        // Reached only when the third attempt throws an IOException (earlier attempts may have
        // been 5xx), so lastError is never null here.
        throw new KDBizException(new ErrorCode("httpRetry", String.format("请求%s失败:%s", request.getURI(),
                lastError == null ? "" : lastError.getMessage())));
    }
}

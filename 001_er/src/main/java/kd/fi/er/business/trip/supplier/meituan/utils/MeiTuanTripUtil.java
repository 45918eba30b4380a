/*
 * Reads the Meituan supplier settings and builds request bodies for its API. Each getter reads the
 * settings again through TripCommonUtil.getTripServiceInfo. Call order matters for one request:
 * delaCommonParams adds the timestamp, enterprise ID and method to the JSON, getBodyParams
 * encrypts that JSON and copies its timestamp, and structurePostJson then strips the common
 * parameters so only business data remains.
 */
package kd.fi.er.business.trip.supplier.meituan.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 美团商企通对接工具：服务商设置（er_biz_info）读取、公共参数与请求体封装。
 * 设置项：appkey 应用标识，appsecurity 接口密钥，orationid 企业ID，reservedfield1 登录应用私钥，
 * reservedfield2 接口根地址，reservedfield3 H5 登录地址。
 */
public class MeiTuanTripUtil {

    /**
     * 公共参数：时间戳（秒）
     */
    private static final String TS = "ts";

    /**
     * 公共参数：企业ID
     */
    private static final String ENT_ID = "entId";

    /**
     * 公共参数：接口方法
     */
    private static final String METHOD = "method";

    private MeiTuanTripUtil() {
    }

    private static Map<String, String> getServiceInfo() {
        Map<String, String> serviceInfo = TripCommonUtil.getTripServiceInfo(Supplier.MEITUAN.getValue());
        // A null settings map becomes an empty one, so every getter then returns an empty string.
        return serviceInfo == null ? Collections.<String, String>emptyMap() : serviceInfo;
    }

    private static String getValue(String key) {
        Object value = getServiceInfo().get(key);
        // A missing setting gives an empty string, never null.
        return value == null ? "" : String.valueOf(value);
    }

    public static String getMeiTuanAppId() {
        return getValue("appkey");
    }

    public static String getMeiTuanOrationid() {
        return getValue("orationid");
    }

    /**
     * @param login true 取登录应用私钥（reservedfield1），false 取接口密钥（appsecurity）
     */
    public static String getAppPrivateKey(boolean login) {
        return login ? getValue("reservedfield1") : getValue("appsecurity");
    }

    /**
     * 接口根地址
     */
    public static String getMeiTuanUrl() {
        return getValue("reservedfield2");
    }

    /**
     * H5 登录地址
     */
    public static String getMeiTuanH5Url() {
        return getValue("reservedfield3");
    }

    /**
     * 放入公共参数：时间戳、企业ID、接口方法
     */
    public static void delaCommonParams(JSONObject dataJson, String method) {
        // Milliseconds are divided down to whole seconds, for example 12345 ms becomes 12.
        dataJson.put(TS, System.currentTimeMillis() / 1000);
        dataJson.put(ENT_ID, getMeiTuanOrationid());
        dataJson.put(METHOD, method);
    }

    /**
     * 请求体：accessKey 为应用标识，content 为报文用接口密钥 AES 加密后的密文
     */
    public static List<NameValuePair> getBodyParams(JSONObject dataJson) {
        List<NameValuePair> bodyParams = new ArrayList<>(3);
        bodyParams.add(new BasicNameValuePair("accessKey", getMeiTuanAppId()));
        // The encrypted content holds the whole JSON, common parameters included, encrypted with
        // the interface secret rather than the login private key; disabling circular reference
        // detection writes repeated objects in full instead of as references.
        bodyParams.add(new BasicNameValuePair("content", AesUtil.encrypt(
                JSONObject.toJSONString(dataJson, SerializerFeature.DisableCircularReferenceDetect), getAppPrivateKey(false))));
        // The timestamp must already be in the JSON; without delaCommonParams it would be written
        // as the text "null".
        bodyParams.add(new BasicNameValuePair(TS, String.valueOf(dataJson.get(TS))));
        return bodyParams;
    }

    /**
     * 请求体封装后去掉公共参数，只留业务数据（用于同步日志）
     */
    public static void structurePostJson(JSONObject dataJson) {
        // Calling this before getBodyParams would drop the timestamp and method from the encrypted
        // content.
        dataJson.remove(TS);
        dataJson.remove(ENT_ID);
        dataJson.remove(METHOD);
    }
}

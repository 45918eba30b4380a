/*
 * Prepares request parameters for the supplier. It parses the input's string form into a map,
 * replaces the password with a signature and URL-encodes the data field.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.fi.er.common.utils.MD5;

//商旅对接工具类
public class QTripUtil {
    public static Map<String, Object> processRequestParams(Object t) {
        Map<String, Object> signMap = JSON.parseObject(t.toString(), Map.class);
        String psw = "";
        if (null != signMap.get("password")) {
            psw = signMap.getOrDefault("password", "").toString();
        }
        String currentTime = "";
        if (null != signMap.get("currentTime")) {
            currentTime = signMap.getOrDefault("currentTime", "").toString();
        }
        String userName = "";
        if (null != signMap.get("userName")) {
            userName = signMap.getOrDefault("userName", "").toString();
        }
        String method = "";
        if (null != signMap.get("method")) {
            method = signMap.getOrDefault("method", "").toString();
        }
        signMap.remove("password");
        // Signs userName + method + password + currentTime in that order, using an empty string
        // for any missing key, and upper-cases the digest; the plain password is removed first.
        psw = MD5.getMD5Sign(userName + method + psw + currentTime).toUpperCase();
        signMap.put("password", psw);
        String data = "";
        if (null != signMap.get("data")) {
            data = signMap.getOrDefault("data", "").toString();
        }
        try {
            // A missing data key is stored as an encoded empty string. Java always supports UTF-8,
            // so the catch only rethrows as unchecked.
            signMap.put("data", URLEncoder.encode(data, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return signMap;
    }
}

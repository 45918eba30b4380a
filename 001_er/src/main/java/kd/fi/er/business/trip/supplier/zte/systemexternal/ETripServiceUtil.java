/*
 * Pushes a JSON array of organization or user records to a travel supplier's HTTP endpoint and
 * records the exchange as a sync log entry; a second helper splits a JSON array into fixed-size
 * numbered batches. The push reads the endpoint and credentials from the supplier's service info
 * and signs the request with an MD5 over the credentials, method and timestamp. It then posts form
 * parameters with retry and appends a cloned log entry to the caller's list. A caller can batch
 * records with groupPostDataMap first and then push each batch.
 */
package kd.fi.er.business.trip.supplier.zte.systemexternal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 中兴商旅接口调用工具类
 */
public class ETripServiceUtil {

    private static Log logger = LogFactory.getLog(ETripServiceUtil.class);

    /**
     * 中兴商旅，人员或组织同步接口调用
     */
    public static String syncPushOrgOrUserDataToZTE(JSONArray orgDataJson, String supplier, String method,
                                                TripSyncLogParam tripSyncLogParam, List<TripSyncLogParam> tripSyncLogParamList) {
        // Delegates with no extra log holder, so the entry only goes to tripSyncLogParamList.
        return syncPushOrgOrUserDataToZTE(orgDataJson,supplier,method,tripSyncLogParam,tripSyncLogParamList,null);
    }

    public static String  syncPushOrgOrUserDataToZTE(JSONArray orgDataJson, String supplier, String method,
                                               TripSyncLogParam tripSyncLogParam, List<TripSyncLogParam> tripSyncLogParamList, RefObject<List<TripSyncLogParam>> refLogList) {
        try {
        	
            // reservedfield1 holds the endpoint URL and appkey the user name. appsecurity is used
            // only inside the signature and is never sent itself.
            Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier);

            String beeUrl = supplierMap.get("reservedfield1");
            String userName = supplierMap.get("appkey");
            String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String userKey = supplierMap.get("appsecurity");
            // The signature is the uppercased MD5 of userName, method, key and currentTime joined
            // in that order. The same currentTime string is also sent, so both must come from this
            // one formatted value.
            String password = CommonServiceHelper.getMD5(userName+method+userKey+currentTime).toUpperCase();

            //请求参数拼接
            ArrayList<NameValuePair> body_params = new ArrayList<>();
            body_params.add(new BasicNameValuePair("userName", userName));
            body_params.add(new BasicNameValuePair("currentTime", currentTime));
            body_params.add(new BasicNameValuePair("password", password));
            body_params.add(new BasicNameValuePair("format", "json"));
            body_params.add(new BasicNameValuePair("method", method));
            // The JSON text is URL-encoded into the parameter value; this call is the only source
            // of the checked exception caught below.
            body_params.add(new BasicNameValuePair("data", URLEncoder.encode(orgDataJson.toJSONString(),"UTF-8")));

            // Cloning gives each call its own entry, so URL, data, response and status are set on
            // the clone rather than on the template passed in.
            TripSyncLogParam currentLog = tripSyncLogParam.clone();
            currentLog.setRequesturl(beeUrl);//请求地址
            currentLog.setRequestdata(orgDataJson);//请求数据
            //发送请求数据,不分页处理
            Map<String, Object> resultMap = HttpRetryServiceHelper.httpPostRetry(beeUrl, body_params, 1000000);
            currentLog.setResponsedata(resultMap);//返回数据

            // A missing code becomes the string "null", which marks the entry "B" and is also what
            // the method returns.
            String code = String.valueOf(resultMap.get("code"));
            if (!"200".equals(String.valueOf(code))) {
                currentLog.setStatus("B");
            }

            tripSyncLogParamList.add(currentLog);
            // When a holder is given, the same entry object is added to both lists.
            if (refLogList != null) {
                refLogList.getValue().add(currentLog);
            }

            logger.info("商旅集成,中兴人员或组织,"+method+",返回信息:"+resultMap.get("message"));
            return code;
        } catch (UnsupportedEncodingException e) {
            logger.error("商旅集成,中兴人员或组织,"+method+",encode失败:", e);
            // An encoding failure is logged and rethrown unchecked before any request is sent or
            // any log entry is added.
            throw new RuntimeException(e);
        }
    }

    /**
     * postDataList,List<JSONObject>分组,key需要从0开始
     * @param value,原始List数据
     * @param defaultValueCount,分组大小
     * @return 分组后数据
     */
    public static Map groupPostDataMap(JSONArray value, int defaultValueCount) {
        // Keys run from 0 to size / defaultValueCount inclusive. For example, 250 items in groups
        // of 100 give keys 0, 1 and 2 holding 100, 100 and 50 items, while 200 items give full
        // lists at keys 0 and 1 and an empty list at key 2. An empty array yields one empty list
        // at key 0, and a count of 0 throws ArithmeticException.
        int size = value.size() / defaultValueCount + 1;
        Map<Integer, List<JSONObject>> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            map.put(i, new ArrayList<>(defaultValueCount));
        }

        for (int i = 0; i < value.size(); i++) {
            // Item i goes to batch i / defaultValueCount, so each batch keeps the original order.
            int index = i / defaultValueCount;
            map.get(index).add(value.getJSONObject(i));
        }
        return map;
    }
}

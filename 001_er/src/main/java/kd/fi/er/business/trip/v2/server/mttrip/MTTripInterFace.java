/*
 * Default methods that the pull invoker mixes in around each request. commonDeal signs the
 * outgoing data with the server's app secret. dealResultAndReturnResult decodes the reply with
 * that secret and records paging state in the application cache, and checkHasNextPage reads that
 * state back before the next pull. Cache keys are built from the mapping number, the log trace id
 * and the params entry "content.firstBusinessType", so the writer and the reader must get the same
 * params and log param.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.utils.MTTripUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 美团差旅公共处理接口
 */
public interface MTTripInterFace {
    /**
     * Requires params to hold a "fieldmap" object with a "server" reference. A blank app secret
     * stops the call with a KDBizException before any signing; otherwise the secret and the signed
     * parameter map are returned together in a Result.
     */
    default Result commonDeal(Object data, Map params) {

        // 根据服务端获取appsecurity信息
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        String appSecurity = MTTripUtils.getValueByKey(server,"appsecurity");
        if (StringUtils.isBlank(appSecurity)) {
            throw new KDBizException(ResManager.loadKDString("“接入app秘钥”不能为空。",
                "MTtripPushCommonInvoke_01", "fi-er-business", new Object[0]));
        }

        // 处理请求参数
        Map<String, Object> signMap = MTTripUtils.processRequestParams(data, appSecurity);

        return new Result(appSecurity, signMap);
    }

    default JSONObject dealResultAndReturnResult(Object responseData, String appSecurity, Map params, TripSyncLogParam tripSyncLogParam) {
        JSONObject returnJson = MTTripUtils.processResult(responseData, appSecurity);
        String data = returnJson.getString("data");
        // An empty or missing data field leaves the cache untouched, and the decoded reply is
        // returned as it is.
        if (StringUtils.isNotEmpty(data)) {
            JSONObject dataJson = JSONObject.parseObject(data);
            Boolean hasNextPage = dataJson.getBoolean("hasNextPage");
            DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
            // True stores the next start id under the bare key so a later pull can resume; false
            // stores "NotData" under that key plus "NULL DATA". Example: number "MT01", trace id
            // "t1" and business type "2" give "MT01_t12" and "MT01_t12NULL DATA".
            if (hasNextPage) {
                String nextStartId = dataJson.getString("nextStartId");
                // 后续重新拉取 记录 nextstartid
                if (null != fieldmapping) {
                    String lastidkey = fieldmapping.getString("number") + "_" + tripSyncLogParam.getTraceid()
                        + params.get("content.firstBusinessType");
                    ErCommonUtils.putKeyValueToAppCache(lastidkey, nextStartId);
                }
            } else {
                // 不需要后续拉取 记录无后续数据标记
                if (null != fieldmapping) {
                    String lastidkey = fieldmapping.getString("number") + "_" + tripSyncLogParam.getTraceid()
                        + params.get("content.firstBusinessType") + "NULL DATA";
                    ErCommonUtils.putKeyValueToAppCache(lastidkey, "NotData");
                }
            }
        }
        return returnJson;
    }

    /**
     * Returns false only when the stop marker written by dealResultAndReturnResult is found under
     * the same key; a missing field mapping or any other cached value lets pulling go on.
     */
    default boolean checkHasNextPage(Map params, TripSyncLogParam tripSyncLogParam) {
        // 检查是否需要继续拉取
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null != fieldmapping) {
            String lastidkey = fieldmapping.getString("number") + "_" + tripSyncLogParam.getTraceid()
                + params.get("content.firstBusinessType") + "NULL DATA";
            String isNotData = ErCommonUtils.getKeyValueFromAppCache(lastidkey, String.class);
            if ("NotData".equals(isNotData)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs the app secret with the signed request map so a caller can reuse the secret when it
     * decodes the reply.
     */
    class Result {
        public final String appSecurity;
        public final Map<String, Object> signMap;

        public Result(String appSecurity, Map<String, Object> signMap) {
            this.appSecurity = appSecurity;
            this.signMap = signMap;
        }
    }
}

/*
 * Supplies an access token for the travel supplier configured as CHAILVYIHAO, cached per tenant.
 * getLoginToken first reads a distributed cache entry keyed by tenant id. On a miss it posts the
 * configured app key and secret to the token URL, and on a success reply it caches the returned
 * access_token for one hour. getFieldMappingCacheToken puts an application-level cache in front of
 * getLoginToken for field-mapping lookups. getCacheToken ignores its key and simply delegates to
 * getLoginToken.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class TravelNoOneSync {

    private static final Log logger = LogFactory.getLog(TravelNoOneSync.class);

    @SdkDeprecated
    public static String getCacheToken(String key) {
        return TravelNoOneSync.getLoginToken();
    }

    //差旅映射value时，从这里取缓存里面的token
    public static String getFieldMappingCacheToken(Map<String, Object> stringObjectMap, TripSyncLogParam tripSyncLogParam) {
        //使用应用全局缓存存token，key中带tenantId
        String ret = ErCommonUtils.getKeyValueFromAppCache("TTripFieldMappingCacheToken" + RequestContext.get().getTenantId(), String.class);
        // A blank value, whether absent or empty, triggers getLoginToken, and the result is stored
        // back under the same key so a later call that finds it does not reach getLoginToken.
        if (StringUtils.isBlank(ret)) {
            ret = getLoginToken();
            ErCommonUtils.putKeyValueToAppCache("TTripFieldMappingCacheToken" + RequestContext.get().getTenantId(), ret);
        }
        return ret;
    }

    @SdkDeprecated
    public static String getLoginToken() {
        //使用分布式缓存存access_token，每次获取一个小时有效
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String access_token = (String) distributeSessionlessCache.get("TravelNoOne_Access_Token" + RequestContext.get().getTenantId());
        if (StringUtils.isNotEmpty(access_token)) {
            return access_token;
        }
        String token = null;
        //获取差旅壹号配置信息
        Map<String, String> travelno1_login_info = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        // Missing config, or a missing appkey or appsecurity, returns null before any request is
        // made, and nothing is cached.
        if (travelno1_login_info == null || travelno1_login_info.size() < 1 || travelno1_login_info.get("appkey") == null || travelno1_login_info.get("appsecurity") == null) {
            return token;
        }

        String tokenUrl = TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey");
        // A blank token URL also yields null without a request.
        if (StringUtils.isBlank(tokenUrl)) {
            return token;
        }

        JSONObject postJson = new JSONObject();
        postJson.put("appid", travelno1_login_info.get("appkey"));
        postJson.put("appsecret", travelno1_login_info.get("appsecurity"));
        JSONObject postDataJson = new JSONObject();
        postDataJson.put("data", postJson);
        // The request id is the current time to the millisecond as 17 digits, so two calls in the
        // same millisecond send the same id.
        SimpleDateFormat dataFormat= new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String datestr = dataFormat.format(new Date());
        //请求id使用时间戳
        postDataJson.put("requestid", datestr);
        postDataJson.put("version", "0.0.1");
        //发送结果
        try {
            String result = HttpRetryServiceHelper.PostData(tokenUrl, postDataJson.toJSONString());
            JSONObject jsonObject = JSONObject.parseObject(result);
            // The reply counts as success only when errmsg equals the localized resource
            // TravelNoOneSync_0; any other reply leaves token null.
            if (jsonObject != null && ResManager.loadKDString("成功", "TravelNoOneSync_0",
                    "fi-er-business", new Object[0]).equals(jsonObject.getString("errmsg"))) {
                JSONObject data = (JSONObject) jsonObject.get("data");
                token = data.getString("access_token");
            }
        } catch (KDBizException e) {
            logger.info("差旅壹号获取token 请求异常：{}", e.getMessage());
        } finally {
            if (StringUtils.isNotEmpty(token)) {
                // 3,600,000 ms is one hour; an empty token is never cached, so a failed login is
                // retried on the next call.
                distributeSessionlessCache.put("TravelNoOne_Access_Token" + RequestContext.get().getTenantId(), token, 3600000, TimeUnit.MILLISECONDS);
            }
        }
        return token;
    }

}

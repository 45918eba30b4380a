/*
 * Provides the DiDi plumbing: request signing, getting and caching the access token, looking up a
 * member by phone, and paged GET fetching. genSign joins sorted key=value pairs, with the sign key
 * included, and returns their MD5. Each request builder here signs the same fields it sends.
 * getCacheToken reads the app cache under a key for the current date, hour and half hour, and
 * otherwise calls getAccessToken, which requests a token with the configured supplier credentials.
 * buildRequestParams adds the client, company, token, timestamp and sign to any business
 * parameters, and getExternalDataByRecure calls it for every page request.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ExternalConstants;
import kd.fi.er.common.utils.MD5;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class DiDiServiceUtil {
    private static Log logger = LogFactory.getLog(DiDiServiceUtil.class);

    //token缓存key的后缀：前半小时、后半小时
    private static final String CURENTTIME_BEFORE = "_before";
    private static final String CURENTTIME_AFTER = "_after";

    /**
     * 滴滴签名算法
     */
    @SdkDeprecated
    public static String genSign(Map<String, Object> params, String signKey) {
        // Changes params in place: sign_key is added for signing and removed afterwards, and any
        // sign entry is removed and not put back. Entries are sorted by key with String.compareTo,
        // so the order is case-sensitive, and null values become empty strings. Example:
        // {timestamp=1, client_id=a} with key k joins to "client_id=a&sign_key=k&timestamp=1",
        // whose MD5 is returned.
        params.put("sign_key", signKey);
        params.remove("sign");
        String result = "";
        try {
            List<Map.Entry<String, Object>> infoIds = new ArrayList<Map.Entry<String, Object>>(params.entrySet());
            Collections.sort(infoIds, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
                    return (o1.getKey()).compareTo(o2.getKey());
                }
            });
            StringBuilder buf = new StringBuilder();
            for (Map.Entry<String, Object> item : infoIds) {
                if (item.getKey() != null || !"".equals(item.getKey())) {
                    String key = item.getKey();
                    String val = item.getValue() == null ? "" : item.getValue().toString();
                    // Only the first pair is written without a leading "&".
                    if ("".equals(buf.toString())) {
                        buf = buf.append(key).append("=").append(val);
                    } else {
                        buf = buf.append("&").append(key).append("=").append(val);
                    }

                }
            }
            result = buf.toString();
            params.remove("sign_key");
        } catch (TripException e) {
            logger.error("商旅集成,滴滴获取签名,失败:", e);
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString(
                                    "商旅集成，滴滴获取签名，失败：%s。",
                                    "DiDiServiceUtil_1",
                                    "fi-er-business",
                                    new Object[0]),
                            e));
        }
        // The logged string masks the sign key, token, secret and phone values before output.
        logger.info("DIDI加密前字符串：{}", result
                .replace(signKey, "*******")
                .replaceAll("(sign_key|access_token|client_secret|phone)=[^&]*", "$1=*******"));
        return MD5.getMD5Sign(result);
    }

    /**
     * 获取access_token
     *
     * @return access_token
     */
    public static String getAccessToken() {
        // Returns null when the DiDi supplier settings lack appkey or appsecurity, or when the
        // response has no non-empty access_token.
        String token = null;
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        if (supplierMap == null || supplierMap.size() < 1 || supplierMap.get("appkey") == null || supplierMap.get("appsecurity") == null) {
            logger.info("商旅集成,滴滴获取token,服务商设置为空,没有配置服务商设置!");
            return token;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("client_id", supplierMap.get("appkey"));
        map.put("client_secret", supplierMap.get("appsecurity"));
        map.put("grant_type", "client_credentials");
        map.put("phone", supplierMap.get("reservedfield2"));
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The signed map and the posted body share one timestamp, so DiDi can verify the signature
        // against the body.
        map.put("timestamp", timestamp);

        //滴滴签名的key在预留字段1中
        String signKey = supplierMap.get("reservedfield1");
        // The body below is rebuilt field by field from the same values that were signed; a field
        // added to only one of the two would no longer match the signature.
        String accessTokenSign = genSign(map, signKey);
        //POST请求用JsonObject
        JSONObject postJson = new JSONObject();
        postJson.put("client_id", supplierMap.get("appkey"));
        postJson.put("client_secret", supplierMap.get("appsecurity"));
        postJson.put("grant_type", "client_credentials");
        postJson.put("phone", supplierMap.get("reservedfield2"));
        postJson.put("timestamp", timestamp);
        postJson.put("sign", accessTokenSign);

        String tokenUrl = ExternalConstants.DIDIURLMAP.get("authorizeKey");
        String result = HttpRetryServiceHelper.PostData(tokenUrl, postJson.toJSONString());
        logger.info("didi获取token:{}", result == null ? null
                : result.replaceAll("\"access_token\"\\s*:\\s*\"[^\"]*\"", "\"access_token\":\"*******\""));
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (jsonObject != null) {
            if (!StringUtils.isEmpty(jsonObject.getString("access_token"))) {
                token = jsonObject.getString("access_token");
                return token;
            }
        }
        return token;
    }

    /**
     * 获取缓存或者远程的token
     *
     * @return token
     */
    public static String getCacheToken(Date nowDate) {
        //缓存中有Token则从缓存中获取，否则调用getAccessToken()获取token
        String tokenKey = getTokenKey(nowDate);
        //1、从缓存中的获取鉴权token
        String cacheToken = ErCommonUtils.getKeyValueFromAppCache(tokenKey, String.class);
        // A blank cache entry triggers a remote fetch, and the fetched value is stored under the
        // same key whatever it is. A null token is returned to the caller: postChangeData skips
        // the record, buildRequestParams throws, and getDiDiUserInfo only logs it.
        if (StringUtils.isBlank(cacheToken)) {
            //2、远程获取token
            cacheToken = DiDiServiceUtil.getAccessToken();
            //3、把获取的token放入缓存中
            ErCommonUtils.putKeyValueToAppCache(tokenKey, cacheToken);
        }
        return cacheToken;
    }

    /**
     * The key is nowDate formatted as yyyyMMdd, then the hour of day from the current system clock
     * with no zero padding, then a half-hour suffix. For example, at 09:10 the key is the date
     * string followed by "9_before", and at 14:45 it is followed by "14_after". A new key every
     * half hour forces a fresh token.
     */
    private static String getTokenKey(Date nowDate) {
        //缓存key值：传入日期 + 当前小时 + 前/后半小时后缀
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateNowStr = sdf.format(nowDate);
        //获取当前小时
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        //获取当前分钟
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        String currentTimeKey = null;
        if (0 < minute && minute <= 29) {//前半小时
            currentTimeKey = CURENTTIME_BEFORE;
        } else if (30 <= minute && minute < 60) {//后半小时
            currentTimeKey = CURENTTIME_AFTER;
        }
        return dateNowStr + hour + currentTimeKey;
    }


    /**
     * 获取滴滴用户信息
     *
     * @return 用户信息
     */

    public static HashMap<String, Object> getDiDiUserInfo(String userPhone) {

        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());

        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        // A null token is only logged; the lookup still goes out with a null access_token.
        if (access_token == null) {
            logger.info("商旅集成,滴滴获取token,失败,返回token为空,无法查看人员的用车制度,请检查配置!");
        }
        //签名前的数据
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        signMap.put("timestamp", timestamp);
        signMap.put("phone", userPhone);
        // Offset 0 and length 100 fetch only the first page of matches.
        signMap.put("offset", 0);
        signMap.put("length", 100);

        //滴滴签名的key在预留字段1中
        String signKey = supplierMap.get("reservedfield1");
        // The query map below repeats every signed value, adding only the sign.
        String userListSign = genSign(signMap, signKey);
        //获取人员返回信息
        Map<String, Object> userListparamMap = new HashMap<>();

        userListparamMap.put("client_id", client_id);
        userListparamMap.put("company_id", company_id);
        userListparamMap.put("access_token", access_token);
        userListparamMap.put("timestamp", timestamp);
        userListparamMap.put("phone", userPhone);
        userListparamMap.put("offset", 0);
        userListparamMap.put("length", 100);
        userListparamMap.put("sign", userListSign);

        JSONObject result = HttpRetryServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("memberGetKey"), userListparamMap, JSONObject.class);
        logger.info("滴滴获取人员信息：{}", JSON.toJSONString(result));
        // Returns null when the call fails or errno is not 0. On success it returns a map that
        // holds name, outUserId and regulation_id only when exactly one member matches; otherwise
        // the map is empty.
        if (result != null && Integer.parseInt(String.valueOf(result.get("errno"))) == 0) {
            Map userInfoMap = (Map) result.get("data");
            HashMap<String, Object> userParamInfo = new HashMap<>();
            //只取唯一匹配的一个人员
            List records = (List) userInfoMap.get("records");
            // The cast assumes the parsed total is an Integer.
            int total = (int) userInfoMap.get("total");
            if (total == 1) {
                Map<String, Object> didiUser = (Map<String, Object>) records.get(0);
                userParamInfo.put("name", didiUser.get("realname"));
                userParamInfo.put("outUserId", didiUser.get("id"));
                // regulation_id is copied into a new list.
                userParamInfo.put("regulation_id", didiUser.get("regulation_id") == null ? null : new ArrayList<>((List) didiUser.get("regulation_id")));
            }
            return userParamInfo;
        } else {
            return null;
        }
    }

    /**
     * 递归调用查询外部系统数据接口：
     *
     * @param url          外部接口地址
     * @param requestParam 外部接口的参数
     */
	public static void getExternalDataByRecure(String url, Map<String, Object> requestParam, JSONArray resultArr,
            TripJSONAnalysisConstruct construct, TripSyncLogParam tripSyncLogParam,
            List<TripSyncLogParam> tripSyncLogParamList) {
        // 1.分页请求
        if (StringUtils.isNotEmpty(construct.getRecordsProName())) {
            // For paged calls, the current offset and page size from construct are written into
            // requestParam before each request.
            requestParam.put(construct.getOffsetProName(), construct.getInitOffset());
            requestParam.put("length", construct.getMaxLength());
        }
        // Adds the token and a fresh signature to the same map; it throws KDBizException when no
        // token can be had. On recursion the map still holds the previous sign, which genSign
        // removes before re-signing with a new timestamp.
        requestParam = DiDiServiceUtil.buildRequestParams(requestParam, tripSyncLogParam);
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(requestParam);
        JSONObject result = HttpRetryServiceHelper.doGet(url, requestParam, JSONObject.class);
        tripSyncLogParam.setResponsedata(result);
        // Each page's log is added before the result is checked, so failed pages are logged as
        // well.
        tripSyncLogParamList.add(tripSyncLogParam);
        if (result != null && result.getString("errno").equals("0")) {
            JSONObject data = result.getJSONObject(construct.getDataProName());
            String recordProName = construct.getRecordsProName();
            if (StringUtils.isNotEmpty(recordProName)) {
                // 分页请求
                List records = data.getJSONArray(recordProName);
                if (records == null || records.size() == 0) {
                    return;
                }
                resultArr.addAll(records);
                // A full page, with records equal to maxLength, may have more after it. The next
                // offset comes from construct's calculator, and the call recurses with a cloned
                // log into the same resultArr. A short or empty page ends the recursion.
                if (construct.getMaxLength() == records.size()) {
                    construct.setInitOffset(
                            construct.getOffsetCaculate().caculateOffset(construct.getInitOffset(), construct.getMaxLength(), data)
                    );
                    getExternalDataByRecure(url, requestParam, resultArr, construct, tripSyncLogParam.clone(), tripSyncLogParamList);
                }
            } else {
                // 不分页
                resultArr.add(data);
            }
        } else {
            // A failure on any page discards all records gathered so far, so the caller receives
            // an empty array, and marks this page's log with status "B".
            resultArr.clear();
            tripSyncLogParam.setStatus("B");
            if (result == null) {
                tripSyncLogParam.setMessage(result);
                logger.info("商旅集成，调用接口" + url + "失败，结果为：" + result);
            } else {
                String err = result.getString("errmsg");
                tripSyncLogParam.setMessage(err);
                logger.info("商旅集成，调用接口" + url + "失败，errmsg：" + err);
            }
        }
    }

    /**
     * 生成请求参数
     * 自动生成并取用token
     *
     * @param bizParam
     * @param tripSyncLogParam
     * @return
     */
    public static Map<String, Object> buildRequestParams(Map<String, Object> bizParam,
                                                         TripSyncLogParam tripSyncLogParam) {
        // Throws KDBizException, after writing the message onto the log param, when no token is
        // available. Otherwise it changes and returns bizParam (a new map when it is null), adding
        // client_id, company_id, access_token and timestamp, then a sign computed over all
        // entries.
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if (access_token == null) {
            String errInfo = ResManager.loadKDString("商旅集成，无法获取滴滴token，请检查配置。",
                    "DiDiServiceUtil_2",
                    "fi-er-business",
                    new Object[0]);
            tripSyncLogParam.setMessage(errInfo);
            throw new KDBizException(errInfo);
        } else {
            if (bizParam == null) {
                bizParam = new HashMap<String, Object>();
            }
            Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.getValue());
            String client_id = supplierMap.get("appkey");
            String company_id = supplierMap.get("orationid");
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String signKey = supplierMap.get("reservedfield1");
            bizParam.put("client_id", client_id);
            bizParam.put("company_id", company_id);
            bizParam.put("access_token", access_token);
            bizParam.put("timestamp", timestamp);
            String sign = DiDiServiceUtil.genSign(bizParam, signKey);
            bizParam.put("sign", sign);
            return bizParam;
        }
    }

}

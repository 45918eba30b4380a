/*
 * Pushes organisation or user change records to the travel supplier's API in batches and records
 * one sync-log entry per batch. Callers pass a JSONArray of change records, a target URL and a
 * template log; postChangeData splits the array into numbered batches, wraps each with a cached
 * access token, posts it, and judges success from the response's errcode. A caller-owned
 * AtomicReference flag is set to false when any batch fails, so one flag can gather results across
 * several calls. The sign constants are the change-kind keys that callers switch on to choose a
 * URL.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.RefObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Holds only static helpers and constants and is never instantiated.
 */
public abstract class TTripOrgAndUserInvokeUtil {

    private static Log logger = LogFactory.getLog(TTripOrgAndUserInvokeUtil.class);
    public static final String NEWSIGN = "new";
    public static final String UPDATESIGN = "update";
    public static final String DISABLESIGN = "disable";
    public static final String ENABLESIGN = "enable";

    public static final String UPDATEUSERSIGN = "updateuser";
    public static final String UPDATESTAFFSIGN = "updatestaff";

    /**
     * Entity keys passed as the entity argument, used both to clear the app cache and to look up
     * the access token.
     */
    public static final String ORGSIGN = "TTripSyncOrg";
    public static final String USERSIGN = "TTripSyncUser";


    /**
     * Same as the full overload, with no extra reference list to fill.
     */
    public static void postChangeData(AtomicReference<Boolean> successflag, String entity, JSONArray value, String url, TripSyncLogParam tripSyncLogParam, List<TripSyncLogParam> tripSyncLogParamList) {
        postChangeData(successflag, entity, value, url, tripSyncLogParam, tripSyncLogParamList, null);
    }

    /**
     * Returns at once on null or empty input, so empty change kinds cause no HTTP call and no log
     * entry.
     */
    public static void postChangeData(AtomicReference<Boolean> successflag, String entity, JSONArray value, String url, TripSyncLogParam tripSyncLogParam, List<TripSyncLogParam> tripSyncLogParamList, RefObject<List<TripSyncLogParam>> refLogList) {
        if (value == null || value.size() < 1) {
            return;
        }
        // Clears the app-cache entry under the entity key before any batch is sent.
        ErCommonUtils.removeKeyFromAppCache(entity);
        //组织/人员数据需要分批进行推送, 所以对数据进行分批处理
        Map<Integer, List<JSONObject>> groupPostDataMap = TripSyncConfigUtil.groupPostDataMap(value);
        // Fetches batches by integer keys 0 to size-1, so the grouping must number its batches
        // contiguously from zero.
        for (int i = 0; i < groupPostDataMap.size(); i++) {
            // Each batch gets its own copy of the template log so request, response and status
            // stay per batch.
            TripSyncLogParam currentLog = tripSyncLogParam.clone();
            try {
                List<JSONObject> currentData = groupPostDataMap.get(i);
                String currentPostData = getBodyParams(entity, currentData);
                currentLog.setRequesturl(url);
                currentLog.setRequestdata(currentPostData);
                String result = HttpRetryServiceHelper.PostData(url, currentPostData);
                currentLog.setResponsedata(result);
                JSONObject jsonObject = JSONObject.parseObject(result);
                // A response without errcode is logged in full, and the check below then treats it
                // as a failure because null is not "0".
                if (jsonObject != null && jsonObject.getString("errcode") == null) {
                    logger.info("差旅壹号人员或组织: " + jsonObject.toJSONString());
                }
                // Only errcode "0" counts as success; an unparseable or null response also fails.
                if (jsonObject == null || !"0".equals(jsonObject.getString("errcode"))) {
                    JSONObject currentPost = JSONObject.parseObject(currentPostData);
                    // The access token and each record's phone are stripped from the copy written
                    // to the log.
                    currentPost.remove("access_token");
                    if (null != currentPost.get("data")) {
                        JSONArray data = currentPost.getJSONArray("data");
                        for (Object datum : data) {
                            if (datum instanceof JSONObject) {
                                ((JSONObject) datum).remove("phone");
                            }
                        }
                    }
                    logger.info(String.format("商旅集成,差旅壹号人员或组织,同步 [%s] 数据到差旅壹号失败,上送数据postdata: %s,报错信息errmsg:%s", entity, currentPost.toJSONString(), result));
                    successflag.set(false);
                    // Status "B" marks this batch's log entry as failed; the loop still moves on
                    // to the next batch.
                    currentLog.setStatus("B");
                }
            } catch (Exception ex) {
                currentLog.setResponsedata(ex.getMessage());
                // An exception stops the remaining batches and reaches the caller, but finally
                // still records this batch's log.
                throw ex;
            } finally {
                tripSyncLogParamList.add(currentLog);
                if (refLogList != null) {
                    // When given, the reference's list must already exist, since getValue() is
                    // used without a null check.
                    refLogList.getValue().add(currentLog);
                }
            }
        }
    }

    private static String getBodyParams(String entity, List<JSONObject> bodyData) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token", TravelNoOneSync.getCacheToken(entity));
        jsonObject.put("data", bodyData);
        return jsonObject.toJSONString();
    }


}

/*
 * Creates departments through the signed push flow and reports the outcome to a later department
 * sync. batpush adds the "departmentId" of every request answered with code "500" to a Long set.
 * That set is kept in ActionLocalCache under EXIST_ORG_LIST. After the parent run, execute checks
 * the log entries for any "B" status and tracks the earliest synctime. It packs the id set, the
 * success flag, that time and the scheduled-task flag into a map. It then submits
 * GtripFieldMappingInvoke.syncOrg with "G_SyncOrg_Update" to the ER trip thread pool, and returns
 * the parent result without waiting.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang3.StringUtils;

public class GtripOrgCreateInvoke extends GtripCommonInvoke {

    /**
     * 不存在部门id的 缓存key
     */
    public static final String EXIST_ORG_LIST = "GtripOrgCreateInvoke.EXIST_ORG_LIST";

    private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);
    @Override
    public Object execute(Map<String, Object> params) {
        // The flag is read and then removed, so the parent execute never receives it as a request
        // parameter.
        boolean isScheduledTask = (boolean) params.getOrDefault("isScheduledTask", false);
        if (params.containsKey("isScheduledTask")) {
            params.remove("isScheduledTask");
        }
        //请求创建部门的过程中 是否存在失败的（如果存在失败的，本次请求不更新lastsyncTamp）
        boolean createOrgAllSuccess = true;
        List execute = (List) super.execute(params);
        Object o = ActionLocalCache.get().get(EXIST_ORG_LIST);
        //请求数据的最小时间
        Date syncTime = null;
        // The scan stops at the first "B" entry. syncTime then reflects only earlier entries:
        // times 10:05 and 10:01 followed by a "B" leave 10:01.
        for (TripSyncLogParam syncLogParam : tripSyncLogParamList) {
            if ("B".equals(syncLogParam.getStatus())) {
                createOrgAllSuccess = false;
                logger.info("字段映射,updateLastsyncTamp----存在失败不更新时间戳");
                break;
            }
            if (null == syncTime) {
                syncTime = syncLogParam.getSynctime();
            }
            if (null != syncTime && syncLogParam.getSynctime().before(syncTime)) {
                syncTime = syncLogParam.getSynctime();
            }
        }

        Map<String, Object> notExistIdMap = new HashMap<>();
        // 如果缓存中没有则将其值置为空集合
        notExistIdMap.put("org.id", o == null ? new HashSet<Long>() : o);
        notExistIdMap.put("createOrgAllSuccess", createOrgAllSuccess);
        notExistIdMap.put("syncTime", syncTime);
        notExistIdMap.put("isScheduledTask", isScheduledTask);
        logger.info("GtripOrgCreateInvoke--notExistIdMap,createOrgAllSuccess:{},syncTime:{},isScheduledTask:{}",
                createOrgAllSuccess, syncTime, isScheduledTask);
        // RequestContext.get() is handed over so the background sync runs with the caller's
        // request context. It may still be running after execute returns.
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                GtripFieldMappingInvoke.syncOrg("G_SyncOrg_Update", notExistIdMap);
            }
        }, TaskType.ER_TRIP_TASK, RequestContext.get());
        return execute;
    }

    @Override
    public Object batpush(Object t) {
        Object batpush = super.batpush(t);
        if (batpush instanceof JSONObject) {
            // Failures are read from the JSONObject response; any other response type leaves the
            // cached set untouched.
            String code = ((JSONObject) batpush).getString("code");
            // 创建部门报错, 增加当前id至 不存在的部门集合
            if (StringUtils.equals("500", code)) {
                Object not_existId = ActionLocalCache.get().get(EXIST_ORG_LIST);
                if (not_existId == null) {
                    Set<Long> idSet = new HashSet<>();
                    // The request t is cast to JSONObject here, so the parent must pass a
                    // JSONObject for department requests. The first failure creates the cached set
                    // and later ones add to it.
                    idSet.add(((JSONObject) t).getLong("departmentId"));
                    ActionLocalCache.get().put(EXIST_ORG_LIST, idSet);
                } else {
                    ((Set<Long>) not_existId).add(((JSONObject) t).getLong("departmentId"));
                }
            }
        }
        return batpush;
    }
}

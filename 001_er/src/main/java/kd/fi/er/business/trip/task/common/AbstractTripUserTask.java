/*
 * Scheduled task that pushes user records to the travel supplier named by the "server" job
 * parameter, through TripCommonUtil.invoke. It loads the supplier's er_biz_info record and reads
 * syncusertype. In one mode it runs a single full sync with the mapping named by the syncUser
 * parameter. In the other it runs one sync per organization entry with the mapping named by
 * syncUserByOrg, filtered by that organization and a modification date one day before its last
 * sync stamp. Once the enabled check passes, any failure is logged and swallowed.
 */
package kd.fi.er.business.trip.task.common;

import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅人员同步调度任务
 */
public class AbstractTripUserTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(AbstractTripUserTask.class);

    /**
     * 同步人员
     */
    public static final String SYNC_USER_KEY = "syncUser";

    /**
     * 按组织同步人员
     */
    public static final String SYNC_USER_BY_ORG_KEY = "syncUserByOrg";

    /**
     * Returns without work when "server" is absent or blank, or when the supplier is not enabled.
     * After that, exceptions from loading or syncing, including a missing mapping parameter, are
     * caught and logged.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if(!map.containsKey("server") || StringUtils.isBlank((String) map.get("server"))){
            logger.info("商旅集成,人员调度,子类未指定服务商");
            return;
        }
        String server = map.get("server").toString();

        Boolean isEnble = TripCommonUtil.isEnbleServer(server);
        if (!isEnble) {
            logger.info("商旅集成,服务商{}未启用,调度任务未执行", server);
            return;
        }
        JobInfo job = new JobInfo();
        job.setRunByLang(Lang.get());
        logger.info("商旅集成,服务商{},人员同步---AbstractTripUserTask", server);
        try {

            // Loads only the sync type and the organization entry fields, for the supplier whose
            // number equals server.
            DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_biz_info",
                    "syncusertype, entryentity.org, entryentity.lastsyncstamp,entryentity.entrystatus",
                    new QFilter[]{new QFilter("number", "=", server)});
            final String syncusertype = bizInfo.getString("syncusertype");

            // One params map is reused across all organization passes, so each pass overwrites
            // modifytime and entryentity.dpt.id. executeFunction reads taskServer back from this
            // map.
            Map<String, Object> params = new HashMap<>();
            params.put("taskServer", server);

            /* 同步人员类型，1：全员同步，2：分组织范围同步
             *
             *   分组织范围同步时，按每一个服务组织的上一次人员同步时间，查询满足条件(组织，修改时间)的人员推送
             */
            if ("2".equals(syncusertype)) {
                // Each enabled organization gets its own invoke call; an organization with no last
                // sync stamp passes a null modifytime.
                Map<Long, Date> orgMap = getOrgLastSyncDateList(bizInfo);
                for (Map.Entry<Long, Date> entry : orgMap.entrySet()) {
                    final Long orgId = entry.getKey();
                    final Date modifyTime = entry.getValue();
                    params.put("modifytime", modifyTime);// 按修改日期过滤，减少条件过滤
                    params.put("entryentity.dpt.id", orgId);
                    executeFunction(params, map.get(SYNC_USER_BY_ORG_KEY).toString());
                }
            } else {// 同步类型，1：全员同步
                // isScheduledTask is set only in the full-sync branch.
                params.put("isScheduledTask", true);
                executeFunction(params, map.get(SYNC_USER_KEY).toString());
            }

            logger.info("商旅集成,服务商{},人员同步,调度任务执行成功--", server);
        } catch (Exception e) {
            logger.error("商旅集成,人员同步,调度任务执行失败:", e);
        }
    }

    /**
     * 同步方法
     *
     * @param params
     */
    public void executeFunction(Map<String, Object> params, String fieldMappingNumber) {
        // Runs the user sync for the bos_user entity, taking the supplier from taskServer and
        // passing the whole params map along.
        TripCommonUtil.invoke((String) params.get("taskServer"), "bos_user", null, fieldMappingNumber, params);
    }

    /**
     * 获取所有组织上一次的同步时间
     *
     * @param bizInfo 服务商档案
     * @return 组织对应的同步日期
     */
    private Map<Long, Date> getOrgLastSyncDateList(DynamicObject bizInfo) {
        // Maps each organization id to its start date. Entries with entrystatus "0" or no
        // organization are skipped, and a later entry for the same organization replaces an
        // earlier one.
        DynamicObjectCollection collection = bizInfo.getDynamicObjectCollection("entryentity");
        Map<Long, Date> orgMap = Maps.newHashMapWithExpectedSize(collection.size());
        Calendar cal = Calendar.getInstance();
        for (DynamicObject d : collection) {
            if ("0".equals(d.getString("entrystatus"))) {
                continue;
            }
            if (d.get("org") != null) {
                // 对上次同步日期减一天，防止遗漏
                Date lastSyncDate = d.getDate("lastsyncstamp");
                Date modifyTime = null;
                if (lastSyncDate != null) {
                    // One Calendar is reused, but each getTime returns a new Date, so earlier map
                    // values do not change. A stamp on day D at time T becomes day D-1 at time T.
                    cal.setTime(lastSyncDate);
                    cal.add(Calendar.DATE, -1);
                    modifyTime = cal.getTime();
                }
                orgMap.put(ErCommonUtils.getPk(d.get("org")), modifyTime);
            }
        }
        return orgMap;
    }
}

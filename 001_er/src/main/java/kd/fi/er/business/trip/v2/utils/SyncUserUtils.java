/*
 * Filters user records down to those granted access to a trip service before they are synced. When
 * the service code has servers and the data is a DynamicObject array, the granted users' primary
 * keys are loaded into ActionLocalCache. Users outside that set are dropped, and their names are
 * written to the sync log with status A. Any other input is returned unchanged.
 */
package kd.fi.er.business.trip.v2.utils;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;

public class SyncUserUtils {

    private static final Log logger = LogFactory.getLog(SyncUserUtils.class);

    /**
     * 用户授权（同步人员）检查，只返回有授权的用户
     *
     * @param serverNum          服务商编码
     * @param datas              用户数据
     * @param tripSyncLogParam   日志实体
     * @return
     */
    public static Object checkGrantUser(String serverNum, Object datas, TripSyncLogParam tripSyncLogParam){

        // 可用的服务商列表
        DynamicObjectCollection servers = TripUserGrantUtils.getServers(serverNum);
        // With no servers for this code, or no data, nothing is filtered.
        if (CollectionUtils.isEmpty(servers) || datas == null) {
            return datas;
        }

        if (datas instanceof DynamicObject[]) {
            DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
            // 用户授权检查，通过授权的用户才能继续同步

            // key:服务商编码
            Set<Long> userIdSet = (Set) ActionLocalCache.get().get(serverNum + "checkGrantUserSet", serverNum, () -> {
                // 用户授权信息
                DynamicObjectCollection alreadyGrantUsers = TripUserGrantUtils.queryUserGrantInfosByServer(Collections.singletonList(serverNum));
                return alreadyGrantUsers.stream().map(dynamicObject ->
                        ErCommonUtils.getPk(dynamicObject.get("grantuser"))).collect(Collectors.toSet());
            });

            // 不在授权用户范围内的用户
            List<DynamicObject> needRemoveData = Arrays.stream(dynamicObjects).filter(user -> !userIdSet.contains(user.getLong("id"))).collect(Collectors.toList());

            try {
                if (CollectionUtils.isNotEmpty(needRemoveData)) {
                    // The set removes duplicate name(number) labels before they are joined with
                    // commas.
                    Set<String> notGrantUserSet = Sets.newHashSetWithExpectedSize(16);
                    for (DynamicObject datum : needRemoveData) {
                        notGrantUserSet.add(datum.getString("name") + "(" +datum.get("number")+")");
                    }
                    String msg = String.join(",", notGrantUserSet);
                    tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("用户未授权商旅平台,待用户自行授权后可重新同步人员：%s", "SyncUserUtils_1", "fi-er-business"), msg));
                    tripSyncLogParam.setStatus("A");
                }
            } catch (Exception ex) {
                // A failure while writing the log message is only logged; filtering still goes
                // ahead.
                logger.error("保存授权未同步人员失败:", ex);
            }

            // 就的数据中删除需要无授权的用户数据
            List<DynamicObject> totalData = Arrays.stream(dynamicObjects).collect(Collectors.toList());
            // removeAll matches DynamicObject entries by equals, taking out the users collected
            // above.
            totalData.removeAll(needRemoveData);
            DynamicObject[] returnData = new DynamicObject[totalData.size()];
            if (CollectionUtils.isNotEmpty(totalData)) {
                int size = totalData.size();
                for (int i = 0; i < size; i++) {
                    returnData[i] = totalData.get(i);
                }
            }

            // 如果返回的空的数组
            if (returnData.length == 0) {
                // When every user was dropped, null is returned instead of an empty array, so
                // callers must handle null.
                return null;
            }

            return returnData;
        }

        // Data that is not a DynamicObject array is returned as given.
        return datas;
    }
}

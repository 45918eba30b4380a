/*
 * Reuses the user sync of TTripUserInvoke unchanged, except that the change time passed to its
 * data query is always null, whatever the caller supplies.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import java.util.Map;

/**
 * 差旅壹号 按报销级别全量同步人员：报销级别调整（如升级报销设置）后，不按上次同步时间，重新推送全部人员。
 */
public class TTripUserSyncReimburseLevelInvoke extends TTripUserInvoke {

    /**
     * 以空的变更时间查询，按全量同步取人员
     */
    @Override
    protected Object getInnerData(String changeTime, Integer pageIndex, Integer pageSize, Map map) {
        return super.getInnerData(null, pageIndex, pageSize, map);
    }
}

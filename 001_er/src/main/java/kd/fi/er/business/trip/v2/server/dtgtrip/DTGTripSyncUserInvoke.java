/*
 * Syncs staff to Supplier.TONGCHENG. fieldmapping first passes records through
 * SyncUserUtils.checkGrantUser and maps only what that check returns, and batpush signs through
 * DTGCommonInvoke. After a run, execute advances the people-sync timestamp only if no log entry
 * failed, and it uses the earliest sync time recorded.
 */
package kd.fi.er.business.trip.v2.server.dtgtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;

/**
 * 同程人员
  *
 */
public class DTGTripSyncUserInvoke extends DTGCommonInvoke {

    private static final Log logger = LogFactory.getLog(DTGTripSyncUserInvoke.class);

    @Override
    public Object batpush (Object data) {
        return super.batpush(data);
    }



    @Override
    public Object fieldmapping (Object outbizdata) {
        if (outbizdata == null) return outbizdata;

        String bizkey = Supplier.TONGCHENG.name();

        //预先校验员工，校验结果为空则不再映射
        Object checkGrantOutbizdata = SyncUserUtils.checkGrantUser(bizkey, outbizdata, tripSyncLogParam);
        // A null result from the grant check stops mapping and is returned as is.
        if (checkGrantOutbizdata == null) return checkGrantOutbizdata;
        return super.fieldmapping(checkGrantOutbizdata);
    }

    @Override
    public Object execute(Map<String, Object> params){
        List<JSONObject> result = (List<JSONObject>)super.execute(params);
        // group ends as the earliest non-null synctime across all entries; e.g. entries at 10:05
        // and 09:40 give 09:40.
        Date group = null;
        for (TripSyncLogParam data : tripSyncLogParamList) {
            // A single failed entry returns at once and leaves every stored timestamp unchanged.
            if ("B".equals(data.getStatus())) {
                logger.info("字段映射,updateLastsyncTamp----存在失败不更新时间戳");
                return result;
            } else {
                Date current = data.getSynctime();
                if (group == null || (current != null && current.before(group))) {
                    group = current;
                }
            }
        }
        //按部门同步时，更新该部门的人员同步时间戳
        if (params.containsKey("entryentity.dpt.id") && group!=null) {
            Long dptId=(Long)params.get("entryentity.dpt.id");
            TripCommonUtil.updateLastsyncPeopleTampByOrg(Supplier.TONGCHENG.getValue(),dptId,group);
        }else if(group!=null){//全量同步，没有部门id
            DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncpeopletamp",
                    new QFilter[] {new QFilter("number", "=", Supplier.TONGCHENG.getValue())});
            bizInfo.set("lastsyncpeopletamp",group);
            SaveServiceHelper.save(new DynamicObject[] {bizInfo});
        }
        return result;
    }

}

/*
 * Pushes newly added accounting organisations for Supplier.DIDI, then chains into the
 * accounting-org update push. querycriteria records the id of every record it returns in an
 * action-local list under EXIST_ORG_LIST. execute passes those ids as "id" to the update
 * invocation so that organisations just created are not pushed again. isScheduledTask is hidden
 * from the create run and restored before the update run.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 推自助平台核算单位新增
 */
public class DtripAccountingOrgCreateInvoke extends DtripPushCommonInvoke{

    private final static String EXIST_ORG_LIST = "DtripAccountingOrgCreateInvoke.EXIST_ORG_LIST";

    @Override
    public Object execute(Map<String, Object> params) {

        /**
         * 执行父类前暂时移除isScheduledTask，执行后再放回
         */
        boolean isScheduledTask = (boolean)params.getOrDefault("isScheduledTask",false);
        if(null != params.get("isScheduledTask")){
            params.remove("isScheduledTask");
        }
        Object execute = super.execute(params);
        params.put("isScheduledTask",isScheduledTask);
        //获取已新增过得org进行过滤避免重复推送
        Object existOrgList = ActionLocalCache.get().get(EXIST_ORG_LIST);
        // An empty set is passed when no organisation was created in this action.
        params.put("id",existOrgList == null ? new HashSet<>():existOrgList);
        TripCommonUtil.invoke(Supplier.DIDI.getValue(), "bos_org", null,
                TripMappingNumber.D_SYNC_ACCOUNTORG_UPDATE.getCode(), params);
        return execute;
    }

    @Override
    public Object querycriteria() {
        Object datas = super.querycriteria();
        if(null != datas){
            DynamicObject[] dynamicObjects = (DynamicObject[])datas;
            // Each call appends to the cached list, so ids from several calls within one action
            // accumulate.
            List<Long> ids = new ArrayList<>(dynamicObjects.length);
            for(DynamicObject object : dynamicObjects){
                ids.add(ErCommonUtils.getPk(object));
            }
            Object existIds = ActionLocalCache.get().get(EXIST_ORG_LIST);
            if(existIds == null){
                ActionLocalCache.get().put(EXIST_ORG_LIST,ids);
            }else{
                ((List)existIds).addAll(ids);
            }
        }
        return datas;
    }
}

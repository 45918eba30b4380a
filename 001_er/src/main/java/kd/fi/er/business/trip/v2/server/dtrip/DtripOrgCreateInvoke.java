/*
 * Pushes newly added departments for Supplier.DIDI in level, parent, id order, then runs the
 * department-update push over bos_org_structure. querycriteria collects the org id of each
 * returned structure record into an action-local set under EXIST_ORG_LIST. execute passes that set
 * as "org.id" so that departments just created are not pushed again by the update run.
 * isScheduledTask is removed for the create run and restored before the update.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 推自助平台部门新增
 */
public class DtripOrgCreateInvoke extends DtripPushCommonInvoke{

    private static final Log logger = LogFactory.getLog(DtripOrgCreateInvoke.class);

    public final static String EXIST_ORG_LIST = "DtripOrgCreateInvoke.EXIST_ORG_LIST";


    @Override
    public Object execute(Map<String, Object> params) {
        /**
         * 按照层级关系排序推送
         */
        concurrentHashMap.put("orderby", "level,parent,id");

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
        // The key "org.id" matches the org reference read from the structure records below; an
        // empty set is passed when nothing was created.
        params.put("org.id",existOrgList == null ? new HashSet<>():existOrgList);
        //继续执行组织架构(bos_org_structure)的部门修改同步
        TripCommonUtil.invoke(Supplier.DIDI.getValue(), "bos_org_structure", null, TripMappingNumber.D_SYNC_ORG_UPDATE.getCode(),  params);

        return execute;
    }

    @Override
    public Object querycriteria() {
        Object datas = super.querycriteria();
        if(null != datas){
            DynamicObject[] dynamicObjects = (DynamicObject[])datas;
            // A Set drops duplicate org ids, so two structure rows for one org add one id. Later
            // calls add to the same cached set.
            Set<Long> ids = new HashSet<>(dynamicObjects.length);
            for(DynamicObject object : dynamicObjects){
                ids.add(ErCommonUtils.getPk(object.get("org")));
            }
            Object existIds = ActionLocalCache.get().get(EXIST_ORG_LIST);
            if(existIds == null){
                ActionLocalCache.get().put(EXIST_ORG_LIST,ids);
            }else{
                ((Set)existIds).addAll(ids);
            }
    	}
        return datas;
    }
}

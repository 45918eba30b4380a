/*
 * Creates departments and keeps the created ids. execute orders the query by level, parent and id,
 * runs the parent flow, and then sends the rows it read through the org-update invoke.
 * querycriteria gathers the org ids of the read rows into a set in ActionLocalCache under
 * EXIST_ORG_LIST, which execute reads afterwards. batpush saves a bos_org mapping from the
 * request's department code to the returned department id when the create succeeds.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 阿里企业码-组织新增
 */
public class ALiQiYeMaSyncOrgCreateInvoke extends ALiQiYeMaPushCommonInvoke{

    private static final Log logger = LogFactory.getLog(ALiQiYeMaSyncOrgCreateInvoke.class);

    /**
     * Cache key for the set of org ids that querycriteria collects during one action.
     */
    public static final String EXIST_ORG_LIST = "ALiQiYeMaSyncOrgCreateInvoke.EXIST_ORG_LIST";

    @Override
    public Object execute(Map<String, Object> params){
        // Ordering by level first puts rows of a lower level ahead of higher ones in the query.
        this.concurrentHashMap.put("orderby","level,parent,id");
        // isScheduledTask is held out of params while the parent execute runs and is put back
        // afterwards (false if it was absent), so the update call below receives it.
        boolean isScheduledTask = (boolean) params.getOrDefault("isScheduledTask",false);
        if(null!=params.get("isScheduledTask")){
            params.remove("isScheduledTask");
        }
        Object execute = super.execute(params);
        params.put("isScheduledTask",isScheduledTask);
        Object existOrgList = ActionLocalCache.get().get(EXIST_ORG_LIST);
        // When querycriteria read any rows, their org ids go to the update invoke as org.id, so
        // the orgs read here are also pushed through the update mapping.
        if (existOrgList != null){
            params.put("org.id",existOrgList);
            TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), "bos_org_structure",null,TripMappingNumber.ALIQYM_SYNCORG_UPDATE.getCode(),params);
        }
        return execute;
    }

    @Override
    public Object querycriteria() {
        Object datas = super.querycriteria();
        if (null != datas) {
            DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
            Set<Long> ids = new HashSet<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                ids.add(ErCommonUtils.getPk(dynamicObject.get("org")));
            }
            // The set is created on the first query and extended by later ones within the same
            // action.
            Object not_existId = ActionLocalCache.get().get(EXIST_ORG_LIST);
            if (not_existId == null) {
                ActionLocalCache.get().put(EXIST_ORG_LIST, ids);
            } else {
                ((Set) not_existId).addAll(ids);
            }
        }
        return datas;
    }

    @Override
    public Object batpush(Object t) {
        JSONObject org = JSON.parseObject(t.toString());
        // The department code is read from the request and used as the inner id, so it must parse
        // as a long.
        Long department_code = org.getJSONObject("biz_content").getLong("department_code");

        Object batpush = super.batpush(t);
        JSONObject result = JSON.parseObject(batpush.toString());
        JSONObject alipayCommerceEcDepartmentCreateResponse = result.getJSONObject("alipay_commerce_ec_department_create_response");
        // Mappings are saved only when the department-create response exists and its msg is
        // Success.
        if(null != alipayCommerceEcDepartmentCreateResponse && "Success".equals(alipayCommerceEcDepartmentCreateResponse.getString("msg"))){
            List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
            String departmentId = alipayCommerceEcDepartmentCreateResponse.getString("department_id");
            TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("bos_org", Supplier.ALIQIYEMA.getValue());
            tripSyncDataMappingObj.setNumber("");
            tripSyncDataMappingObj.setInnerdataid(department_code);
            tripSyncDataMappingObj.setOutDataNumber(departmentId);
            dataMappingList.add(tripSyncDataMappingObj);
            TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
        }
        return  batpush;
    }
}

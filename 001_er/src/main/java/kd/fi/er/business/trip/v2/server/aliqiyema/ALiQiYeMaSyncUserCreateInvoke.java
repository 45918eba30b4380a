/*
 * Creates employees in batches, keeping only the users that pass SyncUserUtils.checkGrantUser.
 * fieldmapping filters the rows and keeps them in params under datas. batpush then matches each
 * successfully added employee number back to one of those rows and saves a bos_user mapping from
 * the row's primary key to the returned employee id. querycriteria collects the primary keys of
 * the read rows in ActionLocalCache, and execute afterwards sends them to the user-update invoke.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

public class ALiQiYeMaSyncUserCreateInvoke extends ALiQiYeMaPushCommonInvoke {

    private static final Log logger = LogFactory.getLog(ALiQiYeMaSyncUserCreateInvoke.class);

    /**
     * Cache key for the set of user primary keys that querycriteria collects within one action.
     */
    public static final String EXIST_USER_LIST = "ALiQiYeMaSyncUserCreateInvoke.EXIST_USER_LIST";


    @Override
    public Object fieldmapping(Object datas) {
        String serverName = Supplier.ALIQIYEMA.name();
        Object grantData = SyncUserUtils.checkGrantUser(serverName,datas,tripSyncLogParam);
        // When no user passes the grant check, null is returned and no field mapping is done.
        if(grantData == null){
            return null;
        }
        // Stored for batpush, which needs these rows to turn employee numbers back into primary
        // keys, so fieldmapping must run before batpush.
        this.params.put("datas",grantData);
        return super.fieldmapping(grantData);
    }

    @Override
    public Object execute(Map<String, Object> params){
        // isScheduledTask is kept out of params during the parent execute and restored afterwards
        // (false if absent), before the update call.
        boolean isScheduledTask = (boolean) params.getOrDefault("isScheduledTask",false);
        if(null!=params.get("isScheduledTask")){
            params.remove("isScheduledTask");
        }
        Object execute = super.execute(params);
        params.put("isScheduledTask",isScheduledTask);
        Object existUserList = ActionLocalCache.get().get(EXIST_USER_LIST);
        // The users read by the query are then passed as id to the update invoke.
        if(null != existUserList){
            params.put("id",existUserList);
            TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), "bos_user",null,TripMappingNumber.ALIQYM_SYNCUSER_UPDATE.getCode(),params);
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
                // Each row's own key is taken here, unlike the org create invoke, which takes the
                // key of the row's org field.
                ids.add(ErCommonUtils.getPk(dynamicObject));
            }
            Object not_existId = ActionLocalCache.get().get(EXIST_USER_LIST);
            if (not_existId == null) {
                ActionLocalCache.get().put(EXIST_USER_LIST, ids);
            } else {
                ((Set) not_existId).addAll(ids);
            }
        }
        return datas;
    }

    @Override
    public Object batpush(Object t) {

        Object batpush = super.batpush(t);
        if (batpush instanceof JSONObject) {
            JSONObject json = (JSONObject) batpush;
            if (null != json.get("alipay_commerce_ec_employee_batchcreate_response")) {
                JSONObject alipayCommerceEcEmployeeBatchcreateResponse = json.getJSONObject("alipay_commerce_ec_employee_batchcreate_response");
                // Without a success list nothing is saved; otherwise the list is saved even when
                // no entry matched.
                if (null != alipayCommerceEcEmployeeBatchcreateResponse.get("employee_add_success_list")){
                    JSONArray employee_add_success_list = alipayCommerceEcEmployeeBatchcreateResponse.getJSONArray("employee_add_success_list");
                    List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
                    Object datas = params.get("datas");
                    if(datas instanceof DynamicObject[]){
                        DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
                        // Keyed by user number; when two rows share a number, the first one is
                        // kept.
                        Map<String, DynamicObject> userMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(v -> v.getString("number"), Function.identity(), (v1, v2) -> v1));
                        for (Object o : employee_add_success_list) {
                            JSONObject batchCreateResponse = (JSONObject) o;
                            String employeeNo = batchCreateResponse.getString("employee_no");
                            // Entries with a blank employee number, or with one not among the
                            // pushed rows, are skipped. For example, with rows numbered A and B
                            // and a success list holding A and C, only A gets a mapping.
                            if (null == employeeNo || employeeNo.trim().isEmpty() || userMap.get(employeeNo) == null) {
                                continue;
                            }
                            TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("bos_user", Supplier.ALIQIYEMA.getValue());
                            tripSyncDataMappingObj.setOutDataNumber(batchCreateResponse.getString("employee_id"));
                            tripSyncDataMappingObj.setInnerdataid(ErCommonUtils.getPk(userMap.get(employeeNo)));
                            dataMappingList.add(tripSyncDataMappingObj);
                        }
                    }
                    TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
                }
            }
        }
        return batpush;
    }
}

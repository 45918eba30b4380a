/*
 * Pushes employee updates and, when the modify response reports Success, saves a bos_user mapping
 * from the pushed user's primary key to the returned employee id. fieldmapping keeps the rows in
 * params under datas so that batpush can find the user by number.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 阿里企业码-人员更新
 */
public class ALiQiYeMaSyncUserUpdateInvoke extends ALiQiYeMaPushCommonInvoke{

    private static final Log logger = LogFactory.getLog(ALiQiYeMaSyncUserUpdateInvoke.class);


    @Override
    public Object execute(Map<String, Object> params){
        return super.execute(params);
    }

    @Override
    public Object fieldmapping(Object data) {
        // Kept so batpush can look up the row whose number matches the request's employee_no.
        this.params.put("datas",data);
        return super.fieldmapping(data);
    }

    @Override
    public Object batpush(Object t) {
        // The request is parsed separately, so its top-level employee_no is still at hand after
        // the push.
        JSONObject user = JSON.parseObject(t.toString());
        Object batpush = super.batpush(t);
        // The response is parsed from its text form, so it is read the same way whatever type the
        // parent returns.
        JSONObject result = JSON.parseObject(batpush.toString());
        JSONObject alipay_commerce_ec_employee_info_modify_response = result.getJSONObject("alipay_commerce_ec_employee_info_modify_response");
        if(null != alipay_commerce_ec_employee_info_modify_response && "Success".equals(alipay_commerce_ec_employee_info_modify_response.getString("msg"))){
            Object datas = this.params.get("datas");
            // If datas is not a row array, nothing is saved, even on success.
            if(datas instanceof DynamicObject[]){
                DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
                // Keyed by user number, keeping the first row when numbers repeat.
                Map<String, DynamicObject> userMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(v -> v.getString("number"), Function.identity(), (v1, v2) -> v1));
                List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
                String employee_id = alipay_commerce_ec_employee_info_modify_response.getString("employee_id");
                TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("bos_user", Supplier.ALIQIYEMA.getValue());
                tripSyncDataMappingObj.setInnerdataid(ErCommonUtils.getPk( userMap.get(user.getString("employee_no"))));
                tripSyncDataMappingObj.setOutDataNumber(employee_id);
                dataMappingList.add(tripSyncDataMappingObj);
                TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
            }

        }
        return batpush;
    }
}

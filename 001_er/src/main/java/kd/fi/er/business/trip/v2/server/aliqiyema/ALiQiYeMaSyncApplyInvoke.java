/*
 * Pushes apply data through the shared signing flow and, when the push succeeds, records which
 * external ids now stand for the inner record. The inner id comes from params id (0 if absent),
 * and the mapping type comes from the function number on the fieldmap object. An
 * institution-create response yields the institution id and, if given, the first standard id; a
 * quota-create response yields the quota id. Each is saved through TripSyncDataMappingUtil against
 * the same inner id.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;

public class ALiQiYeMaSyncApplyInvoke extends ALiQiYeMaPushCommonInvoke{

    private static final Log logger = LogFactory.getLog(ALiQiYeMaSyncApplyInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpush(Object t) {
        // The push runs first, because the mappings below are read from its response.
        Object batpush = super.batpush(t);
        // String.valueOf lets id be stored as either a number or a string; with no id, the
        // mappings are saved against 0.
        long innerdataid = Long.parseLong(String.valueOf(this.params.getOrDefault("id","0")));
        DynamicObject filemapping = (DynamicObject)this.params.get("fieldmap");
        String functionNumber = filemapping.getDynamicObject("function").getString("number");
        if(batpush instanceof JSONObject){
            //组织同步
            JSONObject json = (JSONObject)batpush;
            if(null!=json.get("alipay_ebpp_invoice_institution_create_response")){
                JSONObject alipay_ebpp_invoice_institution_create_response = json.getJSONObject("alipay_ebpp_invoice_institution_create_response");
                // Any msg other than Success returns the response at once, saving nothing and also
                // skipping the quota check below.
                if(!alipay_ebpp_invoice_institution_create_response.getString("msg").equals("Success")){
                    return batpush;
                }
                List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
                String institution_id = alipay_ebpp_invoice_institution_create_response.getString("institution_id");
                JSONArray standard_id_info_list = alipay_ebpp_invoice_institution_create_response.getJSONArray("standard_id_info_list");
                if(null!=standard_id_info_list&&!standard_id_info_list.isEmpty()){
                    //消费规则
                    JSONObject standard = (JSONObject)standard_id_info_list.get(0);
                    String standard_id = standard.getString("standard_id");
                    TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel(functionNumber+"_rule", Supplier.ALIQIYEMA.getValue());
                    tripSyncDataMappingObj.setInnerdataid(innerdataid);
                    tripSyncDataMappingObj.setOutDataNumber(standard_id);
                    dataMappingList.add(tripSyncDataMappingObj);
                }
                //组织
                TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel(functionNumber, Supplier.ALIQIYEMA.getValue());
                tripSyncDataMappingObj.setInnerdataid(innerdataid);
                tripSyncDataMappingObj.setOutDataNumber(institution_id);
                dataMappingList.add(tripSyncDataMappingObj);
                TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
            }

            if(null != json.get("alipay_ebpp_invoice_expensecontrol_quota_create_response")){
                //额度同步
                JSONObject alipay_ebpp_invoice_expensecontrol_quota_create_response = json.getJSONObject("alipay_ebpp_invoice_expensecontrol_quota_create_response");
                // A quota response whose msg is not Success is returned unchanged without saving.
                if(!alipay_ebpp_invoice_expensecontrol_quota_create_response.getString("msg").equals("Success")){
                    return batpush;
                }
                List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
                String quota_id = alipay_ebpp_invoice_expensecontrol_quota_create_response.getString("quota_id");
                // For function number X, the quota id is saved under type X_quota, so the rule,
                // quota and institution ids for one inner id stay apart.
                TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel(functionNumber+"_quota", Supplier.ALIQIYEMA.getValue());
                tripSyncDataMappingObj.setInnerdataid(innerdataid);
                tripSyncDataMappingObj.setOutDataNumber(quota_id);
                dataMappingList.add(tripSyncDataMappingObj);
                TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
            }
        }
        return batpush;
    }

}

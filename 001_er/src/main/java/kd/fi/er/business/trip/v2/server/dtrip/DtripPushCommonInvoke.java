/*
 * Pushes data to DiDi through the parent push flow, then turns selected sync log entries into
 * data-mapping records. After super.execute fills tripSyncLogParamList, execute walks each entry.
 * Organisation-structure pushes produce an org mapping that holds the returned numeric id, and
 * travel-requisition pushes produce a mapping that holds the returned approval_id; some failure
 * responses are first reclassified as success. All mappings are saved in one call at the end, and
 * batpush re-signs the outgoing payload before handing it to the parent.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * @Description dtrip 推送
 */
public class DtripPushCommonInvoke extends PushInvoke {

    private static final String DIDI_TOKEN_KEY = "DIDI_KEY_";

    @Override
    public Object execute(Map<String, Object> params) {
        // The parent call must run first: it performs the push and fills tripSyncLogParamList,
        // which the loop below reads.
        Object execute = super.execute(params);

        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
        for (TripSyncLogParam tripSyncLogParam : tripSyncLogParamList) {
            if (tripSyncLogParam.getFunctionnumber().equals("bos_org_structure")) {
                // A failed ("B") entry counts as successful when both the raw response text and
                // its errmsg field contain one of the two marker strings. Its status is rewritten
                // to "A" so that the success branch below handles it in the same pass.
                if ("B".equals(tripSyncLogParam.getStatus()) && null != tripSyncLogParam.getResponsedata()
                        && (tripSyncLogParam.getResponsedata().toString().contains("| 10001 |")
                        || tripSyncLogParam.getResponsedata().toString().contains("| 10003 |"))) {
                    JSONObject json = JSON.parseObject(tripSyncLogParam.getResponsedata().toString());
                    if (null != json.get("errmsg") && (json.getString("errmsg").contains("| 10001 |") || json.getString("errmsg").contains("| 10003 |"))) {
                        tripSyncLogParam.setStatus("A");
                    }
                }
                // Success branch: data.id from the response becomes outdataid, and out_budget_id
                // from the request becomes innerdataid, keyed by the bill number under the
                // "bos_org" mapping type.
                if ("A".equals(tripSyncLogParam.getStatus()) && null != tripSyncLogParam.getResponsedata()) {
                    JSONObject responsedata = JSON.parseObject(tripSyncLogParam.getResponsedata().toString());
                    JSONObject requestdata = JSON.parseObject(tripSyncLogParam.getRequestdata().toString());
                    if (null != responsedata.get("data")) {
                        Long id = responsedata.getJSONObject("data").getLong("id");
                        TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("bos_org", Supplier.DIDI.name());
                        tripSyncDataMappingObj.setNumber(tripSyncLogParam.getBillno());
                        tripSyncDataMappingObj.setInnerdataid(requestdata.getLong("out_budget_id"));
                        tripSyncDataMappingObj.setOutDataNumber("");
                        tripSyncDataMappingObj.setOutdataid(id);
                        dataMappingList.add(tripSyncDataMappingObj);
                    }
                }
            }
            if(tripSyncLogParam.getFunctionnumber().equals("er_tripreqbill_inter")){
                String approval_id = null;
                // 错误码50506：从errmsg中提取数字作为approval_id
                if ("B".equals(tripSyncLogParam.getStatus()) && null != tripSyncLogParam.getResponsedata() && tripSyncLogParam.getResponsedata().toString().contains("50506")) {
                    JSONObject json = JSON.parseObject(tripSyncLogParam.getResponsedata().toString());
                    if (null != json.get("errno") && json.getString("errno").contains("50506")) {
                        tripSyncLogParam.setStatus("A");
                        String errmsg = json.getString("errmsg");
                        StringBuilder sb = new StringBuilder();
                        for (char c : errmsg.toCharArray()) {
                            if (Character.isDigit(c)) {
                                sb.append(c);
                            }
                        }
                        approval_id = sb.toString();
                    }
                }

                // This also runs for entries just flipped to "A" above; if the response carries
                // data, its approval_id replaces the digits taken from errmsg.
                if ("A".equals(tripSyncLogParam.getStatus()) && null != tripSyncLogParam.getResponsedata()) {
                    JSONObject responsedata = JSON.parseObject(tripSyncLogParam.getResponsedata().toString());
                    if (null != responsedata.get("data")) {
                        approval_id = responsedata.getJSONObject("data").getString("approval_id");
                    }
                }
                // Requisition mappings record only the external number; both ids stay null.
                if (null != approval_id) {
                    TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("er_tripreqbill_inter", Supplier.DIDI.name());
                    tripSyncDataMappingObj.setNumber(tripSyncLogParam.getBillno());
                    tripSyncDataMappingObj.setInnerdataid(null);
                    tripSyncDataMappingObj.setOutDataNumber(approval_id);
                    tripSyncDataMappingObj.setOutdataid(null);
                    dataMappingList.add(tripSyncDataMappingObj);
                }
            }
        }
        // Saving is skipped when no entry produced a mapping.
        if (!dataMappingList.isEmpty()) {
            TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
        }
        return execute;
    }
    
    /**
     * 批量推送调整
     */
    @Override
    public Object batpush(Object t) {
        // The payload is parsed into a map, and its current sign value is taken as the signing
        // key. The sign entry is removed before DiDiServiceUtil.genSign is computed over the
        // remaining entries, so the old sign is not part of what gets signed. A payload without
        // sign uses "" as the key.
        Map<String,Object> signMap = JSON.parseObject(t.toString(), Map.class);
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.remove("sign");
        signMap.put("sign", DiDiServiceUtil.genSign(signMap, signkey));

        return super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
    }
}

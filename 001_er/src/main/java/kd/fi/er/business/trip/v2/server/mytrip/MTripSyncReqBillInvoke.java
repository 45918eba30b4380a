/*
 * Pushes a trip request through PushInvoke. For each successful push, it then records a mapping
 * between the internal bill and the number returned in stApplyOrderNo. The parent's result is
 * returned unchanged after the mappings are saved.
 */
package kd.fi.er.business.trip.v2.server.mytrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 出差申请单推送美亚后，保存对照关系
 */
public class MTripSyncReqBillInvoke extends PushInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        List execute = (List) super.execute(params);
        // The id parameter must be a numeric string; otherwise parseLong throws before any mapping
        // is built.
        long billId = Long.parseLong((String) params.get("id"));
        String billNo = (String) params.get("billno");
        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();

        for (TripSyncLogParam tripSyncLogParam : this.tripSyncLogParamList) {
            // Only log entries with status A are read, and their response data is parsed as JSON.
            if ("A".equals(tripSyncLogParam.getStatus())) {
                JSONObject result = JSON.parseObject(tripSyncLogParam.getResponsedata().toString());
                String myBillNo = result.getString("stApplyOrderNo");
                // A reply without a stApplyOrderNo adds no mapping.
                if (StringUtils.isNotBlank(myBillNo)) {
                    // 存对照关系
                    TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("er_tripreq", Supplier.MEIYA.name());
                    tripSyncDataMappingObj.setNumber(billNo);
                    tripSyncDataMappingObj.setInnerdataid(billId);
                    tripSyncDataMappingObj.setOutDataNumber(myBillNo);
                    dataMappingList.add(tripSyncDataMappingObj);
                }
            }
        }
        // The save is called even when no mapping was collected.
        TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
        return execute;
    }
}

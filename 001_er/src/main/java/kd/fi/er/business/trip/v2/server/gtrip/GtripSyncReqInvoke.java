/*
 * Pushes a bill through the signed flow, then keeps the mapping between its internal id and the
 * supplier-side id. execute uses the first result whose "result" is true and parses its "data" as
 * a long. Status "1", the default, with a non-zero supplier id saves a mapping with the function
 * number, billno and both ids. Status "0" after a successful result deletes this supplier's
 * mapping rows for the internal id. The parent's result list is returned unchanged.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;

/**
 * <p>单据同步后操作类</p>
 *
 */
public class GtripSyncReqInvoke extends GtripCommonInvoke {
    private static final Log logger = LogFactory.getLog(GtripSyncReqInvoke.class);
    @Override
    public Object execute(Map<String, Object> params) {
        List execute = (List) super.execute(params);
        Long outDataId =0L;
        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
        Boolean syncSuccess = false;
        for (Object o : execute) {
            JSONObject resultData = (JSONObject) o;
            // Only the first successful entry counts. The loop breaks after it even if its id
            // cannot be parsed.
            if (!resultData.getBoolean("result")) {
                continue;
            }
            //商旅侧id, long
            try {
                // syncSuccess is set before parsing, so an unparsable id still allows the deletion
                // path. outDataId then stays 0, which skips saving.
                syncSuccess = true;
                outDataId = Long.parseLong(resultData.getString("data"));
            }catch (Exception e){
                logger.error("GtripSyncReqInvoke outDataId转换报错");
            }
            break;
        }
        // A missing "id" param gives 0.
        long innerdataid =  Long.parseLong(String.valueOf(params.getOrDefault("id", "0")));
        String status = (String) params.getOrDefault("status", "1");

        // An outDataId of 0 means no usable supplier id, so no mapping is saved. The deletion
        // branch filters by Supplier.GAODE's value and the internal id.
        if("1".equals(status)&&null!=outDataId&&outDataId!=0){//同步操作
            //id映射关系保存
            DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
            // The field mapping must reference a "function" object that has a "number".
            String function  = fieldmap.getDynamicObject("function").getString("number");
            TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel(function, Supplier.GAODE.name());
            tripSyncDataMappingObj.setNumber((String) params.getOrDefault("billno",""));
            tripSyncDataMappingObj.setInnerdataid(innerdataid);
            tripSyncDataMappingObj.setOutdataid(outDataId);
            dataMappingList.add(tripSyncDataMappingObj);
            TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
        }else if("0".equals(status)&&syncSuccess){
            //id映射关系删除
            DeleteServiceHelper.delete("er_tripsync_datamapping", new QFilter[]{
                    new QFilter("server", "=", Supplier.GAODE.getValue()),
                    new QFilter("innerdataid", "=", innerdataid)
            });
        }
        return execute;
    }
}

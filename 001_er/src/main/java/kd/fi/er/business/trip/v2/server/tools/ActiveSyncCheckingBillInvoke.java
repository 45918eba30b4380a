/*
 * Actively pulls statement data and hands each response to the function named in the fieldmap
 * record. fieldmapping wraps the data as input_data and calls TripCommonUtil.invoke with the API
 * name that MethodEnum maps to that function number. It always returns null.
 */
package kd.fi.er.business.trip.v2.server.tools;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.MethodEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;

/**
 * @description:主动拉取对账单
 */
public class ActiveSyncCheckingBillInvoke extends PullInvoke {

    @Override
    protected Object fieldmapping(Object data) {
        DynamicObject fieldmap = (DynamicObject)this.params.get("fieldmap");
        String function = ((DynamicObject)fieldmap.get("function")).getString("number");
        Map<String, Object> map = new HashMap<>(8);
        map.put("input_data", JSON.parseObject(JSON.toJSONString(data)));
        map.put("needVerifySign", Boolean.FALSE);
        TripCommonUtil.invoke(null, function, null, MethodEnum.getMethodEnum(function).getApiname(), map);
        return null;
    }

    @Override
    public Object batpull(Object o) {
        // Clears the log's response data before each pull, so an earlier value is not carried into
        // this one.
        tripSyncLogParam.setResponsedata("");
        return super.batpull(o);
    }
}

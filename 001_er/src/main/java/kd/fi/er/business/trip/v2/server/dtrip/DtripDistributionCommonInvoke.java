/*
 * Base for distribution pushes. batpush re-signs the request, and querycriteria hands out the
 * fieldmap record once per run, tracked by pageIndex in concurrentHashMap.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * 服务商的通用切面
 */
public class DtripDistributionCommonInvoke extends PushInvoke {

    @Override
    public Object execute (Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpush (Object reqJson) {
        //用请求中的sign作为密钥重新生成签名
        Map<String,Object> reqMap = (Map<String, Object>)JSON.parseObject(reqJson.toString(),Map.class);
        String key = reqMap.getOrDefault("sign","").toString();
        reqMap.remove("sign");
        String sign = DiDiServiceUtil.genSign(reqMap, key);
        reqMap.put("sign",sign);

        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(reqMap));
        return super.batpush(jsonObject);
    }

    @Override
    public Object querycriteria () {
        // The first call sets pageIndex and returns the record. Any later call clears the log
        // message and returns null, which ends the data.
        Object pageIndex = concurrentHashMap.get("pageIndex");
        if(null != pageIndex){
            tripSyncLogParam.setMessage("");
            return null;
        }
        concurrentHashMap.put("pageIndex",1);
        DynamicObject fieldmap = (DynamicObject)params.get("fieldmap");


        return new DynamicObject[] {fieldmap};
    }

}

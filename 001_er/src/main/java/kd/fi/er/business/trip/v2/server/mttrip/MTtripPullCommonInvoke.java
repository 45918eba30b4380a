/*
 * Pull invoker that mixes in MTTripInterFace. Each query first checks the cached stop marker and
 * applies the rate limit keyed by mapping number. Each batch is sent as a signed map, and each
 * HTTP reply is decoded and its paging state cached before it is returned as JSON text.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.trip.v2.utils.MTTripUtils;

public class MTtripPullCommonInvoke extends PullInvoke implements MTTripInterFace {
	
	@Override
	public JSONObject querycriteria() {
		// 检查是否需要继续拉取
        if (!checkHasNextPage(this.params, this.tripSyncLogParam)) {
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject)this.params.get("fieldmap");
        String number = fieldmapping.getString("number");
        MTTripUtils.rateLimiter(number,90);
	    
		return super.querycriteria();
	}
	
	@Override
	public Object batpull(Object data) {
		MTTripInterFace.Result result = commonDeal(data, this.params);
		
        Object responseData = super.batpull(
                JSON.parseObject(JSON.toJSONString(result.signMap)));
        // The request is logged as the unsigned input; a null response returns before any response
        // is logged.
        this.tripSyncLogParam.setRequestdata(data);
        if(responseData == null) return responseData;
        this.tripSyncLogParam.setResponsedata(responseData);
        return responseData;
	}
	
	@Override
	protected List<DynamicObject> saveInfos(Object infos) {
		return super.saveInfos(infos);
	}

	@Override
	public String httpPost(String url, Object data) {
		 String result = super.httpPost(url, data);
		 // The data is signed again only to get the app secret for decoding; the new signed map is
		 // not used.
		 MTTripInterFace.Result model = commonDeal(data, this.params);
		 JSONObject returnJson = dealResultAndReturnResult(result, model.appSecurity, this.params, this.tripSyncLogParam);
		 return returnJson.toJSONString();
	}
	

}

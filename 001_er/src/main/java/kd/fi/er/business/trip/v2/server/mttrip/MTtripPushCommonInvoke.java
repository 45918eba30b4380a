/*
 * Base push invoker that the MT trip sync invokers extend. querycriteria applies a rate limit
 * keyed by the field mapping number. batpush then loads the app secret from the cached server
 * record, signs the data with it, sends the signed map through the inherited push and decodes the
 * reply with the same secret. Both request and response are recorded on the sync log. HTTP posting
 * goes through HttpRetryServiceHelper, with parameters built by GaoDeServiceUtil.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.utils.MTTripUtils;

public class MTtripPushCommonInvoke extends PushInvoke {
	
	private static Log logger = LogFactory.getLog(MTtripPushCommonInvoke.class);

	@Override
	public Object execute(Map<String, Object> params) {
		return super.execute(params);
	}
	
	@Override
	public Object querycriteria() {
		DynamicObject fieldmapping = (DynamicObject)this.params.get("fieldmap");
        String number = fieldmapping.getString("number");
        // The rate limit is applied, keyed by the mapping number, before the inherited query runs.
        MTTripUtils.rateLimiter(number,90);
		return super.querycriteria();
	}
	
	@Override
	public Object fieldmapping(Object datas) {
		return super.fieldmapping(datas);
	}
	
	@Override
    public Object batpush(Object data) {
        DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        // The secret is read from the er_biz_info record loaded by the server's id and limited to
        // the appsecurity field. A blank secret stops the push with a KDBizException before
        // anything is sent.
        server = BusinessDataServiceHelper.loadSingleFromCache(server.getLong("id"),
                "er_biz_info", "appsecurity");
        String appsecurity = server.getString("appsecurity");
        if (null == appsecurity || appsecurity.trim().isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("“接入app秘钥”不能为空。", "MTtripPushCommonInvoke_01",
                            "fi-er-business", new Object[0]));
        }
        
        Map<String, Object> signMap = MTTripUtils.processRequestParams(data, appsecurity);
        
        // The signed map is copied into a JSONObject, and that copy is what the inherited push
        // sends.
        Object batpush = super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
        // The sync log gets the unsigned input data as the request and the decoded reply as the
        // response.
        this.tripSyncLogParam.setRequestdata(data);
        JSONObject responseData = MTTripUtils.processResult(batpush, appsecurity);
        this.tripSyncLogParam.setResponsedata(responseData);
        
        return responseData;
    }


    @Override
    public String httpPost(String url, Object data) {
        // The response map is turned back into a JSON string for the inherited caller.
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url,
            GaoDeServiceUtil.getPostParams(data), 30000);
        return JSON.toJSONString(resultMap);
    }
}

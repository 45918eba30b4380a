/*
 * Single sign-on invoker. buildUrl sends the request data through batpush, which signs it with the
 * server's app secret and decodes the reply, and takes the reply's "Location" as the URL to open.
 * An "error" entry in that URL's query marks the sync log as failed, shows the message on the form
 * view and yields no URL. Requests are posted through HttpRetryServiceHelper, and querycriteria
 * applies a rate limit keyed by the mapping number before it hands back the mapping itself.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.LoginInvoke;
import kd.fi.er.business.trip.v2.utils.MTTripUtils;

/**
 * 
 * 美团差旅单点登录
 *
 */
public class MTTripLoginInvoke extends LoginInvoke{

	private static Log logger = LogFactory.getLog(MTTripLoginInvoke.class);
    @Override
    public void execute(Map<String, Object> params) {
       super.execute(params);
    }
    
    @Override
    public String buildUrl(Object data) {	    	
    	// With no data there is no login URL, and null is returned before any request is sent.
    	if(data == null) return null;
        
    	IFormView view = (IFormView)this.params.get("view");
    	Object batpush = batpush(data);
        
        // The decoded reply goes through a JSON round trip so that its "Location" entry can be
        // read whatever object type batpush returned.
        JSONObject result = JSON.parseObject(JSON.toJSONString(batpush));
        String location = result.getString("Location");
        logger.info("商旅单点：url:{},json:{}", location,"");
        try {
        		URL url = new URL(location);
		        String query = url.getQuery();
		        if (query != null) {
		        	String[] params = query.split("&");
		        	for (String param : params) {
		        		String[] pair = param.split("=");
		        		String key = URLDecoder.decode(pair[0], "UTF-8");
		        		// A parameter without "=" gets an empty value.
		        		String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
		        		// Example: the query "a=1&error=no%20user" splits into "a"/"1" and
		        		// "error"/"no user". The second pair sets status "B", records and shows
		        		// "no user", sets the form's custom param "error" and returns null.
		        		if(key.equals("error")) {
		        			tripSyncLogParam.setStatus("B");
		        			tripSyncLogParam.setMessage(value);
		        			view.showTipNotification(value);
		        			view.getFormShowParameter().setCustomParam("error", "true");
		        			return null;
		        			
		        		}
		        	}
	        }
        }catch (Exception e) {
        		// Any failure while parsing or decoding the location is rethrown unchecked.
        		throw new RuntimeException(e);
		}
        return location;
    }
    
    @Override
    public Object batpush(Object data) {
    	DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        
        // The server is reloaded by its id from the cached er_biz_info entity, limited to the
        // appsecurity field, so the secret comes from that record.
        server = BusinessDataServiceHelper.loadSingleFromCache(server.getLong("id"),
                "er_biz_info", "appsecurity");
        
        String appsecurity = server.getString("appsecurity");
        if (null == appsecurity || appsecurity.trim().isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("“接入app秘钥”不能为空。", "MTtripPushCommonInvoke_01",
                            "fi-er-business", new Object[0]));
        }
        
        Map<String, Object> signMap = MTTripUtils.processRequestParams(data, appsecurity);
                
        Object batpush = super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
        // The log keeps the original unsigned data, not the signed map that was sent.
        this.tripSyncLogParam.setRequestdata(data);
        return MTTripUtils.processResult(batpush, appsecurity);
    	
    }

    
    @Override
    public String httpPost(String url, Object data) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url,
            GaoDeServiceUtil.getPostParams(data), 30000);
        return JSON.toJSONString(resultMap);
    }
    
    @Override
    public Object querycriteria() {
        // 按映射编码限流
        DynamicObject fieldmapping = (DynamicObject)this.params.get("fieldmap");
        String number = fieldmapping.getString("number");
        MTTripUtils.rateLimiter(number,90);

        // The query result is a one-element array that holds the field mapping itself.
        return new DynamicObject[] {(DynamicObject)this.params.get("fieldmap")};
    }
}

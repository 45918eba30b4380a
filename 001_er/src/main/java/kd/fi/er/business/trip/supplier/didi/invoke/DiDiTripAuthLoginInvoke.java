/*
 * Builds a login URL for the ride supplier. It signs a token request built from configured
 * credentials and the current account, tenant and user. It posts that request and appends the
 * returned open_auth_token to the login address. The token is requested fresh on each login call,
 * and process leaves the login string untouched.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

public class DiDiTripAuthLoginInvoke extends AbstractLoginInvoke {
	
    private static Log logger = LogFactory.getLog(DiDiTripAuthLoginInvoke.class);


    /**
     * Returns the token only when the response parses and errno is "0". A null response or any
     * other errno gives null.
     */
    private String getTripAuthToken(){

        String open_auth_token = null;

        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        String client_id = supplierMap.get("appkey");
        String client_secret = supplierMap.get("appsecurity");

        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id",client_id);
        signMap.put("client_secret",client_secret);
        // The account ID and tenant ID are sent as the external company id and name. The current
        // user ID is sent as the member id.
        signMap.put("out_company_id", RequestContext.get().getAccountId());
        signMap.put("out_company_name", RequestContext.get().getTenantId());
        signMap.put("auth_scope","1|2|3");
        signMap.put("callback", "examplevendor");
        signMap.put("out_member_id", String.valueOf(CommonServiceHelper.getCurrentUserID()));
        // The timestamp is in whole seconds, not milliseconds.
        signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));

        String signKey = supplierMap.get("reservedfield1");

        // The signature covers signMap before "sign" is added, and it is keyed with
        // reservedfield1.
        String authSign = DiDiServiceUtil.genSign(signMap, signKey);
        JSONObject authObj = new JSONObject(signMap);
        authObj.put("sign", authSign);
        authObj.remove("sign_key");

        // The endpoint is looked up by key in the shared supplier URL map.
        String result = HttpRetryServiceHelper.PostData(ExternalConstants.DIDIURLMAP.get("openAuthTokenKey"), authObj.toString());

        JSONObject resultJsonObject = JSONObject.parseObject(result);
        if(resultJsonObject != null && "0".equals(resultJsonObject.getString("errno"))){
            JSONObject data = (JSONObject) resultJsonObject.get("data");
            open_auth_token = data.getString("open_auth_token");
            return open_auth_token;
        }

        return null;
    }

    @Override
    public String login() {

        String open_auth_token = getTripAuthToken();

        StringBuilder urlBuilder = new StringBuilder(ExternalConstants.DIDIURLMAP.get("openAuthLoginKey"));
        // The token is appended unencoded, so a failed token request produces the literal text
        // "null" in the URL.
        urlBuilder.append("?open_auth_token=").append(open_auth_token);

        return urlBuilder.toString();
    }

    @Override
    protected void process(String loginString) {

    }
}

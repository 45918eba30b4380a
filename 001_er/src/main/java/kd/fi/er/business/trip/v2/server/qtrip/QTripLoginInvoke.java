/*
 * Builds the single sign-on address for a supplier login. buildUrl takes the base URL from the
 * fieldmap record in the inherited params, swaps to the mobile welcome page when isPC is false,
 * and appends each non-blank JSON entry as a query parameter. httpPost and querycriteria supply
 * the retrying HTTP helper and the same fieldmap to the base login flow.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.LoginInvoke;

public class QTripLoginInvoke extends LoginInvoke {

    private static Log logger = LogFactory.getLog(QTripLoginInvoke.class);

    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
    }

    @Override
    public String buildUrl(Object t) {
        if (t == null) {
            return null;
        }
        JSONObject json = (JSONObject)t;
        DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
        String url = fieldmapping.getString("url").trim();
        // A missing isPC keeps the PC page; only an explicit false switches NewWelcome to
        // NewWXWelcome.
        if (params.get("isPC") != null && !(Boolean) params.get("isPC")) {
            url = url.replace("NewWelcome","NewWXWelcome");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append("?");

        for (Map.Entry<String, Object> stringObjectEntry : json.entrySet()) {
            if(null != stringObjectEntry.getValue() && !stringObjectEntry.getValue().toString().trim().isEmpty()) {
                sb.append(stringObjectEntry.getKey());
                sb.append("=");
                sb.append(stringObjectEntry.getValue());
                sb.append("&");
            }
        }
        logger.info("商旅单点：url:{},json:{}",sb.substring(0, sb.toString().length() - 1),json);
        // Cutting the last character drops the trailing "&", or the lone "?" when no entry is
        // kept; e.g. base .../NewWelcome with {a:1, b:" "} gives .../NewWelcome?a=1.
        return sb.substring(0, sb.toString().length() - 1);
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o),30000);
        return JSON.toJSONString(resultMap);
    }

    @Override
    public Object querycriteria() {
        // Wraps the fieldmap record as a one-element array for the base class to query.
        return new DynamicObject[]{(DynamicObject)params.get("fieldmap")};
    }
}

/*
 * Handles single sign-on for Supplier.TONGCHENG. buildUrl signs the login request the same way the
 * batch push does, posts it and returns the redirect URL, and it records each failure on
 * tripSyncLogParam with status "B". execute runs the LoginInvoke flow and then walks
 * tripSyncLogParamList. The first failed entry it finds becomes a tip notification and an "error"
 * custom parameter on the view. querycriteria supplies the single fieldmap record as the data to
 * work on, and httpPost sends a JSON copy of the payload through HttpRetryServiceHelper.
 */
package kd.fi.er.business.trip.v2.server.dtgtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.function.LoginInvoke;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang.StringUtils;

/**
 * 同程单点通用切面  
  *
 */
public class DTGLoginInvoke extends LoginInvoke {

    private static Log logger = LogFactory.getLog(DTGLoginInvoke.class);

    @Override
    public Object batpush(Object object) {
        //空不走统一拦截，直接返回
        if (object == null) {
            return object;
        }
        return super.batpush(object);
    }

    @Override
    public void execute(Map<String, Object> paramIn) {
        super.execute(paramIn);
        // When no log entries exist there is nothing to report, and the view is never touched.
        if (null == tripSyncLogParamList) return;

        // The caller must put the form view under "view"; it is only used once a failed entry is
        // found.
        IFormView view = (IFormView) paramIn.get("view");
        for (TripSyncLogParam tripSyncLogParam : tripSyncLogParamList) {
            // Only entries marked "B", the status buildUrl sets on each failure path, are
            // inspected.
            if(!"B".equals(tripSyncLogParam.getStatus())) {
                continue;
            }
            // A failure without a JSON response, from an empty reply or an exception in buildUrl
            // that set only a message, gets a generic tip and its message is logged instead of
            // shown.
            if (tripSyncLogParam.getResponsedata() == null || tripSyncLogParam.getResponsedata().toString().trim().isEmpty() || !(tripSyncLogParam.getResponsedata() instanceof JSONObject)) {
                logger.info(tripSyncLogParam.getMessage());
                view.showTipNotification(ResManager.loadKDString("登陆异常，请联系管理员。","GtripLoginInvoke_02","fi-er-business"));
                view.getFormShowParameter().setCustomParam("error", "true");
                break;
            }
            JSONObject responseData = (JSONObject) tripSyncLogParam.getResponsedata();
            String errorCode = responseData.getString("errorCode");
            if("0".equals(errorCode)) { //成功则检查下一条
                continue;
            } else {
                // The server's own errorMessage is shown; break stops at the first error so the
                // view gets a single notification.
                String errorMessage= responseData.getString("errorMessage");
                view.getFormShowParameter().setCustomParam("error", "true");
                view.showTipNotification(errorMessage);
                break;
            }
        }
        return ;
    }

    /**
     * Returns redirectUrl only when errorCode is "0". Null input, an empty response, any other
     * code or an exception all return null, and an exception is logged and marks the entry failed.
     */
    @Override
    public String buildUrl(Object param) {
        try {
            if (param == null) {
                return null;
            }
            JSONObject post = (JSONObject) param;
            // When entranceParam is set, it is copied into the request's inner "param" object, so
            // post must already contain that object.
            Object sourceParam = params.get("entranceParam");
            if (sourceParam != null) {
                JSONObject paramObj = post.getJSONObject("param");
                paramObj.put("entranceParam", sourceParam);
                post.put("param", paramObj);
            }

            // The digest covers the body after entranceParam is added, so the sign matches the
            // body that is posted.
            String bodyDigest = MD5.md5crypt(post.toJSONString());
            DynamicObject bizInfo = QueryServiceHelper.queryOne("er_biz_info", "reservedfield3",
                new QFilter[] {new QFilter("number", "=", Supplier.TONGCHENG.name())});
            String sign = MD5.md5crypt(bodyDigest + bizInfo.getString("reservedfield3"));
            DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
	        String url=fieldmap.getString("url");
                // Any existing query string is dropped so the sign replaces a previous one rather
                // than stacking onto it.
                if(url.contains("?")){
                   url=url.substring(0,url.indexOf("?"));
                    }
	        url= url+"?sign="+ sign;
            fieldmap.set("url", url);

            // The request URL and body are recorded before posting, so a failed call still leaves
            // them in the log entry.
            tripSyncLogParam.setRequesturl(url); //请求地址
            tripSyncLogParam.setRequestdata(post);
            String success = httpPost(url, post);
            // A null or empty reply marks the entry failed with a message but no response data,
            // which execute treats as the generic login error.
            if (StringUtils.isEmpty(success)) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(ResManager.loadKDString("单点登录请求返回数据为空。", "DTGLoginInvoke_0", "fi-er-business", new Object[0]));
                return null;
            }
            
            JSONObject message = JSONObject.parseObject(success);
            String errorCode = message.getString("errorCode");
            if ("0".equals(errorCode)) {
                return message.getString("redirectUrl");
            } else {
                // A non-zero errorCode keeps the parsed reply as response data so execute can show
                // its errorMessage.
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setResponsedata(message);
            }
        } catch (Exception e) {
            // Any exception is logged and recorded as a failed entry carrying its message, and the
            // method then falls through to return null.
            logger.error("同程单点报错", e);
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(e.getMessage());
        }
        return null;
    }

    @Override
    public Object querycriteria() {
        // The fieldmap record is returned as the one-element data set this login works on.
        DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        return new DynamicObject[] {fieldmap};
    }

    @Override
    public String httpPost (String url, Object pushedData) {
        // The payload is round-tripped through JSON text, with circular-reference detection off
        // and dates in date format, so a plain JSONObject is posted.
        return HttpRetryServiceHelper.httpPost(url, JSON.parseObject(JSON.toJSONString(pushedData, SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteDateUseDateFormat)));
    }

}

/*
 * Runs single sign-on through LoginInvoke and then turns failed log entries into tips on the
 * calling form view. execute looks only at entries with status "B". A JSONObject response whose
 * code is 311019, 311023 or anything other than "1" shows a tip, sets the custom param "error" to
 * "true" and stops. A "B" entry without a usable JSON response shows a general login error
 * instead. buildUrl makes the login URL by appending every value of the JSON payload to the field
 * mapping's url. Its failures mark the shared tripSyncLogParam "B" with a message and return null.
 * querycriteria passes the field mapping itself as the criteria.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.function.LoginInvoke;

public class GtripLoginInvoke extends LoginInvoke {
    private static Log logger = LogFactory.getLog(GtripLoginInvoke.class);

    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
        IFormView view = (IFormView)params.get("view");
        // If the parent run produced no log list, nothing is checked or shown.
        if (null == tripSyncLogParamList) {
            return;
        }
        for (TripSyncLogParam tripSyncLogParam: tripSyncLogParamList) {
            if (!"B".equals(tripSyncLogParam.getStatus())) {
                continue;
            }
            // The response must be a non-blank JSONObject to be read for a code. Anything else
            // falls through to the general login tip below.
            if (null != tripSyncLogParam.getResponsedata() && !tripSyncLogParam.getResponsedata().toString().trim().isEmpty() && (tripSyncLogParam.getResponsedata() instanceof JSONObject)) {
                JSONObject data = (JSONObject)tripSyncLogParam.getResponsedata();
                String code = data.getString("code");
                String message = data.getString("message");
                // Per its tip text, 311019 means the current user has no mobile number maintained.
                if ("311019".equals(code)) {
                    logger.error("单点登录获取token失败code311019");
                    view.showTipNotification(ResManager.loadKDString("当前用户未维护手机号，请联系相关人员进行处理。", "GtripLoginInvoke_03", "fi-er-business"));
                    view.getFormShowParameter().setCustomParam("error", "true");
                    return;
                }
                // Per its tip text, 311023 means the person has not been synced to the travel
                // platform.
                if ("311023".equals(code)) {
                    logger.error("单点登录获取token失败code311023");
                    view.showTipNotification(ResManager.loadKDString("人员未同步给商旅平台，请联系相关人员进行处理。", "GtripLoginInvoke_04", "fi-er-business"));
                    view.getFormShowParameter().setCustomParam("error", "true");
                    return;
                }
                // "1" is the only code treated as success. Any other code puts the response
                // "message" into the tip through the %s placeholder.
                if (!"1".equals(code)) {
                    logger.error("单点登录获取token失败");
                    view.showTipNotification(ResManager.loadKDString("请联系相关人员进行处理。 %s", "GtripLoginInvoke_05", "fi-er-business", message));
                    view.getFormShowParameter().setCustomParam("error", "true");
                    return;
                }
                continue;
            }
            // Unlike the coded cases, this path logs the entry's message and shows a tip, but does
            // not set the "error" param.
            logger.info(tripSyncLogParam.getMessage());
            view.showTipNotification(ResManager.loadKDString("登陆异常，请联系管理员。", "GtripLoginInvoke_02", "fi-er-business"));
            return;
        }
    }

    @Override
    public String buildUrl(Object j) {
        // Each failure here writes status and message into tripSyncLogParam and returns null
        // instead of throwing. The caller finds the problem through that log entry.
        if (null == j) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
            return null;
        }
        if (!(j instanceof JSONObject)) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("数据类型错误。", "GtripLoginInvoke_01", "fi-er-business"));
            return null;
        }
        JSONObject json = (JSONObject)j;
        if(null == params.get("fieldmap")){
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
            return null;
        }
        // The field mapping must be a DynamicObject that carries "number" and "url".
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String number = fieldmapping.getString("number");
        if(null == fieldmapping.get("url") ||fieldmapping.getString("url").trim().isEmpty()){
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置URL。", "AbstractPullInvoke_13", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        String url = fieldmapping.getString("url").trim();
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // Only values are appended, with no keys or separators, in the JSONObject's own iteration
        // order. For example, url "U" with values "a" and "b" gives "Uab".
        for (Map.Entry<String, Object> stringObjectEntry : json.entrySet()) {
            sb.append(stringObjectEntry.getValue());
        }
        logger.info("商旅单点：{}:url:{}", number, sb.toString());
        return sb.toString();
    }

    @Override
    protected void setQueryMap(Map query) {

    }

    @Override
    public Object querycriteria() {
        // Wraps the field mapping from params as a one-element array.
        return new DynamicObject[]{(DynamicObject) params.get("fieldmap")};
    }
}

/*
 * Performs single sign-on. buildUrl posts the request built from the field mapping and returns the
 * login url, and it records any failure on tripSyncLogParam with status B. execute runs the parent
 * flow and then reads those logs to warn the user on the form view. A reply code of 10000 is the
 * only success; on any other code, buildUrl stores the parsed reply as response data so that
 * execute can show its description.
 */
package kd.fi.er.business.trip.v2.server.mytrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.function.LoginInvoke;

import org.apache.commons.lang.StringUtils;

public class MTripLoginInvoke extends LoginInvoke {

    private static Log logger = LogFactory.getLog(MTripLoginInvoke.class);

    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
        IFormView view = (IFormView) params.get("view");
        // Nothing is checked if the parent produced no log list.
        if (null == this.tripSyncLogParamList) {
            return;
        }
        for (TripSyncLogParam tripSyncLogParam : this.tripSyncLogParamList) {
            // Only failed entries with status B are examined, and the first one that shows a
            // notification ends the method.
            if (!"B".equals(tripSyncLogParam.getStatus())) {
                continue;
            }
            if (null != tripSyncLogParam.getResponsedata() && !tripSyncLogParam.getResponsedata().toString().trim().isEmpty() && tripSyncLogParam.getResponsedata() instanceof JSONObject) {
                JSONObject data = (JSONObject) tripSyncLogParam.getResponsedata();
                String code = data.getString("code");
                String message = data.getString("description");
                // A B entry whose reply code is 10000 is skipped, and the loop moves on.
                if (!"10000".equals(code)) {
                    // 请求失败
                    logger.error("美亚单点登录失败{}", message);
                    view.showTipNotification(ResManager.loadKDString("跳转美亚失败，美亚返回错误信息：%s", "MTripLoginInvoke_0", "fi-er-business", new Object[]{message}));
                    // Marks the failure on the form's show parameters with an error flag set to
                    // true.
                    view.getFormShowParameter().setCustomParam("error", "true");
                    return;
                }
            } else {
                // No JSON reply was recorded, so the log message is written and a general notice
                // is shown.
                logger.info(tripSyncLogParam.getMessage());
                view.showTipNotification(ResManager.loadKDString("登陆异常，请联系管理员。", "MTripLoginInvoke_1", "fi-er-business"));
                return;
            }

        }
    }

    @Override
    public String buildUrl(Object t) {
        if (t == null) {
            return null;
        }
        JSONObject requestJson = (JSONObject) t;
        DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
        String url = fieldmapping.getString("url");
        this.tripSyncLogParam.setRequestdata(requestJson);
        // Only an explicit false for isPC selects the H5 endpoint; for example, a url containing
        // GetUrl becomes GetUrlH5, and a missing flag keeps the PC url.
        if (params.get("isPC") != null && !(Boolean) params.get("isPC")) {
            // H5请求url替换下
            url = url.replace("GetUrl", "GetUrlH5");
        }

        this.tripSyncLogParam.setRequesturl(url);
        logger.info("商旅集成，美亚单点登录请求url:{},请求参数:{}", url, requestJson);
        String result = httpPost(url, requestJson);
        if (StringUtils.isBlank(result)) {
            this.tripSyncLogParam.setStatus("B");
            // Any message already set is kept, and buildUrl sets no response data on this path.
            if (StringUtils.isBlank(this.tripSyncLogParam.getMessage())) {
                this.tripSyncLogParam.setMessage(ResManager.loadKDString("单点登录请求返回数据为空。", "ALiTripLoginInvoke_2", "fi-er-business"));
            }
            return null;
        }
        JSONObject jsonObject = JSONObject.parseObject(result);
        if ("10000".equals(jsonObject.getString("code"))) {
            // 返回url
            return jsonObject.getString("url");
        } else {
            logger.info("美亚单点请求返回数据{}", result);
            this.tripSyncLogParam.setStatus("B");
            // Storing the reply lets execute show its description to the user.
            this.tripSyncLogParam.setMessage(jsonObject.getString("description"));
            this.tripSyncLogParam.setResponsedata(jsonObject);
            return null;
        }
    }

    @Override
    public Object querycriteria() {
        // The field mapping alone serves as the query criteria, wrapped in a one-element array.
        return new DynamicObject[]{(DynamicObject) params.get("fieldmap")};
    }
}

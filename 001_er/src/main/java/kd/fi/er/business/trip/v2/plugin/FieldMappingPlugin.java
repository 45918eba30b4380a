/*
 * Calls the function named in map on the integration server and returns the first element of the
 * response's "data" list as a JSONObject. The server comes from BizInfoPlugin, and the call goes
 * through TripCommonUtil.invoke with "paramsMap" as arguments. Each failure sets status "B" and a
 * formatted localized message on param, then returns null. The message's first argument is a stage
 * code: 1 for a missing function or a non-list reply, 2 for an empty list or a reply without
 * success, 3 for missing or empty data.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;

// 字段映射插件
public class FieldMappingPlugin {

    private static final Log logger = LogFactory.getLog(FieldMappingPlugin.class);

    private static class loadClass {
        private static FieldMappingPlugin service = new FieldMappingPlugin();
    }

    public static FieldMappingPlugin getInstance() {
        return loadClass.service;
    }

    public JSONObject getFieldMapResult(Map<String, Object> map, TripSyncLogParam param) {
        // 业务信息配置
        DynamicObject server = BizInfoPlugin.getInstance().getServer(map, param);
        // Stage 1 with an empty detail: no function name means nothing can be invoked.
        if (null == map.get("function")) {
            logger.info("商旅集成,方案返回数据异常");
            param.setMessage(String.format(ResManager.loadKDString("%1$s%2$s获取token异常：%3$s"
                    , "FieldMappingPlugin_01", "fi-er-business"), 1, server.getString("number"), ""));
            param.setStatus("B");
            return null;
        }
        // An absent "paramsMap" is replaced by an empty map, so the invocation always gets a
        // non-null argument map.
        Object list = TripCommonUtil.invoke(server.getString("number"),
                map.get("function").toString(), null, null,
                (Map<String, Object>)map.getOrDefault("paramsMap", new HashMap<>()));
        if (null == list || !(list instanceof List)) {
            logger.info("商旅集成,方案返回数据异常");
            param.setMessage(String.format(ResManager.loadKDString("%1$s%2$s获取token异常：%3$s"
                    , "FieldMappingPlugin_01", "fi-er-business"), 1, server.getString("number")
                    , null == list ? "" : JSON.toJSONString(list)));
            param.setStatus("B");
            return null;
        }

        List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
        // Only the first element of the reply list is examined. A missing "success" entry counts
        // as false and leads to stage 2.
        Map<String, Object> result = ls.isEmpty() ? null : ls.get(0);
        if (null == result || !(Boolean) result.getOrDefault("success", Boolean.FALSE)) {
            param.setMessage(String.format(ResManager.loadKDString("%1$s%2$s获取token异常：%3$s"
                    , "FieldMappingPlugin_01", "fi-er-business"), 2, server.getString("number")
                    , null == list ? "" : JSON.toJSONString(list)));
            param.setStatus("B");
            return null;
        }

        Map<String, Object> re = result;
        Object success = re.get("success");
        Object dataob = re.get("data");
        // "data" must be a List that stays non-empty after a JSON round trip. The round trip turns
        // whatever list type came back into a fastjson JSONArray.
        if (null == success || !(success instanceof Boolean) || null == dataob || !(dataob instanceof List)
                || JSON.parseArray(JSON.toJSONString(dataob)).isEmpty()) {
            param.setMessage(String.format(ResManager.loadKDString("%1$s%2$s获取token异常：%3$s"
                    , "FieldMappingPlugin_01", "fi-er-business"), 3, server.getString("number")
                    , null == list ? "" : JSON.toJSONString(list)));
            param.setStatus("B");
            return null;
        }
        JSONArray jsona = JSON.parseArray(JSON.toJSONString(dataob));
        // Only the first data element is returned; any further elements are ignored.
        JSONObject json = jsona.getJSONObject(0);

        return json;
    }

}

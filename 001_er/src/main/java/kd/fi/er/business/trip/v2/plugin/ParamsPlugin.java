/*
 * Reads field-mapping values from the params map inside the caller's map, formats date bounds, and
 * fetches a remote value by running a configured scheme through TripCommonUtil.invoke. The
 * getValue and getJValue variants differ in three ways: the key they read (billfield or
 * jsonfield), whether an absent key falls back to billValue, and whether whole-number text becomes
 * a Long. getToken reports each failure by setting status B and a localized message on
 * tripSyncLogParam and returning null. One shared instance is built lazily by the nested holder
 * class.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class ParamsPlugin {
    private static final Log logger = LogFactory.getLog(ParamsPlugin.class);

    /**
     * The pattern gives a four-digit year and a 24-hour clock.
     */
    private static final String yyMMddHHmmss = "yyyy-MM-dd HH:mm:ss";

    private static class loadClass{
        private static ParamsPlugin service=new ParamsPlugin();
    }
    public static ParamsPlugin getInstance(){
        return loadClass.service;
    }

    /**
     * 从参数中获取值
     */

    public Object getValueByParams(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
        Map<String,Object> params=(Map)map.get("params");
        if(null==params){
            return  "";
        }

        // The key is the map's billfield, or "" when absent; a param that is not found yields "",
        // which wholeNumberAsLong returns unchanged.
        Object o= params.getOrDefault(map.getOrDefault("billfield", ""), "");
        return wholeNumberAsLong(o);
    }


    public Object getJValueByParams(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
        if(null==map.get("params")){
            return  "";
        }
        Map<String,Object> params=(Map)map.get("params");
        Object o= params.getOrDefault(map.getOrDefault("jsonfield", ""), "");
        // o is null only when the key is present with a null value, since getOrDefault applies the
        // default just for absent keys.
        if(o == null){
            logger.info("字段映射插件，getJValueByParams，未获取到参数{}",map.getOrDefault("jsonfield", ""));
            return "";
        }
        return wholeNumberAsLong(o);
    }

    public Object getJValueByParamsDefault(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
        if(null==map.get("params")){
            return  "";
        }
        Map<String,Object> params=(Map)map.get("params");
        // An absent jsonfield key falls back to billValue, so the result is null when both are
        // missing, where getJValueByParams gives "".
        Object o= params.getOrDefault(map.getOrDefault("jsonfield", ""), map.get("billValue"));
        if(o == null){
            logger.info("字段映射插件，getJValueByParams，未获取到参数{}",map.getOrDefault("jsonfield", ""));
            return null;
        }
        return wholeNumberAsLong(o);
    }

    // Whole-number text comes back as a Long; text that parses but does not fit a long, such as
    // "1.5", is returned as stored.
    private static Object wholeNumberAsLong(Object o) {
        // isParsable rejects exponent and hex forms such as "1e3", so those stay as they are.
        // "-42" becomes -42L, and "99999999999999999999" passes isParsable but overflows
        // parseLong, so it is returned as stored.
        if(NumberUtils.isParsable(o.toString())){
            try{
                return  Long.parseLong(o.toString());
            }catch(NumberFormatException e){
                return o;
            }
        }
        return o;
    }

    /**
     * Same lookup as getJValueByParams, but the raw value is returned, so numeric text stays a
     * String.
     */
    public Object getJValueByParamsNoParse(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
        if(null==map.get("params")){
            return  "";
        }
        Map<String,Object> params=(Map)map.get("params");
        Object o= params.getOrDefault(map.getOrDefault("jsonfield", ""), "");
        if(o == null){
            logger.info("字段映射插件，getJValueByParams，未获取到参数{}",map.getOrDefault("jsonfield", ""));
            return "";
        }
        return o;
    }

    public Object getJValueByParamsNoParseDefault(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
        if(null==map.get("params")){
            return  "";
        }
        Map<String,Object> params=(Map)map.get("params");
        // Falls back to billValue like getJValueByParamsDefault, but a null result becomes ""
        // rather than null.
        Object o= params.getOrDefault(map.getOrDefault("jsonfield", ""), map.get("billValue"));
        if(o == null){
            logger.info("字段映射插件，getJValueByParams，未获取到参数{}",map.getOrDefault("jsonfield", ""));
            return "";
        }
        return o;
    }

    /**
     * 调用方案查询，并取返回数据中指定字段的值
     */

    public Object getToken(Map<String,Object> map, TripSyncLogParam tripSyncLogParam) {
        logger.info(tripSyncLogParam.getTraceid());
        // Needs a field mapping from TripCommonUtil.getFieldmap plus non-null jsonvalue and
        // jsonfield. The scheme number comes from the mapping's server, and jsonvalue is passed as
        // the query text.
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map,tripSyncLogParam);
        if(null==fieldmapping){
            logger.info("字段映射未配置。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return null;
        }
        if(null==map.get("jsonvalue")){
            logger.info("查询条件 jsonvalue 为空。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件 jsonvalue 的值为空。", "ParamsPlugin_01", "fi-er-business"));
            return null;
        }
        if(null==map.get("jsonfield")){
            logger.info("查询条件 jsonfield 为空。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件 jsonfield 的值为空。", "ParamsPlugin_02", "fi-er-business"));
            return null;
        }
        // Only the first element of the returned list is read, as a result map.
        Object list = TripCommonUtil.invoke(fieldmapping.getDynamicObject("server").getString("number"), null, null, map.get("jsonvalue").toString(),new HashMap<>(1));
        if(!(list instanceof List)){
            logger.info("商旅集成,接口,方案返回数据异常");
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常%3$s", "AbstractPullInvoke_23", "fi-er-business"),
                    fieldmapping.getString("number"), map.get("jsonvalue").toString(), JSON.toJSONString(list)));
            tripSyncLogParam.setStatus("B");
            return null;
        } else {
            List<Map<String, Object>> ls = (List)list;
            Map<String, Object> result = (Map)ls.get(0);
            // Only a result whose success is Boolean.TRUE goes on; a missing success counts as
            // false.
            if(null != result && (Boolean)result.getOrDefault("success", Boolean.FALSE)){
                Map<String,Object> re=result;
                Object success=re.get("success");
                Object data=re.get("data");
                if(success instanceof Boolean&&null!=data){
                    // data is round-tripped through JSON text so it becomes a JSONArray, and only
                    // its first object is read. An empty array gives an empty object, which then
                    // fails the check below. For example, data [{"token":"x"}] with jsonfield
                    // token returns "x".
                    JSONArray jsona=JSON.parseArray(JSON.toJSONString(data));
                    JSONObject json=jsona.isEmpty() ? new JSONObject() : jsona.getJSONObject(0);
                    logger.info("商旅集成,查询条件插件，方案返回:{},获取值key:{},{}",new Object[]{json,map.get("jsonfield"),map.get("jsonvalue").toString()});
                    // A field that is absent or empty is reported along with the returned JSON and
                    // yields null.
                    if(null != json.getString(map.get("jsonfield").toString()) && !json.getString(map.get("jsonfield").toString()).isEmpty()){
                        return json.getString(map.get("jsonfield").toString());
                    }else {
                        tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常 :json:%3$s", "AbstractPullInvoke_18", "fi-er-business"),
                                fieldmapping.getString("number"), map.get("jsonvalue").toString(), JSON.toJSONString(json)));
                        tripSyncLogParam.setStatus("B");
                        return null;
                    }
                }else{
                    tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常 :result:%3$s", "AbstractPullInvoke_19", "fi-er-business"),
                            fieldmapping.getString("number"), map.get("jsonvalue").toString(), JSON.toJSONString(result)));
                    tripSyncLogParam.setStatus("B");
                    return null;
                }
            } else {
                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常%3$s", "AbstractPullInvoke_23", "fi-er-business"),
                        fieldmapping.getString("number"), map.get("jsonvalue").toString(), JSON.toJSONString(ls)));
                tripSyncLogParam.setStatus("B");
                return null;
            }
        }
    }

    /**
     * 获取批量查询行程开始时间
     */

    public Object getStartTimeStrByParams(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
        Map<String,Object> params=(Map)map.get("params");
        // params must be non-null and beginDate must be a java.util.Date. A new SimpleDateFormat
        // per call keeps the shared instance free of shared formatter state.
        if(null==params.get("beginDate")){
            return  "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(yyMMddHHmmss);
        return sdf.format( (Date) params.get("beginDate") );
    }

    /**
     * 获取批量查询行程结束时间
     */

    public Object getEndTimeStrByParams(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
        Map<String,Object> params=(Map)map.get("params");
        // Same rules as the start time: a missing endDate gives "", otherwise it is formatted with
        // the same pattern.
        if(null==params.get("endDate")){
            return  "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(yyMMddHHmmss);
        return sdf.format( (Date) params.get("endDate") );
    }

    /**
     * 获取参数中的单号（reqnum）
     */
    public Object getOaBillNumByParams(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map)map.get("params");
        // params must be non-null. A missing reqnum gives "", otherwise the stored value is
        // returned with whatever type it has.
        if(null == params.get("reqnum")){return "";}
        return params.get("reqnum");
    }

    /**
     * 商旅订单号
     */
    public Object getOrderNumByParams(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map)map.get("params");
        // Same rule for ordernum: "" when missing, otherwise the stored value as it is.
        if(null == params.get("ordernum")){return "";}
        return params.get("ordernum");
    }


    /**
     * 商旅对账单账单单号
     */
    public Object getCheckingBillNumByParams(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map)map.get("params");
        // Same rule for checkingbillnum: "" when missing, otherwise the stored value as it is.
        if(null == params.get("checkingbillnum")){return "";}
        return params.get("checkingbillnum");
    }
}

/*
 * Translates enum codes between fields of an external trip service's JSON and fields of a bill,
 * using the entry rows of er_trip_enum records filtered by server and function. getEnum maps a
 * JSON value to a bill value, and getEnumByPsuh maps a bill value back to a JSON value. Both
 * methods resolve the server id through BizInfoPlugin and the function number through
 * TripCommonUtil.getFieldmap. They then take a lookup map from ActionLocalCache under
 * TRIP_ENUM_MAP, keyed by server and function, and getEnumByPsuh adds a "_push" suffix so the two
 * directions keep separate maps. Lookup keys have the form "billfield_jsonfield_value".
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang3.StringUtils;

// 枚举映射转换插件
public class EnumPlugin {

    public static final String TRIP_ENUM_MAP = "kd.fi.er.business.trip.v2.plugin.EnumPlugin.TRIP_ENUM_MAP";

    private static final Log logger = LogFactory.getLog(EnumPlugin.class);

    /**
     * Holder class: the single EnumPlugin instance is created when the JVM initialises this class,
     * which first happens on the first getInstance call.
     */
    private static class loadClass {
        private static EnumPlugin service = new EnumPlugin();
    }

    public static EnumPlugin getInstance() {
        return loadClass.service;
    }

    /**
     * 根据 json 字段值查找对应的单据字段枚举值
     */
    public String getEnum(Map<String, Object> map, TripSyncLogParam param) {
        // getOrDefault returns "" for an absent key, so this early return fires only when
        // "jsonvalue" is present and mapped to null. An absent key carries on as an empty value.
        if (null == map.getOrDefault("jsonvalue", "")) {
            logger.info("EnumPlugin getEnum jsonvalue is null");
            return "";
        }

        if (null == map.getOrDefault("jsonfield", "")) {
            logger.info("EnumPlugin getEnum jsonfield is null");
            return "";
        }

        if (null == map.getOrDefault("billfield", "")) {
            logger.info("EnumPlugin getEnum billfield is null");
            return "";
        }

        String jsonfield = map.getOrDefault("jsonfield", "").toString();
        String billfield = map.getOrDefault("billfield", "").toString();
        String jsonValue = map.getOrDefault("jsonvalue", "").toString();

        String serverId = BizInfoPlugin.getInstance().getId(map, param).toString();

        // A blank server id or JSON field ends the lookup with "" and leaves param untouched,
        // unlike the missing-mapping case below, which returns null.
        if (StringUtils.isBlank(serverId) || StringUtils.isBlank(jsonfield)) {
            logger.info("EnumPlugin getEnum serverId:{},jsonfield:{}",serverId,jsonfield);
            return "";
        }

        String function;
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, param);
        // Without a field mapping, status "B" and a localized message are recorded on param and
        // null is returned, so callers must handle both null and "" as "no value".
        if (null == fieldmapping) {
            logger.info("字段映射未配置。");
            param.setStatus("B");
            param.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return null;
        }

        function = fieldmapping.getDynamicObject("function").getString("number");

        String functionNum = function;

        // 按服务与功能缓存本次操作内的枚举映射
        String key = serverId + "_" + functionNum;
        // getEnumMap is handed in as the loader for the "serverId_function" key, so the enum rows
        // for one server and function are shared by later calls within the same action.
        Map<String, String> enumMap = ActionLocalCache.get().get(TRIP_ENUM_MAP, key, () -> getEnumMap(serverId, functionNum));

        // For example, billfield "cabin", jsonfield "seat" and jsonValue "Y" give the key
        // "cabin_seat_Y". An unmatched key yields "".
        String mapkey = billfield + "_" + jsonfield + "_" + jsonValue;

        return enumMap.getOrDefault(mapkey, "");
    }

    /**
     * Builds the pull-direction map from every entry row of the matching er_trip_enum records,
     * keyed by bill field, JSON field and JSON value. Long.valueOf throws NumberFormatException
     * for a non-numeric server id.
     */
    private Map<String, String> getEnumMap(String serverId, String function) {
        HashMap<String, String> enumMap = new HashMap<>();

        if (StringUtils.isBlank(serverId)) {
            return enumMap;
        }

        Map<Object, DynamicObject> tripEnum = BusinessDataServiceHelper.loadFromCache("er_trip_enum",
                new QFilter[] { new QFilter("server", "=", Long.valueOf(serverId)),
                        new QFilter("function", "=", function)});
        for (DynamicObject value : tripEnum.values()) {
            DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
            if (null != entryentity) {
                for (DynamicObject dynamicObject : entryentity) {
                    String jfield = dynamicObject.getString("jfield");
                    String jvalue = dynamicObject.getString("jvalue");
                    String bfield = dynamicObject.getString("bfield");
                    String bvalue = dynamicObject.getString("bvalue");
                    // When two rows produce the same key, the row visited later overwrites the
                    // earlier value.
                    String mapkey = bfield + "_" + jfield + "_" + jvalue;
                    enumMap.put(mapkey, bvalue);
                }
            }
        }

        return enumMap;
    }

    /**
     * Reverse of getEnum: it looks up the JSON-side value for a bill value taken from "billValue",
     * with the same checks and the same failure handling.
     */
    public String getEnumByPsuh(Map<String, Object> map, TripSyncLogParam param) {
        if (null == map.getOrDefault("billValue", "")) {
            logger.info("EnumPlugin getEnum billvalue is null");
            return "";
        }

        if (null == map.getOrDefault("jsonfield", "")) {
            logger.info("EnumPlugin getEnum jsonfield is null");
            return "";
        }

        if (null == map.getOrDefault("billfield", "")) {
            logger.info("EnumPlugin getEnum billfield is null");
            return "";
        }

        String jsonfield = map.getOrDefault("jsonfield", "").toString();
        String billfield = map.getOrDefault("billfield", "").toString();
        String billvalue = map.getOrDefault("billValue", "").toString();

        String serverId = BizInfoPlugin.getInstance().getId(map, param).toString();

        if (StringUtils.isBlank(serverId) || StringUtils.isBlank(jsonfield)) {
            logger.info("EnumPlugin getEnum serverId:{},jsonfield:{}",serverId,jsonfield);
            return "";
        }

        String function;
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, param);
        if (null == fieldmapping) {
            logger.info("字段映射未配置。");
            param.setStatus("B");
            param.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return null;
        }

        function = fieldmapping.getDynamicObject("function").getString("number");

        String functionNum = function;

        // The "_push" suffix stops this reverse map from colliding with the forward map that
        // getEnum stores under the same cache name.
        String key = serverId + "_" + functionNum + "_push";
        Map<String, String> enumMap = ActionLocalCache.get().get(TRIP_ENUM_MAP, key, () -> getEnumMapByPush(serverId, functionNum));

        String mapkey = billfield + "_" + jsonfield + "_" + billvalue;

        return enumMap.getOrDefault(mapkey, "");
    }

    private Map<String, String> getEnumMapByPush(String serverId, String function) {
        HashMap<String, String> enumMap = new HashMap<>();

        if (StringUtils.isBlank(serverId)) {
            return enumMap;
        }

        Map<Object, DynamicObject> tripEnum = BusinessDataServiceHelper.loadFromCache("er_trip_enum",
            new QFilter[] { new QFilter("server", "=", Long.valueOf(serverId)),
            new QFilter("function", "=", function)});
        for (DynamicObject value : tripEnum.values()) {
            DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
            if (null != entryentity) {
                for (DynamicObject dynamicObject : entryentity) {
                    String jfield = dynamicObject.getString("jfield");
                    String jvalue = dynamicObject.getString("jvalue");
                    String bfield = dynamicObject.getString("bfield");
                    String bvalue = dynamicObject.getString("bvalue");
                    // The key ends in the bill value and maps to the JSON value. If several JSON
                    // values share one bill value, only the last row read is kept.
                    String mapkey = bfield + "_" + jfield + "_" + bvalue;
                    enumMap.put(mapkey, jvalue);
                }
            }
        }

        return enumMap;
    }
}

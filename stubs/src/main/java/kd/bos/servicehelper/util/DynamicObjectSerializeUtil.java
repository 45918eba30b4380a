// Stand-in for the host platform: data entities written as JSON text, read back with their entity type.
package kd.bos.servicehelper.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {

    /** Reads a JSON array (or one object) of property values into data entities of the type. */
    public static Object[] deserialize(String json, DynamicObjectType type) {
        Object parsed = JSON.parse(json);
        JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            rows.add(parsed);
        }
        Object[] result = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> value : rows.getJSONObject(i).entrySet()) {
                obj.set(value.getKey(), value.getValue());
            }
            result[i] = obj;
        }
        return result;
    }
}

/*
 * Converts a platform DynamicObject into a plain map keyed by property name, so each kind of
 * property becomes a simple value. Basedata values are reduced to their primary key, and entry
 * collections become lists of nested maps built by recursion. Multilingual text becomes a map
 * keyed by locale, multi-basedata becomes a list of ids, and simple fields are copied as they are.
 * A null object gives an empty map, and properties of any other kind are left out.
 */
package kd.fi.er.business.isc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.sdk.annotation.SdkDeprecated;

/**
 * dynamicObj转map工具
 */
public class DynamicObjConverToMapUtil {

    /**
     * map中id的key
     */
    public static final String ID = "$id";
    /**
     * map中主键字段的key
     */
    public static final String PK = "$pk";

    /**
     * <code>过时方法</code> 将dynamicObject转换为map
     * @param object 需要转换的dynamicObject
     * @return dynamicObject转成map结构后的结果数据
     */
    @SdkDeprecated
    public static Map<String ,Object> convertDynamicObjToMap(DynamicObject object){
        Map<String ,Object> objectMap = new HashMap<>();
        if (object != null){
            // "$id" carries this object's own primary key value, while "$pk" always holds the
            // literal "id" to name the key field; nested entry maps get the same pair.
            objectMap.put(ID,object.getPkValue());
            objectMap.put(PK,"id");
            DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();
            for(IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                // The "multilanguagetext" collection is not emitted itself, because its locale
                // rows are read separately for each multilingual text property below.
                if (propertyName.equals("multilanguagetext")){
                    continue;
                }
                Object propValue = object.get(propertyName);
                // The first matching branch wins, and a property that matches no branch gets no
                // key at all.
                if (property instanceof BasedataProp) {
                    if (propValue instanceof DynamicObject) {
                        objectMap.put(propertyName, ((DynamicObject) propValue).getPkValue());
                    } else {
                        // 空基础资料或其他值，原样放入
                        objectMap.put(propertyName, propValue);
                    }
                } else if (property instanceof EntryProp) {
                    // 分录
                    List<Map<String, Object>> objects = new ArrayList<>();
                    DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection(propertyName);
                    for (DynamicObject obj : dynamicObjectCollection) {
                        // Each entry row goes through the same conversion, so nested entries turn
                        // into nested lists of maps, each row with its own "$id" and "$pk".
                        objects.add(convertDynamicObjToMap(obj));
                    }
                    objectMap.put(propertyName,objects);
                }else if (property instanceof MuliLangTextProp) {
                    // Each locale row gives one pair: for property "name" with rows for zh_CN and
                    // en_US, the result is {"zh_CN": name text, "en_US": name text}.
                    LocaleDynamicObjectCollection collection = (LocaleDynamicObjectCollection)object.get("multilanguagetext");
                    Map<String, Object> localeMap = new HashMap<>();
                    for(DynamicObject tempObj : collection) {
                        localeMap.put(tempObj.getString("localeid"), tempObj.get(propertyName));
                    }

                    objectMap.put(propertyName,localeMap);
                }else if (property instanceof MulBasedataProp) {
                    Object val = object.get(propertyName);
                    // When the value is not a collection, the key is omitted rather than stored as
                    // null.
                    if (val instanceof DynamicObjectCollection){
                        objectMap.put(propertyName, getMulBaseDataOfId(object.getDynamicObjectCollection(propertyName)));
                    }
                }else if (isSimpleProp(property)) {
                    objectMap.put(propertyName,object.get(propertyName));
                }
            }
        }

        return objectMap;
    }

    /**
     * These kinds are copied unchanged by the last branch of the conversion.
     */
    private static boolean isSimpleProp(IDataEntityProperty property) {
        return property instanceof ComboProp || property instanceof FieldProp
                || property instanceof BooleanProp || property instanceof DateTimeProp;
    }

    private static List<Object> getMulBaseDataOfId(DynamicObjectCollection dynamicObjects) {
        List<Object> reList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Null rows and rows whose toString is empty are skipped; the others add their
            // "fbasedataid_id" in collection order.
            if (null != dynamicObject && dynamicObject.toString().length() != 0) {
                reList.add(dynamicObject.get("fbasedataid_id"));
            }
        }

        return reList;
    }

}

/*
 * Supplies two field-mapping values: a fresh random UUID string on each call, and the two-letter
 * code of the country whose bd_country ID sits under billValue.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

/**
 * <p>其他字段映射公共插件</p>
 */
public class OtherFieldCommonPlugin {


    /**
     * <p>获取随机数</p>
     *
     * @return Object
     */
    public Object getRandom(Map<String,Object> map, TripSyncLogParam tripSyncLogParam) {
        return UUID.randomUUID().toString();
    }

    /**
     * <p>根据国家获取二位代码</p>
     *
     * @return Object
     */
    public Object getTwoCountryCode(Map<String,Object> map, TripSyncLogParam tripSyncLogParam) {
        Object o = map.get("billValue");
        // Only a Long zero counts as empty; an Integer 0 or the text "0" still reaches the query.
        if(o == null || Objects.equals(0L, o)){
            return "";
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country",
                "twocountrycode", new QFilter[]{new QFilter("id","=", o)});
        if(dynamicObject == null){
            // An unknown country ID gives an empty string, the same as missing input.
            return "";
        }
        return dynamicObject.getString("twocountrycode");
    }
}

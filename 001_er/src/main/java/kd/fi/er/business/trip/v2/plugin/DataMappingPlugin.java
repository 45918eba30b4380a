/*
 * Finds the data-mapping value for one bill id. getDataMappingIdById takes the id from billValue
 * and reads the server and function numbers from the field mapping in params. It then asks
 * TripSyncDataMappingUtil for the mapping of that single id, and returns null when the bill or
 * billValue is missing.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;

public class DataMappingPlugin {

    private static final Log logger = LogFactory.getLog(DataMappingPlugin.class);

    private static class loadClass{
        private static DataMappingPlugin service = new DataMappingPlugin();
    }

    public static DataMappingPlugin getInstance(){
        return loadClass.service;
    }


    public Object getDataMappingIdById(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if(null == bill){
            return null;
        }
        if (null==map.get("billValue")) {
            return null;
        }
        // billValue is parsed from its string form, so both "1024" and a Long 1024 give 1024L; a
        // non-numeric value throws NumberFormatException.
        Long pk = Long.valueOf(map.getOrDefault("billValue","").toString());
        if(null == pk){
            return null;
        }
        Set<Long> ids=new HashSet<>();
        ids.add(pk);
        Object paramsob=map.get("params");
        Map<String, Object> params=(Map<String, Object>)paramsob;
        DynamicObject fieldmapping=(DynamicObject)params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        String function = fieldmapping.getDynamicObject("function").getString("number");
        // The result is looked up with the same boxed Long that was placed in the id set, so an id
        // with no mapping yields null.
        HashMap<Object,Object> functionMap = TripSyncDataMappingUtil.getNumbersDataMappingMapById(server.getString("number"), function, ids);
        return functionMap.get(pk);
    }


}

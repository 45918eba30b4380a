/*
 * These methods turn sync form data into supplier field values, and each one reads the "bill",
 * "billValue" or "params" entries of the same formData map. getPartJobCompanyId maps a part-time
 * company id through the supplier's bos_org data mapping. getUserLable derives an enable or
 * disable label from the bill. getDataMappingIdById maps the bill value through the
 * daily-apply-rule mapping of the configured server. Results come back as single-element lists, or
 * as null when a required input or mapping is absent.
 */
package kd.fi.er.business.trip.v2.plugin.aliqiyema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;

public class ALiQiYeMaPlugin {
    private static final Log logger = LogFactory.getLog(ALiQiYeMaPlugin.class);

    public Object getPartJobCompanyId(Map<String, Object> formData, TripSyncLogParam logParam) {
        UserPlugin userPlugin = UserPlugin.getInstance();
        String partJobCompanyId = userPlugin.getPartJobCompanyId(formData, logParam);
        Set<Long> ids = new HashSet(1);
        // Long.parseLong throws NumberFormatException when UserPlugin returns a null or
        // non-numeric id.
        ids.add(Long.parseLong(partJobCompanyId));
        Map<Object, Object> dataMappingMap = TripSyncDataMappingUtil.getNumbersDataMappingMapById(Supplier.ALIQIYEMA.getValue(),
                "bos_org", ids);
        // Returning null rather than an empty list tells the caller that this company has no
        // mapped value for the supplier.
        if (null == dataMappingMap.get(partJobCompanyId)) {
            return null;
        }
        List<String> list = new ArrayList<>(1);
        list.add(dataMappingMap.get(partJobCompanyId).toString());
        return list;
    }

    public Object getUserLable(Map<String, Object> formData, TripSyncLogParam logParam) {
        DynamicObject bill = (DynamicObject) formData.get("bill");
        List<String> list = new ArrayList<>(1);
        // The user counts as disabled when "enable" is the string "0" or isforbidden is true; for
        // example, enable "1" with isforbidden false yields ["enable"].
        if ("0".equals(bill.getString("enable")) || bill.getBoolean("isforbidden")) {
            list.add("disable");
        } else {
            list.add("enable");
        }
        return list;
    }

    public Object getDataMappingIdById(Map<String, Object> formData, TripSyncLogParam logParam) {
        DynamicObject user = (DynamicObject) formData.get("bill");
        if (null == user) {
            return null;
        }
        if (null == formData.get("billValue")) {
            return null;
        }
        // billValue is converted through toString, so a non-numeric value throws
        // NumberFormatException.
        Long pk = Long.valueOf(formData.getOrDefault("billValue", "").toString());
        if (null == pk) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        ids.add(pk);
        Object paramsob= formData.get("params");
        Map<String,Object> params = (Map<String,Object> )paramsob;

        // params must hold a "fieldmap" object whose "server" reference supplies the number used
        // as the mapping key; a missing params or fieldmap throws NullPointerException.
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");

        DynamicObject server = fieldmapping.getDynamicObject("server");

        HashMap<Object, Object> functionMap = TripSyncDataMappingUtil.getNumbersDataMappingMapById(server.getString("number"), "er_dailyapplybill_rule", ids);
        List<Object> list = new ArrayList(1);
        // Unlike getPartJobCompanyId, an unmapped pk yields a one-element list holding null
        // instead of null.
        list.add(functionMap.get(pk));
        return list;


    }


}

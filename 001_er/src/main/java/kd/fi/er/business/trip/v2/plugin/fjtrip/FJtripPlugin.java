/*
 * Supplies per-field values for one travel platform's sync. Login values depend on whether the
 * call is a distribution: with an isDistribution entry in params, the user comes from UserPlugin
 * and no password is sent; otherwise both come from the bill's reserved fields through
 * BizInfoPlugin. Vehicle codes on the bill are turned into category names. Departure and arrival
 * cities come from the params JSON or, failing that, from the first trip entry of the request bill
 * loaded by ReqBillPlugin, and failures are recorded on the TripSyncLogParam as status B.
 */
package kd.fi.er.business.trip.v2.plugin.fjtrip;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.plugin.BizInfoPlugin;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 单据插件
 */
public class FJtripPlugin {

    private static final Log logger = LogFactory.getLog(ReqBillPlugin.class);

    private static class loadClass {
        private static FJtripPlugin service = new FJtripPlugin();
    }

    public static FJtripPlugin getInstance() {
        return loadClass.service;
    }

    // 获取 userId,  属性名：username
    // 1、分配的字段 2、员工用户
    public Object getUserName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // 如果是分配，则返回当前用户ID，否则按original
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        // Only the presence of a non-null isDistribution value matters; even Boolean false takes
        // the distribution path.
        if (null != params && null != params.get("isDistribution")){
            UserPlugin userPlugin = UserPlugin.getInstance();
            return userPlugin.getCurrentUserId(map, tripSyncLogParam);
        }else {
            // 否则按original，系统预留1
            BizInfoPlugin bizinfo = BizInfoPlugin.getInstance();
            return bizinfo.getReservedfield1(map, tripSyncLogParam);
        }
    }

    //获取 password  属性名：password
    // 1、分配的字段 2、员工用户
    public Object getPassword(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // 如果是分配，不用传递密码信息，即为空。如果是原始表单，则返回单据中密码
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null != params && null != params.get("isDistribution")){
            return null;
        }else {
            // 系统预留2
            BizInfoPlugin bizinfo = BizInfoPlugin.getInstance();
            return bizinfo.getReservedfield2(map, tripSyncLogParam);
        }
    }

    /**
     * 获取职级名称
     *
     * @return
     */
    public Object getPositionLevelName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        UserPlugin userPlugin = UserPlugin.getInstance();
        // 添加同步配置项参数
        map.put("syncsetting", "fanjia_personnel_rank");
        return userPlugin.getPositionLevelName(map, tripSyncLogParam);
    }

    /**
     * declare:交通工具
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getVehicle(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // A missing bill returns null without touching the log.
        DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req){
            return null;
        }
        String billfield = map.getOrDefault("billfield", "").toString();
        // Elements of an array result are cast to String and gathered into a set, so repeated
        // codes collapse; a non-array result ends as an empty string.
        Object ctx = TripCommonUtil.getDValueByfield(req, billfield);
        Set<String> vehicles = new HashSet<>(32);
        if (ctx instanceof Object[]) {
            Object[] os = (Object[]) ctx;
            for (Object o : os) {
                vehicles.add((String) o);
            }
        }

        Set<String> vehicleSet = new HashSet<>(32);
        // Matching uses contains, so one value may carry several codes: "1,4" adds both 机票 and 其他,
        // and codes 4, 5 and 6 all map to 其他. The set is a HashSet, so the order of the joined
        // names is not fixed.
        for (String vehicle : vehicles) {
            if (vehicle.contains("1")) {
                vehicleSet.add("机票");
            }
            if (vehicle.contains("2")) {
                vehicleSet.add("火车");
            }
            if (vehicle.contains("3")) {
                vehicleSet.add("专车");
            }
            if (vehicle.contains("4") || vehicle.contains("5") || vehicle.contains("6")) {
                vehicleSet.add("其他");
            }
        }
        return StringUtils.join(vehicleSet.toArray(), ",");
    }

    /**
     * 获取出发城市
     *
     * @param map               map
     * @param tripSyncLogParam  
     * @return
     */
    public Object getReqFromCity(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        // params must be present here; a non-null value under the jsonfield key takes precedence,
        // and the request bill is then not loaded.
        Object o = params.get(map.getOrDefault("jsonfield", ""));
        if (o != null) {
            return TripCityUtil.judgeCityName(o.toString());
        }
        ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        o = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null != o &&  o instanceof DynamicObject) {
            DynamicObject reqBill = (DynamicObject) o;
            // An empty trip entry list and a missing bill are reported with the same status and
            // message, and only the first trip entry's from city is used.
            if(reqBill.getDynamicObjectCollection("tripentry").isEmpty()) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage("applybill is null");
                return null;
            }
            DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
            return TripCityUtil.judgeCityName(tripEntry.getDynamicObject("from").getLocaleString("name").getLocaleValue());
        }
        tripSyncLogParam.setStatus("B");
        tripSyncLogParam.setMessage("applybill is null");
        return null;
    }


    /**
     * 获取到达城市
     *
     * @param map               map
     * @param tripSyncLogParam  
     * @return
     */
    public Object getReqToCity(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        Object o = params.get(map.getOrDefault("jsonfield", ""));
        if (o != null) {
            return TripCityUtil.judgeCityName(o.toString());
        }
        ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        o = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null != o && o instanceof DynamicObject) {
            DynamicObject reqBill = (DynamicObject) o;
            if(reqBill.getDynamicObjectCollection("tripentry").isEmpty()) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage("applybill is null");
              return null;
            }
            DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
            // Mirrors getReqFromCity but reads the to city of the first trip entry.
            return TripCityUtil.judgeCityName(tripEntry.getDynamicObject("to").getLocaleString("name").getLocaleValue());
        }
        tripSyncLogParam.setStatus("B");
        tripSyncLogParam.setMessage("applybill is null");
        return null;
    }

}

/*
 * Builds the values a travel-booking integration needs from an expense trip bill and its call
 * context: a vehicle code, a deduplicated traveler list, hotel and domestic air policy maps, a
 * request signature, an auth token, a domestic or overseas flag and a status code. Every public
 * method takes the shared params map and a TripSyncLogParam, and several record failures on that
 * log object with status "B". The two policy entry points read the bill's tripentry rows, look up
 * control settings by company id and service-provider number, then pick a per-entry or a
 * whole-bill builder; all four builders share the summary from getTripentryInfo. The single
 * instance holds no state of its own.
 */
package kd.fi.er.business.trip.v2.plugin.qtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.plugin.BizInfoPlugin;
import kd.fi.er.business.trip.v2.plugin.FieldMappingPlugin;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

public class QtripPlugin {
    private static final Log logger = LogFactory.getLog(ReqBillPlugin.class);

    // 静态内部类，实现懒汉式单例
    private static class loadClass{
        /**
         * Holder idiom: the instance is created once, when getInstance first touches this nested
         * class and the JVM initializes it.
         */
        private static QtripPlugin service = new QtripPlugin();
    }

    /**
     * 获取单例
     * @return 单例对象
     */
    public static QtripPlugin getInstance(){
        return loadClass.service;
    }


    /**
     * 出行交通类型，按 1: 飞机, 2: 火车, 3: 汽车, 4: 轮船, 5: 地铁/公交, 6: 其他 的顺序取第一个匹配项
     */
    public Object getVehicle(Map<String,Object> params, TripSyncLogParam tripSyncLogParam) {
        // Default when billValue is missing or matches none of the checked digits.
        String result = "plane";
        if(null == params.get("billValue") || null == (params.getOrDefault("billValue",""))){
            return result;
        }
        // Matching is by substring, tested in the order below, so the lowest listed code wins:
        // "2,3" gives "train" and "12" gives "plane".
        String billvalue = params.getOrDefault("billValue","").toString();
        //1: 飞机 -- 飞机
        if(billvalue.contains("1")){
            return result;
        }
        //2: 火车 -- 火车
        if(billvalue.contains("2")){
            return "train";
        }
        //3: 汽车 -- 汽车
        if(billvalue.contains("3")){
            return "bus";
        }
        //4: 轮船 -- 轮船
        if(billvalue.contains("4")){
            return "boat";
        }
        //5: 地铁 6: 其他 -- 其他
        if(billvalue.contains("5") || billvalue.contains("6")){
            return "other";
        }
        return result;
    }

    /**
     * 获取出行人列表
     *
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public Object getPassengerList(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        if(null == params.get("bill")){
            return null;
        }

        // The bill must be a DynamicObject; any other type fails this cast.
        DynamicObject req = (DynamicObject)params.get("bill");
        String billfield = params.getOrDefault("billfield","").toString();
        // The bill field value is only used when it comes back as an array; each array element
        // that is a DynamicObjectCollection is treated as a list of traveler rows.
        Object ctx = TripCommonUtil.getDValueByfield(req,billfield);
        if(! (ctx instanceof Object[])){
            return null;
        }
        List<Map<String,Object>> listname = new ArrayList<>(64);
        Object[] os = (Object[])ctx;
        //人员去重
        List<String> set = new ArrayList<>(64);
        for(Object o:os){
            if(o instanceof DynamicObjectCollection ){
                DynamicObjectCollection travelers = (DynamicObjectCollection)o;
                for(DynamicObject traveler:travelers){
                    Map<String,Object> listmap= new HashMap<>(2);
                    DynamicObject user = traveler.getDynamicObject("fbasedataid");
                    // A traveler whose number was already seen in any earlier collection is
                    // skipped, so the first row for a number decides the name and phone sent.
                    if(set.contains(user.getString("number"))){
                        continue;
                    }
                    // Blank numbers are never added to the seen list, so every blank row is
                    // skipped here on its own.
                    if(user.getString("number").trim().isEmpty() ){
                        continue;
                    }
                    set.add(user.getString("number"));
                    // Each output entry has these four keys; personnelType is fixed as an
                    // employee.
                    listmap.put("personnelType","EMPLOYEE");
                    listmap.put("empNum",user.getString("number"));
                    listmap.put("personnelName",user.getString("name"));
                    listmap.put("mobilePhone",user.getString("phone"));
                    listname.add(listmap);
                }
            }
        }
        return listname;
    }

    /**
     * 酒店差旅设置
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public Object getHotelTripSetting(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        if(null == params.get("bill")) {
            return null;
        }
        DynamicObject bill = (DynamicObject)params.get("bill");
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        // No trip rows means no hotel policy; this also keeps getTripentryInfo from running on an
        // empty collection, where Collections.min would throw.
        if(tripentrys.isEmpty()){
            return null;
        }
        Object paramsob = params.get("params");
        if(! ( paramsob instanceof Map)){
            // Missing call params and missing company both end with status "B" and an empty
            // message, and no policy is returned.
            tripSyncLogParam.setMessage("");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        Map<String,Object> param = (Map<String,Object>)paramsob;
        // The field mapping and its server reference must be present; the server number is a key
        // for the control-settings lookup.
        DynamicObject fieldmapping = (DynamicObject)param.get("fieldmap");
        DynamicObject company = bill.getDynamicObject("company");
        if(null == company){
            tripSyncLogParam.setMessage("");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        Long orgId = company.getLong("id");
        // 获取服务商信息
        String server = fieldmapping.getDynamicObject("server").getString("number");

        List<Map<String,Object>> result = new ArrayList<>(8);

        // Null is returned when no control settings exist for this company and server pair.
        if(orgId != null){
            DynamicObject ctrlSettingObject = TripCommonUtil.getTripControlSettings(orgId,server);
            if( ctrlSettingObject != null){
                String hoteldatectrl = ctrlSettingObject.getString("hoteldatectrl");
                // Hotel date mode "2" yields a single policy for the whole bill; any other value,
                // including null, builds one policy per trip row, where the date and city modes
                // are read again.
                if("2".equals(hoteldatectrl)){ // 当酒店日期控制为 整单控制，代表只要整笔行程选择了酒店，酒店管控日期和出差日期一致
                    result = setHotelWholeBillErrandPolicy(ctrlSettingObject, tripentrys);
                }else {
                    result = setHotelErrandPolicy(ctrlSettingObject, tripentrys);
                }
                return result;
            }
        }
        return null;
    }


    /**
     * 机票差旅设置
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public Object getPlaneTripSetting(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        if(null == params.get("bill")) {
            return null;
        }
        DynamicObject bill = (DynamicObject)params.get("bill");
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        // Same guards and failure handling as the hotel path; an empty entry list returns null
        // before any lookup.
        if(tripentrys.isEmpty()){
            return null;
        }
        Object paramsob = params.get("params");
        if(! ( paramsob instanceof Map)){
            tripSyncLogParam.setMessage("");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        Map<String,Object> param = (Map<String,Object>)paramsob;
        DynamicObject fieldmapping = (DynamicObject)param.get("fieldmap");
        DynamicObject company = bill.getDynamicObject("company");
        if(null == company){
            tripSyncLogParam.setMessage("");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        Long orgId = company.getLong("id");
        // 获取服务商信息
        String server = fieldmapping.getDynamicObject("server").getString("number");

        List<Map<String,Object>> result = new ArrayList<>(8);

        if(orgId != null){
            DynamicObject ctrlSettingObject = TripCommonUtil.getTripControlSettings(orgId,server);
            if( ctrlSettingObject != null){
                String domairdatectrl = ctrlSettingObject.getString("domairdatectrl");
                String domaircityctrl = ctrlSettingObject.getString("domaircityctrl");
                // Whole-bill handling needs both the date mode and the city mode to be "2"; if
                // only one is "2", the per-entry builder applies each mode separately.
                if("2".equals(domairdatectrl) && "2".equals(domaircityctrl)){ // 机票日期和城市均为整单控制时，按整笔行程管控
                    result = setPlaneWholeBillErrandPolicy(ctrlSettingObject, tripentrys);
                }else {
                    result = setPlaneErrandPolicy(ctrlSettingObject, tripentrys);
                }
                return result;
            }
        }
        return null;
    }


    /**
     * 设置酒店差旅政策
     * @param ctrlSettingObject：差旅设置
     * @param tripentrys：行程信息
     * @return
     */
    private List<Map<String,Object>> setHotelErrandPolicy(DynamicObject ctrlSettingObject, DynamicObjectCollection tripentrys) {
        // Modes are read here because this builder handles values "1" and "2" for dates and cities
        // independently.
        String hoteldatectrl = ctrlSettingObject.getString("hoteldatectrl");
        String hotelcityctrl = ctrlSettingObject.getString("hotelcityctrl");

        // Computed once for all rows; its combined date range and city list are used only by the
        // mode "2" branches.
        Map<String, Object> tripentryInfo = getTripentryInfo(tripentrys);
        List<Map<String,Object>> hotelErrandPolicys = new ArrayList<>(8);

        for (DynamicObject tripentry : tripentrys) {
            Map<String,Object> hotelErrandPolicy = new HashMap<>(8);

            Date startdate = tripentry.getDate("startdate");
            Date enddate = tripentry.getDate("enddate");
            // Formatted dates are cut to their first ten characters, the same truncation
            // getTripentryInfo uses, so per-row and combined values share one form.
            String startDateStr = TripCommonUtil.DateToStr(startdate).substring(0,10);
            String endDateStr = TripCommonUtil.DateToStr(enddate).substring(0,10);

            DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
            // Passenger maps compare by content, so two travelers with the same name on one row
            // become a single entry.
            Set<Map<String, Object>> passengers = new HashSet<>(8);
            if(!travelers.isEmpty()){
                for(DynamicObject traveler:travelers){
                    Map<String,Object> passenger= new HashMap<>(1);
                    DynamicObject user = traveler.getDynamicObject("fbasedataid");
                    passenger.put("passengerName", user.getString("name")); // 出行人姓名
                    passengers.add(passenger);
                }
            }

            // The destination is required on every row; a row without one fails here.
            String toCityStr = tripentry.getDynamicObject("to").getString("name");

            hotelErrandPolicy.put("type", "HOTEL");
            // If the mode is neither "1" nor "2", no date keys are written for this policy.
            if("1".equals(hoteldatectrl)){ // 控制范围（日期控制）；1、单次行程控制
                hotelErrandPolicy.put("checkinDateStart", startDateStr);
                hotelErrandPolicy.put("checkinDateEnd", endDateStr);
                hotelErrandPolicy.put("checkoutDateStart", startDateStr);
                hotelErrandPolicy.put("checkoutDateEnd", endDateStr);
            }else if("2".equals(hoteldatectrl)){ // 控制范围（日期控制）；2、整单行程控制
                hotelErrandPolicy.put("checkinDateStart", tripentryInfo.get("minStartDate"));
                hotelErrandPolicy.put("checkinDateEnd", tripentryInfo.get("maxEndDate"));
                hotelErrandPolicy.put("checkoutDateStart", tripentryInfo.get("minStartDate"));
                hotelErrandPolicy.put("checkoutDateEnd", tripentryInfo.get("maxEndDate"));
            }

            // Likewise, a city mode other than "1" or "2" leaves toCityNames out.
            if("1".equals(hotelcityctrl)){ // 控制范围（城市控制）；1、单次行程控制
                hotelErrandPolicy.put("toCityNames", toCityStr);
            }else if("2".equals(hotelcityctrl)){ // 控制范围（城市控制）；2、整单行程控制；
                hotelErrandPolicy.put("toCityNames", tripentryInfo.get("cityStr"));
            }

            // Star limits and room count come from the settings, not the row, so they are the same
            // on every policy in the list.
            hotelErrandPolicy.put("minStar", ctrlSettingObject.getInt("mixstarclass"));
            hotelErrandPolicy.put("maxStar", ctrlSettingObject.getInt("maxstarclass"));
            hotelErrandPolicy.put("roomCount", ctrlSettingObject.getInt("dayroomcount"));
            hotelErrandPolicy.put("passengers", passengers);

            hotelErrandPolicys.add(hotelErrandPolicy);
        }

        return hotelErrandPolicys;
    }

    /**
     * 设置酒店整单管控；只要整笔行程选择了酒店，酒店管控日期和出差日期一致
     * @param ctrlSettingObject：差旅设置
     * @param tripentrys：行程信息
     * @return
     */
    private List<Map<String,Object>> setHotelWholeBillErrandPolicy(DynamicObject ctrlSettingObject, DynamicObjectCollection tripentrys) {

        // Builds exactly one policy whose dates span the earliest start to the latest end over all
        // rows, with every city and every distinct passenger name.
        Map<String, Object> tripentryInfo = getTripentryInfo(tripentrys);

        List<Map<String,Object>> hotelErrandPolicys = new ArrayList<>(8);

        Map<String,Object> hotelErrandPolicy = new HashMap<>(10);
        hotelErrandPolicy.put("type", "HOTEL");
        hotelErrandPolicy.put("checkinDateStart", tripentryInfo.get("minStartDate"));
        hotelErrandPolicy.put("checkinDateEnd", tripentryInfo.get("maxEndDate"));
        hotelErrandPolicy.put("checkoutDateStart", tripentryInfo.get("minStartDate"));
        hotelErrandPolicy.put("checkoutDateEnd", tripentryInfo.get("maxEndDate"));
        // The combined list holds both departure and destination cities of all rows, not only
        // destinations.
        hotelErrandPolicy.put("toCityNames", tripentryInfo.get("cityStr"));
        hotelErrandPolicy.put("minStar", ctrlSettingObject.getInt("mixstarclass"));
        hotelErrandPolicy.put("maxStar", ctrlSettingObject.getInt("maxstarclass"));
        hotelErrandPolicy.put("roomCount", ctrlSettingObject.getInt("dayroomcount"));
        hotelErrandPolicy.put("passengers", tripentryInfo.get("passengers"));

        hotelErrandPolicys.add(hotelErrandPolicy);

        return hotelErrandPolicys;
    }

    /**
     * 设置机票整单管控
     * @param ctrlSettingObject：差旅设置
     * @param tripentry：行程信息
     * @return
     */
    private List<Map<String,Object>> setPlaneWholeBillErrandPolicy(DynamicObject ctrlSettingObject, DynamicObjectCollection tripentry) {
        Map<String, Object> tripentryInfo = getTripentryInfo(tripentry);

        List<Map<String,Object>> airErrandPolicys = new ArrayList<>(8);

        Map<String,Object> airErrandPolicy = new HashMap<>(8);

        airErrandPolicy.put("type", "DOMAIR");
        // The stored discount is scaled by ten and truncated by intValue: 0.85 gives 8.50 and then
        // 8, and 0.75 gives 7. The setting must not be null.
        BigDecimal discount = ctrlSettingObject.getBigDecimal("domairdiscountctrl").multiply(new BigDecimal(10));
        airErrandPolicy.put("discount", discount.intValue());
        // Only the value "1" gives one-way; any other value, including null, gives round trip.
        airErrandPolicy.put("flightType", "1".equals(ctrlSettingObject.getString("domairroundtripctrl")) ? "OW" : "RT"); // "OW":单程、"RT":往返
        airErrandPolicy.put("takeoffDateStart", tripentryInfo.get("minStartDate"));
        airErrandPolicy.put("takeoffDateEnd", tripentryInfo.get("maxEndDate"));
        // Return dates use the same span as takeoff dates, so both windows cover the whole trip.
        airErrandPolicy.put("returnDateStart", tripentryInfo.get("minStartDate"));
        airErrandPolicy.put("returnDateEnd", tripentryInfo.get("maxEndDate"));
        // Departure and destination limits get the same combined city list, so any city on the
        // bill is allowed at either end.
        airErrandPolicy.put("fromCityNames", tripentryInfo.get("cityStr"));
        airErrandPolicy.put("toCityNames", tripentryInfo.get("cityStr"));
        airErrandPolicy.put("passengers", tripentryInfo.get("passengers"));

        airErrandPolicys.add(airErrandPolicy);

        return airErrandPolicys;
    }

    // 汇总所有行程的日期范围、城市和出行人
    private Map<String,Object> getTripentryInfo(DynamicObjectCollection tripentrys) {
        // Sets keep one copy of each date; only the minimum start and maximum end are used, so
        // duplicates make no difference.
        Set<Date> startDates = new HashSet<Date>(8);
        Set<Date> endDates = new HashSet<Date>(8);

        Set<Map<String, Object>> passengers = new HashSet<>(8);

        String cityStr = "";

        // The caller must pass at least one row, otherwise Collections.min below throws.
        for (DynamicObject tripentry : tripentrys) {
            Date startdate = tripentry.getDate("startdate");
            Date enddate = tripentry.getDate("enddate");

            startDates.add(startdate);
            endDates.add(enddate);

            DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
            if(!travelers.isEmpty()){
                for(DynamicObject traveler:travelers){
                    Map<String,Object> passenger= new HashMap<>(1);
                    DynamicObject user = traveler.getDynamicObject("fbasedataid");
                    passenger.put("passengerName", user.getString("name")); // 出行人姓名
                    passengers.add(passenger);
                }
            }

            String fromCityStr = tripentry.getDynamicObject("from").getString("name");
            String toCityStr = tripentry.getDynamicObject("to").getString("name");
            // The first departure city seeds the list; it then matches the check below and is not
            // added twice.
            if(StringUtils.isEmpty(cityStr)){
                cityStr = fromCityStr;
            }
            // The check compares whole names in the list. A city whose name is contained in
            // one already listed, such as "A" after "AB", is still added.
            if(!Arrays.asList(cityStr.split(",")).contains(fromCityStr)){
                // Cities keep first-seen order: rows A to B then B to C trace to "A", then "A,B",
                // then "A,B,C".
                cityStr += ("," + fromCityStr);
            }
            if(!Arrays.asList(cityStr.split(",")).contains(toCityStr)){
                cityStr += ("," + toCityStr);
            }
        }

        // Start and end are chosen separately, so the range can run from one row's start to
        // another row's end.
        Date startdate = Collections.min(startDates);
        Date enddate = Collections.max(endDates);

        String startDate = TripCommonUtil.DateToStr(startdate).substring(0,10);
        String endDate = TripCommonUtil.DateToStr(enddate).substring(0,10);

        // Keys of this map are the contract read by all four policy builders.
        Map<String,Object> info = new HashMap<>(8);

        info.put("minStartDate", startDate);
        info.put("maxEndDate", endDate);
        info.put("cityStr", cityStr);
        // Passengers are merged across all rows by name, so a traveler on several rows appears
        // once.
        info.put("passengers", passengers);

        return info;
    }


    /**
     * 设置机票差旅政策
     * @param ctrlSettingObject ：差旅设置
     * @param tripentrys ：行程信息
     * @return  返回的机票政策列表
     */
    private List<Map<String,Object>> setPlaneErrandPolicy(DynamicObject ctrlSettingObject, DynamicObjectCollection tripentrys) {
        String domairdatectrl = ctrlSettingObject.getString("domairdatectrl");
        String domaircityctrl = ctrlSettingObject.getString("domaircityctrl");

        // Summary built once and read only when a mode is "2".
        Map<String, Object> tripentryInfo = getTripentryInfo(tripentrys);

        List<Map<String,Object>> airErrandPolicys = new ArrayList<>(8);

        // 循环行程信息，一个行程创建一个差旅政策；
        for (DynamicObject tripentry : tripentrys) {
            Map<String,Object> airErrandPolicy = new HashMap<>(8);

            Date startdate = tripentry.getDate("startdate");
            Date enddate = tripentry.getDate("enddate");

            DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
            Set<Map<String, Object>> passengers = new HashSet<>(8);
            if(!travelers.isEmpty()){
                for(DynamicObject traveler:travelers){
                    Map<String,Object> passenger= new HashMap<>(1);
                    DynamicObject user = traveler.getDynamicObject("fbasedataid");
                    passenger.put("passengerName", user.getString("name")); // 出行人姓名
                    passengers.add(passenger);
                }
            }

            // Dates are formatted after the passenger set is built; both feed only this row's
            // policy.
            String startDateStr = TripCommonUtil.DateToStr(startdate).substring(0,10);
            String endDateStr = TripCommonUtil.DateToStr(enddate).substring(0,10);
            // Departure and destination references must be present on every row, or this line
            // fails.
            String fromCityStr = tripentry.getDynamicObject("from").getString("name");
            String toCityStr = tripentry.getDynamicObject("to").getString("name");

            airErrandPolicy.put("type", "DOMAIR");
            BigDecimal discount = ctrlSettingObject.getBigDecimal("domairdiscountctrl").multiply(new BigDecimal(10));
            airErrandPolicy.put("discount", discount.intValue());
            airErrandPolicy.put("flightType", "1".equals(ctrlSettingObject.getString("domairroundtripctrl")) ? "OW" : "RT");// "OW":单程、"RT":往返

            // A date mode other than "1" or "2" leaves out all four date keys; the city keys
            // follow the same rule below.
            if("1".equals(domairdatectrl)){   //控制范围；1、单次行程控制
                airErrandPolicy.put("takeoffDateStart", startDateStr);
                airErrandPolicy.put("takeoffDateEnd", endDateStr);
                airErrandPolicy.put("returnDateStart", startDateStr);
                airErrandPolicy.put("returnDateEnd", endDateStr);
            }else if("2".equals(domairdatectrl)){ //控制范围；2、整单行程控制；
                airErrandPolicy.put("takeoffDateStart", tripentryInfo.get("minStartDate"));
                airErrandPolicy.put("takeoffDateEnd", tripentryInfo.get("maxEndDate"));
                airErrandPolicy.put("returnDateStart", tripentryInfo.get("minStartDate"));
                airErrandPolicy.put("returnDateEnd", tripentryInfo.get("maxEndDate"));
            }

            if("1".equals(domaircityctrl)){  //控制范围（城市）；1、单次行程控制
                airErrandPolicy.put("fromCityNames", fromCityStr);
                airErrandPolicy.put("toCityNames", toCityStr);
            }else if("2".equals(domaircityctrl)){ //控制范围（城市）；2、整单行程控制；
                airErrandPolicy.put("fromCityNames", tripentryInfo.get("cityStr"));
                airErrandPolicy.put("toCityNames", tripentryInfo.get("cityStr"));
            }

            airErrandPolicy.put("passengers", passengers);

            airErrandPolicys.add(airErrandPolicy);
        }

        return airErrandPolicys;
    }


    /**
     * 获取签名
     *
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public Object getSign(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        // App key and secret come from the business-info plugin and may set their own log status.
        String appKey = (String)BizInfoPlugin.getInstance().getAppKey(params, tripSyncLogParam);
        String authCode = "";
        String appSecurity = (String)BizInfoPlugin.getInstance().getAppsecurity(params, tripSyncLogParam);

        // The context, when present, must be a Map; a missing authCode leaves an empty string in
        // the signed text.
        if (params.get("context") != null) {
            Map<String, Object> context = (Map<String, Object>)params.get("context");
            if(null !=context.get("authCode")){
                authCode = (String)context.get("authCode");
            }

        }

        String currentUserNumber = UserPlugin.getInstance().getCurrentUserNumber(params,tripSyncLogParam);

        // Field order is fixed: app key, current user number, auth code, secret, with no
        // separators. The MD5 result is upper-cased, so the receiver must compute the same string.
        return MD5.getMD5Sign(appKey + currentUserNumber + authCode + appSecurity).toUpperCase();
    }


    /**
     * 获取授权 token，失败时记录日志并返回 null
     *
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public String getAuth(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // This writes into the caller's params map, replacing any earlier function value, before
        // the field-mapping lookup reads it.
        params.put("function","er_biz_info");
        JSONObject json = FieldMappingPlugin.getInstance().getFieldMapResult(params, tripSyncLogParam);
        // Only a String under "data" counts as success; a missing value, a nested object or a null
        // response all take the failure branch.
        if (null != json && null != json.get("data") && json.get("data") instanceof String) {
            return json.getString("data");
        }else{
            // The message embeds the full response JSON, or an empty string when none came back,
            // and the raw response is kept on the log object as well.
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s企橙获取token异常：%2$s", "QtripPlugin_01", "fi-er-business", new Object[0]), 4, null == json ? "" : JSON.toJSONString(json)));
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setResponsedata(json);
            return null;
        }

    }

    /**
     * 是否包含境外城市：包含返回 OVERSEAS，否则返回 INLAND
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public Object getIsHaveForeignCity(Map<String, Object> params, TripSyncLogParam tripSyncLogParam){
        Object isHaveForeignCity = ReqBillPlugin.getInstance().getIsHaveForeignCity(params, tripSyncLogParam);
        // parseBoolean accepts only "true" in any letter case; null, "false" or any other text
        // gives INLAND.
        if(null != isHaveForeignCity && Boolean.parseBoolean(isHaveForeignCity.toString())){
            return "OVERSEAS";
        }
        return "INLAND";
    }


    /**
     * 根据参数中的单据状态返回状态码：状态存在且不为 1 时为已完结，否则为待汇总
     * @param params
     * @param tripSyncLogParam
     * @return
     */
    public Object getStatusByParams(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // The params entry must be a Map if present, or the cast fails.
        Map<String, Object> paramsMap = (Map<String, Object>)params.get("params");
        if (null != paramsMap &&
                null != paramsMap.get("status") &&
                !"1".equals(paramsMap.get("status").toString())) {
            return "800_FINISH";
        }
        return "300_WAIT_SUMMARY";
    }

}

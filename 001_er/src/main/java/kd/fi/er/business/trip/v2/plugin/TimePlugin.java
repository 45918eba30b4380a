/*
 * Supplies date and time values for trip-sync field mapping. Each public method takes the mapping
 * parameter map and the sync log parameter, and returns one of three things: a formatted date
 * string, a millisecond or second timestamp, or a Date. The window methods return an explicit
 * "beginDate" or "endDate" from the nested "params" map when it is present. Otherwise they ask
 * ActionLocalCache for a base Date under a constant key plus the trace index, with the current
 * time as the supplier. Start and end variants use the same key, QUERY_DATE or DS_DATE. getPeriod
 * depends on "happenddate" already being set on the mapped object.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @description: 時間相關的取值插件
 */
public class TimePlugin {

    /**
     * 日志logger
     */
    private static final Log logger = LogFactory.getLog(TimePlugin.class);

    /**
     * Full date-time pattern, used by longDateToStr, getStartDate and getEndDate.
     */
    private final static String yyMMddHHmmss = "yyyy-MM-dd HH:mm:ss";

    /**
     * Day-level pattern, used by shortDateToStr and the getShort*Date methods.
     */
    private final static String yy_MM_dd = "yyyy-MM-dd";

    /**
     * Compact day pattern, used only for the reconciliation bounds in getDsStartDate and
     * getDsEndDate.
     */
    private final static String yyMMdd = "yyyyMMdd";
    /**
     * Month-level pattern that getPeriod uses to render the accounting period from "happenddate".
     */
    private final static String yyMMdian = "yyyy.MM";

    /**
     * Cache key for getSoleTime's per-trace Date; the class-name prefix keeps it apart from keys
     * other classes put in the same cache.
     */
    public static final String PARAMS_TIME = TimePlugin.class.getName()+"_PARAMS_TIME";

    /**
     * Both reconciliation methods read this key, so start and end are derived from the same cached
     * base Date for a trace.
     */
    public static final String DS_DATE = TimePlugin.class.getName()+"_DS_DATE";

    /**
     * Shared by getStartDate/getEndDate, getStartTime/getEndTime and the short variants, so every
     * query-window bound uses one base Date per trace.
     */
    public static final String QUERY_DATE = TimePlugin.class.getName()+"_QUERY_DATE";

    /**
     * Holder class: the JVM initialises it only on first access from getInstance, which gives
     * lazy, thread-safe creation of the single instance.
     */
    private static class loadClass {
        private static TimePlugin service = new TimePlugin();
    }

    public static TimePlugin getInstance() {
        return loadClass.service;
    }

    /**
     * 获取系统时间（当天日期）转换为yyyy-MM-dd 格式
     *
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getShortNowDate(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam) {

        // Formats with the JVM default time zone, like every formatter in this class.
        return shortDateToStr(new Date());
    }

    /**
     * 转换单据上字段为yyyy-MM-dd
     *
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getShortDateByBill(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam) {
        // A missing field name or bill yields an empty string rather than null, so callers always
        // get a String back.
        String billfield = (String) paramsMap.getOrDefault("billfield", "");
        if (StringUtils.isBlank(billfield)) {
            logger.info("TimePlugin-getShortDateByBill---billfield is null");
            return "";
        }
        Object bill = paramsMap.get("bill");
        if (bill == null) {
            logger.info("TimePlugin-getShortDateByBill---bill is null");
            return "";
        }
        // The "bill" entry must be a DynamicObject; any other type fails on this cast.
        Date date = ((DynamicObject) bill).getDate(billfield);
        // Falls back to "billValue" only when the bill field is empty and the fallback really is a
        // Date.
        if(null==date && paramsMap.get("billValue") instanceof Date){
            date = (Date) paramsMap.get("billValue");
        }
        if (null == date) {
            logger.info("TimePlugin-getShortDateByBill---date is null");
            return "";
        }
        return shortDateToStr(date);
    }

    /**
     * 转换默认时间格式至yyyy-MM-dd
     *
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getShortDateByBillValue(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam) {
        // The "" default fails the instanceof test below, so an absent key ends in the
        // empty-string return.
        Object billvalue = paramsMap.getOrDefault("billValue", "");

        if(null != billvalue && billvalue instanceof Date){
            return shortDateToStr((Date) billvalue);
        }
        logger.info("TimePlugin-getShortDateByBillValue---billvalue is null");
        return "";
    }

    /**
     * 转换默认时间为毫秒时间戳
     *
     * @param paramsMap
     * @param tripSyncLogParam
     * @return  1564299409000
     */
    public Object getLongTimeByBillValue(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam) {
        Object billvalue = paramsMap.getOrDefault("billValue", "");

        if(null != billvalue && billvalue instanceof Date){
            // Returns a Long here but "" on the fallback path, so callers must accept either type.
            return ((Date) billvalue).getTime();
        }
        logger.info("TimePlugin-getShortDateByBillValue---billvalue is null");
        return "";
    }


    public Object getLongNowDate(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam) {
        // Current time in the full pattern, without any trace caching.
        return longDateToStr(new Date());
    }

    public Object getNowTimeStr(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam){
        // Requires a non-null "params" map. An explicit "endDate" is returned unchanged; otherwise
        // the result is the current millis as a String.
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
        if (null != params.get("endDate")) {
            return params.get("endDate");
        }
        return String.valueOf(System.currentTimeMillis());
    }

    public Object getNowTime(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam){
        return System.currentTimeMillis();
    }
    public Object getNowTime10bit(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam){
        // Integer division truncates to whole seconds, e.g. 1564299409123 becomes 1564299409.
        return System.currentTimeMillis()/1000;
    }

    public Object getNowTimeExtendByDates(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam){
        Calendar calendar = Calendar.getInstance();
        // Calendar carries the 14-day offset across month and year ends.
        calendar.add(Calendar.DATE, 14);
        return calendar.getTime();
    }



    public Object getNowData(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam){
        return new Date();
    }


    public String shortDateToStr(Date date) {
        // A fresh formatter per call avoids sharing a non-thread-safe SimpleDateFormat between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat(yy_MM_dd);
        return sdf.format(date);
    }

    public String longDateToStr(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(yyMMddHHmmss);
        return sdf.format(date);
    }

    public Object getSoleTime(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");

        Date date = new Date();
        // Without "params" there is no trace context, so the plain current time is returned and
        // nothing is cached.
        if (null == params) {
            return date;
        }

        String tranceId = TripCommonUtil.getTraceidIndex(paramsMap,tripSyncLogParam);
        // The same PARAMS_TIME key and trace index are reused, so repeated calls within one trace
        // can return the Date stored first.
        Date datec = ActionLocalCache.get().get(PARAMS_TIME, tranceId, () -> new Date());
        return datec;
    }

    /**
     * 获取获取对账数据的开始时间，本方法是获取上个月的月初时间
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getDsStartDate(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
        // "params" must be non-null. An explicit "beginDate" is passed back as-is, not reformatted
        // to yyyyMMdd.
        if (null != params.get("beginDate")) {
            return params.get("beginDate");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(yyMMdd);

        String tranceId = TripCommonUtil.getTraceidIndex(paramsMap,tripSyncLogParam);
        Date datec = ActionLocalCache.get().get(DS_DATE, tranceId, () ->  new Date());
        //月份-1，日期设置为1日
        Calendar cal = Calendar.getInstance();
        cal.setTime(datec);
        // Steps back one month and then pins day 1: any base day in March gives the first of
        // February, and a January base rolls to December of the previous year.
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.DATE, 1);
        return sdf.format(cal.getTime());
    }

    /**
     * 获取获取对账数据的结束时间，本方法是获取上个月的月末时间
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getDsEndDate(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
        if (null != params.get("endDate")) {
            return params.get("endDate");
        }

        SimpleDateFormat sdf = new SimpleDateFormat(yyMMdd);

        String tranceId = TripCommonUtil.getTraceidIndex(paramsMap,tripSyncLogParam);

        Date datec = ActionLocalCache.get().get(DS_DATE, tranceId, () -> new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(datec);
        cal.add(Calendar.MONTH, -1);
        // getActualMaximum handles month length and leap years. A base of the 31st of March first
        // clamps to the end of February, then resolves to its 28th or 29th.
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, days);
        return sdf.format(cal.getTime());
    }

    /**
     * 获取查询数据的开始时间，jsonvalue存的是时间间隔,默认为3天
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getStartDate(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam ){
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
        if (null != params.get("beginDate")) {
            return params.get("beginDate");
        }
        // The default offset is 3 days. Only plain digit strings override it, so "-2" or "2.5"
        // keep 3, and a digit string beyond int range makes Integer.valueOf throw.
        Integer jsonvalue = 3;
        if(null != paramsMap.get("jsonvalue") && NumberUtils.isDigits(paramsMap.get("jsonvalue").toString())){
            jsonvalue = Integer.valueOf(paramsMap.get("jsonvalue").toString());
        }
        SimpleDateFormat sdf = new SimpleDateFormat(yyMMddHHmmss);
        String tranceId = TripCommonUtil.getTraceidIndex(paramsMap,tripSyncLogParam);

        Date datec = ActionLocalCache.get().get(QUERY_DATE, tranceId, () -> new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(datec);
        // Lenient Calendar normalises a non-positive day. With a base on the 2nd and offset 3, day
        // -1 resolves to the day before the previous month's last day. Time of day is kept from
        // the base.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE)-jsonvalue);
        return sdf.format(cal.getTime());
    }

    /**
     * 获取查询数据的结束时间，jsonvalue存的是时间间隔,默认为0天
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getEndDate(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam ){
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
        if (null != params.get("endDate")) {
            return params.get("endDate");
        }
        // With the default offset of 0 the end bound is the cached base Date itself.
        Integer jsonvalue = 0;
        if(null != paramsMap.get("jsonvalue") && NumberUtils.isDigits(paramsMap.get("jsonvalue").toString())){
            jsonvalue = Integer.valueOf(paramsMap.get("jsonvalue").toString());
        }
        SimpleDateFormat sdf = new SimpleDateFormat(yyMMddHHmmss);
        String tranceId = TripCommonUtil.getTraceidIndex(paramsMap,tripSyncLogParam);

        Date datec = ActionLocalCache.get().get(QUERY_DATE, tranceId, () -> new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(datec);
        cal.set(Calendar.DATE, cal.get(Calendar.DATE)-jsonvalue);
        return sdf.format(cal.getTime());
    }

    /**
     * 获取查询数据的开始时间，jsonvalue存的是时间间隔,默认为3天，返回为毫秒时间戳
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getStartTime(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam ){
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
        if (null != params.get("beginDate")) {
            // Unlike getStartDate, "beginDate" must be a Date here, because it is converted to a
            // millisecond Long.
            return ((Date)params.get("beginDate")).getTime();
        }
        Integer jsonvalue = 3;
        if(null != paramsMap.get("jsonvalue") && NumberUtils.isDigits(paramsMap.get("jsonvalue").toString())){
            jsonvalue = Integer.valueOf(paramsMap.get("jsonvalue").toString());
        }
        String tranceId = TripCommonUtil.getTraceidIndex(paramsMap,tripSyncLogParam);

        Date datec = ActionLocalCache.get().get(QUERY_DATE, tranceId, () -> new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(datec);
        cal.set(Calendar.DATE, cal.get(Calendar.DATE)-jsonvalue);
        return cal.getTime().getTime();
    }

    /**
     * 获取查询数据的结束时间，jsonvalue存的是时间间隔,默认为0天，返回为毫秒时间戳
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getEndTime(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam ){
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
        if (null != params.get("endDate")) {
            // "endDate" must also be a Date here, for the same conversion to millis.
            return ((Date)params.get("endDate")).getTime();
        }
        Integer jsonvalue = 0;
        if(null != paramsMap.get("jsonvalue") && NumberUtils.isDigits(paramsMap.get("jsonvalue").toString())){
            jsonvalue = Integer.valueOf(paramsMap.get("jsonvalue").toString());
        }
        String tranceId = TripCommonUtil.getTraceidIndex(paramsMap,tripSyncLogParam);
        Date datec = ActionLocalCache.get().get(QUERY_DATE, tranceId, () ->  new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(datec);
        cal.set(Calendar.DATE, cal.get(Calendar.DATE)-jsonvalue);
        return cal.getTime().getTime();
    }
    /**
     * 获取查询数据的开始时间，jsonvalue存的是时间间隔,默认为3天
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getShortStartDate(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam ){
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
        SimpleDateFormat sdf = new SimpleDateFormat(yy_MM_dd);
        Date datec;
        // Offset 0 means an explicit "beginDate" is only reformatted to yyyy-MM-dd, not shifted.
        Integer jsonvalue = 0;
        if (null != params.get("beginDate")) {
            datec =  (Date) params.get("beginDate");
        }else {
            // The 3-day default and the digit-only override apply only when falling back to the
            // cached base Date.
            jsonvalue = 3;
            if(null != paramsMap.get("jsonvalue") && NumberUtils.isDigits(paramsMap.get("jsonvalue").toString())){
                jsonvalue = Integer.valueOf(paramsMap.get("jsonvalue").toString());
            }
            String tranceId = TripCommonUtil.getTraceidIndex(paramsMap,tripSyncLogParam);
            datec = ActionLocalCache.get().get(QUERY_DATE, tranceId, () ->  new Date());
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(datec);
        cal.set(Calendar.DATE, cal.get(Calendar.DATE)-jsonvalue);
        return sdf.format(cal.getTime());
    }

    /**
     * 获取查询数据的结束时间，jsonvalue存的是时间间隔,默认为3天
     * @param paramsMap
     * @param tripSyncLogParam
     * @return
     */
    public Object getShortEndDate(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam ){
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
        SimpleDateFormat sdf = new SimpleDateFormat( yy_MM_dd);
        Date datec;
        Integer jsonvalue = 0;
        // As in getShortStartDate, an explicit "endDate" is reformatted without any offset.
        if (null != params.get("endDate")) {
            datec = (Date) params.get("endDate");
        }else{
            jsonvalue = 3;
            if(null != paramsMap.get("jsonvalue") && NumberUtils.isDigits(paramsMap.get("jsonvalue").toString())){
                jsonvalue = Integer.valueOf(paramsMap.get("jsonvalue").toString());
            }
            // An empty-string "jsonvalue" forces offset 0 here, whereas in getShortStartDate it
            // leaves the default of 3.
            if (paramsMap.containsKey("jsonvalue") && paramsMap.get("jsonvalue") != null && StringUtils.isEmpty(paramsMap.get("jsonvalue").toString())) {
                jsonvalue = 0;
            }
            String tranceId = TripCommonUtil.getTraceidIndex(paramsMap,tripSyncLogParam);
            datec = ActionLocalCache.get().get(QUERY_DATE, tranceId, () ->  new Date());
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(datec);
        cal.set(Calendar.DATE, cal.get(Calendar.DATE)-jsonvalue);
        return sdf.format(cal.getTime());
    }


    public Object getPeriod(Map<String, Object> paramsMap, TripSyncLogParam tripSyncLogParam){
        // Returns null when no mapped object is supplied; the null check below then only guards an
        // explicit null entry.
        if(null == paramsMap.get("dynamicObject")){
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) paramsMap.get("dynamicObject");
        if(null == dynamicObject){
            return null;
        }
        // containsProperty avoids asking an entity that lacks "happenddate" for it; a set value is
        // rendered as yyyy.MM.
        if (dynamicObject.containsProperty("happenddate") && null != dynamicObject.get("happenddate")) {
            SimpleDateFormat sdf1 = new SimpleDateFormat(yyMMdian);
            return sdf1.format(dynamicObject.getDate("happenddate"));
        }
        // The flag defaults to true. The log is then marked status "B" with a message asking that
        // the settlement occurrence time be mapped and run before the period field.
        if(TripSyncConfigUtil.getBoolean("ttrip_period_value",true)){
            tripSyncLogParam.setStatus("B");
            String msg=ResManager.loadKDString("字段映射，结算发生时间为空或者未提前获取，请检查字段映射【结算发生时间】，并保证在【期间】前面执行。",
                    "CheckingPlugin_09", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return null;

        }
        // With the flag off, a missing "happenddate" yields null without touching the log.
        return null;
    }

}

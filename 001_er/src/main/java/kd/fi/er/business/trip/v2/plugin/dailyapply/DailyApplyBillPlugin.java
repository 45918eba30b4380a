/*
 * Derives trip-sync values from a daily expense application bill passed under the "bill" key of
 * the mapping map. The start time is the earliest happendate among the expense entries. The end
 * time adds the sum of every entry's daysnum to that date. The staff list holds the creator and,
 * when the applier is a different person, the applier. Each public method reads the map on its own
 * and leaves the TripSyncLogParam untouched, and one shared instance is reached through
 * getInstance.
 */
package kd.fi.er.business.trip.v2.plugin.dailyapply;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据插件
 */
public class DailyApplyBillPlugin {

    private static final Log logger = LogFactory.getLog(DailyApplyBillPlugin.class);

    /**
     * Holder class: the instance is created when getInstance first touches it, and JVM class
     * initialization makes that creation happen once.
     */
    private static class loadClass {
        private static DailyApplyBillPlugin service = new DailyApplyBillPlugin();
    }

    public static DailyApplyBillPlugin getInstance() {
        return loadClass.service;
    }

    /**
     * 事前申请单 获取出行时间
     *
     * @return
     */
    public Object getBeginTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill){
            return null;
        }

        // 获取最早时间
        DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("expenseentryentity");
        // Entries without a happendate are dropped before sorting, so a bill whose entries all
        // lack dates returns an empty string here, while a missing bill returns null.
        Optional<DynamicObject> first = dynamicObjectCollection.stream().filter(v -> v.getDate("happendate") != null).sorted(Comparator.comparing(e -> e.getDate("happendate"))).findFirst();
        String beginTime = first.isPresent() ? TripCommonUtil.date2TimeStamp(first.get().getDate("happendate"), "yyyy-MM-dd HH:mm:ss") : "";

        return beginTime;
    }

    /**
     * 事前申请单 获取结束时间
     *
     * @return
     */
    public String getEndTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill){
            return null;
        }

        // 获取最早时间
        DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("expenseentryentity");
        Optional<DynamicObject> first = dynamicObjectCollection.stream().filter(v -> v.getDate("happendate") != null).sorted(Comparator.comparing(e -> e.getDate("happendate"))).findFirst();
        // 如果都未获取到条目出行时间，返回空
        if(!first.isPresent()){
            return "";
        }

        // Every entry counts here, including those skipped when finding the start date; for
        // example, entries with daysnum 2 and 3 move the earliest happendate forward by 5 days.
        int daysnum = 0;
        // 遍历条目，获取出行天数之和
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            daysnum += dynamicObject.getInt("daysnum");
        }

        // 出行开始日期加上 天数 = 出行结束日期
        Date date = TripCommonUtil.addDayByDate(first.get().getDate("happendate"), daysnum);
        return TripCommonUtil.date2TimeStamp(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 获取最早时间
     *
     * @param req                原始单据实体
     * @param map                参数
     * @param tripSyncLogParam   日志
     * @return
     */
    private String getMixTime(DynamicObject req, Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // billfield names the field read from req; only Date elements of an array result are kept,
        // and a non-array result leaves the list empty, which makes Collections.min throw
        // NoSuchElementException.
        String billfield = map.getOrDefault("billfield", "").toString();
        Object ctx = TripCommonUtil.getDValueByfield(req, billfield);
        List<Date> dates = new ArrayList<>(32);
        if (ctx instanceof Object[]) {
            Object[] os = (Object[]) ctx;
            for (Object o : os) {
                if (o instanceof Date) {
                    dates.add((Date)o);
                }
            }
        }

        return TripCommonUtil.date2TimeStamp(Collections.min(dates),"yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Collects the same dates as getMixTime but returns the latest one, formatted to the day
     * without a time part.
     */
    private String getMaxTime(DynamicObject req, Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String billfield = map.getOrDefault("billfield", "").toString();
        Object ctx = TripCommonUtil.getDValueByfield(req, billfield);
        List<Date> dates = new ArrayList<>(32);
        if (ctx instanceof Object[]) {
            Object[] os = (Object[]) ctx;
            for (Object o : os) {
                if (o instanceof Date) {
                    dates.add((Date)o);
                }
            }
        }

        return TripCommonUtil.date2TimeStamp(Collections.max(dates),"yyyy-MM-dd");
    }
    /**
     * 增加出行人信息
     *
     * @param map               map
     * @param tripSyncLogParam  同步日志
     * @return
     */
    public Object getOrderStaffs(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject bill = (DynamicObject) map.get("bill");
        if (null == bill){
            return null;
        }
        JSONArray staffList = new JSONArray();

        DynamicObject creator = bill.getDynamicObject("creator");//创建人
        DynamicObject applier = bill.getDynamicObject("applier");//申请人

        if (creator != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("staffCode", creator.getString("number"));
            jsonObject.put("staffName", creator.getString("name"));
            staffList.add(jsonObject);
        }

        // The applier is added only when there is no creator or its primary key differs from the
        // creator's, so one person in both roles appears once; the creator, when present, always
        // comes first.
        if ((applier != null) && (creator == null || (!ErCommonUtils.getPk(creator)
                .equals(ErCommonUtils.getPk(applier))))) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("staffCode", applier.getString("number"));
            jsonObject.put("staffName", applier.getString("name"));
            staffList.add(jsonObject);
        }
        return staffList;
    }


}

/*
 * Dispatches the flight board's indicators. process builds the parameter map from the model and
 * page cache, removes isReal, and lets the UnitType choose among nine handlers. Each handler is
 * constructed on the shared map and executed by DataProcessUtils.executeFun with its own percent
 * key, result key and OVER_ name. The purchase overview goes through dealTripPlaneExpenseIndex,
 * which first stretches beginDate back so the period covers at least twelve calendar months and
 * records the chosen start as originBeginDate. Every other case uses the dates unchanged.
 */
package kd.fi.er.formplugin.web.tripboards.service.impl;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.service.ProcessingStrategy;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneAmountDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneAverageDiscountDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneBookInAdvanceDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneChangeAndRefundAnalyseDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneCostsOverViewDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneDeptRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneFullTicketDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlanePopularAirDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneTakeOffTimeDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripPlaneBoardsIndexStrategy implements ProcessingStrategy {

    @Override
    public void process(IDataModel model, IPageCache pageCache, UnitType unitType) throws Exception {
        Map<String,Object> indexParam = DataProcessUtils.getParamMap(model,pageCache);
        // Removed once here, before the switch, so no handler built in any case sees isReal.
        indexParam.remove("isReal");
        // Unit types not listed fall through, and the method returns without computing anything.
        switch (unitType){
            case PLANE_EXPENSE: //机票采购总览
                dealTripPlaneExpenseIndex(indexParam,pageCache);
                break;
            case PLANE_REVERSAL: //机票改签退票排行
                DataProcessUtils.executeFun(indexParam,new TripPlaneChangeAndRefundAnalyseDataProcessHandle(indexParam),"trip_plane_reversal_percent",
                        "trip_plane_reversal_result","OVER_TRIP_PLANE_REVERSAL",pageCache);
                break;
            case PLANE_AMOUNT: //机票订单数排行
                DataProcessUtils.executeFun(indexParam,new TripPlaneAmountDataProcessHandle(indexParam),"trip_plane_amount_percent",
                        "trip_plane_amount_result","OVER_TRIP_PLANE_AMOUNT",pageCache);
                break;
            case PLANE_TAKEOFFTIME: //机票起飞时间分布
                DataProcessUtils.executeFun(indexParam,new TripPlaneTakeOffTimeDataProcessHandle(indexParam),"trip_plane_takeofftime_percent",
                        "trip_plane_takeofftime_result","OVER_TRIP_PLANE_TAKEOFFTIME",pageCache);
                break;
            case PLANE_AVERAGE_DISCOUNT: //平均折扣
                DataProcessUtils.executeFun(indexParam,new TripPlaneAverageDiscountDataProcessHandle(indexParam),"trip_plane_discount_percent",
                        "trip_plane_discount_result","OVER_TRIP_PLANE_AVERAGE_DISCOUNT",pageCache);
                break;
            case PLANE_BOOKINADVANCED: //提前预订天数
                DataProcessUtils.executeFun(indexParam,new TripPlaneBookInAdvanceDataProcessHandle(indexParam),"trip_plane_bookinadvanced_percent",
                        "trip_plane_bookinadvanced_result","OVER_TRIP_PLANE_BOOKINADVANCED",pageCache);
                break;
            case PLANE_POPULAR_AIR: //热门航空公司
                DataProcessUtils.executeFun(indexParam,new TripPlanePopularAirDataProcessHandle(indexParam),"trip_plane_popular_air_percent",
                        "trip_plane_popularair_result","OVER_TRIP_PLANE_POPULARAIR ",pageCache);
                break;
            case PLANE_FULL_TICKET: //全价票
                DataProcessUtils.executeFun(indexParam,new TripPlaneFullTicketDataProcessHandle(indexParam),"trip_plane_fullticket_percent",
                        "trip_plane_fullticket_result","OVER_TRIP_PLANE_FULLTICKET",pageCache);
                break;
            case PLANE_DEPT_RANK: //部门机票消费排名
                DataProcessUtils.executeFun(indexParam,new TripPlaneDeptRankDataProcessHandle(indexParam),"trip_plane_deptrank_percent",
                        "trip_plane_deptrank_result","OVER_TRIP_PLANE_DEPTRANK",pageCache);
                break;
            
        }
    }

    /**
     * Widens the query start for the overview chart. The map is changed before
     * TripPlaneCostsOverViewDataProcessHandle is constructed, so the handler reads the widened
     * beginDate together with originBeginDate.
     */
    private static void dealTripPlaneExpenseIndex(Map<String, Object> indexParam, IPageCache pageCache) throws Exception {
        // Both dates are cast to java.util.Date, so any other value type in the map throws
        // ClassCastException here.
        Date originbegindate = (Date) indexParam.get("beginDate");
        // Recorded before beginDate may be replaced, so the user's selected start stays reachable.
        indexParam.put("originBeginDate", originbegindate);
        Date enddate = (Date) indexParam.get("endDate");
        LocalDate startDate = TripBoardsUtil.convertDateToLocalDate(originbegindate);
        LocalDate endDate = TripBoardsUtil.convertDateToLocalDate(enddate);
        // 计算两个日期之间的月份数
        long monthspan = ChronoUnit.MONTHS.between(startDate, endDate)+1;
        // ChronoUnit.MONTHS.between counts only whole months, hence the +1 to count the months
        // touched. Example: a start on the 1st of a month and an end on the last day of the month
        // two months later give 2, so monthspan is 3 and 9 months are padded. A span of 12 or more
        // leaves beginDate as it is.
        if(monthspan<12){
            // 需要往前补足的月份数
            long latestmonthspan = 12-monthspan;
            // Calendar.getInstance uses the default time zone and locale. The subtraction keeps
            // the time of day of the original start.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(originbegindate);
            // 减去指定的月份数
            calendar.add(Calendar.MONTH, (int)-latestmonthspan);
            // If the original start falls on a day the target month lacks, Calendar.add moves it
            // to that month's last day.
            Date begindate = calendar.getTime();
            indexParam.put("beginDate", begindate);
        }
        indexParam.remove("isReal");
        DataProcessUtils.executeFun(indexParam, new TripPlaneCostsOverViewDataProcessHandle(indexParam), "trip_plane_expense_percent",
                "trip_plane_expense_plane_result", "OVER_TRIP_PLANE_EXPENSE",pageCache);
    }

}

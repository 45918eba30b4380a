/*
 * Turns the hotel board's form state into a single hotel indicator request. process builds a
 * parameter map from the model and page cache, drops its isReal entry, and picks a handler by
 * UnitType. Each handler is built from that same map and passed, with three key strings and the
 * page cache, to DataProcessUtils.executeFun. Only the expense overview first widens the start
 * date so the query covers at least twelve calendar months, and it keeps the chosen start under
 * originBeginDate.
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
import kd.fi.er.formplugin.web.tripboards.tripindex.hotelindex.TripHotelDuplicateOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.hotelindex.TripHotelExpenseOrgDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.hotelindex.TripHotelExpenseTrendDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.hotelindex.TripHotelPopularCityRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.hotelindex.TripHotelPopularHotelRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripHotelBoardsIndexStrategy implements ProcessingStrategy {

    @Override
    public void process(IDataModel model, IPageCache pageCache, UnitType unitType) throws Exception {
        Map<String,Object> indexParam = DataProcessUtils.getParamMap(model,pageCache);
        // Removed before any handler is constructed, so no handler in this strategy sees isReal in
        // its map.
        indexParam.remove("isReal");
        // Unit types without a case here fall through, and the method returns without computing
        // anything.
        switch (unitType){
            case HOTEL_EXPENSE_ANALYSE: //酒店消费总览
                dealTripHotelExpenseIndex(indexParam,pageCache);
                break;
            case HOTEL_EXPENSE_TREND_ANALYSE: //酒店消费趋势分析
                DataProcessUtils.executeFun(indexParam, new TripHotelExpenseTrendDataProcessHandle(indexParam), "trip_hotel_trend_analyse_percent",
                        "trip_hotel_trend_analyse_result", "OVER_TRIP_HOTEL_TREND_ANALYSE",pageCache);
                break;
            case HOTEL_POPULAR_CITY_RANK: //热门城市排行
                DataProcessUtils.executeFun(indexParam, new TripHotelPopularCityRankDataProcessHandle(indexParam), "trip_hotel_popular_city_percent",
                        "trip_hotel_popular_city_result", "OVER_TRIP_HOTEL_POPULAR_CITY_RANK",pageCache);
                break;
            case HOTEL_DUPLICATE_ORDERS: //疑似重复预订
                DataProcessUtils.executeFun(indexParam, new TripHotelDuplicateOrderDataProcessHandle(indexParam), "trip_hotel_duplicate_order_percent",
                        "trip_hotel_duplicate_order_result", "OVER_TRIP_HOTEL_DUPLICATE_ORDER",pageCache);
                break;
            case HOTEL_POPULAR_HOTEL_RANK: //热门酒店排行
                DataProcessUtils.executeFun(indexParam, new TripHotelPopularHotelRankDataProcessHandle(indexParam), "trip_hotel_popular_hotel_percent",
                        "trip_hotel_popular_hotel_result", "OVER_TRIP_HOTEL_POPULAR_HOTEL_RANK",pageCache);
                break;

        }
    }

    /**
     * Widens the window only when it spans fewer than twelve calendar months. The handler is
     * created after the change, so it reads the widened beginDate.
     */
    private static void dealTripHotelExpenseIndex(Map<String,Object> indexParam, IPageCache pageCache) throws Exception {
        // Both dates are cast to java.util.Date, so any other value type under these keys throws
        // ClassCastException.
        Date originbegindate = (Date) indexParam.get("beginDate");
        // Saved before beginDate can be overwritten, so the user's original start stays available
        // under its own key.
        indexParam.put("originBeginDate", originbegindate);
        Date enddate = (Date) indexParam.get("endDate");
        LocalDate startDate = TripBoardsUtil.convertDateToLocalDate(originbegindate);
        LocalDate endDate = TripBoardsUtil.convertDateToLocalDate(enddate);
        // 计算两个日期之间的月份数
        long monthspan = ChronoUnit.MONTHS.between(startDate, endDate)+1;
        // Example: a start on day 10 of a month and an end on day 9 five months later give 4 whole
        // months, plus 1 is 5, so 7 months are added in front. Ending on day 10 instead gives 5
        // plus 1, which is 6, and pads 6 months.
        if(monthspan<12){
            // 需要往前补足的月份数
            long latestmonthspan = 12-monthspan;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(originbegindate);
            // 减去指定的月份数
            calendar.add(Calendar.MONTH, (int)-latestmonthspan);
            // Calendar.add clamps the day when the target month is shorter, so a start on day 31
            // can land on day 30 or earlier. endDate is never changed.
            Date begindate = calendar.getTime();
            indexParam.put("beginDate", begindate);
        }
        indexParam.remove("isReal");
        DataProcessUtils.executeFun(indexParam, new TripHotelExpenseOrgDataProcessHandle(indexParam), "trip_hotel_expense_percent",
                "trip_hotel_expense_result", "OVER_TRIP_HOTEL_EXPENSE",pageCache);
    }
}

/*
 * Dispatches the vehicle board's indicators. process builds the parameter map from the model and
 * page cache, removes isReal, and selects one of four handlers by UnitType. Each handler is built
 * on the shared map and executed by DataProcessUtils.executeFun with its own key strings and the
 * page cache. The distance-spread chart is the only case that first widens beginDate to cover at
 * least twelve calendar months, saving the chosen start as originBeginDate.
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
import kd.fi.er.formplugin.web.tripboards.tripindex.vehicleindex.TripVehicleAmountDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.vehicleindex.TripVehicleDistanceRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.vehicleindex.TripVehicleDistanceSpreadDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.vehicleindex.TripVehicleDuplicateOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripVehicleBoardsIndexStrategy implements ProcessingStrategy {

    @Override
    public void process(IDataModel model, IPageCache pageCache, UnitType unitType) throws Exception {
        Map<String,Object> indexParam = DataProcessUtils.getParamMap(model,pageCache);
        // Dropped before the switch, so every handler built below gets a map without isReal.
        indexParam.remove("isReal");
        // Unlisted unit types fall through, and nothing runs.
        switch (unitType){
            case VEHICLE_DISTANCE_SPREAD: //用车公里数分布
                dealTripVehicleDistanceSpreadIndex(indexParam,pageCache);
                break;
            case VEHICLE_MONTHLY_AMOUNT: //用车金额月累计排行
                DataProcessUtils.executeFun(indexParam,new TripVehicleAmountDataProcessHandle(indexParam),"trip_vehicle_monthly_amount_percent",
                        "trip_vehicle_monthly_amount_result","OVER_TRIP_VEHICLE_MONTHLY_AMOUNT",pageCache);
                break;
            case VEHICLE_DUPLICATE_ORDER: //疑似重复预定
                DataProcessUtils.executeFun(indexParam,new TripVehicleDuplicateOrderDataProcessHandle(indexParam),"trip_vehicle_duplicate_order_percent",
                        "trip_vehicle_duplicate_order_result","OVER_TRIP_VEHICLE_DUPLICATE_ORDER",pageCache);
                break;
            case VEHICLE_DISTANCE_RANK: //用车公里数排行
                DataProcessUtils.executeFun(indexParam,new TripVehicleDistanceRankDataProcessHandle(indexParam),"trip_vehicle_distance_rank_percent",
                        "trip_vehicle_distance_rank_result","OVER_TRIP_VEHICLE_DISTANCE_RANK",pageCache);
                break;

        }
    }

    /**
     * Changes the shared map before constructing TripVehicleDistanceSpreadDataProcessHandle, so
     * the handler reads the widened beginDate and the stored originBeginDate.
     */
    private static void dealTripVehicleDistanceSpreadIndex(Map<String, Object> indexParam, IPageCache pageCache) throws Exception {
        // The casts require java.util.Date values under both keys, or a ClassCastException is
        // thrown.
        Date originbegindate = (Date) indexParam.get("beginDate");
        // Stored before the overwrite below, so the selected start is kept.
        indexParam.put("originBeginDate", originbegindate);
        Date enddate = (Date) indexParam.get("endDate");
        LocalDate startDate = TripBoardsUtil.convertDateToLocalDate(originbegindate);
        LocalDate endDate = TripBoardsUtil.convertDateToLocalDate(enddate);
        // 计算两个日期之间的月份数
        long monthspan = ChronoUnit.MONTHS.between(startDate, endDate)+1;
        // Example: a start on day 15 and an end on day 14 eleven months later give 10 whole
        // months, so monthspan is 11 and beginDate moves back 1 month. Ending on day 15 gives 12,
        // and nothing changes.
        if(monthspan<12){
            // 需要往前补足的月份数
            long latestmonthspan = 12-monthspan;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(originbegindate);
            // 减去指定的月份数
            calendar.add(Calendar.MONTH, (int)-latestmonthspan);
            // The result keeps the original time of day. Calendar.add clamps the day to the last
            // day of a shorter target month.
            Date begindate = calendar.getTime();
            indexParam.put("beginDate", begindate);
        }
        indexParam.remove("isReal");
        DataProcessUtils.executeFun(indexParam, new TripVehicleDistanceSpreadDataProcessHandle(indexParam), "trip_vehicle_distance_spread_percent",
                "trip_vehicle_distance_spread_result", "OVER_TRIP_VEHICLE_DISTANCE_SPREAD ",pageCache);
    }
}

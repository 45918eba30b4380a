/*
 * Serves the employee detail board through processExt only, since process has an empty body.
 * processExt marks the page cache with the user board type and builds the parameter map. It then
 * maps the dynamic enum's name to one of five user handlers, each run by
 * DataProcessUtils.executeFun with its own keys and the page cache.
 */
package kd.fi.er.formplugin.web.tripboards.service.impl;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.service.DynamicEnum;
import kd.fi.er.formplugin.web.tripboards.service.ProcessingStrategy;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.tripindex.userindex.TripUserExpenseIndex;
import kd.fi.er.formplugin.web.tripboards.tripindex.userindex.TripUserNotReimburseOrderIndex;
import kd.fi.er.formplugin.web.tripboards.tripindex.userindex.TripUserPlaneIndex;
import kd.fi.er.formplugin.web.tripboards.tripindex.userindex.TripUserTravelIndex;
import kd.fi.er.formplugin.web.tripboards.tripindex.userindex.TripUserVehicleIndex;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;

import org.apache.commons.lang3.StringUtils;

public class TripUserBoardsIndexStrategy implements ProcessingStrategy {

    /**
     * Left empty, so calls keyed by UnitType do nothing for this board.
     */
    @Override
    public void process(IDataModel model, IPageCache pageCache, UnitType unitType) throws Exception {

    }

    @Override
    public void processExt(IDataModel model, IPageCache pageCache, DynamicEnum dynamicEnum) throws Exception {

        // Written before getParamMap receives the page cache, so the board type is already in the
        // cache during and after that call.
        pageCache.put("boards_type","userboards");

        // Unlike the other board strategies, isReal is not removed here, so the handlers get the
        // map as getParamMap returned it.
        Map<String,Object> indexParam = DataProcessUtils.getParamMap(model,pageCache);
        String name = dynamicEnum.getName();
        // A null or empty name ends the call with nothing computed, and the board type written
        // above stays in the cache.
        if(StringUtils.isEmpty(name)){
            return;
        }

        //员工详情
        switch (name){
            // Names are matched exactly and case-sensitively, and an unlisted name skips every
            // case.
            case "USER_MOB_EXPENSE":
                DataProcessUtils.executeFun(indexParam, new TripUserExpenseIndex(indexParam), "user_expense_percent",
                        "user_expense_result", "over_user_expense",pageCache);
                break;
            case "USER_MOB_TRAVEL":
                DataProcessUtils.executeFun(indexParam, new TripUserTravelIndex(indexParam), "user_travel_percent",
                        "user_travel_result", "over_user_travel",pageCache);
                break;
            case "USER_MOB_PLANE":
                DataProcessUtils.executeFun(indexParam, new TripUserPlaneIndex(indexParam), "user_plane_percent",
                        "user_plane_result", "over_user_plane",pageCache);
                break;
            case "USER_MOB_VEHICLE":
                DataProcessUtils.executeFun(indexParam, new TripUserVehicleIndex(indexParam), "user_vehicle_percent",
                        "user_vehicle_result", "over_user_vehicle",pageCache);
                break;
            case "USER_MOB_NOT_REIM":
                DataProcessUtils.executeFun(indexParam, new TripUserNotReimburseOrderIndex(indexParam), "user_not_reim_percent",
                        "user_not_reim_result", "over_user_not_reimburseorder",pageCache);
                break;
        }

    }
}

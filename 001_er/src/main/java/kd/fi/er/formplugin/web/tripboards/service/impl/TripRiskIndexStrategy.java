/*
 * Handles the risk-monitoring board. The parameter map built from the model and page cache loses
 * isReal, and the UnitType picks a flight, hotel or vehicle risk handler built on that map.
 * DataProcessUtils.executeFun then runs that handler with the page cache.
 */
package kd.fi.er.formplugin.web.tripboards.service.impl;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.service.ProcessingStrategy;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.tripindex.riskindex.TripRiskHotelIndex;
import kd.fi.er.formplugin.web.tripboards.tripindex.riskindex.TripRiskPlaneIndex;
import kd.fi.er.formplugin.web.tripboards.tripindex.riskindex.TripRiskVehicleIndex;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;

public class TripRiskIndexStrategy implements ProcessingStrategy {
    @Override
    public void process(IDataModel model, IPageCache pageCache, UnitType unitType) throws Exception {
        Map<String, Object> indexParam = DataProcessUtils.getParamMap(model,pageCache);
        // Removed before the switch, so none of the three risk handlers receives isReal.
        indexParam.remove("isReal");
        // The key strings here are the same ones the flight full-ticket, hotel duplicate-order and
        // vehicle duplicate-order cases pass in their own strategies. A change to them in one
        // place should therefore be made in both.
        switch (unitType){
            case RISK_PLANE: //机票风险监控
                DataProcessUtils.executeFun(indexParam, new TripRiskPlaneIndex(indexParam), "trip_plane_fullticket_percent",
                        "trip_plane_fullticket_result", "OVER_TRIP_PLANE_FULLTICKET",pageCache);
                break;
            case RISK_HOTEL: //酒店风险监控
                DataProcessUtils.executeFun(indexParam, new TripRiskHotelIndex(indexParam), "trip_hotel_duplicate_order_percent",
                        "trip_hotel_duplicate_order_result", "OVER_TRIP_HOTEL_DUPLICATE_ORDER",pageCache);
                break;
            case RISK_VEHICLE: //用车风险监控
                DataProcessUtils.executeFun(indexParam, new TripRiskVehicleIndex(indexParam), "trip_vehicle_duplicate_order_percent",
                        "trip_vehicle_duplicate_order_result", "OVER_TRIP_VEHICLE_DUPLICATE_ORDER",pageCache);
                break;
        }
    }
}

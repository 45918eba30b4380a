/*
 * Matches train-ticket orders. The order's departcity, arrivecity and departTime are compared with
 * each itinerary entry's from/to cities and start/end dates, and the traveler is read from
 * passeger. Each match method returns a HashMap of matching entry keys mapped to themselves and
 * logs whether anything matched.
 */
package kd.fi.er.business.trip.util.order.gettripid;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GetTrainBillTripId extends GetOrderBillTripId {
    /**
     * This logger shadows the parent's private one, so these messages are logged under this class.
     */
    private static final Log logger = LogFactory.getLog(GetTrainBillTripId.class);

    @Override
    protected Object matchCity(DynamicObject bizBill, DynamicObjectCollection tripColl) {
        if (tripColl == null || tripColl.size() == 0) {
            return null;
        }
        Object pk = null;
        Map<Object,Object> result = new HashMap<>();
        // fixCity never returns null, so a missing order city becomes an empty string and the null
        // checks below always pass.
        String fromCityName = fixCity(bizBill.getString("departcity"));
        String toCityName = fixCity(bizBill.getString("arrivecity"));
        for (DynamicObject trip : tripColl) {
            // This is a substring test in which the order city must contain the entry city. For
            // example, departcity "上海虹桥" matches an entry from "上海". Matching either end is
            // enough, and continue skips the arrival test once the departure has matched.
            if (fromCityName != null && fromCityName.contains(getFromCityByTrip(trip))) {
                pk = trip.getPkValue();
                result.put(pk,pk);
                continue;
            }
            if (toCityName != null && toCityName.contains(getToCityByTrip(trip))) {
                pk = trip.getPkValue();
                result.put(pk,pk);
            }
        }
        logger.info(String.format("business integration,stroke matching tripid,trainbill[oabillnum=%s, fromcityname=%s, tocityname=%s], matching city[%s]",
                bizBill.getString("oabillnum"), fromCityName, toCityName, pk == null ? "failure" : "success"));
        return result;
    }

    @Override
    protected Object matchDate(DynamicObject bizBill, DynamicObjectCollection tripColl) {
        if (tripColl == null || tripColl.size() == 0) {
            return null;
        }
        Object pk = null;
        Map<Object,Object> result=new HashMap<>();
        Date dtakeoffTime = bizBill.getDate("departTime");
        String takeoffTime = dtakeoffTime != null ? date2Str(dtakeoffTime) : null;
        for (DynamicObject trip : tripColl) {
            // A departure on the entry's start day matches directly.
            if (takeoffTime != null && takeoffTime.equals(getStartDateByTrip(trip))) {
                pk = trip.getPkValue();
                result.put(pk,pk);
                continue;
            }
            // Otherwise the departure day must lie strictly between the start and end days. A
            // departure on the end day itself is therefore not matched.
            if (takeoffTime != null && takeoffTime.compareTo(getStartDateByTrip(trip)) > 0 && takeoffTime.compareTo(getEndDateByTrip(trip)) < 0) {
                pk = trip.getPkValue();
                result.put(pk,pk);
            }
        }
        logger.info(String.format("business integration,stroke matching tripid,trainbill[oabillnum=%s, takeofftime=%s], matching date[%s]",
                bizBill.getString("oabillnum"), takeoffTime, pk == null ? "failure" : "success"));
        return result;
    }

    @Override
    protected String getTravelerPropName() {
        return "passeger";
    }

    @Override
    protected Object matchAllCity(DynamicObject bizBill, DynamicObjectCollection tripColl) {
        if (tripColl == null || tripColl.size() == 0) {
            return null;
        }
        Object pk = null;
        Map<Object,Object> result = new HashMap<>();
        String fromCityName = fixCity(bizBill.getString("departcity"));
        String toCityName = fixCity(bizBill.getString("arrivecity"));
        for (DynamicObject trip : tripColl) {
            // Both the departure and arrival cities must match. The ranking places this map above
            // the either-city map.
            if (fromCityName != null &&toCityName!=null&& fromCityName.contains(getFromCityByTrip(trip))&&toCityName.contains(getToCityByTrip(trip))) {
                pk = trip.getPkValue();
                result.put(pk,pk);
            }
        }
        logger.info(String.format("business integration,stroke matching tripid,trainbill[oabillnum=%s, fromcityname=%s, tocityname=%s], matching all city[%s]",
                bizBill.getString("oabillnum"), fromCityName, toCityName, pk == null ? "failure" : "success"));
        return result;
    }
}

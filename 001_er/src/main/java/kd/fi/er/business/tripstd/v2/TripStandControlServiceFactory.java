/*
 * Returns the control service for a vehicle attribute code by looking up that code's trip-control
 * category in er_vehicle. Accommodation-control codes share one amount-mode service and
 * vehicle-control codes share one vehicle service; each service is created on first use and reused
 * afterwards. Codes with any other category, or none, get null.
 */
package kd.fi.er.business.tripstd.v2;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.tripstd.v2.imp.AmountModeControlServiceImp;
import kd.fi.er.business.tripstd.v2.imp.VehicleControlServiceImp;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.common.TripControlCategoryEnum;

public class TripStandControlServiceFactory {
    private static ITripStandControlService amountControlService;
    private static ITripStandControlService vehicleControlService;

    /**
     * Fixed groups of attribute codes for callers. daysControlAttibute equals the union of the
     * subsidy and accommodation sets, so the three must change together.
     */
    public final static Set<String> subsidyAttibute = Collections.unmodifiableSet(Sets.newHashSet("1", "9", "10"));
    public final static Set<String> accModitionAttibute = Collections.unmodifiableSet(Sets.newHashSet("5"));
    public final static Set<String> daysControlAttibute = Collections.unmodifiableSet(Sets.newHashSet("1", "5", "9", "10"));

    /**
     * An unknown code maps to null in the lookup, which matches neither category and returns null,
     * so callers must handle a missing service.
     */
    public static ITripStandControlService getInstance(String attribute) {
        String tripControlCategoryEnum = getTripControlEnum().get(attribute);
        if (TripControlCategoryEnum.ACCOMMODATION_CONTROL.getValue().equals(tripControlCategoryEnum)) {
            if (amountControlService == null) {
                amountControlService = new AmountModeControlServiceImp();
            }
            return amountControlService;
        } else if (TripControlCategoryEnum.VEHICLE_CONTROL.getValue().equals(tripControlCategoryEnum)) {
            if (vehicleControlService == null) {
                vehicleControlService = new VehicleControlServiceImp();
            }
            return vehicleControlService;
        }
        return null;
    }

    private static Map<String, String> getTripControlEnum() {
        // Loads every er_vehicle row (the 1=1 filter matches all rows) into a
        // number-to-tripcontrol map once per action under a fixed cache key.
        return ActionLocalCache.get().get("TripStandControlServiceFactory", "1", () -> {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_vehicle", "number,tripcontrol",
                    new QFilter[]{new QFilter("1", "=", 1)});
            Map<String, String> map = Maps.newHashMapWithExpectedSize(dynamicObjects.size());
            dynamicObjects.stream().forEach(v -> {
                map.put(v.getString("number"), v.getString("tripcontrol"));
            });
            return map;
        });
    }
}

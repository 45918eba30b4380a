/*
 * Common list, detail, check, save and submit steps that supplier handlers implement and the
 * Trip*Action classes call through TripServiceFactory.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import java.util.Map;

public interface ITripFactory {

    Map<String, Object> getTripList(Map<String, Object> params);

    Map<String, Object> getTripDetail(Map<String, Object> params);

    Map<String, Object>  checkTrip(Map<String, Object> params);

    Map<String, Object>  saveOrder(Map<String, Object> params);

    Map<String, Object>  submitOrder(Map<String, Object> params);

}

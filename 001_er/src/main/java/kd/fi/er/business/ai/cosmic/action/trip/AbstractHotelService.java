/*
 * Maps the five generic ITripFactory operations onto hotel-named abstract hooks, so a hotel
 * supplier handler implements only those hooks. Each public method passes the same params map
 * straight to its hook and returns the hook's map unchanged. No state is kept here, so call order
 * is up to the caller.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import java.util.Map;

public abstract class AbstractHotelService implements ITripFactory {

    protected abstract Map<String, Object> searchHotelList(Map<String, Object> params);

    protected abstract Map<String, Object> searchHotelDetail(Map<String, Object> params);

    protected abstract Map<String, Object>  checkHotelOrder(Map<String, Object> params);

    protected abstract Map<String, Object>  saveHotelOrder(Map<String, Object> params);

    protected abstract Map<String, Object>  submitHotelOrder(Map<String, Object> params);


    /**
     * Plain delegation: anything the hook writes into params is visible to the caller.
     */
    @Override
    public Map<String, Object>  getTripList(Map<String, Object> params) {
        return searchHotelList(params);
    }

    @Override
    public Map<String, Object>  getTripDetail(Map<String, Object> params) {
        return searchHotelDetail(params);
    }

    @Override
    public Map<String, Object>  checkTrip(Map<String, Object> params) {
        return checkHotelOrder(params);
    }

    @Override
    public Map<String, Object>  saveOrder(Map<String, Object> params) {
        return saveHotelOrder(params);
    }

    @Override
    public Map<String, Object>  submitOrder(Map<String, Object> params) {
        return submitHotelOrder(params);
    }

}

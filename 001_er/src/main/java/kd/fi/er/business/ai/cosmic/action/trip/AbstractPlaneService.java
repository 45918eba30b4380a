/*
 * Maps the five generic ITripFactory operations onto plane-named abstract hooks, so a flight
 * supplier handler implements only those hooks. Each public method passes the same params map
 * straight to its hook and returns the hook's map unchanged. No state is kept here, so call order
 * is up to the caller.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import java.util.Map;

public abstract class AbstractPlaneService implements ITripFactory {

    protected abstract Map<String, Object> searchPlaneList(Map<String, Object> params);

    protected abstract Map<String, Object> searchPlaneDetail(Map<String, Object> params);

    protected abstract Map<String, Object>  checkPlaneDetail(Map<String, Object> params);

    protected abstract Map<String, Object>  savePlaneOrder(Map<String, Object> params);

    protected abstract Map<String, Object>  submitPlaneOrder(Map<String, Object> params);


    /**
     * Plain delegation: anything the hook writes into params is visible to the caller.
     */
    @Override
    public Map<String, Object>  getTripList(Map<String, Object> params) {
        return searchPlaneList(params);
    }

    @Override
    public Map<String, Object>  getTripDetail(Map<String, Object> params) {
        return searchPlaneDetail(params);
    }

    @Override
    public Map<String, Object>  checkTrip(Map<String, Object> params) {
        return checkPlaneDetail(params);
    }

    @Override
    public Map<String, Object>  saveOrder(Map<String, Object> params) {
        return savePlaneOrder(params);
    }

    @Override
    public Map<String, Object>  submitOrder(Map<String, Object> params) {
        return submitPlaneOrder(params);
    }
}

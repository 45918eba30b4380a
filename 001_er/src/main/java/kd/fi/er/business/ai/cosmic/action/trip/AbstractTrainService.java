/*
 * Maps the five generic ITripFactory operations onto train-named abstract hooks, so a train
 * supplier handler implements only those hooks. Each public method passes the same params map
 * straight to its hook and returns the hook's map unchanged. No state is kept here, so call order
 * is up to the caller.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import java.util.Map;

public abstract class AbstractTrainService implements ITripFactory {

    protected abstract Map<String, Object>  searchTrainList(Map<String, Object> params);

    protected abstract Map<String, Object>  searchTrainDetail(Map<String, Object> params);

    protected abstract Map<String, Object>  checkTrainOrder(Map<String, Object> params);

    protected abstract Map<String, Object>  saveTrainOrder(Map<String, Object> params);

    protected abstract Map<String, Object>  submitTrainOrder(Map<String, Object> params);


    /**
     * Plain delegation: anything the hook writes into params is visible to the caller.
     */
    @Override
    public Map<String, Object> getTripList(Map<String, Object> params) {
        return searchTrainList(params);
    }

    @Override
    public Map<String, Object> getTripDetail(Map<String, Object> params) {
        return searchTrainDetail(params);
    }

    @Override
    public Map<String, Object> checkTrip(Map<String, Object> params) {
        return checkTrainOrder(params);
    }

    @Override
    public Map<String, Object> saveOrder(Map<String, Object> params) {
        return saveTrainOrder(params);
    }

    @Override
    public Map<String, Object> submitOrder(Map<String, Object> params) {
        return submitTrainOrder(params);
    }
}

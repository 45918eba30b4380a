package kd.fi.er.business.ai.cosmic.action.trip;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * Gathers trip lists for the product in operationType from the DIDI and FANJIA handlers into one
 * list and returns it as a JSON array string under "list". A handler's error ends the call with
 * only errorMsg. With no matching handler, "list" is "[]".
 */
public class TripListAction implements IGPTAction {

    private static Log logger = LogFactory.getLog(TripListAction.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {

        Map<String, String> returnParams = new HashMap<>();

        // Must be non-null, since createService switches on it.
        String operationType = params.get("operationType");


        List<Map<String, Object>> list = new ArrayList<>();

        for (Supplier supplier : Supplier.values()) {
            if (supplier.getValue().equals("DIDI")
                    || supplier.getValue().equals("FANJIA")) {
                ITripFactory service = TripServiceFactory.createService(supplier.getValue(), operationType);
                if (null != service) {
                    Map<String, Object> serviceParams = new HashMap<>();
                    serviceParams.putAll(params);

                    Map<String, Object> result = service.getTripList(serviceParams);

                    // A result without errorMsg whose info is not a List returns an empty map. Lists
                    // gathered from earlier suppliers are dropped.
                    if (result == null || (result.get("errorMsg") == null &&
                            !(result.get("info") instanceof List ))) {
                        logger.info(" TripListAction info 为空");
                        return returnParams;
                    }

                    // Unlike the other Trip*Action classes, any non-null errorMsg ends the call
                    // here, even a blank one.
                    if(result.get("errorMsg") != null){
                        returnParams.put("errorMsg", result.get("errorMsg").toString());
                        return returnParams;
                    }

                    // Entries from each handler are appended in Supplier enum order, without
                    // removing duplicates.
                    list.addAll((List) result.get("info"));
                }
            }

        }
        returnParams.put("list", JSON.toJSONString(list));
        return returnParams;
    }


}

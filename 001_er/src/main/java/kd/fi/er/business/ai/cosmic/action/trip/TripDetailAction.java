package kd.fi.er.business.ai.cosmic.action.trip;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Fetches trip details for the product in operationType from the DIDI and FANJIA handlers that
 * TripServiceFactory supplies, skipping pairs with no handler. A null result, a non-blank errorMsg
 * or a missing info ends the call with only errorMsg set. Otherwise info and roomList are copied
 * into the string map, and with no matching handler the map comes back empty.
 */
public class TripDetailAction implements IGPTAction {

    private static Log logger = LogFactory.getLog(TripDetailAction.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {

        Map<String, String> returnParams = new HashMap<>();

        // Must be non-null, since createService switches on it.
        String operationType = params.get("operationType");


        for (Supplier supplier : Supplier.values()) {
            if (supplier.getValue().equals("DIDI")
                    || supplier.getValue().equals("FANJIA")) {
                ITripFactory service = TripServiceFactory.createService(supplier.getValue(), operationType);

                if (null != service) {
                    // Each service gets a fresh copy, so whatever it writes into serviceParams
                    // never reaches params or the next service.
                    Map<String, Object> serviceParams = new HashMap<>();
                    serviceParams.putAll(params);
                    Map<String, Object> result = service.getTripDetail(serviceParams);

                    if (result == null) {
                        logger.error("\u67e5\u8be2\u8be6\u60c5\u5931\u8d25 result is null");
                        returnParams.put("errorMsg", "result is null");
                        return returnParams;
                    }

                    // A blank errorMsg counts as no error.
                    if(result.get("errorMsg") != null && StringUtils.isNotBlank(result.get("errorMsg").toString())){
                        logger.error("\u67e5\u8be2\u8be6\u60c5\u5931\u8d25 result:{}", result);
                        returnParams.put("errorMsg", result.get("errorMsg").toString());
                        return returnParams;
                    }
                    if (result.get("info") == null) {
                        logger.error("\u67e5\u8be2\u8be6\u60c5\u5931\u8d25 result:{}", result);
                        returnParams.put("errorMsg", "result is null");
                        return returnParams;
                    }
                    // Both values must be Strings or null for these casts; a missing roomList is
                    // stored as a null value rather than left out.
                    returnParams.put("info",  (String)result.get("info"));
                    returnParams.put("roomList", (String) result.get("roomList"));
                }

            }

        }

        return returnParams;
    }


}

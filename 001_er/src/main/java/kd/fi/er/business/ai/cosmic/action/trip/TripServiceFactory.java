package kd.fi.er.business.ai.cosmic.action.trip;

import kd.fi.er.business.ai.cosmic.action.trip.server.didi.DtripHotelHandler;
import kd.fi.er.business.ai.cosmic.action.trip.server.didi.DtripPlaneHandler;
import kd.fi.er.business.ai.cosmic.action.trip.server.fanjia.FJtripTrainHandler;

/**
 * Picks the supplier handler for a product type: hotel and plane are served only by DIDI, train
 * only by FANJIA, and every other pair gives null, which the Trip*Action callers skip. Each call
 * builds a new handler, so handlers hold no state between calls. productType must be non-null
 * because it drives a String switch.
 */
public class TripServiceFactory {

    /**
     * server 供应商 不为空
     * productType：产品类型 不为空
     */

    public static ITripFactory createService(String server, String productType) {
        ITripFactory service = null;
        switch (productType) {
            case "hotel": {
                service = createHotelService(server);
                break;
            }
            case "plane": {
                service = createPlaneService(server);
                break;
            }
            case "train": {
                service = createTranService(server);
                break;
            }
            default:
                break;
        }
        return service;
    }


    private static ITripFactory createHotelService(String server) {
        // A null server throws here from the String switch; the train branch uses equals and just
        // returns null.
        switch (server) {
            case "DIDI": {
                return new DtripHotelHandler();
            }
            default:
                return null;
        }
    }


    private static ITripFactory createPlaneService(String server) {
        switch (server) {
            case "DIDI": {
                return new DtripPlaneHandler();
            }
            default:
                return null;
        }
    }


    private static ITripFactory createTranService(String server) {
        if ("FANJIA".equals(server)) {
            return new FJtripTrainHandler();
        }
        return null;
    }
}

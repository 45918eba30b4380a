/*
 * Maps a mobile bill form identifier to the multi-account entry handler for that bill type,
 * creating a new handler on each call.
 */
package kd.fi.er.business.factory;

import kd.fi.er.business.handler.DailyAccountEntryMobHandler;
import kd.fi.er.business.handler.MultiAccountEntryHandler;
import kd.fi.er.business.handler.TripMultiAccountEntryMobHandler;
import kd.fi.er.business.handler.TripReqMultiAccountEntryMobHandler;

public class MultiAccFactory {
    public static MultiAccountEntryHandler getMultiAccHandler(String billForm) {
        MultiAccountEntryHandler handler = null;
        // Two trip reimbursement forms share one handler, as do the daily reimbursement and daily
        // loan forms; an unmatched form returns null, and a null billForm throws
        // NullPointerException from the String switch.
        switch (billForm) {
            case "er_tripreim_grid_mb":
            case "er_tripreimbursebill_mob":
                handler = new TripMultiAccountEntryMobHandler();
                break;
            case "er_dailyreimbursebill_mob":
            case "er_dailyloanbill_mob":
                handler = new DailyAccountEntryMobHandler();
                break;
            case "er_tripreqbill_mob":
                handler = new TripReqMultiAccountEntryMobHandler();
                break;
        }
        return handler;
    }
}

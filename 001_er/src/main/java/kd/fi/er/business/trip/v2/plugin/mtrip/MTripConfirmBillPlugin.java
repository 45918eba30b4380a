/*
 * Reads the "billnum" entry of the caller's "params" map and returns it as a one-item list or as a
 * bare string; an absent or non-string value yields an empty list or "".
 */
package kd.fi.er.business.trip.v2.plugin.mtrip;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.trip.exception.TripSyncLogParam;

public class MTripConfirmBillPlugin {
    /**
     * Expects map to hold a "params" map; the log parameter is accepted but never read or updated.
     */
    public List<String> getSettleSerialNos(Map<String,Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String,Object> params = (Map<String,Object>)map.get("params");
        Object billnumObj = params.get("billnum");
        if(billnumObj instanceof String){
            String billnum = (String)billnumObj;
            return Collections.singletonList(billnum);
        }
        return Collections.emptyList();
    }

    public String getBillnum(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String,Object> params = (Map<String,Object>)map.get("params");
        Object billnumObj = params.get("billnum");
        if(billnumObj instanceof String){
            return (String)billnumObj;
        }
        return "";
    }
}

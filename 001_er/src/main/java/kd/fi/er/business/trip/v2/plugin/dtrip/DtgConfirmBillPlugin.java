/*
 * Answers every call with constants and ignores its arguments: getProductTypeId yields 0 and
 * getBillNoList yields null.
 */
package kd.fi.er.business.trip.v2.plugin.dtrip;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.trip.exception.TripSyncLogParam;

public class DtgConfirmBillPlugin {


    /**
     * 产品类型Id
     *
     * @param map               map
     * @param tripSyncLogParam  日志
     * @return
     */
    public int getProductTypeId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return 0;
    }


    public List<String> getBillNoList() {
        return null;
    }
}

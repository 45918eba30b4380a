/*
 * Fallback processor with an empty provider key; its syncBill always throws
 * UnsupportedOperationException.
 */
package kd.fi.er.formplugin.trip.checking.processor;

import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;
import kd.fi.er.formplugin.trip.checking.sync.ICheckBillSyncProcessor;

public class DefaultCheckBillSyncProcessor implements ICheckBillSyncProcessor {

    @Override
    public String getProvider() {
        return "";
    }

    @Override
    public void syncBill(CheckBillSyncRequest request) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

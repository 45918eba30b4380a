/*
 * Contract for formulas that decide whether an entry exceeds its trip standard, with their trigger
 * fields and amount keys.
 */
package kd.fi.er.business.tripstd.v2;

import java.util.Set;

import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public interface ITripOverStdFormula {
    Set<String> getListenerFields();

    boolean overTripStd(DetailEntryDynamicObjectWrapper entry);
    String amountKey();
    String controlAmtKey();
}

/*
 * Decides whether one detail row is over its travel standard. It reads the amount from
 * orientryappamount and the limit from controlamt, and hands both to
 * TripOverStdFormula.overAmount. The flag is false, and this is the only one of the three overstd
 * formulas that passes false. The listener set matches the keys that overTripStd reads.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.overstd;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import kd.fi.er.business.tripstd.v2.ITripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 原币币制下的差旅标准超标计算
 */
public class OriCurrencyTripStdOverFormula implements ITripOverStdFormula {
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);
    public OriCurrencyTripStdOverFormula() {
        fields.add("orientryappamount");
        fields.add("controlamt");
    }

    @Override
    public Set<String> getListenerFields() {
        return fields;
    }

    @Override
    public boolean overTripStd(DetailEntryDynamicObjectWrapper entry) {
        BigDecimal oriAppAmount = (BigDecimal) entry.getValueSafe(amountKey());
        BigDecimal oricontrolamt = (BigDecimal) entry.getValueSafe(controlAmtKey());
        // Both values come from getValueSafe, so a key missing on the detail row can still be
        // filled from a parent or grandparent row.
        return TripOverStdFormula.overAmount(oriAppAmount, oricontrolamt, false);
    }

    @Override
    public String amountKey() {
        return "orientryappamount";
    }

    @Override
    public String controlAmtKey() {
        return "controlamt";
    }
}

/*
 * Decides whether one detail row is over its travel standard. It reads the amount from
 * entryappamountstd and the limit from controlamt, and passes both to
 * TripOverStdFormula.overAmount with the flag true. It shares the controlamt key with the other
 * formula that uses it but reads a different amount.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.overstd;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import kd.fi.er.business.tripstd.v2.ITripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 本位币币制下的差旅标准超标计算
 */
public class StandCurrencyTripStdOverFormula implements ITripOverStdFormula {
    /**
     * The set holds exactly the amountKey and controlAmtKey names, and the same instance is
     * returned to every caller.
     */
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);

    public StandCurrencyTripStdOverFormula() {
        fields.add("entryappamountstd");
        fields.add("controlamt");
    }

    @Override
    public Set<String> getListenerFields() {
        return fields;
    }

    @Override
    public boolean overTripStd(DetailEntryDynamicObjectWrapper entry) {
        BigDecimal entryappamountstd = (BigDecimal) entry.getValueSafe(amountKey());
        BigDecimal controlamt = (BigDecimal) entry.getValueSafe(controlAmtKey());
        return TripOverStdFormula.overAmount(entryappamountstd, controlamt, true);
    }

    @Override
    public String amountKey() {
        return "entryappamountstd";
    }

    @Override
    public String controlAmtKey() {
        return "controlamt";
    }
}

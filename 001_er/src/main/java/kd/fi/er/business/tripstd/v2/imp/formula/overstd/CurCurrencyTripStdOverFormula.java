/*
 * Decides whether one expense detail row is over its travel standard. It reads the amount from
 * entryappamount and the limit from curcontrolamt, then passes both to
 * TripOverStdFormula.overAmount with the flag true. getListenerFields holds exactly the two keys
 * that overTripStd reads.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.overstd;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import kd.fi.er.business.tripstd.v2.ITripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 申请原币币制下的差旅标准超标计算
 */
public class CurCurrencyTripStdOverFormula implements ITripOverStdFormula {
    /**
     * Filled once in the constructor, and the same mutable set is returned on every call, so a
     * change made by a caller stays for later calls.
     */
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);
    public CurCurrencyTripStdOverFormula() {
        fields.add("entryappamount");
        fields.add("curcontrolamt");
    }

    @Override
    public Set<String> getListenerFields() {
        return fields;
    }

    @Override
    public boolean overTripStd(DetailEntryDynamicObjectWrapper entry) {
        // getValueSafe may take either value from a parent or grandparent row, and gives null when
        // no level has it.
        BigDecimal curAppamount = (BigDecimal) entry.getValueSafe(amountKey());
        BigDecimal controlamt = (BigDecimal) entry.getValueSafe(controlAmtKey());
        return TripOverStdFormula.overAmount(curAppamount, controlamt, true);
    }

    @Override
    public String amountKey() {
        return "entryappamount";
    }

    @Override
    public String controlAmtKey() {
        return "curcontrolamt";
    }
}

/*
 * Provides the amount comparison used to flag over-standard entries and picks one of three shared
 * currency formulas by the TravelCurrencyControl setting.
 */
package kd.fi.er.business.tripstd.v2;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import kd.fi.er.business.tripstd.v2.imp.formula.overstd.CurCurrencyTripStdOverFormula;
import kd.fi.er.business.tripstd.v2.imp.formula.overstd.OriCurrencyTripStdOverFormula;
import kd.fi.er.business.tripstd.v2.imp.formula.overstd.StandCurrencyTripStdOverFormula;
import kd.fi.er.business.utils.ErStdConfig;

public class TripOverStdFormula {
    /**
     * An amount is over only when amt is strictly greater than controlAmt, and a null on either
     * side is never over. With a positive control amount and includeDiff, the excess must also
     * exceed the configured difference range: if that range were 1, amt 100.5 against 100 is not
     * over while 101.5 is. A zero or negative control amount ignores includeDiff.
     */
    public static boolean overAmount(BigDecimal amt, BigDecimal controlAmt, boolean includeDiff) {
        if (amt == null || controlAmt == null) {
            return false;
        }
        boolean isOver = amt.compareTo(controlAmt) > 0;
        if (controlAmt.compareTo(BigDecimal.ZERO) > 0) {
            if (includeDiff) {
                // 差额超出允许的误差范围才算超标
                return isOver && (amt.subtract(controlAmt).compareTo(ErStdConfig.getAccentryDiffRange()) > 0);
            }
            return isOver;
        } else {
            return isOver;
        }
    }

    /**
     * Setting "2" selects the current-currency formula, "3" the standard-currency one, and
     * anything else, null included, the original-currency one.
     */
    public static ITripOverStdFormula getInstance() {
        Object travelCurrencyControl = ErStdConfig.get("TravelCurrencyControl");
        if ("2".equals(travelCurrencyControl)) {
            return curFormula;
        } else if ("3".equals(travelCurrencyControl)) {
            return standFormula;
        } else {
            return oriFormula;
        }
    }

    public static ITripOverStdFormula oriFormula = new OriCurrencyTripStdOverFormula();
    public static ITripOverStdFormula standFormula = new StandCurrencyTripStdOverFormula();
    public static ITripOverStdFormula curFormula = new CurCurrencyTripStdOverFormula();

    public static Set<String> getCalcExprField() {
        Set<String> exprFields = Sets.newHashSetWithExpectedSize(8);
        exprFields.addAll(oriFormula.getListenerFields());
        exprFields.addAll(standFormula.getListenerFields());
        exprFields.addAll(curFormula.getListenerFields());

        return exprFields;
    }

}

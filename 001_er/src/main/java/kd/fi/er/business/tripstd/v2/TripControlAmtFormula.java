/*
 * Holds shared day-based and mile-based control-amount formula instances and merges their trigger
 * fields, so callers can listen for every field that either formula depends on.
 */
package kd.fi.er.business.tripstd.v2;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.fi.er.business.tripstd.v2.imp.formula.controlamt.DaysControlAmtFormula;
import kd.fi.er.business.tripstd.v2.imp.formula.controlamt.MilesControlAmtFormula;

public class TripControlAmtFormula {

    public static ITripControlAmtFormula byDays = new DaysControlAmtFormula();
    public static ITripControlAmtFormula byMiles = new MilesControlAmtFormula();

    /**
     * Builds a new set on each call; a field used by both formulas appears once.
     */
    public static Set<String> getCalcExprField() {
        Set<String> exprFields = Sets.newHashSetWithExpectedSize(8);
        exprFields.addAll(byDays.getListenerFields());
        exprFields.addAll(byMiles.getListenerFields());
        return exprFields;
    }

}

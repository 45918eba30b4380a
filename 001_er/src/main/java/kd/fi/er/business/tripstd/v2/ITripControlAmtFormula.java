/*
 * Contract for formulas that compute a detail entry's control amount from matched trip standards
 * and name the fields that trigger recalculation.
 */
package kd.fi.er.business.tripstd.v2;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public interface ITripControlAmtFormula {
    Set<String> getListenerFields();

    BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry, Collection<DynamicObject> tripstands);
}

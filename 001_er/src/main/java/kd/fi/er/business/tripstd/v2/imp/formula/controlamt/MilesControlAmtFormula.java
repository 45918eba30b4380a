/*
 * Computes a distance-based control amount: the highest standardamount among the matched standards
 * times the entry's distance.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.controlamt;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.v2.ITripControlAmtFormula;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public class MilesControlAmtFormula implements ITripControlAmtFormula {
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);

    public MilesControlAmtFormula() {
        fields.add("accstandjson");
        fields.add("distance");
    }

    @Override
    public Set<String> getListenerFields() {
        // Returns the field set itself, not a copy.
        return fields;
    }

    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry, Collection<DynamicObject> tripStandInfos) {
        //标准金额*公里数="费用标准总金额"
        //取标准金额最高的标准
        BigDecimal controlAmt = BigDecimal.ZERO;
        // An empty collection or a null distance leaves the amount at zero. Example: 120 km
        // against standards of 0.6 and 0.8 per km gives 120×0.8=96.
        Optional<DynamicObject> optional = tripStandInfos.stream().max(Comparator.comparing(v -> v.getBigDecimal("standardamount")));
        if (optional.isPresent()) {
            BigDecimal distance = (BigDecimal) entry.getValueSafe("distance");
            if (distance != null) {
                controlAmt = distance.multiply(optional.get().getBigDecimal("standardamount"));
            }
        }
        return controlAmt;
    }
}

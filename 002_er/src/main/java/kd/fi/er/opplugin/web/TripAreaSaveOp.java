/*
 * Saves trip area records: it loads only the start and end month and day fields, registers the
 * area save validator, and before the transaction rebuilds the multi-select city field from the
 * cities chosen on the entry rows.
 */
package kd.fi.er.opplugin.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.validator.TripAreaSaveValidator;

public class TripAreaSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        final List<String> fieldList = new ArrayList<>();
        fieldList.add("startmonth");
        fieldList.add("startday");
        fieldList.add("endmonth");
        fieldList.add("endday");
        // setFieldKeys replaces the field list with these four keys.
        e.setFieldKeys(fieldList);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TripAreaSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for(DynamicObject bill : e.getDataEntities()){
            // 分录中的城市汇总到多选城市字段
            Set<Long> seatIds = (Set) bill.getDynamicObjectCollection("entryentity").stream().filter(o -> o.get("city") != null).map(x -> ErCommonUtils.getPk(x.get("city"))).collect(Collectors.toSet());
            // When no row has a city, citysf7 keeps its previous content.
            if (seatIds.size() > 0) {
                DynamicObjectCollection collection = bill.getDynamicObjectCollection("citysf7");
                // The field is cleared and refilled, so it ends up holding exactly the distinct
                // entry cities, in set iteration order.
                collection.clear();
                for(Long c : seatIds){
                    DynamicObject mulseatgrade = collection.addNew();
                    mulseatgrade.set("fbasedataid_id", c);
                }
            }
        }
    }
}

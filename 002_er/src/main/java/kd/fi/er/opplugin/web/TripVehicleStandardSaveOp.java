/*
 * Saves vehicle trip standards. It requests every field of the bill and adds
 * MultiTripStandardSaveValidator. Before the transaction, it rebuilds each bill's seats
 * multi-select from the seats chosen on the entry rows.
 */
package kd.fi.er.opplugin.web;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;

public class TripVehicleStandardSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MultiTripStandardSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dos = e.getDataEntities();
        for (DynamicObject bill : dos) {
            // Collects the distinct primary keys of non-null entry seats; e.g. rows with seats 1,
            // 1 and none give {1}.
            Set<Long> seatIds =  bill.getDynamicObjectCollection("entry").stream().filter(o -> o.get("seat")!=null).map(x -> ErCommonUtils.getPk(x.get("seat"))).collect(Collectors.toSet());
            // When no entry has a seat, the existing seats collection stays as it was rather than
            // being cleared.
            if (seatIds.size() > 0){
                DynamicObjectCollection collection = bill.getDynamicObjectCollection("seats");
                // Clearing first drops seats no longer chosen on any entry; each id then gets one
                // new row pointing at that base data by id.
                collection.clear();
                for (Object c : seatIds){
                        DynamicObject mulseatgrade = collection.addNew();
                        mulseatgrade.set("fbasedataid_id", c);
                }
            }
        }
    }
}

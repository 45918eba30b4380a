package kd.fi.er.business.ai.cosmic.action.tripreq;

import java.util.Arrays;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

/**
 * The fields of the trip request bill that the AI actions look at by their kind (host metadata that is not here).
 */
final class TripReqBillTypes {

    private TripReqBillTypes() {
    }

    static void declare() {
        EntityMetadataCache.clear();
        MainEntityType bill = EntityMetadataCache.getDataEntityType("er_tripreqbill");
        bill.addProperty(new TextProp("description"));
        bill.addProperty(basedata("triptype", "er_triptype"));
        EntryType trip = new EntryType("tripentry");
        trip.addProperty(basedata("from", "bd_admindivision"));
        trip.addProperty(basedata("to", "bd_admindivision"));
        trip.addProperty(new DateTimeProp("startdate"));
        trip.addProperty(new DateTimeProp("enddate"));
        ComboProp vehicle = new ComboProp("vehicle");
        vehicle.setComboItems(Arrays.asList(new ValueMapItem(null, "1", new LocaleString("飞机")),
                new ValueMapItem(null, "2", new LocaleString("火车"))));
        vehicle.setDefValue("1");
        trip.addProperty(vehicle);
        bill.addProperty(new EntryProp("tripentry", trip));
    }

    private static BasedataProp basedata(String name, String baseEntity) {
        BasedataProp p = new BasedataProp();
        p.setName(name);
        p.setBaseEntityId(baseEntity);
        return p;
    }
}

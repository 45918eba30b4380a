package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

public class TripStandGlobalQueryPersonalTest {

    @Before
    public void fresh() {
        MemoryStore.clear();
        EntityMetadataCache.clear();
    }

    /** A user whose company is not found sees no trip standard in either list, rather than all of them. */
    @Test
    public void userWithoutCompanySeesNoStandard() {
        DynamicObject standard = MemoryStore.newEntity("er_trip_standard");
        standard.set("enable", "1");
        MemoryStore.save(standard);

        FormView view = new FormView(new FormShowParameter(), new FormDataModel("er_tripstandglobalquery"));
        view.setControlType("accstandbilllist", BillList.class);
        view.setControlType("vehiclestandbillist", BillList.class);
        view.addPlugin(new TripStandGlobalQueryPersonal());
        view.open(false);

        for (String list : new String[]{"accstandbilllist", "vehiclestandbillist"}) {
            List<SetFilterListener> listeners = ((BillList) view.getControl(list)).getListeners(SetFilterListener.class);
            assertFalse(list, listeners.isEmpty());
            SetFilterEvent event = new SetFilterEvent(view.getControl(list), new ArrayList<>());
            listeners.get(0).setFilter(event);
            assertEquals(1, event.getQFilters().size());
            assertFalse(MemoryStore.matches(MemoryStore.get("er_trip_standard", standard.getPkValue()),
                    event.getQFilters().toArray(new QFilter[0])));
        }
    }
}

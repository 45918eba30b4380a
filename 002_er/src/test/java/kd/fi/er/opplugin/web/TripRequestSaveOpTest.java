package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class TripRequestSaveOpTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    @Test
    public void saveFillsRouteSummaryAndTheCompanysReimburseType() {
        ErCommonUtils.saveEMParameter(10L, "tripreimbursetype", "list");
        DynamicObject bill = Ops.entity("er_tripreqbill", 1L);
        bill.set("billno", "T1");
        bill.set("origin", "1");
        bill.set("company", Ops.stored("bos_org", 10L, "name", "C"));
        DynamicObject first = bill.getDynamicObjectCollection("tripentry").addNew();
        first.set("from", Ops.stored("bd_admindivision", 1L, "name", "Shenzhen"));
        first.set("to", Ops.stored("bd_admindivision", 2L, "name", "Beijing"));
        first.set("vehicle", "1");
        DynamicObject second = bill.getDynamicObjectCollection("tripentry").addNew();
        second.set("from", MemoryStore.get("bd_admindivision", 2L));
        second.set("to", MemoryStore.get("bd_admindivision", 1L));

        OperationResult result = Ops.operate(TripRequestSaveOp.class, "er_tripreqbill", "save", "save", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        DynamicObject stored = MemoryStore.get("er_tripreqbill", 1L);
        assertEquals("list", stored.getString("tripreimbursetype"));
        // a round trip reports the last row's departure as the destination
        assertEquals("Shenzhen", stored.getString("rfrom"));
        assertEquals("Beijing", stored.getString("rto"));
    }
}

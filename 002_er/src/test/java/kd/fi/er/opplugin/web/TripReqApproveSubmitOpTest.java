package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MQFactory;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class TripReqApproveSubmitOpTest {

    private static final String QUEUE = "fi.er.tripreqbill.audit.synctoyzj";

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void submitMarksTripsApprovedAndSyncsWhenTheCompanyAsks() {
        ErCommonUtils.saveEMParameter(10L, "tripreqbillsyncyzj", "1");
        int before = MQFactory.get().getPublished("fi", QUEUE).size();
        DynamicObject bill = Ops.entity("er_tripreqbill", 1L);
        bill.set("billno", "T1");
        bill.set("isloan", false);
        bill.set("company", Ops.stored("bos_org", 10L));
        bill.getDynamicObjectCollection("tripentry").addNew().set("tripentrystatus", "A");
        OperationResult result = Ops.operate(TripReqApproveSubmitOp.class, "er_tripreqbill", "submit", "submit", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        DynamicObject stored = MemoryStore.get("er_tripreqbill", 1L);
        assertEquals("E", stored.getDynamicObjectCollection("tripentry").get(0).getString("tripentrystatus"));
        List<Object> published = MQFactory.get().getPublished("fi", QUEUE);
        assertEquals(before + 1, published.size());
        assertEquals("T1", ((Map<String, Object>) published.get(published.size() - 1)).get("billNo"));
    }
}

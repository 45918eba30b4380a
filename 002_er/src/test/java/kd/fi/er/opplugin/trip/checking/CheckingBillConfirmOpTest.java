package kd.fi.er.opplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.business.trip.checkingbillconfirm.CheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.factory.CheckingBillConfirmProcessorFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.testsupport.Ops;

public class CheckingBillConfirmOpTest {

    private CheckingBillConfirmProcessor original;

    /** The supplier's side: confirms M1 and refuses M2 (no supplier server here). */
    private static final class Supplier implements CheckingBillConfirmProcessor {
        @Override
        public void buildConfirmedBodyParam(Map<String, Object> paramsMap, JSONArray bodyArray, Map<String, String> failInfoMap) {
            bodyArray.add(paramsMap.get("billNum"));
        }

        @Override
        public void process(JSONArray bodyArray, Map<String, String> resultMap, List<TripSyncLogParam> syncLogParams) {
            for (Object billNum : bodyArray) {
                resultMap.put((String) billNum, "M1".equals(billNum) ? "success" : "余额不足");
            }
        }
    }

    @Before
    public void setUp() {
        Ops.reset();
        original = CheckingBillConfirmProcessorFactory.getProcessor("MEIYA");
        CheckingBillConfirmProcessorFactory.registerProcessor("MEIYA", new Supplier());
    }

    @After
    public void tearDown() {
        CheckingBillConfirmProcessorFactory.registerProcessor("MEIYA", original);
    }

    @Test
    public void confirmedBillsTurnConfirmedAndRefusedOnesCarryTheSuppliersReason() {
        Ops.stored("er_checkingbill", 1L, "billnum", "M1", "server", "MEIYA", "billstatusname", "1");
        Ops.stored("er_checkingbill", 2L, "billnum", "M2", "server", "MEIYA", "billstatusname", "1");
        Ops.stored("er_checkingbill", 3L, "billnum", "M3", "server", "MEIYA", "billstatusname", "1");
        OperationResult result = Ops.operate(CheckingBillConfirmOp.class, "er_checkingbill", "confirm", "donothing",
                MemoryStore.get("er_checkingbill", 1L), MemoryStore.get("er_checkingbill", 2L));
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("余额不足"), Ops.messages(result));
        assertEquals("3", MemoryStore.get("er_checkingbill", 1L).getString("billstatusname"));
        assertEquals("1", MemoryStore.get("er_checkingbill", 2L).getString("billstatusname"));
        assertEquals("1", MemoryStore.get("er_checkingbill", 3L).getString("billstatusname"));
    }
}

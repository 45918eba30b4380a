/*
 * Stores two logs of config 7, then saves the config through TripReimAutoCreateConfigOp with a
 * push time of 3. Log 91 is pending (issuccess '0'), and log 92 is done ('1') with a push time
 * already set. Only the pending log may be rescheduled.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripReimAutoCreateConfigOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void savingAConfigReschedulesItsPendingLogs() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Both logs end their trip at 2024-03-10 15:30 with a push-time setting of 1; issuccess is
        // stored as a char.
        Ops.stored("er_autocreate_reim_log", 91L, "autocreateconfig", 7L, "issuccess", '0', "pushtimeconfig", 1,
                "renddate", f.parse("2024-03-10 15:30"));
        Ops.stored("er_autocreate_reim_log", 92L, "autocreateconfig", 7L, "issuccess", '1', "pushtimeconfig", 1,
                "renddate", f.parse("2024-03-10 15:30"), "pushtime", f.parse("2024-03-11 00:00"));
        DynamicObject config = Ops.entity("er_tripreim_autocreate", 7L);
        config.set("pushtime", 3);

        OperationResult result = Ops.operate(TripReimAutoCreateConfigOp.class, "er_tripreim_autocreate", "save", "save", config);
        assertTrue(result.isSuccess());
        // 2024-03-10 plus 3 days is 03-13, and the time of day drops to 00:00. The log's setting
        // also takes the new value 3.
        assertEquals(f.parse("2024-03-13 00:00"), MemoryStore.get("er_autocreate_reim_log", 91L).getDate("pushtime"));
        assertEquals(3, MemoryStore.get("er_autocreate_reim_log", 91L).getInt("pushtimeconfig"));
        // Log 92 keeps 03-11 00:00, one day after its end date, matching its old setting of 1.
        assertEquals(f.parse("2024-03-11 00:00"), MemoryStore.get("er_autocreate_reim_log", 92L).getDate("pushtime"));
    }
}

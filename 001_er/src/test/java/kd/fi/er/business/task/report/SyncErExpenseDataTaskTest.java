package kd.fi.er.business.task.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.runner.Runner;

/**
 * With a recorded last sync time the task starts an incremental sync of each reimbursement bill type, in the
 * background: each type ends finished ("B", every slice counted) with an incremental sync record ("0").
 */
public class SyncErExpenseDataTaskTest {

    @Test
    public void eachBillTypeSyncsFromTheEarliestLastSyncTime() throws InterruptedException {
        JSONObject input = JSON.parseObject("{'kind':'task','params':{},'store':{'er_expensedata_sync_time':["
                + "{'id':1,'billtype':'er_dailyreimbursebill','billstatus':'B','lastsynctime':'2024-05-01 08:00','syncing':10,'total':10},"
                + "{'id':2,'billtype':'er_tripreimbursebill','billstatus':'B','lastsynctime':'2024-04-01 08:00','syncing':10,'total':10}]}}");

        JSONObject out = Runner.run(SyncErExpenseDataTask.class.getName(), input);
        assertNull(out.toJSONString(), out.get("error"));

        // the syncs run on the thread service; wait for their records
        DynamicObjectCollection records = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            records = QueryServiceHelper.query("er_expensedata_syncrecord", "billtype,syncrange,count,message", new QFilter[0]);
            if (records.size() >= 3) {
                break;
            }
        }
        assertEquals(3, records.size());
        for (DynamicObject r : records) {
            assertEquals(r.getString("billtype"), "0", r.getString("syncrange"));
            assertNull(r.getString("message"), r.getString("message"));
        }
        DynamicObject trip = QueryServiceHelper.queryOne("er_expensedata_sync_time", "billstatus,syncing,total,lastsynctime",
                new QFilter[] {new QFilter("billtype", "=", "er_tripreimbursebill")});
        assertEquals("B", trip.getString("billstatus"));
        assertEquals(10, trip.getInt("syncing"));
        // the run's own time is the new last sync time
        Date last = trip.getDate("lastsynctime");
        assertEquals(true, last.getTime() > System.currentTimeMillis() - 60000);
        DynamicObject publicType = QueryServiceHelper.queryOne("er_expensedata_sync_time", "billstatus",
                new QFilter[] {new QFilter("billtype", "=", "er_publicreimbursebill")});
        assertEquals("B", publicType.getString("billstatus"));
    }
}

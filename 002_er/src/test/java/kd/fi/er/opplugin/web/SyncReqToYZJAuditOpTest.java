/*
 * Audits trip requests 1 and 2 through the stub Runner and inspects the records added to the sync
 * tables. Request T1 already has a done PASS record for datano T1-U1, so its audit first queues a
 * DELETE for it and then new PASS records. Request T2 has no earlier record.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class SyncReqToYZJAuditOpTest {

    /**
     * Audit queues each bill's trips and travelers; a bill synced before first gets its last synced records queued
     * again for deletion.
     */
    @Test
    public void auditQueuesTheTripsAndTheirTravelersAndCancelsTheLastSync() {
        // The store holds a schedule record with status true, user 5 with open id o1, division 2
        // named Beijing, and the earlier T1 record with entry id 7. Each request has one trip to
        // division 2 with user 5 as traveler.
        JSONObject out = Runner.run(SyncReqToYZJAuditOp.class.getName(), JSON.parseObject("{store:{sch_schedule:[{id:'3IGQX4KNN==G', status:true}],"
                + " bos_user:[{id:5, number:'U1', useropenid:'o1'}], bd_admindivision:[{id:2, name:'Beijing', number:'BJ'}],"
                + " er_syntripreq:[{id:801, billno:'T1', datano:'T1-U1', travelerid:'o1', optype:'PASS', synstate:'done', createtime:'2026-11-20 10:00', entryid:'7'}],"
                + " er_tripreqbill:[{id:1, billno:'T1', tripentry:[{startdate:'2026-12-01', enddate:'2026-12-03', to:{'@ref':'bd_admindivision',id:2},"
                + " travelers:[{fbasedataid:{'@ref':'bos_user',id:5}}]}]}, {id:2, billno:'T2', tripentry:[{startdate:'2026-12-10', enddate:'2026-12-11',"
                + " to:{'@ref':'bd_admindivision',id:2}, travelers:[{fbasedataid:{'@ref':'bos_user',id:5}}]}]}]},"
                + " operation:{entity:'er_tripreqbill', key:'audit', type:'audit', bills:[1,2]}}"));
        // One trip record is added per trip, two in all; the city name is taken from the
        // destination division.
        JSONArray trips = out.getJSONObject("storeChanges").getJSONObject("er_syntripentry").getJSONArray("added");
        assertEquals(2, trips.size());
        assertEquals("Beijing", trips.getJSONObject(0).getString("cityname"));
        List<String> queued = new ArrayList<>();
        for (Object o : out.getJSONObject("storeChanges").getJSONObject("er_syntripreq").getJSONArray("added")) {
            JSONObject r = (JSONObject) o;
            // Each queued record is flattened to "optype datano travelerid entryid", so order and
            // content compare as plain strings.
            queued.add(r.getString("optype") + " " + r.getString("datano") + " " + r.getString("travelerid") + " " + r.getString("entryid"));
        }
        assertEquals(String.valueOf(queued), 3, queued.size());
        // The DELETE copies the old record's datano, traveler and entry id 7.
        assertEquals("DELETE T1-U1 o1 7", queued.get(0));
        // The new PASS records carry the ids of the trip records just added; datano joins the bill
        // number and the user number.
        assertEquals("PASS T1-U1 o1 " + trips.getJSONObject(0).getString("id"), queued.get(1));
        assertEquals("PASS T2-U1 o1 " + trips.getJSONObject(1).getString("id"), queued.get(2));
    }
}

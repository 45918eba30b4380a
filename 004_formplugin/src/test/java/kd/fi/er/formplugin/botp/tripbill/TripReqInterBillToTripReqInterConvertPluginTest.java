/*
 * Runs the international trip request change conversion through Runner, with the current user as
 * applier of only one of two requests, and checks which request is converted and how the other is
 * reported.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import com.alibaba.fastjson.JSON;

public class TripReqInterBillToTripReqInterConvertPluginTest {

    /** Only the applier (or a traveller or owner) may change a trip: another user's request is filtered out, saying why. */
    @Test
    public void otherUsersRequestIsNotChanged() {
        // Current user 2 applied for I1 and user 3 applied for I2, so only I1 may be changed.
        JSONObject out = Runner.run(TripReqInterBillToTripReqInterConvertPlugin.class.getName(), JSON.parseObject("{user:{id:2},"
                + " store:{bos_user:[{id:2},{id:3}], er_tripreqbill_inter:[{id:1,billno:'I1',applier:{'@ref':'bos_user',id:2}},"
                + "{id:2,billno:'I2',applier:{'@ref':'bos_user',id:3}}]},"
                + " convert:{source:'er_tripreqbill_inter', target:'er_tripreqbill_inter', bills:[1,2], fields:{billno:'billno'}}}"));
        JSONObject returned = out.getJSONObject("returned");
        JSONArray targets = returned.getJSONArray("targets");
        // Filtering out I2 leaves one target.
        assertEquals(1, targets.size());
        assertEquals("I1", targets.getJSONObject(0).getString("billno"));
        // The rejected bill is reported as a source filter that excludes its id 2, together with
        // the reason text checked next.
        assertEquals("[\"id not in (2)\"]", returned.getJSONArray("sourceFilters").toJSONString());
        assertEquals("仅当前单据的申请人或出差人或干系人允许变更行程。", returned.getString("filterDescription"));
    }
}

/*
 * Asks the metadata action to describe the trip request entity, and checks the keys it gives
 * header fields, base data fields and trip entry fields.
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class CosmicGetMetadataFieldActionTest {

    /** The trip request's declared header fields and its trip entry are described, base data by their names. */
    @Test
    public void describesHeaderFieldsAndOneEntryLevelWithBasedataNames() {
        // No store is given; the description comes from the entity's metadata alone.
        JSONObject out = Runner.run(CosmicGetMetadataFieldAction.class.getName(),
                JSON.parseObject("{action:'getMetadataFieldAction', params:{entity:'er_tripreqbill'}}"));

        // billEntity is returned as JSON text and is parsed here.
        JSONObject entity = JSON.parseObject(out.getJSONObject("returned").getString("billEntity"));
        assertEquals("er_tripreqbill", entity.getString("key"));
        String fields = entity.getJSONArray("fields").toJSONString();
        assertTrue(fields, fields.contains("{\"name\":\"description\",\"key\":\"description\"}"));
        // A base data field keeps its own key as its name, but its key gets the ".name" suffix so
        // that the display name is read.
        assertTrue(fields, fields.contains("{\"name\":\"triptype\",\"key\":\"triptype.name\"}"));
        JSONObject entry = entity.getJSONArray("entrys").getJSONObject(0);
        assertEquals("tripentry", entry.getString("key"));
        // Entry field keys are prefixed with the entry key. This test depends on the positions:
        // from at 0 and startdate at 2.
        assertEquals("tripentry.from.name", entry.getJSONArray("entryFields").getJSONObject(0).getString("key"));
        assertEquals("tripentry.startdate", entry.getJSONArray("entryFields").getJSONObject(2).getString("key"));
    }
}

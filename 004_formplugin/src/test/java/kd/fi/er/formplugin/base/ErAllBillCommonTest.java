/*
 * Checks that ErAllBillCommon writes an er_datalog row when a reimbursement bill is saved.
 */
package kd.fi.er.formplugin.base;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ErAllBillCommonTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Saving a reimbursement bill writes one data log row of the bill as it was before the operation. */
    @Test
    public void saveLogsTheBillBeforeTheOperation() {
        // The bill holds only its number D1, and a save operation is fired on it.
        JSONObject out = ScreenRun.run(ErAllBillCommon.class, "{bill:{entity:'er_dailyreimbursebill', values:{billno:'D1'}},"
                + "events:[{type:'operation', key:'save'}]}");
        // These are the rows the run added to the er_datalog store; one save must add exactly one.
        JSONArray logs = out.getJSONObject("storeChanges").getJSONObject("er_datalog").getJSONArray("added");
        assertEquals(1, logs.size());
        assertEquals("D1", logs.getJSONObject(0).getString("billno"));
        assertEquals("save", logs.getJSONObject(0).getString("opname"));
        // The description names the beforeDoOperation stage, which is the stage in which the row
        // is written.
        assertEquals("form plugin in beforeDoOperation", logs.getJSONObject(0).getString("opdesc"));
    }
}

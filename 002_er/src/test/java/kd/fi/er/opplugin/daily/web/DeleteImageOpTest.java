/*
 * Deletes two of three stored bills through the stub runner and checks the store changes. Only the
 * mapping rows of the deleted bills, 7 and 8, are removed, and bill 3 keeps both its row and its
 * image mapping.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class DeleteImageOpTest {

    /** Deleting bills deletes their images: the bills are no longer mapped to them. */
    @Test
    public void deletingBillsDeletesTheirImages() {
        JSONObject out = Runner.run(DeleteImageOp.class.getName(), JSON.parseObject("{user:{id:1,name:'zs'}, store:{"
                + " er_dailyreimbursebill:[{id:1,billno:'R1',imageno:'IMG-1'},{id:2,billno:'R2',imageno:'IMG-2'},{id:3,billno:'R3',imageno:'IMG-3'}],"
                + " task_billimagemap:[{id:7,billid:'1',imagenumber:'IMG-1'},{id:8,billid:'2',imagenumber:'IMG-2'},{id:9,billid:'3',imagenumber:'IMG-3'}]},"
                + " operation:{entity:'er_dailyreimbursebill', key:'delete', type:'delete', bills:[1,2]}}"));
        assertTrue(out.toJSONString(), out.getJSONObject("operationResult").getBooleanValue("success"));
        JSONObject changes = out.getJSONObject("storeChanges");
        // Mapping rows are matched by billid, stored as a string, so rows 7 and 8 go and row 9
        // stays.
        assertEquals("[\"7\",\"8\"]", changes.getJSONObject("task_billimagemap").getJSONArray("removed").toJSONString());
        assertEquals(2, changes.getJSONObject("er_dailyreimbursebill").getJSONArray("removed").size());
    }
}

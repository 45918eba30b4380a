/*
 * Tests the list actions that change project owners on er_applyprojectbill. A batch operation
 * opens a user picker whose closeCallBack carries the action id, and the users it returns are
 * written to each selected bill. The store changes and operation logs in the output are then
 * checked. The first test reads its scenario from a file; the second loads the same input and
 * swaps in two selected bills and an add-owners event sequence.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ProjectOwerListPluginTest {

    /** The users picked for "change owners" replace the owners of the one selected project bill, and the change is logged. */
    @Test
    public void pickedUsersBecomeTheSelectedBillsOwners() {
        JSONObject out = ScreenRun.runFile(ProjectOwerListPlugin.class);
        // The picker's closeCallBack is projectower, the action id under which its picked users
        // come back.
        assertEquals("projectower", ScreenRun.opened(out).getJSONObject(0).getString("closeCallBack"));
        JSONObject changed = out.getJSONObject("storeChanges").getJSONObject("er_applyprojectbill").getJSONArray("changed").getJSONObject(0);
        assertEquals(5L, changed.getLongValue("id"));
        // fields.projectower.new holds the owner rows after the change, where users 101 and 102
        // replace the earlier owners.
        JSONArray owners = changed.getJSONObject("fields").getJSONObject("projectower").getJSONArray("new");
        assertEquals(2, owners.size());
        assertEquals(101L, owners.getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
        assertEquals(102L, owners.getJSONObject(1).getJSONObject("fbasedataid").getLongValue("id"));
        JSONObject log = out.getJSONArray("logs").getJSONObject(0);
        assertEquals("AP-001", log.getString("keyWord"));
        // The log names the changed bill by its billno and lists the new owners' names in pick
        // order.
        assertEquals("编号AP-001，变更干系人成功,变更后的人员姓名为[Li, Wang]", log.getString("opDescription"));
    }

    /** The users picked for "add owners" join the owners of both selected bills, each once, and one log names both bills. */
    @Test
    public void pickedUsersJoinTheOwnersOfEachSelectedBill() {
        JSONObject in = ScreenRun.input(ProjectOwerListPlugin.class);
        // Bills 5 and 6 are selected, so the added users must reach both.
        in.getJSONObject("bill").put("selected", JSON.parseArray("[5,6]"));
        // The operation runs as donothing, then the closed callback returns users 100 and 101
        // under the same action id, batchaddprojectower.
        in.put("events", JSON.parseArray("[{type:'operation',key:'batchaddprojectower',operationType:'donothing'},"
                + "{type:'closedCallBack',actionId:'batchaddprojectower',returnData:[{primaryKeyValue:100},{primaryKeyValue:101}]}]"));
        JSONObject out = ScreenRun.run(ProjectOwerListPlugin.class, in.toJSONString());
        JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_applyprojectbill").getJSONArray("changed");
        assertEquals(2, changed.size());
        for (int i = 0; i < 2; i++) {
            JSONArray owners = changed.getJSONObject(i).getJSONObject("fields").getJSONObject("projectower").getJSONArray("new");
            assertEquals(2, owners.size());
            // Each bill ends with exactly two owners and user 101 second, which fits each picked
            // user appearing only once per bill.
            assertEquals(101L, owners.getJSONObject(1).getJSONObject("fbasedataid").getLongValue("id"));
        }
        String logged = out.getJSONArray("logs").getJSONObject(0).getString("opDescription");
        // The log is checked with contains and endsWith, so the order of the two bill numbers
        // within it is not fixed; on failure the logged text itself is reported.
        assertTrue(logged, logged.contains("AP-001") && logged.contains("AP-002") && logged.endsWith("追加的人员姓名为[Zhang, Li]"));
    }
}

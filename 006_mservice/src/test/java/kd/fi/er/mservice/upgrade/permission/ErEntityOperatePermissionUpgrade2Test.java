/*
 * Runs the second entity-operation permission upgrade with no store. The test checks its log text
 * and the rows it leaves in MemoryStore's perm_itemauthupgrade entity.
 */
package kd.fi.er.mservice.upgrade.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.fi.er.mservice.upgrade.UpgradeRun;

public class ErEntityOperatePermissionUpgrade2Test {

    @Test
    public void checkingPayBillGetsThreeNewItemsFromTheOldOne() {
        JSONObject out = UpgradeRun.run(ErEntityOperatePermissionUpgrade2.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        assertEquals("update end", out.getJSONObject("returned").getString("log"));
        // Nine upgrade rows in total are expected, three of them for er_checkingpaybill.
        assertEquals(9, MemoryStore.find("perm_itemauthupgrade").size());
        assertEquals(3, MemoryStore.find("perm_itemauthupgrade", new QFilter("newentitynum", "=", "er_checkingpaybill")).size());
    }
}

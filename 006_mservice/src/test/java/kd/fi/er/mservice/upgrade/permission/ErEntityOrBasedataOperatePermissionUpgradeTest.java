/*
 * Runs the entity-or-basedata permission upgrade with no store. The test checks its log text and
 * the mapping rows it writes to perm_itemauthupgrade in MemoryStore.
 */
package kd.fi.er.mservice.upgrade.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.fi.er.mservice.upgrade.UpgradeRun;

public class ErEntityOrBasedataOperatePermissionUpgradeTest {

    @Test
    public void basedataItemsAreMappedFromTheOldQueryItem() {
        JSONObject out = UpgradeRun.run(ErEntityOrBasedataOperatePermissionUpgrade.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        assertEquals("ErEntityOrBasedataOperatePermissionUpgrade update end", out.getJSONObject("returned").getString("log"));
        // Four rows must map to new item "1G2FW/G3YIL8". With no row whose permitem differs from
        // "47150e89000000ac", every row written starts from that single old item.
        assertEquals(4, MemoryStore.find("perm_itemauthupgrade", new QFilter("newpermitem", "=", "1G2FW/G3YIL8")).size());
        assertEquals(0, MemoryStore.find("perm_itemauthupgrade", new QFilter("permitem", "!=", "47150e89000000ac")).size());
    }
}

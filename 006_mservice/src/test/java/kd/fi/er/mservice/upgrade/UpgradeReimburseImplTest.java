/*
 * Checks that the upgrade copies a trip reimbursement's bill number onto the plane orders listed
 * in its trip entries and onto the matching er_allorderbill record. Plane orders live in the
 * er_planebill table, while bills and the all-order record come from the inline store and are read
 * back from MemoryStore.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.datastore.MemoryStore;

public class UpgradeReimburseImplTest {

    @Before
    public void tables() {
        // All three plane orders start with a NULL reimbursement number.
        UpgradeRun.sql("DROP TABLE IF EXISTS er_planebill", "CREATE TABLE er_planebill (fordernum VARCHAR(20), freimbursenum VARCHAR(20))",
                "INSERT INTO er_planebill VALUES ('P1', NULL), ('P2', NULL), ('P3', NULL)");
    }

    @Test
    public void reimbursementNumberGoesToItsOrders() {
        // TR1 has status 'E' and lists P1 and P3. TR2 has status 'A' and lists P2. The only
        // er_allorderbill record, id 9, is for P1.
        JSONObject out = UpgradeRun.run(UpgradeReimburseImpl.class, "{"
                + "'er_tripreimbursebill':[{'id':1,'billno':'TR1','billstatus':'E','bizdate':'2023-02-01',"
                + "'tripentry':[{'entryentity':[{'ordernum':'P1','orderformid':'er_planebill'},"
                + "{'ordernum':'P3','orderformid':'er_planebill'}]}]},{'id':2,'billno':'TR2','billstatus':'A','bizdate':'2023-02-01',"
                + "'tripentry':[{'entryentity':[{'ordernum':'P2','orderformid':'er_planebill'}]}]}],"
                + "'er_allorderbill':[{'id':9,'ordernum':'P1'}]}");
        assertNull(out.toJSONString(), out.get("error"));
        // P1 and P3 must take "TR1", P2 (the order of the 'A' bill) must stay NULL, and record 9
        // must carry "TR1" as reimbursenum.
        assertEquals("TR1", UpgradeRun.one("SELECT freimbursenum FROM er_planebill WHERE fordernum = 'P1'"));
        assertEquals("TR1", UpgradeRun.one("SELECT freimbursenum FROM er_planebill WHERE fordernum = 'P3'"));
        assertNull(UpgradeRun.one("SELECT freimbursenum FROM er_planebill WHERE fordernum = 'P2'"));
        assertEquals("TR1", MemoryStore.get("er_allorderbill", 9L).getString("reimbursenum"));
    }
}

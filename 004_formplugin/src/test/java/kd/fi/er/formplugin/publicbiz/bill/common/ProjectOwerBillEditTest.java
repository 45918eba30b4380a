/*
 * Tests how the projectower owner list is filled on a bill. The first test takes its whole
 * scenario from a file loaded by runFile. The second builds a new public reimbursement inline with
 * defaultprojectower set to "1" for org 200, then changes the applier.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ProjectOwerBillEditTest {

    /** With the company's default-owner parameter "1", the bill's project owners are its appliers, creator and travellers. */
    @Test
    public void ownersAreTheBillsPeople() {
        // runFile reads the scenario for the plugin class from a file instead of an inline string,
        // so the bill's appliers, creator and travellers are defined there.
        JSONArray owners = ScreenRun.model(ScreenRun.runFile(ProjectOwerBillEdit.class)).getJSONArray("projectower");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < owners.size(); i++) {
            ids.append(owners.getJSONObject(i).getJSONObject("fbasedataid").getLongValue("id")).append(' ');
        }
        // Each id is followed by a space, so the string "2 3 4 6 " also fixes the order of the
        // owners.
        assertEquals("2 3 4 6 ", ids.toString());
    }

    /** A new public reimbursement of a company whose parameter is "1" has its applier and creator as owners, again when the applier changes. */
    @Test
    public void newBillOwnersAreItsApplierAndCreator() {
        // Users 7 and 8 both sit in department 210 under company 200, and that company's app
        // parameter sets defaultprojectower to 1. CoreBaseBillEdit runs as an extra plugin
        // alongside the one under test.
        JSONObject out = ScreenRun.run(ProjectOwerBillEdit.class, "{user:{id:7}, org:200, store:{bos_org_pattern:[{id:1,patterntype:'1'}],"
                + " bos_org:[{id:200,orgpattern:{'@ref':'bos_org_pattern',id:1}},{id:210,parent:{'@ref':'bos_org',id:200}}],"
                + " bd_currency:[{id:1}], bd_accountingsys_base:[{id:1,baseacctorg:{'@ref':'bos_org',id:200},basecurrrency:{'@ref':'bd_currency',id:1}}],"
                + " bos_user:[{id:7,entryentity:[{dpt:{'@ref':'bos_org',id:210},ispartjob:false,position:'P'}]},{id:8,entryentity:[{dpt:{'@ref':'bos_org',id:210},ispartjob:false,position:'Q'}]}]},"
                + " bill:{entity:'er_publicreimbursebill', values:{id:0}}, plugins:['kd.fi.er.formplugin.web.CoreBaseBillEdit'],"
                + " appParams:[{app:'10MYBGBYHXDU', org:200, values:{defaultprojectower:'1'}}],"
                + " events:[{type:'setValue', field:'applier', value:8}]}");
        JSONArray owners = ScreenRun.model(out).getJSONArray("projectower");
        // After the applier changes from 7 to 8 there are still two owners: new applier 8 first
        // and creator 7 second, so the old applier is not kept as a third.
        assertEquals(2, owners.size());
        assertEquals(8L, owners.getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
        assertEquals(7L, owners.getJSONObject(1).getJSONObject("fbasedataid").getLongValue("id"));
    }
}

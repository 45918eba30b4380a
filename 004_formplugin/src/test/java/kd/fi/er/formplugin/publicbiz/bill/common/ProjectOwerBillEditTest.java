package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ProjectOwerBillEditTest {

    /** With the company's default-owner parameter "1", a new bill's project owners are its applier and creator. */
    @Test
    public void newBillGetsApplierAndCreatorAsOwners() {
        JSONObject out = ScreenRun.run(ProjectOwerBillEdit.class, "{appParams:[{app:'10MYBGBYHXDU', org:1, values:{defaultprojectower:'1'}}], store:{bos_org:[{id:1}], bos_user:[{id:2},{id:3}]},"
                + " bill:{entity:'er_applyprojectbill', values:{projectower:[], company:{'@ref':'bos_org',id:1},"
                + " applier:{'@ref':'bos_user',id:2}, creator:{'@ref':'bos_user',id:3}}}}");
        JSONArray owners = ScreenRun.model(out).getJSONArray("projectower");
        assertEquals(2, owners.size());
        assertEquals(2L, owners.getJSONObject(0).getLongValue("fbasedataid_id"));
        assertEquals(3L, owners.getJSONObject(1).getLongValue("fbasedataid_id"));
    }
}

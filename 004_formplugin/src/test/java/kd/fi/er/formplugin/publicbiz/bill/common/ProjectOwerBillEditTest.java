package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.ScreenRun;

public class ProjectOwerBillEditTest {

    /** With the company's default-owner parameter "1", the bill's project owners are its appliers, creator and travellers. */
    @Test
    public void ownersAreTheBillsPeople() {
        JSONArray owners = ScreenRun.model(ScreenRun.runFile(ProjectOwerBillEdit.class)).getJSONArray("projectower");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < owners.size(); i++) {
            ids.append(owners.getJSONObject(i).getLongValue("fbasedataid_id")).append(' ');
        }
        assertEquals("2 3 4 6 ", ids.toString());
    }
}

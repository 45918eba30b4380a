package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ErExpenseBaseEditTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    private static String head(JSONObject model) {
        return model.getJSONObject("org").getString("id") + " " + model.getJSONObject("company").getString("id") + " "
                + model.getJSONObject("costcompany").getString("id") + " " + model.getJSONObject("currency").getString("id") + " "
                + model.getString("applierpositionstr");
    }

    /**
     * A new daily reimbursement of a user with two departments takes the main one (310 of company 300, in dollars), or
     * the one the opening page names in its user info (220 of company 200, in yuan).
     */
    @Test
    public void newBillTakesTheMainOrTheNamedDepartment() {
        String bill = "user:{id:8}, org:300, bill:{entity:'er_dailyreimbursebill', values:{id:0}";
        assertEquals("310 300 300 2 经理", head(ScreenRun.model(ScreenRun.runNew(ErExpenseBaseEdit.class, "{" + bill + "}}"))));
        assertEquals("220 200 200 1 顾问", head(ScreenRun.model(ScreenRun.runNew(ErExpenseBaseEdit.class,
                "{" + bill + ", customParams:{userInfo:'{\"userId\":8,\"deptId\":220}'}}}"))));
    }
}

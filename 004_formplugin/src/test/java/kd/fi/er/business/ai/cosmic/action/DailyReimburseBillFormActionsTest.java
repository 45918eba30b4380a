package kd.fi.er.business.ai.cosmic.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

/**
 * The daily reimbursement assistant's actions that fill the mobile bill form, which runs the project's own daily bill
 * plug-ins (runner "forms": the expense bills' edit and the expense-row plug-in); they live here, where those are.
 */
public class DailyReimburseBillFormActionsTest {

    /**
     * The model's answer becomes a saved bill of two expense rows, with their local amounts, and its description; the
     * new bill takes the user's defaults: applier, department 110 of company 100 and its currency; its head totals and
     * the card's are the rows' sum.
     */
    @Test
    public void generateBuildsSavesAndDescribesTheBill() {
        JSONObject out = ScreenRun.runFile(CosmicDailyReimburseBillGenerateAction.class);
        JSONObject returned = out.getJSONObject("returned");
        assertEquals("true", returned.getString("success"));
        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_dailyreimbursebill").getJSONArray("added").getJSONObject(0);
        assertEquals(returned.getString("billId"), saved.getString("id"));
        assertEquals("1 110 100 1", saved.getJSONObject("applier").getString("id") + " " + saved.getJSONObject("org").getString("id") + " "
                + saved.getJSONObject("company").getString("id") + " " + saved.getJSONObject("currency").getString("id"));
        JSONArray rows = saved.getJSONArray("expenseentryentity");
        assertEquals(2, rows.size());
        assertEquals("2024-05-31 00:00:00", rows.getJSONObject(0).getString("happendate"));
        assertEquals(120, rows.getJSONObject(1).getIntValue("currexpenseamount"));
        JSONObject billInfo = JSON.parseObject(returned.getString("billInfo"));
        assertEquals("客户拜访交通及餐费", billInfo.getString("description"));
        assertEquals("¥36.50", billInfo.getJSONArray("expenseentryentity").getJSONObject(0).getString("currexpenseamount"));
        // The head totals follow the rows (36.50 + 120): reimbursed, approved, pay and unpaid amounts.
        assertEquals("¥156.50 ¥156.50", billInfo.getString("reimburseamount") + " " + billInfo.getString("payamount"));
        assertEquals("156.5 156.5 156.5 156.5", saved.getString("reimburseamount") + " " + saved.getString("approveamount") + " "
                + saved.getString("payamount") + " " + saved.getString("notpayamount"));
        assertEquals("s1", out.getJSONObject("storeChanges").getJSONObject("er_intel_agent_record").getJSONArray("added")
                .getJSONObject(0).getString("sessionid"));
    }

    /**
     * The model's supplement fills the stored bill's description and expense rows, with their approved amounts, and
     * submits it with head totals that are the rows' sum.
     */
    @Test
    public void supplementFillsAndSubmitsTheBill() {
        JSONObject out = ScreenRun.runFile(CosmicSupplementReimburseInfoAction.class);
        assertEquals("1", out.getJSONObject("returned").getString("success"));
        JSONObject fields = out.getJSONObject("storeChanges").getJSONObject("er_dailyreimbursebill").getJSONArray("changed")
                .getJSONObject(0).getJSONObject("fields");
        assertEquals("B", fields.getJSONObject("billstatus").getString("new"));
        assertEquals("出租车和工作餐", fields.getJSONObject("description").getString("new"));
        JSONArray rows = fields.getJSONObject("expenseentryentity").getJSONArray("new");
        assertEquals(58, rows.getJSONObject(1).getIntValue("currexpenseamount"));
        assertEquals(42, rows.getJSONObject(0).getIntValue("expeapprovecurramount"));
        assertEquals(58, rows.getJSONObject(1).getIntValue("expeapprovecurramount"));
        JSONObject billInfo = JSON.parseObject(out.getJSONObject("returned").getString("billInfo"));
        assertEquals("¥42.00", billInfo.getJSONArray("expenseentryentity").getJSONObject(0).getString("currexpenseamount"));
        // The head totals follow the rows (42 + 58).
        assertEquals("¥100.00 ¥100.00", billInfo.getString("reimburseamount") + " " + billInfo.getString("payamount"));
        assertEquals("100 100 100 100", fields.getJSONObject("reimburseamount").getString("new") + " "
                + fields.getJSONObject("approveamount").getString("new") + " " + fields.getJSONObject("payamount").getString("new")
                + " " + fields.getJSONObject("notpayamount").getString("new"));
    }
}

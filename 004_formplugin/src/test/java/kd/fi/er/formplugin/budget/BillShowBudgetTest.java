package kd.fi.er.formplugin.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class BillShowBudgetTest {

    @Before
    @After
    public void clear() {
        EntityMetadataCache.clear();
    }

    /**
     * The budget app shows balances for the company's bills: on opening each expense row gets the balance answered
     * for its entrySeq (500 and 300); the row whose item then changes to Taxi is asked again alone and takes the
     * balance answered for it (120), the other keeps its own.
     */
    @Test
    public void expenseRowsShowTheBudgetAppsBalance() {
        JSONObject out = ScreenRun.runFile(BillShowBudget.class);
        assertEquals(Boolean.TRUE, ScreenRun.visible(out).get("budgetamount"));
        assertEquals("true", out.getJSONObject("view").getJSONObject("pageCache").getString("enable_query_budget_and_show_budget"));
        JSONArray rows = ScreenRun.model(out).getJSONArray("expenseentryentity");
        String[] balances = {"120", "300"};
        assertEquals(2, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(balances[i], rows.getJSONObject(i).getString("budgetamount"));
            assertTrue(rows.getJSONObject(i).getString("budgetmsg"), rows.getJSONObject(i).getString("budgetmsg").contains("可用预算余额：" + balances[i]));
        }
    }
}

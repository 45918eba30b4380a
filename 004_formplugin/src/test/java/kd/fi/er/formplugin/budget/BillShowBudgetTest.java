package kd.fi.er.formplugin.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class BillShowBudgetTest {

    private static final String BILL = "{store:{bos_org:[{id:7,name:'O'}]},"
            + "bill:{entity:'er_dailyreimbursebill', values:{company:{'@ref':'bos_org',id:7}, billstatus:'A'}}}";

    @Before
    @After
    public void clear() {
        EntityMetadataCache.clear();
    }

    /** The budget fields show only when the budget app says the company shows balances for the bill type. */
    @Test
    public void budgetFieldsFollowTheBudgetApp() {
        JSONObject hidden = ScreenRun.run(BillShowBudget.class, BILL);
        assertEquals(Boolean.FALSE, ScreenRun.visible(hidden).get("viewbudget"));
        assertEquals("false", hidden.getJSONObject("view").getJSONObject("pageCache").getString("enable_query_budget_and_show_budget"));

        JSONObject shown = ScreenRun.run(BillShowBudget.class, BILL.replace("{store:", "{answers:{eb:{BgControlService:{isShowBalance:true}}}, store:"));
        assertNull(ScreenRun.visible(shown).get("viewbudget"));
        assertEquals("true", shown.getJSONObject("view").getJSONObject("pageCache").getString("enable_query_budget_and_show_budget"));
    }
}

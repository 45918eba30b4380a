package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimburseBillEditTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * "Add expense" opens the expense item chooser for the bill's form and company; the item chosen there (its id a
     * Long in the return data) becomes a new expense row of the trip, whose amount is then entered. A trip row's
     * reference to a division without stored rows loads.
     */
    @Test
    public void theChosenExpenseItemBecomesANewRow() {
        JSONObject out = ScreenRun.runFile(TripReimburseBillEdit.class);
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_chooseexpenseitem", opened.getString("formId"));
        assertEquals(7L, opened.getJSONObject("customParams").getLongValue("companyid"));
        JSONArray rows = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals(9L, rows.getJSONObject(1).getJSONObject("expenseitem").getLongValue("id"));
        assertEquals(320, rows.getJSONObject(1).getIntValue("entryappamount"));
    }

    /**
     * On a new trip reimbursement the expense item chooser opens for the applier's company, and the two items chosen
     * for a new trip become its two expense rows.
     */
    @Test
    public void newBillChoosesExpensesOfTheApplierCompany() {
        JSONObject out = NewTripData.run(TripReimburseBillEdit.class, "er_tripexpenseitem:[{id:51,name:'Hotel'},{id:52,name:'Taxi'}]",
                "bill:{entity:'er_tripreimbursebill', values:{id:0}, controls:{attachmentpanel:'AttachmentPanel'}}, events:["
                + "{type:'createNewEntryRow', entry:'tripentry'}, {type:'click', key:'addexpense'},"
                + "{type:'closedCallBack', actionId:'er_chooseexpenseitem', returnData:{tripexpenseId:52}},"
                + "{type:'closedCallBack', actionId:'er_chooseexpenseitem', returnData:{tripexpenseId:51}},"
                + "{type:'setValue', field:'entryappamount', value:320.0, row:1, parentRow:0}]");
        assertEquals(200L, ScreenRun.opened(out).getJSONObject(0).getJSONObject("customParams").getLongValue("companyid"));
        JSONObject model = ScreenRun.model(out);
        assertEquals(7L, model.getJSONObject("applier").getLongValue("id"));
        assertEquals(1L, model.getJSONObject("currency").getLongValue("id"));
        JSONArray rows = model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals(52L, rows.getJSONObject(0).getJSONObject("expenseitem").getLongValue("id"));
        assertEquals(51L, rows.getJSONObject(1).getJSONObject("expenseitem").getLongValue("id"));
        assertEquals(1L, rows.getJSONObject(1).getJSONObject("entrycurrency").getLongValue("id"));
        assertEquals(320, rows.getJSONObject(1).getIntValue("entryappamount"));
    }

    /**
     * With the trip currency shown on trip rows (company 200's parameter), an item chosen for a trip whose currency is
     * still empty becomes its expense row, which takes the trip's dates.
     */
    @Test
    public void chosenExpenseItemOnATripWithoutCurrency() {
        JSONObject out = NewTripData.run(TripReimburseBillEdit.class, "er_tripexpenseitem:[{id:52,name:'Taxi'}]",
                "appParams:[{app:'10MYBGBYHXDU', org:200, values:{iscurrencyshowintripentry:'1'}}],"
                + " bill:{entity:'er_tripreimbursebill', values:{id:0}, controls:{attachmentpanel:'AttachmentPanel'}}, events:["
                + "{type:'createNewEntryRow', entry:'tripentry'},"
                + "{type:'setValue', field:'triphappendate', value:'2026-12-01', row:0},"
                + "{type:'closedCallBack', actionId:'er_chooseexpenseitem', returnData:{tripexpenseId:52}}]");
        JSONArray rows = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        assertEquals(1, rows.size());
        assertEquals(52L, rows.getJSONObject(0).getJSONObject("expenseitem").getLongValue("id"));
        assertEquals("2026-12-01", rows.getJSONObject(0).getString("travelhappendate").substring(0, 10));
    }
}

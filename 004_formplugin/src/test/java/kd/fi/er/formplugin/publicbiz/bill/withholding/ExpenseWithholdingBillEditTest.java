/*
 * Loads a write-off withholding bill whose expense row was drawn from another withholding bill,
 * and checks the values the edit plugin fills and clears on load.
 */
package kd.fi.er.formplugin.publicbiz.bill.withholding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ExpenseWithholdingBillEditTest {

    /** A write-off withholding bill made from another: prices net of tax are filled and its balances are cleared. */
    @Test
    public void writeOffBillFromSourceIsFilledAndCleared() {
        // wbsrcbillid and wbsrcbilltype mark the row as drawn from another er_withholdingbill. The
        // approved amount of 106 with tax of 6 gives the net 100 checked below.
        JSONObject out = ScreenRun.run(ExpenseWithholdingBillEdit.class, "{bill:{entity:'er_withholdingbill', values:{iswriteoff:true,"
                + " balanceamount:50.0, expenseentryentity:[{wbsrcbillid:'5', wbsrcbilltype:'er_withholdingbill', expeapproveamount:106.0,"
                + " expenseamount:106.0, taxamount:6.0, approvetax:6.0, deductibletax:0.0, expeapprovecurramount:10.0, expebalanceamount:10.0}]}}}");
        JSONObject m = ScreenRun.model(out);
        JSONObject row = m.getJSONArray("expenseentryentity").getJSONObject(0);
        // 106 - 6 = 100 fills both orientryamount and price; getIntValue drops any fraction.
        assertEquals(100, row.getIntValue("orientryamount"));
        assertEquals(100, row.getIntValue("price"));
        assertEquals(0, row.getIntValue("expebalanceamount"));
        // Both the row balance of 10 and the header balance of 50 are expected to end at zero.
        assertEquals(0, m.getIntValue("balanceamount"));
        assertEquals(Boolean.TRUE, m.getBoolean("isdownbill"));
    }
}

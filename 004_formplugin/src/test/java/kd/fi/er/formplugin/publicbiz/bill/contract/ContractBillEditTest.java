package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.ScreenRun;

public class ContractBillEditTest {

    /** Paying by ratio (company parameter er010 off): a new ratio amount gives each row amount x percent / 100 at the contract currency's precision. */
    @Test
    public void ratioAmountIsSpreadByRowPercent() {
        JSONArray rows = ScreenRun.model(ScreenRun.runFile(ContractBillEdit.class)).getJSONArray("expenseentryentity");
        assertEquals("3703.7", rows.getJSONObject(0).getBigDecimal("expenseamount").toPlainString());
        assertEquals("8641.97", rows.getJSONObject(1).getBigDecimal("expenseamount").toPlainString());
    }
}

package kd.fi.er.formplugin.publicbiz.botp.push;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ProjOrContToPubReimBotpPluginTest {

    /**
     * Each contract pushed to a public reimbursement gets a write-off row for the audited prepayment whose expense row
     * was pushed from the same contract row (found through the link rows of the target's expense rows).
     */
    @Test
    public void eachReimbursementWritesOffTheContractsPrepayment() {
        JSONArray targets = ScreenRun.runFile(ProjOrContToPubReimBotpPlugin.class).getJSONObject("returned").getJSONArray("targets");
        assertEquals(2, targets.size());
        for (int i = 0; i < 2; i++) {
            JSONObject writeOff = targets.getJSONObject(i).getJSONArray("writeoffmoney").getJSONObject(0);
            assertEquals(i == 0 ? "PP-021 2101 1000" : "PP-022 2201 500", writeOff.getString("loanbillnov1") + " "
                    + writeOff.getString("sourceentryid") + " " + writeOff.getBigDecimal("loanamount").toPlainString());
        }
    }
}

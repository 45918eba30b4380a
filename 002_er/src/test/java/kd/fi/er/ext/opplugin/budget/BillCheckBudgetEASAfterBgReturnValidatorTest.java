/*
 * Runs the after-return EAS budget validator in the stub runner and checks two things. With a full
 * fixture, both bills pass and EAS's over-budget flag is copied onto the bill. With a bare
 * setting, a failing bill does not stop the checking of the bills after it.
 */
package kd.fi.er.ext.opplugin.budget;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class BillCheckBudgetEASAfterBgReturnValidatorTest {

    /** EAS's over-budget flag of the after-return check lands on each bill it checked. */
    @Test
    public void theOverBudgetFlagIsCopiedAfterTheReturn() throws IOException {
        JSONObject out = Runner.run(BillCheckBudgetEASAfterBgReturnValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("BillCheckBudgetEASAfterBgReturnValidator.json"), JSONObject.class));
        assertEquals("[431,432]", out.getJSONObject("operationResult").getString("successPkIds"));
        // Only the first returned bill's flag is asserted.
        assertEquals(true, out.getJSONArray("bills").getJSONObject(0).getBoolean("isoverbudget"));
    }

    /** A bill that cannot be translated for EAS leaves the next bills checked: each is refused. */
    @Test
    public void eachBillOfTheBatchIsChecked() {
        String refused = "星瀚费用单据进行EAS费用预算检查失败，请联系管理员。";
        // The setting holds only the budget-scheme key and the input gives no service answers, so
        // all three bills fail the same way and the passed list stays empty.
        assertEquals(Arrays.asList("1: " + refused, "2: " + refused, "3: " + refused, "passed: []"), Batch.run(BillCheckBudgetEASAfterBgReturnValidator.class,
                "{store:{er_isc_setting:[{id:1, number:'setting', entryentity:[{key:'er_dailyreimbursebill_isc_eas_budget', value:'ER_BG'}]}],"
                        + " er_dailyreimbursebill:[{id:1},{id:2},{id:3}]}, operation:{entity:'er_dailyreimbursebill', key:'submit', type:'submit', bills:[1,2,3]}}"));
    }
}

/*
 * Runs the with-return EAS budget validator in the stub runner. A fixture file checks that both
 * bills pass and that EAS's over-budget flag reaches the bill. An inline batch checks that a
 * refusal on one bill does not end the loop. Batch.run turns the result into one "id: message"
 * line per refused bill, followed by the passed ids.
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

public class BillCheckBudgetEASWithReturnValidatorTest {

    /** EAS's over-budget flag lands on each bill it checked. */
    @Test
    public void theOverBudgetFlagIsCopied() throws IOException {
        JSONObject out = Runner.run(BillCheckBudgetEASWithReturnValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("BillCheckBudgetEASWithReturnValidator.json"), JSONObject.class));
        assertEquals("[431,432]", out.getJSONObject("operationResult").getString("successPkIds"));
        // Here the flag is asserted on the second bill of the output.
        assertEquals(true, out.getJSONArray("bills").getJSONObject(1).getBoolean("isoverbudget"));
    }

    /** A bill that EAS refuses leaves the next bills checked: the shared-budget bill is skipped, the other refused one refused too. */
    @Test
    public void eachBillOfTheBatchIsChecked() {
        // The integration answers translate each bill successfully but make the flow call fail
        // with errorCode 'false'. Bill 2, with isbeforeshare true and a shared-budget key set, is
        // skipped and passes, while bills 1 and 3 both get the refusal, which shows the check goes
        // on past the first failure.
        assertEquals(Arrays.asList("1: 预算不足，请联系管理员。", "3: 预算不足，请联系管理员。", "passed: [2]"), Batch.run(BillCheckBudgetEASWithReturnValidator.class,
                "{store:{er_isc_setting:[{id:1, number:'setting', entryentity:[{key:'er_dailyreimbursebill_isc_eas_budget', value:'ER_BG'},"
                        + " {key:'er_dailyreimbursebill_eas_shareBudget', value:'ER_share(IERP-EAS)'}, {key:'eas_check_bg_flownum', value:'FLOW1'},"
                        + " {key:'isc_database_link_number', value:'EAS_LINK'}]}], er_dailyreimbursebill:[{id:1, isbeforeshare:false},"
                        + " {id:2, isbeforeshare:true}, {id:3, isbeforeshare:false}]}, answers:{iscb:{ISCDataCopyService:{translate:{success:'true',"
                        + " data:[{number:'EAS-BX'}]}}, IscFlowService:{execute:{errorCode:'false', message:'over budget'}}}},"
                        + " operation:{entity:'er_dailyreimbursebill', key:'submit', type:'submit', bills:[1,2,3]}}"));
    }
}

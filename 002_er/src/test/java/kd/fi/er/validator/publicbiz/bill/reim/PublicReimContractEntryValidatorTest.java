/*
 * Runs PublicReimContractEntryValidator through Runner on a JSON input beside this class. The test
 * checks that the missing-contract message is a warning and that both bills still pass.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class PublicReimContractEntryValidatorTest {

    /** With its company's contract binding on, a contract reimbursement without contract rows is warned about but still passes. */
    @Test
    public void contractRowsMissingAreWarnedButPass() throws IOException {
        JSONObject out = Runner.run(PublicReimContractEntryValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("PublicReimContractEntryValidator.json"), JSONObject.class));
        // Only the first entry of the messages array is checked.
        JSONObject warning = out.getJSONObject("operationResult").getJSONArray("messages").getJSONObject(0);
        // The pk, level and text are joined so that one comparison covers all three, and the level
        // must read Warning.
        assertEquals("861 Warning 关联合同分录未添加合同台账。",
                warning.getString("pk") + " " + warning.getString("level") + " " + warning.getString("message"));
        // 861 carries the warning yet is among the success ids with 862.
        assertEquals("[861,862]", out.getJSONObject("operationResult").getString("successPkIds"));
    }
}

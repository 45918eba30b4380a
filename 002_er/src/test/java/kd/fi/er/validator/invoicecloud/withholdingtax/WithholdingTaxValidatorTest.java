/*
 * Runs WithholdingTaxValidator through Runner on a JSON input loaded beside this class, then
 * checks the single message and the success ids.
 */
package kd.fi.er.validator.invoicecloud.withholdingtax;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class WithholdingTaxValidatorTest {

    /** Prepayments linked to one contract must agree on bearing the withholding tax. */
    @Test
    public void prepaymentsOfOneContractMustAgreeOnTheTax() throws IOException {
        // A relative name makes getResourceAsStream resolve the file in this class's package
        // directory.
        JSONObject out = Runner.run(WithholdingTaxValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("WithholdingTaxValidator.json"), JSONObject.class));
        assertEquals("与上游单据关联的其它er_prepaybill（YF920）的“whtaxbear”不一致，不允许提交。", out.getJSONObject("operationResult").getString("message"));
        // Of the bills in the input, only 923 passes.
        assertEquals("[923]", out.getJSONObject("operationResult").getString("successPkIds"));
    }
}

package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.fi.er.testsupport.Batch;

public class TripReqApproveSubmitValidatorTest {

    /** A loan request must receive exactly its cash amount and repay after its date; one refused bill leaves the next checked. */
    @Test
    public void eachLoanRequestOfTheBatchIsChecked() {
        String bill = "{id:%d, isloan:true, company:{'@ref':'bos_org',id:10}, bizdate:'2026-04-10', repaymentdate:'%s',"
                + " encashamount:100, accountentry:[{receiveamount:%s}]}";
        assertEquals(Arrays.asList("61: 收款金额本位币之和应等于付现金额。", "62: 预计还款日期必须晚于申请日期。", "passed: [63]"),
                Batch.run(TripReqApproveSubmitValidator.class, "{store:{bos_org:[{id:10}], er_tripreqbill:["
                        + String.format(bill, 61, "2026-04-30", "60") + "," + String.format(bill, 62, "2026-04-05", "100") + ","
                        + String.format(bill, 63, "2026-04-10", "100.00") + "]},"
                        + " operation:{entity:'er_tripreqbill', key:'submit', type:'submit', bills:[61,62,63]}}"));
    }
}

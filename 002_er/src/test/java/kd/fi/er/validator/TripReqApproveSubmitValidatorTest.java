package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class TripReqApproveSubmitValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject loanRequest(long id, int repayDay, String received) {
        DynamicObject bill = Ops.entity("er_tripreqbill", id);
        bill.set("isloan", true);
        bill.set("company", Ops.stored("bos_org", 10L));
        bill.set("bizdate", new Date(10 * 86400000L));
        bill.set("repaymentdate", new Date(repayDay * 86400000L));
        bill.set("encashamount", new BigDecimal("100"));
        bill.getDynamicObjectCollection("accountentry").addNew().set("receiveamount", new BigDecimal(received));
        return bill;
    }

    /** A loan request must repay after its date and receive exactly its cash amount. */
    @Test
    public void aLoanRequestRepaysLaterAndReceivesItsCashAmount() {
        ErCommonUtils.saveEMParameter(10L, "controlloan", "0");
        assertEquals(Arrays.asList("预计还款日期必须晚于申请日期。", "收款金额本位币之和应等于付现金额。"),
                Ops.messages(Ops.validate(new TripReqApproveSubmitValidator(), "er_tripreqbill", "submit", loanRequest(1L, 9, "60"))));
        OperationResult ok = Ops.validate(new TripReqApproveSubmitValidator(), "er_tripreqbill", "submit", loanRequest(2L, 12, "100.00"));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
    }
}

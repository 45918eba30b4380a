package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.testsupport.Ops;

public class BillAmountCheckValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject loan(long id, String cash, String received) {
        DynamicObject bill = Ops.entity("er_dailyloanbill", id);
        bill.set("billstatus", "B");
        bill.set("company", Ops.stored("bos_org", 10L));
        bill.set("currency", Ops.stored("bd_currency", 1L, "sign", "¥", "amtprecision", 2));
        bill.set("encashamount", new BigDecimal(cash));
        bill.getDynamicObjectCollection("accountentry").addNew().set("receiveamount", new BigDecimal(received));
        return bill;
    }

    /** The cash amount must equal the payee rows' total; a bill without a company is refused. */
    @Test
    public void cashAmountMatchesThePayeeRows() {
        OperationResult result = Ops.validate(new BillAmountCheckValidator(), "er_dailyloanbill", "submit",
                loan(1L, "100", "80"));
        List<String> messages = Ops.messages(result);
        assertTrue(messages.toString(), messages.get(0).startsWith("付现金额和收款金额合计不相等，"));
        assertEquals(Arrays.asList("申请人公司为空，请联系管理员设置。"), Ops.messages(Ops.validate(new BillAmountCheckValidator(),
                "er_dailyloanbill", "submit", Ops.entity("er_dailyloanbill", 2L))));
    }
}

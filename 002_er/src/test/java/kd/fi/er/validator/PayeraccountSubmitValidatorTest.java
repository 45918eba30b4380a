/*
 * Tests PayeraccountSubmitValidator on loan bills with a single payee row whose payer type is
 * er_payeer. The outcome depends on the stored payee's enable flag.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.testsupport.Ops;

public class PayeraccountSubmitValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Builds a bill whose only account row points at the given payee and repeats that payee's
     * account number.
     */
    private static DynamicObject loan(long id, DynamicObject payee, String account) {
        DynamicObject bill = Ops.entity("er_dailyloanbill", id);
        DynamicObject row = bill.getDynamicObjectCollection("accountentry").addNew();
        row.set("payertype", "er_payeer");
        row.set("payer", payee);
        row.set("payeraccount", account);
        return bill;
    }

    @Test
    public void aDisabledPayeeAccountCannotBePaid() {
        // The two stored payees differ only in enable and account number, so enable decides the
        // outcome.
        DynamicObject disabled = Ops.stored("er_payeer", 1L, "payeraccount", "6222-1", "enable", false);
        DynamicObject enabled = Ops.stored("er_payeer", 2L, "payeraccount", "6222-2", "enable", true);
        // The message names row 1, the only row of bill 10, whose payee is disabled.
        assertEquals(Arrays.asList("收款信息第1行收款银行账号不可用，请修改后再提交。"),
                Ops.messages(Ops.validate(new PayeraccountSubmitValidator(), "er_dailyloanbill", "submit", loan(10L, disabled, "6222-1"))));
        // The same row shape with the enabled payee passes with no message.
        assertTrue(Ops.validate(new PayeraccountSubmitValidator(), "er_dailyloanbill", "submit", loan(11L, enabled, "6222-2")).isSuccess());
    }
}

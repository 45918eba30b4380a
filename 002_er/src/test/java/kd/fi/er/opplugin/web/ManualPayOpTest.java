package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.testsupport.Ops;

public class ManualPayOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject reimbursement(long id, String payAmount, String status) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("billno", "R" + id);
        bill.set("billstatus", status);
        bill.set("payamount", new BigDecimal(payAmount));
        bill.set("applier", Ops.stored("bos_user", 100L, "name", "张三"));
        DynamicObject payee = bill.getDynamicObjectCollection("accountentry").addNew();
        payee.set("orireceiveamount", new BigDecimal(payAmount));
        payee.set("receiveamount", new BigDecimal(payAmount));
        return bill;
    }

    @Test
    public void manualPayPaysTheBillAndTellsTheApplier() {
        DynamicObject bill = reimbursement(1L, "300", "F");
        OperationResult result = Ops.operate(ManualPayOp.class, "er_dailyreimbursebill", "manualpay", "donothing", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("payedamount")));
        DynamicObject payee = bill.getDynamicObjectCollection("accountentry").get(0);
        assertEquals(0, new BigDecimal("300").compareTo(payee.getBigDecimal("accpayedamount")));
        assertEquals("G", payee.getString("billstatusfield"));
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals(Collections.singletonList(100L), sent.get(0).getUserIds());
        assertEquals("er_cas_pay", sent.get(0).getTplScene());

        OperationResult paid = Ops.operate(ManualPayOp.class, "er_dailyreimbursebill", "manualpay", "donothing", reimbursement(2L, "0", "G"));
        assertEquals(Arrays.asList("付现金额大于0才能手动付款。", "已付款的单据不允许重复手动付款。"), Ops.messages(paid));
    }
}

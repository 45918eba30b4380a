/*
 * Tests the daily-loan write-back service by sending a JSON request through Runner. The request
 * holds an in-memory store with one bill in status F, whose only account entry has 300 unpaid,
 * plus per-entity operation settings and a payOrSync call that pays 300 against that entry. One
 * test expects status G and the amounts moved. The other attaches a refusing plug-in to the
 * wbsourcebill operation and expects an error with the status left alone. The prepayment and
 * public-reimbursement tests reuse the static run helper.
 */
package kd.fi.er.mservice.botp.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.stub.runner.Runner;

public class DailyLoanBillWriteBackServiceTest {

    /**
     * The entity name becomes the store key and the operations key, so one fixture serves any bill
     * type that has an accountentry collection. The operations text is pasted in raw and must be a
     * JSON object literal.
     */
    static JSONObject run(Class<?> service, String entity, String operations) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','method':'writeBack','store':{'" + entity + "':[{'id':1,'billno':'L1',"
                + "'billstatus':'F','accountentry':[{'id':11,'accpayedamount':0,'accnotpayamount':300}]}]},"
                + "'operations':{'" + entity + "':" + operations + "}}");
        // Args in order are the operation name, a reference to bill 1 of the entity, entry info
        // paying 300 to entry 11, and payment bill id 9001.
        in.put("args", JSON.parseArray("['payOrSync',{'@ref':'" + entity + "','id':1},{'sourceentrypk':11,'e_actamt':300},9001]"));
        return Runner.run(service.getName(), in);
    }

    @Test
    public void paidLoanIsWrittenBackThroughItsSourceBillOperation() {
        JSONObject out = run(DailyLoanBillWriteBackService.class, "er_dailyloanbill", "{'wbsourcebill':{'type':'save'}}");
        assertNull(out.toJSONString(), out.get("error"));
        DynamicObject bill = MemoryStore.get("er_dailyloanbill", 1L);
        assertEquals("G", bill.getString("billstatus"));
        // compareTo is used rather than equals, so 300 and 300.00 count as the same amount.
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("payamount")));
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("balanceamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("notpayamount")));
    }

    @Test
    public void aRefusedSourceBillOperationFailsTheWholeWriteBack() {
        JSONObject out = run(DailyLoanBillWriteBackService.class, "er_dailyloanbill",
                "{'wbsourcebill':{'type':'save','plugins':['" + RefuseWriteBackPlugin.class.getName() + "']}}");
        assertEquals(out.toJSONString(), "kd.bos.exception.KDBizException", out.getJSONObject("error").getString("type"));
        assertTrue(out.getJSONObject("error").getString("message").contains("contract closed"));
        // The refusal leaves the stored bill as it was, so its status stays F.
        assertEquals("F", MemoryStore.get("er_dailyloanbill", 1L).getString("billstatus"));
    }
}

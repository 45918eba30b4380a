/*
 * Tests the daily-reimbursement write-back service on a bill with two account entries: entry 11
 * has 100 unpaid and entry 12 has 50. One test pays 100 into entry 11. The other names an entry
 * the bill lacks and expects the payment to be refused without an error.
 */
package kd.fi.er.mservice.botp.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.stub.runner.Runner;

public class DailyReimBillWriteBackServiceTest {

    /**
     * The two unpaid amounts are 100 + 50 = 150, so paying only entry 11 leaves the bill partly
     * paid.
     */
    private static final String BILL = "{'er_dailyreimbursebill':[{'id':1,'billno':'R1','billstatus':'F',"
            + "'accountentry':[{'id':11,'accpayedamount':0,'accnotpayamount':100},{'id':12,'accpayedamount':0,'accnotpayamount':50}]}]}";

    private static JSONObject run(String operate, long entryId, String amount) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','method':'writeBack','store':" + BILL + "}");
        in.put("args", JSON.parseArray("['" + operate + "',{'@ref':'er_dailyreimbursebill','id':1},"
                + "{'sourceentrypk':" + entryId + ",'e_actamt':" + amount + "},9001]"));
        return Runner.run(DailyReimBillWriteBackService.class.getName(), in);
    }

    @Test
    public void payWritesPaidAmountOnTheReceivingEntryAndTheHeader() {
        // An empty returned object means no payment bill was refused.
        JSONObject out = run("payOrSync", 11, "100");
        assertTrue(out.toJSONString(), out.getJSONObject("returned").isEmpty());
        DynamicObject bill = MemoryStore.get("er_dailyreimbursebill", 1L);
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("payedamount")));
        // 150 - 100 = 50 stays unpaid, all of it from entry 12. The status therefore stays F, not
        // G.
        assertEquals(0, new BigDecimal("50").compareTo(bill.getBigDecimal("notpayamount")));
        assertEquals("F", bill.getString("billstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getDynamicObjectCollection("accountentry").get(0).getBigDecimal("accnotpayamount")));
    }

    @Test
    public void anUnknownReceivingEntryIsRefusedUnderThePaymentBill() {
        JSONObject out = run("payOrSync", 99, "100");
        // The refusal comes back under the payment bill id 9001 in returned, not as an error.
        assertTrue(out.getJSONObject("returned").containsKey("9001"));
        assertEquals("F", MemoryStore.get("er_dailyreimbursebill", 1L).getString("billstatus"));
    }
}

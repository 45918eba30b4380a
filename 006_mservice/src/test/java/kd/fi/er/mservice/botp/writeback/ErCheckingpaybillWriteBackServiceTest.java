/*
 * Tests the checking-pay-bill write-back service. The first test replays a saved request file and
 * reads the storeChanges diff, in which each entity lists its changed rows with the old and new
 * value of each field. The second builds a store in pay() where bill 101 is due 500, pays it
 * through payment 9001, and checks that an overpayment is refused.
 */
package kd.fi.er.mservice.botp.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.datastore.MemoryStore;
import kd.bos.stub.runner.Runner;

public class ErCheckingpaybillWriteBackServiceTest {

    /** Ids that fit in an int: the runner hands them over as Long, as the cashier does. */
    private static JSONObject pay(String paid) {
        // Payment 9001 has two entries: one for bill 101 with the given amount, and one for
        // another bill with 70. Plane checking bills 31 and 32 point at those two bills and are
        // both still unpaid ('0').
        JSONObject in = JSON.parseObject("{'kind':'microservice','method':'writeBack','store':{"
                + "'er_checkingpaybill':[{'id':101,'billno':'CP1','billstatus':'F','totalamount_head':500,"
                + "'entryentity':[{'entry_operationtype':'2'}]}],"
                + "'cas_paybill':[{'id':9001,'entry':[{'e_sourcebillid':101,'e_actamt':" + paid + "},{'e_sourcebillid':2,'e_actamt':70}]}],"
                + "'er_planecheckingbill':[{'id':31,'paybillid':101,'paybillstatus':'0'},{'id':32,'paybillid':2,'paybillstatus':'0'}]}}");
        // The entry info carries the pay date as a plain date string and names source bill 101.
        in.put("args", JSON.parseArray("['payOrSync',{'@ref':'er_checkingpaybill','id':101},{'sourceentrypk':101,'paydate':'2024-05-06'},9001]"));
        return Runner.run(ErCheckingpaybillWriteBackService.class.getName(), in);
    }

    /** The cashier's payment (its entry info a plain map with the pay date) marks the bill and its checking bills paid. */
    @Test
    public void paymentMarksTheBillPaidAndItsCheckingBills() {
        // The request comes from the resource file, not from pay(). The expected amount 1580 and
        // the checking bill ids 31 and 41 are taken from that file's store.
        JSONObject out = Runner.runFile(ErCheckingpaybillWriteBackService.class.getName(),
                java.nio.file.Paths.get("src/test/resources/runs/ErCheckingpaybillWriteBackService.json"));
        assertNull(out.toJSONString(), out.get("error"));
        assertTrue(out.getJSONObject("returned").isEmpty());
        JSONObject changes = out.getJSONObject("storeChanges");
        JSONObject bill = changes.getJSONObject("er_checkingpaybill").getJSONArray("changed").getJSONObject(0).getJSONObject("fields");
        assertEquals("G", bill.getJSONObject("billstatus").getString("new"));
        assertEquals(0, new BigDecimal("1580").compareTo(bill.getJSONObject("payamount").getBigDecimal("new")));
        // The date-only pay date comes back as midnight of that day.
        assertEquals("2024-05-06 00:00:00", bill.getJSONObject("paydate").getString("new"));
        assertEquals(31L, changes.getJSONObject("er_planecheckingbill").getJSONArray("changed").getJSONObject(0).getLongValue("id"));
        assertEquals(41L, changes.getJSONObject("er_hotelcheckingbill").getJSONArray("changed").getJSONObject(0).getLongValue("id"));
    }

    @Test
    public void payingMoreThanDueIsRefusedAndLeavesTheBill() {
        // 600 is more than the 500 due, so payment 9001 appears in returned and the bill keeps
        // status F.
        JSONObject out = pay("600");
        assertTrue(out.toJSONString(), out.getJSONObject("returned").containsKey("9001"));
        assertEquals("F", MemoryStore.get("er_checkingpaybill", 101L).getString("billstatus"));
    }
}

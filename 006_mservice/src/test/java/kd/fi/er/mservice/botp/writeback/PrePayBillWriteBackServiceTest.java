/*
 * Runs the daily-loan test's run helper against er_prepaybill with a plain save as the write-back
 * operation. It checks that paying 300 into the bill's only account entry sets status G and a paid
 * amount of 300.
 */
package kd.fi.er.mservice.botp.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;

public class PrePayBillWriteBackServiceTest {

    @Test
    public void paidPrepaymentIsWrittenBackThroughItsSourceBillOperation() {
        JSONObject out = DailyLoanBillWriteBackServiceTest.run(PrePayBillWriteBackService.class, "er_prepaybill", "{'wbsourcebill':{'type':'save'}}");
        assertNull(out.toJSONString(), out.get("error"));
        DynamicObject bill = MemoryStore.get("er_prepaybill", 1L);
        assertEquals("G", bill.getString("billstatus"));
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("payamount")));
    }
}

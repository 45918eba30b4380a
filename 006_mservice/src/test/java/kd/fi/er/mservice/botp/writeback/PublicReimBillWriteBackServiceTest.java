/*
 * Runs the daily-loan test's helper against er_publicreimbursebill twice: once with a plain save,
 * expecting status G, and once with the refusing plug-in on the save, expecting the plug-in's
 * message in the error.
 */
package kd.fi.er.mservice.botp.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;

public class PublicReimBillWriteBackServiceTest {

    @Test
    public void paidPublicReimbursementIsWrittenBackAndARefusalNamesTheBill() {
        JSONObject out = DailyLoanBillWriteBackServiceTest.run(PublicReimBillWriteBackService.class, "er_publicreimbursebill",
                "{'wbsourcebill':{'type':'save'}}");
        assertNull(out.toJSONString(), out.get("error"));
        DynamicObject bill = MemoryStore.get("er_publicreimbursebill", 1L);
        // This entity keeps its paid total in payedamount, where the loan and prepayment bills use
        // payamount.
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("payedamount")));
        assertEquals("G", bill.getString("billstatus"));

        out = DailyLoanBillWriteBackServiceTest.run(PublicReimBillWriteBackService.class, "er_publicreimbursebill",
                "{'wbsourcebill':{'type':'save','plugins':['" + RefuseWriteBackPlugin.class.getName() + "']}}");
        // The validator's text, "contract closed", reaches the error message, so a refusal can be
        // traced to the bill's own operation.
        assertTrue(out.toJSONString(), out.getJSONObject("error").getString("message").contains("contract closed"));
    }
}

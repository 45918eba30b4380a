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

public class ErCheckingpaybillWriteBackServiceTest {

    /** Ids beyond the int range, so that the JSON arguments carry them as Long, as the cashier does. */
    private static JSONObject pay(String paid) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','method':'writeBack','store':{"
                + "'er_checkingpaybill':[{'id':10000000001,'billno':'CP1','billstatus':'F','totalamount_head':500,"
                + "'entryentity':[{'entry_operationtype':'2'}]}],"
                + "'cas_paybill':[{'id':9001,'entry':[{'e_sourcebillid':10000000001,'e_actamt':" + paid + "},{'e_sourcebillid':2,'e_actamt':70}]}],"
                + "'er_planecheckingbill':[{'id':31,'paybillid':10000000001,'paybillstatus':'0'},{'id':32,'paybillid':2,'paybillstatus':'0'}]}}");
        in.put("args", JSON.parseArray("['payOrSync',{'@ref':'er_checkingpaybill','id':10000000001},{'sourceentrypk':10000000001,'paydate':'2024-05-06'},9001]"));
        return Runner.run(ErCheckingpaybillWriteBackService.class.getName(), in);
    }

    @Test
    public void paymentMarksTheBillPaidAndItsPlaneCheckingBills() {
        JSONObject out = pay("500");
        assertNull(out.toJSONString(), out.get("error"));
        assertTrue(out.getJSONObject("returned").isEmpty());
        DynamicObject bill = MemoryStore.get("er_checkingpaybill", 10000000001L);
        assertEquals("G", bill.getString("billstatus"));
        assertEquals(0, new BigDecimal("500").compareTo(bill.getBigDecimal("payamount")));
        assertEquals("1", MemoryStore.get("er_planecheckingbill", 31L).getString("paybillstatus"));
        assertEquals("0", MemoryStore.get("er_planecheckingbill", 32L).getString("paybillstatus"));
    }

    @Test
    public void payingMoreThanDueIsRefusedAndLeavesTheBill() {
        JSONObject out = pay("600");
        assertTrue(out.toJSONString(), out.getJSONObject("returned").containsKey("9001"));
        assertEquals("F", MemoryStore.get("er_checkingpaybill", 10000000001L).getString("billstatus"));
    }
}

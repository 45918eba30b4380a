package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class TripReqApproveSubmitOpTest {

    /** Each bill of the batch is checked; the one that passes has its trips approved and their balances reset. */
    @Test
    public void submitApprovesTheTripsOfEachBillThatPasses() {
        String bill = "{id:%d, billno:'TR%1$d', isloan:true, company:{'@ref':'bos_org',id:100}, bizdate:'2026-12-10', repaymentdate:'%s',"
                + " encashamount:500, accountentry:[{receiveamount:%s}],"
                + " tripentry:[{tripentrystatus:'B', triporiaccappamount:500, tripaccappamount:500, oriaccbalanceamount:0, accbalanceamount:0}]}";
        JSONObject out = Runner.run(TripReqApproveSubmitOp.class.getName(), JSON.parseObject("{store:{bos_org:[{id:100}], er_tripreqbill:["
                + String.format(bill, 1, "2026-12-31", "400") + "," + String.format(bill, 2, "2026-12-05", "500") + ","
                + String.format(bill, 3, "2026-12-31", "500") + "]},"
                + " operation:{entity:'er_tripreqbill', key:'approvesubmit', type:'submit', bills:[1,2,3]}}"));
        assertEquals(Arrays.asList("1: 收款金额本位币之和应等于付现金额。", "2: 预计还款日期必须晚于申请日期。", "passed: [3]"), Batch.outcome(out));
        JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("changed");
        assertEquals(1, changed.size());
        JSONObject trip = changed.getJSONObject(0).getJSONObject("fields").getJSONObject("tripentry").getJSONArray("new").getJSONObject(0);
        assertEquals("E", trip.getString("tripentrystatus"));
        assertEquals(500, trip.getIntValue("accbalanceamount"));
        assertEquals(500, trip.getIntValue("oriaccbalanceamount"));
    }
}

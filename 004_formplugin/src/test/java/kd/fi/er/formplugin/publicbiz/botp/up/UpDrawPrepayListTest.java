package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class UpDrawPrepayListTest {

    /** Payment applications whose rows the reimbursement has already written off are not offered again. */
    @Test
    public void leavesOutRowsAlreadyWrittenOff() {
        JSONObject out = ScreenRun.run(UpDrawPrepayList.class, "{store:{bos_user:[{id:2}], bos_org:[{id:1}], er_prepaybill:["
                + "{id:1,billno:'Y1',expenseentryentity:[{id:7}]},{id:2,billno:'Y2',expenseentryentity:[{id:8}]}]},"
                + " bill:{entity:'er_prepaybill', parent:{entity:'er_publicreimbursebill', values:{applier:{'@ref':'bos_user',id:2},"
                + " company:{'@ref':'bos_org',id:1}, costcompany:{'@ref':'bos_org',id:1}, whtaxbear:false, writeoffmoney:[{sourceentryid:7}]}}}}");
        assertEquals("[2]", out.getJSONObject("list").getJSONArray("rows").toJSONString());
    }
}

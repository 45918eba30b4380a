package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class UpDrawPrepayListTest {

    /**
     * Drawn from a public reimbursement, the list offers the payment applications of the same payer (any record of its
     * master) and the same withholding-tax bearing whose rows are not yet written off.
     */
    @Test
    public void offersTheSamePayersApplicationsNotWrittenOff() {
        JSONObject out = ScreenRun.runFile(UpDrawPrepayList.class);
        assertEquals("er_prepaybill", out.getJSONObject("view").getJSONObject("pageCache").getString("bindEntityId"));
        assertEquals("[2]", out.getJSONObject("list").getJSONArray("rows").toJSONString());
    }
    /**
     * OK takes rows (entry rows of the selected bills) of one payer, here two records of one master, and hands the
     * master on to the bill that draws; rows of two payers are refused.
     */
    @Test
    public void okTakesOnePayersRowsAndRefusesTwoPayers() {
        JSONObject in = ScreenRun.input(UpDrawPrepayList.class);
        JSONObject parent = in.getJSONObject("bill").getJSONObject("parent");
        parent.getJSONObject("values").put("billpayerid", JSON.parseObject("{'@ref':'bd_supplier','id':33}"));
        in.getJSONObject("bill").put("selected", JSON.parseArray("[{primaryKeyValue:1, entryPrimaryKeyValue:7}, {primaryKeyValue:2, entryPrimaryKeyValue:8}]"));
        in.put("events", JSON.parseArray("[{type:'click', key:'btnok'}, {type:'listRowClick', ids:[{primaryKeyValue:1, entryPrimaryKeyValue:7},"
                + " {primaryKeyValue:3, entryPrimaryKeyValue:9}]}, {type:'click', key:'btnok'}]"));
        JSONObject out = ScreenRun.run(UpDrawPrepayList.class, in.toJSONString());
        assertEquals("tipNotification: 往来单位不一致，请重新选择。\n", ScreenRun.shown(out));
        assertEquals(3L, out.getJSONObject("parent").getJSONObject("billpayerid").getLongValue("id"));
    }
}

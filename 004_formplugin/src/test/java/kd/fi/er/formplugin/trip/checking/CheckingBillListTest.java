package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class CheckingBillListTest {

    /** Opened for a supplier and period, the list shows that supplier's statements ending in the period, newest first. */
    @Test
    public void listsTheSuppliersStatementsOfThePeriod() {
        JSONObject out = ScreenRun.run(CheckingBillList.class, "{store:{er_checkingbill:[{id:1,billnum:'A-1',server:'XIECHENG',periodenddate:'2024-01-31'},"
                + "{id:2,billnum:'B-1',server:'DIDI',periodenddate:'2024-01-31'},{id:3,billnum:'C-1',server:'XIECHENG',periodenddate:'2024-03-31'}]},"
                + " bill:{entity:'er_checkingbill', customParams:{server:'XIECHENG', periodstartdate:'2024-01-01 00:00:00.000', periodenddate:'2024-02-01 00:00:00.000'}}}");
        JSONObject list = out.getJSONObject("list");
        assertEquals("[1]", list.getJSONArray("rows").toJSONString());
        assertEquals("periodstartdate desc, server asc", list.getString("orderBy"));
    }

    /** Confirming a statement that names no supplier goes through the checks instead of failing. */
    @Test
    public void confirmOfAStatementWithoutSupplier() {
        JSONObject out = ScreenRun.run(CheckingBillList.class, "{store:{er_checkingbill:[{id:1,billnum:'A-1',billstatusname:'1'}]},"
                + " bill:{entity:'er_checkingbill', selected:[1], controls:{toolbarap:'Toolbar'}},"
                + " events:[{type:'itemClick', key:'toolbarap', item:'bar_confirm'}]}");
        assertNull(out.getString("error"), out.get("error"));
    }
}

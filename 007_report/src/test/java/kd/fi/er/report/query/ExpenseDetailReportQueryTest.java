/*
 * Tests the expense detail report query grouped by cost company and year. Four 2024 detail rows,
 * three of company 101 and one of 102, are summed per company into in-order and finished amounts,
 * each with and without tax. lower copies each returned row with lower-cased keys so the checks
 * can name fields in lower case.
 */
package kd.fi.er.report.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ExpenseDetailReportQueryTest {

    /** Field names of data sets are read without regard to case (the query selects them in upper case). */
    private static JSONObject lower(JSONObject row) {
        JSONObject o = new JSONObject();
        for (String k : row.keySet()) {
            // Values are carried over as they are; only the keys change.
            o.put(k.toLowerCase(), row.get(k));
        }
        return o;
    }

    @Test
    public void amountsAreSummedByCostCompanyAndYearIntoInOrderAndFinished() {
        JSONObject in = JSON.parseObject("{'kind':'reportquery','store':{"
                + "'bos_org':[{'id':101,'number':'A'},{'id':102,'number':'B'}],'bd_currency':[{'id':1,'number':'CNY'}],"
                + "'er_expense_detaildata':["
                + "{'costcompany':{'@ref':'bos_org','id':101},'currency':{'@ref':'bd_currency','id':1},'year':'2024','billstatus':'G','encashamount':10,'entryappamount':100,'curprice':90,'entryamount':100},"
                + "{'costcompany':{'@ref':'bos_org','id':101},'currency':{'@ref':'bd_currency','id':1},'year':'2024','billstatus':'B','encashamount':5,'entryappamount':50,'curprice':45,'entryamount':50},"
                + "{'costcompany':{'@ref':'bos_org','id':101},'currency':{'@ref':'bd_currency','id':1},'year':'2024','billstatus':'A','encashamount':5,'entryappamount':70,'curprice':70,'entryamount':70},"
                + "{'costcompany':{'@ref':'bos_org','id':102},'currency':{'@ref':'bd_currency','id':1},'year':'2024','billstatus':'I','encashamount':0,'entryappamount':30,'curprice':30,'entryamount':30}]},"
                + "'params':{'filter':[{'propName':'pstatisticaldimension','compareType':'=','value':'costcompany'},"
                + "{'propName':'pstatisticalperiod','compareType':'=','value':'1'}]}}");
        JSONObject out = Runner.run(ExpenseDetailReportQuery.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray rows = out.getJSONArray("returned");
        assertEquals(rows.toJSONString(), 2, rows.size());
        JSONObject a = lower(rows.getJSONObject(0));
        assertEquals(101L, a.getLongValue("costcompany"));
        assertEquals("2024", a.getString("statisticalperiod"));
        // For company 101, status B's 50 counts as in order and status G's 100 as finished; the
        // status A row's 70 is in neither.
        assertEquals(0, new BigDecimal("50").compareTo(a.getBigDecimal("inorder")));
        assertEquals(0, new BigDecimal("100").compareTo(a.getBigDecimal("finished")));
        // The no-tax amounts come from curprice: 90 + 45 = 135 for the G and B rows, split across
        // the two no-tax columns.
        assertEquals(0, new BigDecimal("135").compareTo(a.getBigDecimal("inorder_notax").add(a.getBigDecimal("finished_notax"))));
        assertEquals("0", a.getString("pid"));
        JSONObject b = lower(rows.getJSONObject(1));
        // Company 102's single row is in status I; its 30 counts as finished, with nothing in
        // order.
        assertEquals(0, new BigDecimal("30").compareTo(b.getBigDecimal("finished")));
        assertEquals(0, BigDecimal.ZERO.compareTo(b.getBigDecimal("inorder")));
    }
}

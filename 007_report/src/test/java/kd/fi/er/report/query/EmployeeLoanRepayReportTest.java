/*
 * Tests the employee loan repayment report on small stores of users, currencies, loan bills and a
 * car order. query stores paid loans of users 1 and 2, runs any given report class on them, and is
 * also used by the finance-view test; the other tests build their own stores. The checks cover a
 * loan's row, its subtotal and the total row, how a car order is shown, and one subtotal per
 * currency of a loaner.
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

public class EmployeeLoanRepayReportTest {

    /** Loans of the current user (id 1): one paid loan with 300 still to repay, one of another user. */
    static JSONArray query(Class<?> report) {
        JSONObject in = JSON.parseObject("{'kind':'reportquery','store':{"
                + "'bos_user':[{'id':1,'name':'Zhang'},{'id':2,'name':'Li'}],'bd_currency':[{'id':1,'name':'CNY'}],"
                + "'er_dailyloanbill':["
                + "{'id':10,'billno':'L1','billstatus':'G','bizdate':'2024-03-01','applier':{'@ref':'bos_user','id':1},'currency':{'@ref':'bd_currency','id':1},"
                + "'expenseentryentity':[{'entrycurrency':{'@ref':'bd_currency','id':1},'expeapproveamount':500,'expeapprovecurramount':500,"
                + "'exporiusedamount':200,'expusedamount':200,'orgiexpebalanceamount':300,'expebalanceamount':300}]},"
                + "{'id':11,'billno':'L2','billstatus':'G','bizdate':'2024-03-02','applier':{'@ref':'bos_user','id':2},'currency':{'@ref':'bd_currency','id':1},"
                + "'expenseentryentity':[{'expeapprovecurramount':80,'expebalanceamount':80,'orgiexpebalanceamount':80}]}]},"
                + "'params':{'filter':[]}}");
        JSONObject out = Runner.run(report.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONArray("returned");
    }

    @Test
    public void ownLoansComeWithASubtotalAndATotalRow() {
        JSONArray rows = query(EmployeeLoanRepayReport.class);
        // Three rows come back: L1, its subtotal (summarytype 2) and the total (summarytype 1); L2
        // of user 2 is not among them.
        assertEquals(rows.toJSONString(), 3, rows.size());
        JSONObject loan = rows.getJSONObject(0);
        assertEquals("L1", loan.getString("billno"));
        // 300 matches the entry's balance, which is the approved 500 less the 200 already used.
        assertEquals(0, new BigDecimal("300").compareTo(loan.getBigDecimal("norepayamountacc")));
        assertEquals(0, loan.getIntValue("repaystatus"));
        assertEquals(2, rows.getJSONObject(1).getIntValue("summarytype"));
        // With one loan counted, the subtotal carries L1's loan amount of 500 and the total its
        // open 300.
        assertEquals(0, new BigDecimal("500").compareTo(rows.getJSONObject(1).getBigDecimal("loanamountacc")));
        assertEquals(1, rows.getJSONObject(2).getIntValue("summarytype"));
        assertEquals(0, new BigDecimal("300").compareTo(rows.getJSONObject(2).getBigDecimal("norepayamountacc")));
    }

    /** An unreimbursed car order of the user shows as a car order and links to the car order form. */
    @Test
    public void carOrderShowsAsACarOrder() {
        // The car order is unreimbursed and booked by user 1 through sourcebookedid, which makes
        // it the current user's.
        JSONObject in = JSON.parseObject("{'kind':'reportquery','store':{'bos_user':[{'id':1,'name':'Zhang'}],'bd_currency':[{'id':1,'name':'CNY'}],"
                + "'er_vehiclebill':[{'id':30,'ordernum':'CAR-1','orderdate':'2024-03-05','currency':{'@ref':'bd_currency','id':1},'totalamount':45.5,"
                + "'isreimburse':false,'isapprove':'0','sourcebookedid':{'@ref':'bos_user','id':1}}]},'params':{'filter':[]}}");
        JSONObject out = Runner.run(EmployeeLoanRepayReport.class.getName(), in);
        JSONObject order = out.getJSONArray("returned").getJSONObject(0);
        assertEquals("CAR-1", order.getString("billno"));
        // Bill type 5 marks the row as a car order, and reportformid names the form that a link on
        // the row opens.
        assertEquals("5", order.getString("billtype"));
        assertEquals("er_vehiclebill", order.getString("reportformid"));
    }

    /** A loaner with loans in two currencies gets a subtotal row for each currency. */
    @Test
    public void eachCurrencyOfALoanerHasItsSubtotalRow() {
        JSONObject in = JSON.parseObject("{'kind':'reportquery','store':{"
                + "'bos_user':[{'id':1,'name':'Zhang'}],'bd_currency':[{'id':1,'name':'CNY'},{'id':2,'name':'USD'}],"
                + "'er_dailyloanbill':["
                + "{'id':10,'billno':'L1','billstatus':'G','bizdate':'2024-03-01','applier':{'@ref':'bos_user','id':1},'currency':{'@ref':'bd_currency','id':1},"
                + "'expenseentryentity':[{'expeapprovecurramount':500,'expebalanceamount':300,'orgiexpebalanceamount':300}]},"
                + "{'id':11,'billno':'L2','billstatus':'G','bizdate':'2024-03-02','applier':{'@ref':'bos_user','id':1},'currency':{'@ref':'bd_currency','id':2},"
                + "'expenseentryentity':[{'expeapprovecurramount':80,'expebalanceamount':80,'orgiexpebalanceamount':80}]}]},"
                + "'params':{'filter':[]}}");
        JSONObject out = Runner.run(EmployeeLoanRepayReport.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray rows = out.getJSONArray("returned");
        // Counting rows with summarytype 2 keeps the row order out of the check; L1 in CNY and L2
        // in USD of the same user must give two.
        int subtotals = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.getJSONObject(i).getIntValue("summarytype") == 2) {
                subtotals++;
            }
        }
        assertEquals(rows.toJSONString(), 2, subtotals);
    }
}

/*
 * Tests ExspenseBeforeShareOpPlugin saving reimbursements. A bill shared beforehand by rate gets
 * one share detail row per rule with its part of each expense amount. Rates that do not sum to 100
 * stop a bill, and an amount out of range cancels the save. A bill not shared beforehand loses its
 * share rows. The cases run both through Ops and through Runner with inline or resource JSON.
 */
package kd.fi.er.opplugin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Ops;

public class ExspenseBeforeShareOpPluginTest {

    @Before
    public void setUp() {
        // Runs before each test, so the Ops-based test starts after Ops.reset rather than after
        // rows left by another test.
        Ops.reset();
    }

    /**
     * Builds an unstored daily reimbursement that is marked shared but not shared beforehand. It
     * has one expense row of the given amount, one empty rule row and one empty share detail row.
     */
    private static DynamicObject reimbursement(long id, String amount) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("billno", "R" + id);
        bill.set("isbeforeshare", false);
        bill.set("isshared", true);
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseamount", new BigDecimal(amount));
        bill.getDynamicObjectCollection("expenseentryentity_rule").addNew();
        bill.getDynamicObjectCollection("sharedetailentry").addNew();
        return bill;
    }

    /**
     * Three bills saved: a bill shared beforehand by rate gets one detail row per rule with its rate, amounts and cost
     * org; one whose rates do not add up to 100% is stopped; one not shared beforehand loses its share rows.
     */
    @Test
    public void sharedBillsGetTheirDetailRowsByRate() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("ExspenseBeforeShareOpPlugin.json"), JSONObject.class);
        JSONObject out = Runner.run(ExspenseBeforeShareOpPlugin.class.getName(), in);
        JSONObject result = out.getJSONObject("operationResult");
        // Bills 11 and 13 pass; bill 12, whose rates do not sum to 100, gives the single message.
        assertEquals("[11,13]", result.getString("successPkIds"));
        assertEquals("分摊比例合计不等于100%，请先修改分摊比例。", result.getString("message"));
        JSONArray details = out.getJSONArray("bills").getJSONObject(0).getJSONArray("sharedetailentry");
        assertEquals(2, details.size());
        // 600 and 400 are the 60% and 40% parts of a 1000 expense; each row also carries the
        // rule's item and cost dept.
        assertEquals(60, details.getJSONObject(0).getIntValue("sdsharerate"));
        assertEquals(600, details.getJSONObject(0).getIntValue("sdexpenseamount"));
        assertEquals(31, details.getJSONObject(0).getJSONObject("sdexpenseitem").getIntValue("id"));
        assertEquals(40, details.getJSONObject(1).getIntValue("sdsharerate"));
        assertEquals(400, details.getJSONObject(1).getIntValue("sdexpenseamount"));
        assertEquals(201, details.getJSONObject(1).getJSONObject("sdentrycostdept").getIntValue("id"));
        // The third bill is not shared beforehand, so it is left unshared with no share rows.
        JSONObject notShared = out.getJSONArray("bills").getJSONObject(2);
        assertFalse(notShared.getBooleanValue("isshared"));
        assertTrue(notShared.getJSONArray("sharedetailentry").isEmpty());
    }

    @Test
    public void anAmountBeyondTheAmountRangeCancelsTheOperation() {
        // 10000000000000 is past the amount range, so the save is cancelled with exactly one
        // message.
        OperationResult result = Ops.operate(ExspenseBeforeShareOpPlugin.class, "er_dailyreimbursebill", "save", "save",
                reimbursement(2L, "10000000000000"));
        assertFalse(result.isSuccess());
        List<String> messages = Ops.messages(result);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("超出金额允许的范围"));
    }

    /**
     * Three company rules at 50, 30 and 20: two send cost to company 200 (depts 210 and 220), one
     * to company 300 (dept 310).
     */
    private static final String RULES = "expenseentryentity_rule:["
            + "{sharerate_comrule:50.00, entrycostcompany_comrule:{'@ref':'bos_org',id:200}, entrycostdept_comrule:{'@ref':'bos_adminorg',id:210}},"
            + "{sharerate_comrule:30.00, entrycostcompany_comrule:{'@ref':'bos_org',id:200}, entrycostdept_comrule:{'@ref':'bos_adminorg',id:220}},"
            + "{sharerate_comrule:20.00, entrycostcompany_comrule:{'@ref':'bos_org',id:300}, entrycostdept_comrule:{'@ref':'bos_adminorg',id:310}}]";

    /**
     * Runs a save of bills 1 and 2 of the given entity against a store holding the orgs, depts,
     * currency with precision 2, the expense and trip items and share rule 51. It asserts that
     * both pass and returns the bills as saved.
     */
    private static JSONArray shareRows(String entity, String bills) {
        JSONObject out = Runner.run(ExspenseBeforeShareOpPlugin.class.getName(), JSON.parseObject("{store:{bos_org:[{id:200},{id:300}],"
                + " bos_adminorg:[{id:210},{id:220},{id:310}], bd_currency:[{id:1, amtprecision:2}], er_expenseitemedit:[{id:41}],"
                + " er_tripexpenseitem:[{id:31}], er_sharerule:[{id:51}], " + entity + ":[" + bills + "]},"
                + " operation:{entity:'" + entity + "', key:'save', type:'save', bills:[1,2]}}"));
        assertEquals("[1,2]", out.getJSONObject("operationResult").getString("successPkIds"));
        return out.getJSONArray("bills");
    }

    /**
     * Renders each share row of one bill as rate, amount, company, dept and the id of the named
     * item field, each row ending in ";". The item field is sdexpenseitem for public bills and
     * sdtripitem for trip bills.
     */
    private static String rows(JSONArray bills, int bill, String item) {
        StringBuilder text = new StringBuilder();
        for (Object o : bills.getJSONObject(bill).getJSONArray("sharedetailentry")) {
            JSONObject r = (JSONObject) o;
            text.append(r.getBigDecimal("sdsharerate").stripTrailingZeros().toPlainString()).append(' ')
                    .append(r.getBigDecimal("sdexpenseamount").setScale(2)).append(' ').append(r.getJSONObject("sdentrycostcompany").getLong("id"))
                    .append(' ').append(r.getJSONObject("sdentrycostdept").getLong("id")).append(' ').append(r.getJSONObject(item).getLong("id")).append(';');
        }
        return text.toString();
    }

    /** Public and trip reimbursements shared 50/30/20 beforehand: each expense or trip detail row gives one share row per rule. */
    @Test
    public void publicAndTripReimbursementsGetTheirShareRows() {
        // Head fields shared by every bill: shared beforehand by rate under rule 51, currency 1,
        // company and cost company 200, and the 50/30/20 rules.
        String head = "billstatus:'A', isbeforeshare:true, sharemethod:'rate', sharerule:{'@ref':'er_sharerule',id:51}, currency:{'@ref':'bd_currency',id:1}, "
                + "company:{'@ref':'bos_org',id:200}, costcompany:{'@ref':'bos_org',id:200}, " + RULES;
        // Expense row template: id, then expense and approved amount, in currency 1 at rate 1.0
        // with item 41.
        String expense = "{id:%d, expenseitem:{'@ref':'er_expenseitemedit',id:41}, expenseamount:%s, expeapproveamount:%s,"
                + " entrycurrency:{'@ref':'bd_currency',id:1}, exchangerate:1.0}";
        JSONArray publicBills = shareRows("er_publicreimbursebill", "{id:1, " + head + ", expenseentryentity:[" + String.format(expense, 11, 2000, 2000)
                + "]}, {id:2, " + head + ", expenseentryentity:[" + String.format(expense, 21, 100, 100) + "]}");
        // 2000 split 50/30/20 is 1000, 600 and 400, in rule order.
        assertEquals("50 1000.00 200 210 41;30 600.00 200 220 41;20 400.00 300 310 41;", rows(publicBills, 0, "sdexpenseitem"));
        // The same split of 100 is 50, 30 and 20.
        assertEquals("50 50.00 200 210 41;30 30.00 200 220 41;20 20.00 300 310 41;", rows(publicBills, 1, "sdexpenseitem"));

        // Trip row template: %<s repeats the amount argument, so the original, local and both
        // approved amounts are equal. The detail row under the trip uses trip item 31.
        String trip = "{id:%d, entryentity:[{id:%d, expenseitem:{'@ref':'er_tripexpenseitem',id:31}, orientryamount:%s, entryamount:%<s,"
                + " orientryappamount:%<s, entryappamount:%<s, entrycurrency:{'@ref':'bd_currency',id:1}}]}";
        JSONArray tripBills = shareRows("er_tripreimbursebill", "{id:1, " + head + ", tripentry:[" + String.format(trip, 11, 111, "2000")
                + "]}, {id:2, " + head + ", tripentry:[" + String.format(trip, 21, 211, "100") + "]}");
        // Trip detail rows share the same way, with the trip item in place of the expense item.
        assertEquals("50 1000.00 200 210 31;30 600.00 200 220 31;20 400.00 300 310 31;", rows(tripBills, 0, "sdtripitem"));
        assertEquals("50 50.00 200 210 31;30 30.00 200 220 31;20 20.00 300 310 31;", rows(tripBills, 1, "sdtripitem"));
    }
}

/*
 * Tests EntryBeforeShareOpPlugin saving project apply bills. Bills shared beforehand must have
 * rules whose rates sum to 100, and each rule becomes one share detail row with its part of the
 * amount. Bills not shared beforehand lose their rules and details.
 */
package kd.fi.er.opplugin.share;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class EntryBeforeShareOpPluginTest {

    /** Org-rule rates must add up to a hundred and a shared bill needs a rule; each bill is checked, and no share clears the rules. */
    @Test
    public void eachBillsSharingIsCheckedAndNoShareClearsTheRules() {
        // One org rule for org 10 with the given rate; used at 30 and 60 for bill 1 and at 100 for
        // bill 3.
        String rule = "{entrycostcompany_orgrule:{'@ref':'bos_org',id:10}, entrycostdept_orgrule:{'@ref':'bos_org',id:10}, sharerate_comrule:%d}";
        // Bill 1's rates sum to 90. Bill 2 is shared beforehand with no rule. Bill 3 is not shared
        // beforehand but still holds a rule and detail row 321.
        JSONObject out = Runner.run(EntryBeforeShareOpPlugin.class.getName(), JSON.parseObject("{store:{bos_org:[{id:10}], er_applyprojectbill:["
                + "{id:1, billstatus:'A', isbeforeshare:true, sharerule:'orgrule', sharemethod:'rate', expenseentryentity:[{expenseentryentity_rule:["
                + String.format(rule, 30) + "," + String.format(rule, 60) + "]}]},"
                + "{id:2, billstatus:'A', isbeforeshare:true, expenseentryentity:[{expenseentryentity_rule:[]}]},"
                + "{id:3, billstatus:'A', isbeforeshare:false, isshared:true, expenseentryentity:[{expenseentryentity_rule:[" + String.format(rule, 100)
                + "]}], sharedetailentry:[{id:321}]}]}, operation:{entity:'er_applyprojectbill', key:'save', type:'save', bills:[1,2,3]}}"));
        assertEquals(Arrays.asList("1: 在第1行立项明细中分摊比例合计不等于100%，请先修改分摊比例。", "2: 请填写分摊规则。", "passed: [3]"), Batch.outcome(out));
        JSONObject fields = out.getJSONObject("storeChanges").getJSONObject("er_applyprojectbill").getJSONArray("changed").getJSONObject(0)
                .getJSONObject("fields");
        // Bill 3 passes, and both its share details and its entry's rules come back empty.
        assertEquals(0, fields.getJSONObject("sharedetailentry").getJSONArray("new").size());
        assertEquals(0, fields.getJSONObject("expenseentryentity").getJSONArray("new").getJSONObject(0).getJSONArray("expenseentryentity_rule").size());
    }

    /** Project bills shared beforehand get one detail row per rule: by org 8000 at 60/40, by month 3000 at 50/50. */
    @Test
    public void sharedProjectBillsGetOneDetailRowPerRule() {
        // Fields common to both bills' expense rows: item 44, currency 1 at rate 1.0, cost company
        // 200, cost dept 210.
        String row = "expenseitem:{'@ref':'er_expenseitemedit',id:44}, entrycurrency:{'@ref':'bd_currency',id:1}, exchangerate:1.0,"
                + " entrycostcompany:{'@ref':'bos_org',id:200}, entrycostdept:{'@ref':'bos_adminorg',id:210}";
        // Bill 1 splits by org at 60/40 between 200/210 and 300/310; bill 2 splits by month at
        // 50/50 for January and February.
        JSONObject out = Runner.run(EntryBeforeShareOpPlugin.class.getName(), JSON.parseObject("{store:{bos_org:[{id:200},{id:300}],"
                + " bos_adminorg:[{id:210},{id:310}], bd_currency:[{id:1, amtprecision:2}], er_expenseitemedit:[{id:44}], er_applyprojectbill:["
                + "{id:1, billstatus:'A', isbeforeshare:true, sharerule:'orgrule', sharemethod:'rate', currency:{'@ref':'bd_currency',id:1},"
                + " expenseentryentity:[{id:11, expenseamount:8000.00, expeapproveamount:8000.00, " + row + ", expenseentryentity_rule:["
                + "{sharerate_comrule:60.00, entrycostcompany_orgrule:{'@ref':'bos_org',id:200}, entrycostdept_orgrule:{'@ref':'bos_adminorg',id:210}},"
                + "{sharerate_comrule:40.00, entrycostcompany_orgrule:{'@ref':'bos_org',id:300}, entrycostdept_orgrule:{'@ref':'bos_adminorg',id:310}}]}]},"
                + "{id:2, billstatus:'A', isbeforeshare:true, sharerule:'monthrule', sharemethod:'rate', currency:{'@ref':'bd_currency',id:1},"
                + " expenseentryentity:[{id:21, expenseamount:3000.00, expeapproveamount:3000.00, " + row + ", expenseentryentity_rule:["
                + "{sharerate_comrule:50.00, entrymonth_monthrule:'2027-01-01'},{sharerate_comrule:50.00, entrymonth_monthrule:'2027-02-01'}]}]}]},"
                + " operation:{entity:'er_applyprojectbill', key:'save', type:'save', bills:[1,2]}}"));
        assertEquals(Arrays.asList("passed: [1,2]"), Batch.outcome(out));
        JSONArray byOrg = out.getJSONArray("bills").getJSONObject(0).getJSONArray("sharedetailentry");
        assertEquals(2, byOrg.size());
        // 8000 at 60% is 4800 and at 40% is 3200; each row carries its rule's org and dept, item
        // 44 and source entry id 11.
        assertEquals(Arrays.asList("60 4800.00 200 210 44 11", "40 3200.00 300 310 44 11"), Arrays.asList(detail(byOrg, 0), detail(byOrg, 1)));
        JSONArray byMonth = out.getJSONArray("bills").getJSONObject(1).getJSONArray("sharedetailentry");
        assertEquals(2, byMonth.size());
        // 3000 at 50% is 1500; a month rule keeps the expense row's own cost company 200 and dept
        // 210.
        assertEquals("50 1500.00 200 210 44 21", detail(byMonth, 1));
        // Each month rule date comes back as a timestamp at midnight in sdentrymonth.
        assertEquals("2027-01-01 00:00:00", byMonth.getJSONObject(0).getString("sdentrymonth"));
        assertEquals("2027-02-01 00:00:00", byMonth.getJSONObject(1).getString("sdentrymonth"));
    }

    /**
     * Flattens one detail row to rate, amount, cost company, cost dept, expense item and the
     * source entry id it came from. The rate is shown without trailing zeros, so 60.00 reads "60".
     * setScale(2) without a rounding mode throws if the amount has more than two non-zero
     * decimals.
     */
    private static String detail(JSONArray rows, int i) {
        JSONObject r = rows.getJSONObject(i);
        return r.getBigDecimal("sdsharerate").stripTrailingZeros().toPlainString() + " " + r.getBigDecimal("sdexpenseamount").setScale(2) + " "
                + r.getJSONObject("sdentrycostcompany").getLong("id") + " " + r.getJSONObject("sdentrycostdept").getLong("id") + " "
                + r.getJSONObject("sdexpenseitem").getLong("id") + " " + r.getLong("lkwaitentryid");
    }
}

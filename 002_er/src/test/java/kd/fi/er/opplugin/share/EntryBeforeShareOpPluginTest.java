package kd.fi.er.opplugin.share;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class EntryBeforeShareOpPluginTest {

    /** Org-rule rates must add up to a hundred and a shared bill needs a rule; each bill is checked, and no share clears the rules. */
    @Test
    public void eachBillsSharingIsCheckedAndNoShareClearsTheRules() {
        String rule = "{entrycostcompany_orgrule:{'@ref':'bos_org',id:10}, entrycostdept_orgrule:{'@ref':'bos_org',id:10}, sharerate_comrule:%d}";
        JSONObject out = Runner.run(EntryBeforeShareOpPlugin.class.getName(), JSON.parseObject("{store:{bos_org:[{id:10}], er_applyprojectbill:["
                + "{id:1, billstatus:'A', isbeforeshare:true, sharerule:'orgrule', sharemethod:'rate', expenseentryentity:[{expenseentryentity_rule:["
                + String.format(rule, 30) + "," + String.format(rule, 60) + "]}]},"
                + "{id:2, billstatus:'A', isbeforeshare:true, expenseentryentity:[{expenseentryentity_rule:[]}]},"
                + "{id:3, billstatus:'A', isbeforeshare:false, isshared:true, expenseentryentity:[{expenseentryentity_rule:[" + String.format(rule, 100)
                + "]}], sharedetailentry:[{id:321}]}]}, operation:{entity:'er_applyprojectbill', key:'save', type:'save', bills:[1,2,3]}}"));
        assertEquals(Arrays.asList("1: 在第1行立项明细中分摊比例合计不等于100%，请先修改分摊比例。", "2: 请填写分摊规则。", "passed: [3]"), Batch.outcome(out));
        JSONObject fields = out.getJSONObject("storeChanges").getJSONObject("er_applyprojectbill").getJSONArray("changed").getJSONObject(0)
                .getJSONObject("fields");
        assertEquals(0, fields.getJSONObject("sharedetailentry").getJSONArray("new").size());
        assertEquals(0, fields.getJSONObject("expenseentryentity").getJSONArray("new").getJSONObject(0).getJSONArray("expenseentryentity_rule").size());
    }
}

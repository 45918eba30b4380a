/*
 * Runs the expense-bill submit operation (ErExpenseBaseSubmitOp) through the stub Runner on a JSON
 * fixture of orgs, org structures and three daily reimbursement bills. It then checks the per-bill
 * messages and the store changes. The fixture marks org state in two ways: enable on the bos_org
 * row, and isfreeze on the bos_org_structure row under view schema '01'.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.opplugin.web.ErExpenseBaseSubmitOp;
import kd.fi.er.testsupport.Batch;

/** The expense bills' submit (ErExpenseBaseSubmitOp) checks that the bill's orgs are neither frozen nor disabled. */
public class ErBillCheckOrgDisableSubmitValidatorTest {

    /** A bill needs its applicant's company; after one without, the next is still checked: its departments may not be frozen or disabled. */
    @Test
    public void aBillOfAFrozenAndADisabledDepartmentIsStoppedTheOtherSubmitted() {
        // Bill 151 has org 20, which structure 902 freezes, and cost department 30, which has
        // enable false. Bill 153 has no company. Bill 152 uses only org 40, which is enabled and
        // not frozen.
        JSONObject in = JSON.parseObject("{store:{"
                + "bos_org:[{id:10,enable:true},{id:20,enable:true},{id:30,enable:false},{id:40,enable:true}],"
                + "bos_org_viewschema:[{id:1,number:'01'}],"
                + "bos_org_structure:[{id:901,org:{'@ref':'bos_org',id:10},view:{'@ref':'bos_org_viewschema',id:1},isfreeze:false},"
                + " {id:902,org:{'@ref':'bos_org',id:20},view:{'@ref':'bos_org_viewschema',id:1},isfreeze:true},"
                + " {id:903,org:{'@ref':'bos_org',id:40},view:{'@ref':'bos_org_viewschema',id:1},isfreeze:false}],"
                + "er_dailyreimbursebill:[{id:151,billstatus:'A',company:{'@ref':'bos_org',id:10},org:{'@ref':'bos_org',id:20},"
                + " costcompany:{'@ref':'bos_org',id:10},costdept:{'@ref':'bos_org',id:30}},"
                + " {id:152,billstatus:'A',company:{'@ref':'bos_org',id:10},org:{'@ref':'bos_org',id:40},"
                + " costcompany:{'@ref':'bos_org',id:10},costdept:{'@ref':'bos_org',id:40}},"
                + " {id:153,billstatus:'A',org:{'@ref':'bos_org',id:40},costcompany:{'@ref':'bos_org',id:10},costdept:{'@ref':'bos_org',id:40}}]},"
                + "operation:{entity:'er_dailyreimbursebill',key:'submit',type:'submit',bills:[153,151,152]}}");
        // Runner.run takes the plugin's class name and the fixture, and returns a JSON holding the
        // results and a storeChanges section.
        JSONObject out = Runner.run(ErExpenseBaseSubmitOp.class.getName(), in);
        // Batch.outcome gives "id: message" lines and a closing "passed: [...]" line. The two
        // lines for 151 show that the department and cost-department checks both report on one
        // bill.
        assertEquals(Arrays.asList("151: 单头“部门”已封存，请重新填写后提交。", "151: 单据单头“费用承担部门”已禁用，请重新填写后提交。",
                "153: 申请人公司为空，请联系管理员设置。", "passed: [152]"), Batch.outcome(out));
        // Only bills that pass are written back, so exactly one changed row is expected here.
        JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_dailyreimbursebill").getJSONArray("changed");
        assertEquals(1, changed.size());
        // The passed bill 152 moves its billstatus from 'A' to 'B'.
        assertEquals("B", changed.getJSONObject(0).getJSONObject("fields").getJSONObject("billstatus").getString("new"));
    }
}

/*
 * Tests PublicreimBillOp submitting four public reimbursements. Each of the first three breaks one
 * check, and only the fourth moves from status A to B.
 */
package kd.fi.er.opplugin.publicbiz.bill.publicreim;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class PublicreimBillOpTest {

    /** Contract rows need their payee, asset bills an asset org, every bill a company; each bill is checked, the good one submitted. */
    @Test
    public void submitChecksEachBillOfTheBatch() {
        // Every bill except bill 3 gets this company, which is why bill 3 fails the company check.
        String company = " company:{'@ref':'bos_org',id:100},";
        // Bill 1's expense row points at source entry 6 while its only account row has 5, so no
        // payee matches. Bill 2 is an asset reimbursement without an asset org.
        JSONObject out = Runner.run(PublicreimBillOp.class.getName(), JSON.parseObject("{store:{bos_org:[{id:100}], er_publicreimbursebill:["
                + "{id:1, billstatus:'A', detailtype:'biztype_contract'," + company + " expenseentryentity:[{seq:1, wbsrcentryid:6}],"
                + " accountentry:[{recsrcentryid:5}], writeoffmoney:[]},"
                + "{id:2, billstatus:'A', detailtype:'biztype_other', reimbursetype:'asset'," + company + " expenseentryentity:[]},"
                + "{id:3, billstatus:'A', detailtype:'biztype_other', expenseentryentity:[{expeapproveamount:300}]},"
                + "{id:4, billstatus:'A', detailtype:'biztype_other'," + company + " expenseentryentity:[{expeapproveamount:200}]}]},"
                + " operation:{entity:'er_publicreimbursebill', key:'submit', type:'submit', bills:[1,2,3,4]}}"));
        assertEquals(Arrays.asList("1: 费用明细分录第1行：没有找到对应的收款信息。", "2: 资产组织不能为空。", "3: 申请人公司为空，请联系管理员设置。",
                "passed: [4]"), Batch.outcome(out));
        // Bill 4 is the only one saved, so it is the single changed row.
        JSONObject changed = out.getJSONObject("storeChanges").getJSONObject("er_publicreimbursebill").getJSONArray("changed").getJSONObject(0);
        assertEquals(4, changed.getIntValue("id"));
        assertEquals("B", changed.getJSONObject("fields").getJSONObject("billstatus").getString("new"));
    }
}

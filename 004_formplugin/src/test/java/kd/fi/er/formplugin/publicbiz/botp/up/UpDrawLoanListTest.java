/*
 * Checks that the loan draw list, opened from a public reimbursement, keeps only loans of the
 * bill's org whose entry rows the bill has not already cleared.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class UpDrawLoanListTest {

    /** Opened from a bill, the list leaves out loan rows already cleared there and loans of other orgs. */
    @Test
    public void listsOnlyUnchosenLoansOfTheBillsOrg() {
        // Loans 1 and 2 share org 10 with the parent bill, but loan 1 drops out because its entry
        // row 7 is already the reqaccountentryid of a clearloanentry row; loan 3 belongs to org
        // 11.
        JSONObject out = ScreenRun.run(UpDrawLoanList.class, "{store:{bos_org:[{id:10},{id:11}], er_dailyloanbill:["
                + "{id:1,billno:'L1',org:{'@ref':'bos_org',id:10},expenseentryentity:[{id:7}]},"
                + "{id:2,billno:'L2',org:{'@ref':'bos_org',id:10},expenseentryentity:[{id:8}]},"
                + "{id:3,billno:'L3',org:{'@ref':'bos_org',id:11},expenseentryentity:[{id:9}]}]},"
                + "bill:{entity:'er_dailyloanbill', parent:{entity:'er_publicreimbursebill',"
                + " values:{org:{'@ref':'bos_org',id:10}, clearloanentry:[{reqaccountentryid:7}]}}}}");
        assertEquals("[2]", out.getJSONObject("list").getJSONArray("rows").toJSONString());
    }
}

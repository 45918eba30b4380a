/*
 * Tests ContractToChangeBillOp on a batch of five submitted contracts. Four of them break one rule
 * each, and the unpaid amounts of the one that passes are checked.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class ContractToChangeBillOpTest {

    /**
     * A contract needs a party A and B and its pay rates to add up to a hundred, may not take more than the project has
     * left nor reuse a code; each contract of the batch is checked, and the one submitted gets its unpaid amounts.
     */
    @Test
    public void submitChecksEachContractAndSetsTheUnpaidAmounts() {
        // Format arguments in order: id (also used for billno through %1$d), detail type, contract
        // code number, change rate, extra head fields, expense rows.
        String contract = "{id:%d, billno:'C%1$d', billstatus:'A', detailtype:'%s', contractcode:'HT-%d', frameworkcontract:false, changerate:%d,%s"
                + " expenseentryentity:[%s]}";
        // Party A is an org with signcontract "0" and party B a supplier with "1".
        String parties = " contractpartyentry:[{signcontract:'0', partytype:'bos_org', contractparty:{'@ref':'bos_org',id:100}}"
                + ",{signcontract:'1', partytype:'bd_supplier', contractparty:{'@ref':'bd_supplier',id:301}}],";
        // Contract 9 is already stored with code HT-2, so contract 3 clashes with it. Contract 1
        // keeps only party A, because the cut at ",{" drops party B and "]," closes the list.
        // Contract 2 pays 90%. Contract 4 asks for 1200 of a project with 1000 left.
        JSONObject out = Runner.run(ContractToChangeBillOp.class.getName(), JSON.parseObject("{store:{bos_org:[{id:100}], bd_supplier:[{id:301}],"
                + " er_contractbill:[{id:9, billno:'C9', contractcode:'HT-2', detailtype:'biztype_applybill'},"
                + String.format(contract, 1, "biztype_applybill", 1, 1, parties.substring(0, parties.indexOf(",{")) + "],", "{expenseamount:50, orientryamount:50}") + ","
                + String.format(contract, 2, "biztype_applybill", 3, 1, parties + " paybyrata:true, prorataamount:100,",
                        "{expenseamount:100, orientryamount:100, paypercent:90}") + ","
                + String.format(contract, 3, "biztype_stopbill", 2, 1, "", "") + ","
                + String.format(contract, 4, "biztype_stopbill", 4, 1, " projectentryentity:[{entrycontractamount:1200, projectcanamount:1000}],", "") + ","
                + String.format(contract, 5, "biztype_applybill", 5, 7, parties + " quotetype:'0', oripayedamount:100, payedamount:700,",
                        "{expenseamount:1000, orientryamount:1000, oriexppayedamount:100, exppayedamount:700}")
                + "]}, operation:{entity:'er_contractbill', key:'submit', type:'submit', bills:[1,2,3,4,5]}}"));
        // Batch.outcome gives one "id: message" line per refused bill, followed by the ids that
        // passed.
        assertEquals(Arrays.asList("1: 合同台账至少有一个甲方和一个乙方，请检查数据。", "2: 付款比例合计必须等于100%，请先修改付款比例。", "3: 合同号已存在，请修改后提交。",
                "4: 关联立项第1行的合同金额1200超出立项可用金额1000。", "passed: [5]"), Batch.outcome(out));
        // Only contract 5 passes, so the single changed row is its own.
        JSONObject fields = out.getJSONObject("storeChanges").getJSONObject("er_contractbill").getJSONArray("changed").getJSONObject(0)
                .getJSONObject("fields");
        // 900 is the 1000 expense less 100 paid; 6300 is 900 at change rate 7, which is also 7000
        // less the 700 paid.
        assertEquals(900, fields.getJSONObject("orinotpayamount").getIntValue("new"));
        assertEquals(6300, fields.getJSONObject("notpayamount").getIntValue("new"));
    }
}

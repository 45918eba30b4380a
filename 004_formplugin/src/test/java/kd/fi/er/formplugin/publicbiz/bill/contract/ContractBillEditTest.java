package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ContractBillEditTest {

    /** Paying by ratio (company parameter er010 off): a new ratio amount gives each row amount x percent / 100 at the contract currency's precision. */
    @Test
    public void ratioAmountIsSpreadByRowPercent() {
        JSONArray rows = ScreenRun.model(ScreenRun.runFile(ContractBillEdit.class)).getJSONArray("expenseentryentity");
        assertEquals("3703.7", rows.getJSONObject(0).getBigDecimal("expenseamount").toPlainString());
        assertEquals("8641.97", rows.getJSONObject(1).getBigDecimal("expenseamount").toPlainString());
    }

    /** A new contract bill takes the bill currency as contract currency, gets a party A (org) and a party B (supplier) row and the company's write-off type. */
    @Test
    public void newBillGetsCurrencyPartiesAndWriteOffType() {
        JSONObject model = ScreenRun.model(ScreenRun.run(ContractBillEdit.class, "{user:{id:7}, org:200, store:{bos_org:[{id:200},{id:300}],"
                + " bd_currency:[{id:1,amtprecision:2},{id:2,amtprecision:2}], bos_user:[{id:7}]},"
                + " bill:{entity:'er_contractbill', values:{id:0, company:{'@ref':'bos_org',id:200}, currency:{'@ref':'bd_currency',id:2},"
                + " applier:{'@ref':'bos_user',id:7}, billstatus:'A', detailtype:'biztype_applybill'},"
                + " controls:{contractparty:'BasedataEdit', advconap311:'AdvContainer', advconap3:'AdvContainer', contractcurrency:'BasedataEdit', changerate:'FieldEdit', expenseentryentity:'EntryGrid'}},"
                + " appParams:[{app:'10MYBGBYHXDU', org:200, values:{er010:'2'}}, {app:'10MYBGBYHXDU', org:300, values:{er010:'1'}}]}"));
        assertEquals(2L, model.getJSONObject("contractcurrency").getLongValue("id"));
        JSONArray parties = model.getJSONArray("contractpartyentry");
        assertEquals(2, parties.size());
        assertEquals("bos_org 0", parties.getJSONObject(0).getString("partytype") + " " + parties.getJSONObject(0).getString("signcontract"));
        assertEquals("bd_supplier 1", parties.getJSONObject(1).getString("partytype") + " " + parties.getJSONObject(1).getString("signcontract"));
        assertEquals("bd_supplier", model.getString("partbtype"));
        assertEquals("2", model.getString("writeofftype"));
    }

    /** Clearing the change date is accepted without a warning. */
    @Test
    public void clearedChangeDateIsAccepted() {
        JSONObject out = ScreenRun.run(ContractBillEdit.class, "{user:{id:7}, org:200, store:{bos_org:[{id:200}], bd_currency:[{id:1,amtprecision:2}], bos_user:[{id:7}]},"
                + " bill:{entity:'er_contractbill', values:{company:{'@ref':'bos_org',id:200}, currency:{'@ref':'bd_currency',id:1}, applier:{'@ref':'bos_user',id:7},"
                + " billstatus:'A', signdate:'2024-05-01', changedate:'2024-06-01'}}, events:[{type:'setValue', field:'changedate', value:null}]}");
        assertEquals(null, ScreenRun.model(out).get("changedate"));
    }
}

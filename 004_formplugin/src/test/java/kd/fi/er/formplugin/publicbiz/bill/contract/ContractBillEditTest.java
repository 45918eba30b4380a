package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ContractBillEditTest {

    /** Paying by ratio: a new ratio amount gives each row amount x percent / 100 at the contract currency's precision. */
    @Test
    public void ratioAmountIsSpreadByRowPercent() {
        JSONObject out = ScreenRun.run(ContractBillEdit.class, "{appParams:[{app:'10MYBGBYHXDU', org:1, values:{er010:'0'}}], store:{bos_org:[{id:1}], bd_currency:[{id:1,amtprecision:2}]},"
                + " bill:{entity:'er_contractbill', controls:{contractparty:'BasedataEdit', advconap311:'AdvContainer', advconap3:'AdvContainer',"
                + " contractcurrency:'BasedataEdit', changerate:'FieldEdit', expenseentryentity:'EntryGrid'},"
                + " values:{billno:'C1', frameworkcontract:false, paybyrata:true, detailtype:'biztype_applybill', company:{'@ref':'bos_org',id:1},"
                + " contractcurrency:{'@ref':'bd_currency',id:1}, currency:{'@ref':'bd_currency',id:1}, prorataamount:0.0,"
                + " expenseentryentity:[{paypercent:12.5,expenseamount:0.0},{paypercent:87.5,expenseamount:0.0}]}},"
                + " events:[{type:'setValue', field:'prorataamount', value:1.0}]}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("expenseentryentity");
        assertEquals("0.12", rows.getJSONObject(0).getBigDecimal("expenseamount").toPlainString());
        assertEquals("0.88", rows.getJSONObject(1).getBigDecimal("expenseamount").toPlainString());
    }
}

package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ErAccountChangeBillPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** A reimbursement row may not change its payee type: the old type comes back and the user is told once. */
    @Test
    public void reimbursementRowKeepsItsPayeeType() {
        JSONObject out = ScreenRun.run(ErAccountChangeBillPlugin.class, "{bill:{entity:'er_accountchangebill', values:{"
                + "changeentry:[{changebilltype:'er_dailyreimbursebill', changepayertype:'er_payeer', changepayername:'A'}], originalentry:[]}},"
                + "events:[{type:'setValue', field:'changepayertype', value:'bd_supplier', row:0}]}");
        assertEquals("er_payeer", ScreenRun.model(out).getJSONArray("changeentry").getJSONObject(0).getString("changepayertype"));
        assertEquals("tipNotification: 费用报销单不支持变更收款人类型。\n", ScreenRun.shown(out));
    }

    /**
     * A new account change bill, on a form that also runs the bills' base edit plug-in, shows each user's name,
     * department, phone and position in its labels.
     */
    @Test
    public void newBillShowsTheUsersInfo() {
        for (int user = 7; user <= 8; user++) {
            JSONObject out = ScreenRun.runNew(ErAccountChangeBillPlugin.class, "{user:{id:" + user + "}, plugins:['kd.fi.er.formplugin.web.CoreBaseBillEdit'],"
                    + " bill:{entity:'er_accountchangebill', values:{id:0}, controls:{applierpic:'Image', applierv:'Label', orgv:'Label', telv:'Label',"
                    + " applierpositionv:'Label', costdeptv:'Label', costcompanyv:'Label'}}}");
            String labels = "";
            for (String key : new String[] {"applierv", "orgv", "telv", "applierpositionv", "costcompanyv"}) {
                labels += ScreenRun.control(out, key).getString("text") + " ";
            }
            assertEquals(user == 7 ? "王五 财务部 13800000007 会计 北方公司 " : "赵六 市场部 13800000008 经理 南方公司 ", labels);
        }
    }

    /** A supplier picked on a change row of a new bill puts its default account, account name and bank on that row. */
    @Test
    public void pickedSupplierFillsItsRowsAccount() {
        JSONObject out = ScreenRun.run(ErAccountChangeBillPlugin.class, "{store:{bd_bebank:[{id:401, name:'Bank'}], bd_supplier:[{id:501, name:'Sup',"
                + " entry_bank:[{bankaccount:'7559', accountname:'Sup Ltd', bank:{'@ref':'bd_bebank',id:401}, isdefault_bank:true}]}]},"
                + " bill:{entity:'er_accountchangebill', values:{id:0, changeentry:[{changebilltype:'er_publicreimbursebill', changebillid:'8801',"
                + " changepayertype:'bd_supplier'}]}}, events:[{type:'setValue', field:'changesupplier', value:{'@ref':'bd_supplier',id:501}, row:0}]}");
        JSONObject row = ScreenRun.model(out).getJSONArray("changeentry").getJSONObject(0);
        assertEquals("7559 Sup Ltd Bank", row.getString("changepayeraccount") + " " + row.getString("changepayeraccountname") + " "
                + row.getJSONObject("changepayerbank").getString("name"));
    }

    /** A supplier picked on the second change row puts its account on that row, and leaves the first row's as it was. */
    @Test
    public void pickedSupplierFillsTheSecondRowOnly() {
        JSONObject out = ScreenRun.run(ErAccountChangeBillPlugin.class, "{store:{bd_bebank:[{id:401, name:'Bank'}], bd_supplier:[{id:501, name:'Sup',"
                + " entry_bank:[{bankaccount:'7559', accountname:'Sup Ltd', bank:{'@ref':'bd_bebank',id:401}, isdefault_bank:true}]}]},"
                + " bill:{entity:'er_accountchangebill', values:{id:0, changeentry:[{changebilltype:'er_publicreimbursebill', changebillid:'8801',"
                + " changepayertype:'bd_supplier', changepayeraccount:'1111'}, {changebilltype:'er_publicreimbursebill', changebillid:'8802',"
                + " changepayertype:'bd_supplier'}]}}, events:[{type:'setValue', field:'changesupplier', value:{'@ref':'bd_supplier',id:501}, row:1}]}");
        assertEquals("1111", ScreenRun.model(out).getJSONArray("changeentry").getJSONObject(0).getString("changepayeraccount"));
        JSONObject row = ScreenRun.model(out).getJSONArray("changeentry").getJSONObject(1);
        assertEquals("7559 Sup Ltd Bank", row.getString("changepayeraccount") + " " + row.getString("changepayeraccountname") + " "
                + row.getJSONObject("changepayerbank").getString("name"));
    }
}

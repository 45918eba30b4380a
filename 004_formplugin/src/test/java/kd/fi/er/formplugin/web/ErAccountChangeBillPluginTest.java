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
        JSONObject out = ScreenRun.run(ErAccountChangeBillPlugin.class, "{bill:{entity:'er_accountchangebill', values:{applierpositionstr:'Clerk',"
                + "changeentry:[{changebilltype:'er_dailyreimbursebill', changepayertype:'er_payeer', changepayername:'A'}], originalentry:[]}},"
                + "events:[{type:'setValue', field:'changepayertype', value:'bd_supplier', row:0}]}");
        assertEquals("er_payeer", ScreenRun.model(out).getJSONArray("changeentry").getJSONObject(0).getString("changepayertype"));
        assertEquals("tipNotification: 费用报销单不支持变更收款人类型。\n", ScreenRun.shown(out));
    }
}

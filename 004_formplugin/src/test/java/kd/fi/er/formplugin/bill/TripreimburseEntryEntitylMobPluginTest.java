package kd.fi.er.formplugin.bill;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripreimburseEntryEntitylMobPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The detail opened from a trip card shows the chosen expense row of the chosen trip of the bill. */
    @Test
    public void detailShowsTheChosenRow() {
        JSONObject out = ScreenRun.run(TripreimburseEntryEntitylMobPlugin.class, "{store:{er_expenseitemedit:[{id:4,name:'Hotel',expenseitemiconmob:'/h.png'}]},"
                + "bill:{entity:'er_tripreimburse_entry', values:{expenseitem:{'@ref':'er_expenseitemedit'}, invoiceno_entry:''},"
                + "customParams:{tripIndex:'1', index:1}, parent:{entity:'er_tripreimburse_tripcard', kind:'form',"
                + "parent:{entity:'er_tripreimbursebill', values:{tripentry:[{entryentity:[{invoiceno_entry:'X'}]},"
                + "{entryentity:[{invoiceno_entry:'N1'},{expenseitem:{'@ref':'er_expenseitemedit',id:4}, invoiceno_entry:'N2'}]}]}}}}}");
        assertEquals("N2", ScreenRun.control(out, "invoicenolabel").getString("text"));
        assertEquals("/h.png", ScreenRun.control(out, "imageap").getString("url"));
    }
}

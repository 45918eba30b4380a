/*
 * Drives the bill operation control plugin through a row click, a delete-entry toolbar click and a
 * Yes answer to the confirmation. It then checks both the prompt that was shown and the rows that
 * are left.
 */
package kd.fi.er.formplugin.invoicecloud.v2.botpctl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ErBillOpControlPluginTest {

    /** Deleting an expense row that has an invoice asks first; on Yes the row goes. */
    @Test
    public void deletingAnInvoicedRowAsksThenDeletes() {
        // Row 101 is linked to an invoice through invoiceitementry.itementryid, and row 102 has
        // none. The clicked row 0 is the invoiced one, so deleting it must ask first.
        JSONObject out = ScreenRun.run(ErBillOpControlPlugin.class, "{bill:{entity:'er_dailyreimbursebill',"
                + " values:{expenseentryentity:[{id:101},{id:102}], invoiceitementry:[{itementryid:101}]}},"
                + " events:[{type:'rowClick', key:'expenseentryentity', row:0},"
                + " {type:'itemClick', key:'advcontoolbarap3', item:'deleteentry', operation:'deleteentry'},"
                + " {type:'confirmCallBack', callBackId:'beforedeleteentry', result:'Yes'}]}");
        assertEquals("confirm: 删除该分录会联动删除发票，是否确认删除？\n", ScreenRun.shown(out));
        JSONArray rows = ScreenRun.model(out).getJSONArray("expenseentryentity");
        // Only row 0 (id 101) was selected for deletion, so one row remains and it is 102.
        assertEquals(1, rows.size());
        assertEquals(102L, rows.getJSONObject(0).getLongValue("id"));
    }
}

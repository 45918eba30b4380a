package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForTripReimPCByTripItemEntryTest {

    /** Importing invoices with no trip row selected only asks for a row. */
    @Test
    public void importWithoutASelectedRowAsksForOne() {
        JSONObject out = ScreenRun.run(ImportInvoiceForTripReimPCByTripItemEntry.class, "{bill:{entity:'er_tripreimbursebill',"
                + " values:{entryentity:[{a:1},{a:2}]}}, events:[{type:'itemClick', key:'trip2advtoolbar', item:'expenseimportinvoice'}]}");
        assertEquals("tipNotification: 请先选中一行费用明细分录，再导入发票。\n", ScreenRun.shown(out));
        assertEquals(0, ScreenRun.opened(out).size());
    }
}

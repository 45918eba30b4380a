package kd.fi.er.business.fatvs.skilldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The checking pay bill skill counts the invoices uploaded in one step this month (by plane, by train, in all, and
 * as a share of the invoice rows) and last month. An invoice number counts once however often it appears; an
 * entry uploaded to the invoice cloud without an invoice number counts once.
 */
public class CheckingPayBillIndexSkillTest {

    @Test
    public void uploadedInvoicesAreCountedByMonthAndKind() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String thisMonth = first.toString();
        String lastMonth = first.minusMonths(1).toString();
        JSONObject input = JSON.parseObject("{'kind':'skill','params':{'skillNum':'slfpqlcxshcl',"
                + "'startTime':'" + thisMonth + "','endTime':'" + first.plusMonths(1).minusDays(1) + "'},"
                + "'store':{'er_checkingpaybill':["
                + "{'id':1,'operationtype':'2','bizdate':'" + thisMonth + "',"
                + "'entryentity':[{'id':11,'isuploadinvoicecloud':true,'invoicenum':''},"
                + "{'id':12,'isuploadinvoicecloud':false,'invoicenum':'X','invoicenum_tag':'N1,N2'}],"
                + "'invoiceentry':[{'id':101},{'id':102},{'id':103},{'id':104}]},"
                + "{'id':2,'operationtype':'6','bizdate':'" + thisMonth + "',"
                + "'entryentity':[{'id':21,'isuploadinvoicecloud':false,'invoicenum':'Y','invoicenum_tag':'N2'}],"
                + "'invoiceentry':[{'id':201},{'id':202}]},"
                + "{'id':3,'operationtype':'2','bizdate':'" + lastMonth + "',"
                + "'entryentity':[{'id':31,'isuploadinvoicecloud':false,'invoicenum':'Z','invoicenum_tag':'N9'}],"
                + "'invoiceentry':[{'id':301}]}]}}");

        JSONObject out = Runner.run(CheckingPayBillIndexSkill.class.getName(), input);

        assertNull(out.toJSONString(), out.get("error"));
        JSONObject result = out.getJSONObject("returned");
        assertEquals(2, result.getIntValue("totalCount"));
        JSONArray data = result.getJSONArray("data");
        assertEquals(5, data.size());
        // N1, N2 and the cloud upload over six invoice rows
        assertEquals("50.00%", data.getJSONObject(0).getString("value"));
        assertEquals("3", data.getJSONObject(1).getString("value"));
        assertEquals("1", data.getJSONObject(2).getString("value"));
        assertEquals("3", data.getJSONObject(3).getString("value"));
        assertEquals("1", data.getJSONObject(4).getString("value"));
    }
}

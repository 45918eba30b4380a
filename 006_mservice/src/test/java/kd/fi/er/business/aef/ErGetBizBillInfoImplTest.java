package kd.fi.er.business.aef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The accounting e-archive asks for the tickets of reimbursement bills (new key set): one ticket per invoice row
 * whose invoice type is mapped to a ticket type, with the flags of the bill and, from the invoice centre, the
 * ticket number and the file. The archive reaches it through the service registry by its name.
 */
public class ErGetBizBillInfoImplTest {

    @Test
    public void mappedInvoiceRowsBecomeTicketsWithTheInvoiceCentreData() {
        JSONObject input = JSON.parseObject("{'kind':'microservice','service':'erGetBizBillInfoImpl','method':'getBizBillTicketListNew',"
                + "'args':['er_dailyreimbursebill',[11,12]],'answers':{'rim':{'FpzsService':{'query':"
                + "{'errcode':'0000','data':[{'serialNo':'S1','invoiceNo':'AIR-001','downloadUrl':'http://files/s1.pdf'}]}}}},'store':{"
                + "'er_stdconfig':[{'id':1,'key':'invoicecloud.invoicecloudxh','value':'true'}],"
                + "'bos_org':[{'id':100,'name':'org'}],"
                + "'er_bd_kdinvoicecloudcfg':[{'id':10,'org':{'@ref':'bos_org','id':100},'enable':true,"
                + "'client_id':'c1','client_secret':'s1','firmname':'F','taxregnum':'T1'}],"
                + "'bd_invoicetype':[{'id':61,'number':'9'}],"
                + "'er_aeftickettype':[{'id':1,'invoicetype':{'@ref':'bd_invoicetype','id':61},'tickettype':'ATR_RECEIVER'}],"
                + "'er_dailyreimbursebill':["
                + "{'id':11,'billstatus':'G','costcompany':{'@ref':'bos_org','id':100},'bizdate':'2024-03-01','bookeddate':'2024-03-15',"
                + "'invoiceentry':[{'id':111,'serialno':'S1','invoicetype':'9','invoiceno':'N1','invoicecode':'C1',"
                + "'inoutamount':0.00,'isred':false,'ie_validatest':'1','totalamount':100.00},"
                + "{'id':112,'serialno':'S2','invoicetype':'1','invoiceno':'N2','invoicecode':'C2','inoutamount':0.00,'isred':false}]},"
                + "{'id':12,'billstatus':'E','costcompany':{'@ref':'bos_org','id':100},"
                + "'invoiceentry':[{'id':121,'serialno':'S3','invoicetype':'1','invoiceno':'N3','inoutamount':0.00,'isred':false}]}]}}");

        // the configuration is read through the app cache
        kd.bos.entity.cache.AppCache.clear();
        JSONObject out = Runner.run(ErGetBizBillInfoImpl.class.getName(), input);

        assertNull(out.toJSONString(), out.get("error"));
        JSONObject returned = out.getJSONObject("returned");
        assertEquals(Collections.singleton("11"), returned.keySet());
        JSONArray tickets = returned.getJSONArray("11");
        assertEquals(1, tickets.size());
        JSONObject t = tickets.getJSONObject(0);
        assertEquals("S1", t.getString("seqno"));
        assertEquals("ATR_RECEIVER", t.getString("tickettype"));
        assertEquals("AIR-001", t.getString("invoicenumber"));
        assertEquals("http://files/s1.pdf", t.getString("fileurl"));
        assertEquals("1", t.getString("hasbeenpaid"));
        assertEquals("true", t.getString("hasbeenchecked"));
        assertEquals("0", t.getString("istransferredout"));
        assertEquals(100L, t.getLongValue("org"));
        // the booking date is the bill's booked date, not its business date
        assertEquals("2024-03-15", new java.text.SimpleDateFormat("yyyy-MM-dd").format(t.getDate("bookdate")));
    }
}

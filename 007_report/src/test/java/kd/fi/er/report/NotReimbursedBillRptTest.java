/*
 * Runs the not-reimbursed bill report on a stub store filtered to one server. It checks that only
 * approved orders remain, newest first, each with the organisation of its request bill when one
 * exists.
 */
package kd.fi.er.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class NotReimbursedBillRptTest {

    @Test
    public void approvedOrdersComeWithTheirRequestOrgNewestFirst() {
        // O3 drops out as unapproved and O4 as belonging to another server, leaving O1 and O2.
        JSONObject in = JSON.parseObject("{'kind':'reportquery',"
                + "'store':{'bos_org':[{'id':3,'number':'ORG3'}],"
                + "'er_reqbill':[{'billno':'REQ1','org':{'@ref':'bos_org','id':3}}],"
                + "'er_allorderbill':["
                + "{'id':1,'ordernum':'O1','oabillnum':'REQ1','isapprove':'1','server':'CTRIP','happenddate':'2024-01-01','totalamount':100.5},"
                + "{'id':2,'ordernum':'O2','oabillnum':'NONE','isapprove':'1','server':'CTRIP','happenddate':'2024-03-01','totalamount':20},"
                + "{'id':3,'ordernum':'O3','oabillnum':'REQ1','isapprove':'0','server':'CTRIP','happenddate':'2024-02-01','totalamount':7},"
                + "{'id':4,'ordernum':'O4','oabillnum':'REQ1','isapprove':'1','server':'DIDI','happenddate':'2024-04-01','totalamount':9}]},"
                + "'params':{'filter':[{'propName':'server','compareType':'=','value':'CTRIP'}]}}");
        JSONObject out = Runner.run(NotReimbursedBillRpt.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray rows = out.getJSONArray("returned");
        assertEquals(2, rows.size());
        // O2 leads because its date, 2024-03-01, is later than O1's 2024-01-01.
        assertEquals("O2", rows.getJSONObject(0).getString("ordernum"));
        // Its oabillnum matches no request bill, so no organisation is filled.
        assertNull(rows.getJSONObject(0).get("orgcol"));
        assertEquals("O1", rows.getJSONObject(1).getString("ordernum"));
        // REQ1 belongs to organisation 3.
        assertEquals(3L, rows.getJSONObject(1).getLongValue("orgcol"));
    }
}

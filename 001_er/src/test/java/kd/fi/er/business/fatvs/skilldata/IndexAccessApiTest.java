/*
 * Dates are built from today, so the counts hold in any month. The period runs from the first day
 * of last month to the first day of next month. The voice requests are 1 (this month) and 2 (last
 * month), giving totalCount 2. The store holds two requests this month but the SQL table holds
 * three (1, 3, 4). The share is 1/3 = 33.33%, not 1/2, so the share's count of all requests comes
 * from the SQL table.
 */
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
 * The voice trip request skill: requests made by voice (origin 3) in the period, last month and this month, and
 * this month's share of all requests.
 */
public class IndexAccessApiTest {

    @Test
    public void voiceTripRequestsAreCountedAndTheMonthShareGiven() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String thisMonth = first.toString();
        String lastMonth = first.minusMonths(1).toString();
        JSONObject input = JSON.parseObject("{'kind':'skill','params':{'skillNum':'znyyccsq',"
                + "'startTime':'" + lastMonth + "','endTime':'" + first.plusMonths(1) + "'},"
                + "'store':{'er_tripreqbill':["
                + "{'id':1,'origin':'3','createtime':'" + thisMonth + " 09:00'},"
                + "{'id':2,'origin':'3','createtime':'" + lastMonth + " 09:00'},"
                + "{'id':3,'origin':'1','createtime':'" + thisMonth + " 09:00'}]},"
                + "'sql':['CREATE TABLE t_er_reqBill (fid BIGINT, forigin VARCHAR(2), fcreatetime TIMESTAMP)',"
                + "\"INSERT INTO t_er_reqBill VALUES (1, '3', TIMESTAMP '" + thisMonth + " 09:00:00'),"
                + " (2, '3', TIMESTAMP '" + lastMonth + " 09:00:00'), (3, '1', TIMESTAMP '" + thisMonth + " 09:00:00'),"
                + " (4, '1', TIMESTAMP '" + thisMonth + " 10:00:00')\"]}");

        JSONObject out = Runner.run(IndexAccessApi.class.getName(), input);

        assertNull(out.toJSONString(), out.get("error"));
        JSONObject result = out.getJSONObject("returned");
        assertEquals(2, result.getIntValue("totalCount"));
        JSONArray data = result.getJSONArray("data");
        assertEquals(4, data.size());
        // The first indicator is last month's voice count, request 2 alone.
        assertEquals("syyyccsqzs", data.getJSONObject(0).getString("number"));
        assertEquals("1", data.getJSONObject(0).getString("value"));
        // This month's voice count: request 1 only, since request 3 has origin 1.
        assertEquals("1", data.getJSONObject(1).getString("value"));
        // one voice request of the three made this month
        assertEquals("33.33%", data.getJSONObject(2).getString("value"));
        // The period's voice total, matching totalCount.
        assertEquals("2", data.getJSONObject(3).getString("value"));
    }
}

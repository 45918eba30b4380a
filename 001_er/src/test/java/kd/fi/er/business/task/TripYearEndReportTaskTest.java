/*
 * Runs the year-end report task over a store of users, cities, expense items, trip requests, trip
 * reimbursements, praise records and integral records. It then reads the report rows the run adds
 * and removes from its storeChanges output. The first test checks each figure of the single report
 * built for user 1 and the removal of an existing report. The second checks that the amounts of
 * two further expense items add up into otherexpense.
 */
package kd.fi.er.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The year-end report: one report per applier of approved trip requests, replacing the old reports, with the
 * entry, request, city and day counts, the first login and trip dates, the reimbursed amounts by expense item, and who
 * praised the person first and last.
 */
public class TripYearEndReportTaskTest {

    @Test
    public void oneReportPerTravellerReplacesTheOldOnes() {
        // User 1 has two requests in status 'E': 501, with a three-day Shenzhen entry and a
        // two-day Beijing entry, and 502, with a one-day Shenzhen entry. User 2's only request,
        // 503, is in status 'A'. User 1's reimbursement 601 spends 800 on item 100009 and 300 on
        // item 100012, and report 901 already exists for user 2.
        JSONObject input = JSON.parseObject("{'kind':'task','params':{},'store':{"
                + "'bos_user':[{'id':1,'name':'Ann','number':'u1'},{'id':2,'name':'Bob','number':'u2'},{'id':3,'name':'Cy','number':'u3'}],"
                + "'bd_city':[{'id':71,'name':'Shenzhen'},{'id':72,'name':'Beijing'}],"
                + "'bd_expenseitem':[{'id':100009,'name':'plane'},{'id':100012,'name':'hotel'}],"
                + "'er_tripreqbill':["
                + "{'id':501,'billno':'T1','billstatus':'E','applier':{'@ref':'bos_user','id':1},'bizdate':'2024-02-01',"
                + "'tripentry':[{'id':5011,'startdate':'2024-02-03','to':{'@ref':'bd_city','id':71},'tripday':3},"
                + "{'id':5012,'startdate':'2024-02-06','to':{'@ref':'bd_city','id':72},'tripday':2}]},"
                + "{'id':502,'billno':'T2','billstatus':'E','applier':{'@ref':'bos_user','id':1},'bizdate':'2024-06-01',"
                + "'tripentry':[{'id':5021,'startdate':'2024-06-03','to':{'@ref':'bd_city','id':71},'tripday':1}]},"
                + "{'id':503,'billno':'T3','billstatus':'A','applier':{'@ref':'bos_user','id':2},'bizdate':'2024-06-01',"
                + "'tripentry':[{'id':5031,'startdate':'2024-06-03','to':{'@ref':'bd_city','id':71},'tripday':4}]}],"
                + "'er_tripreimbursebill':["
                + "{'id':601,'billno':'R1','billstatus':'E','applier':{'@ref':'bos_user','id':1},'bizdate':'2024-02-10',"
                + "'tripentry':[{'id':6011,'entryentity':[{'id':60111,'expenseitem':{'@ref':'bd_expenseitem','id':100009},'orientryamount':800.00}]},"
                + "{'id':6012,'entryentity':[{'id':60121,'expenseitem':{'@ref':'bd_expenseitem','id':100012},'orientryamount':300.00}]}]}],"
                + "'er_praiserecord':[{'id':801,'user':{'@ref':'bos_user','id':1},'praiseuse':{'@ref':'bos_user','id':2},'nowdate':'2024-03-01'},"
                + "{'id':802,'user':{'@ref':'bos_user','id':1},'praiseuse':{'@ref':'bos_user','id':3},'nowdate':'2024-04-01'},"
                + "{'id':803,'user':{'@ref':'bos_user','id':2},'praiseuse':{'@ref':'bos_user','id':1},'nowdate':'2024-05-01'}],"
                + "'er_integralrecord':[{'id':851,'integral':2,'integraltype':4,'happendate':'2024-01-02'},"
                + "{'id':852,'integral':1,'integraltype':4,'happendate':'2024-01-05'}],"
                + "'er_personalyearendreport':[{'id':901,'userid':2}]}}");

        JSONObject out = Runner.run(TripYearEndReportTask.class.getName(), input);

        // The whole output is the message, so a failed run shows its error.
        assertNull(out.toJSONString(), out.get("error"));
        // Changes to the report entity, split into the ids removed and the rows added.
        JSONObject changes = out.getJSONObject("storeChanges").getJSONObject("er_personalyearendreport");
        // Report 901 is removed even though its user 2 gets no new report.
        assertEquals("[\"901\"]", changes.getJSONArray("removed").toJSONString());
        // Only user 1 gets a report, since user 2's request is not in status 'E'.
        assertEquals(1, changes.getJSONArray("added").size());
        JSONObject r = changes.getJSONArray("added").getJSONObject(0);
        assertEquals(1L, r.getLongValue("userid"));
        // three approved trip entries (the task counts joined entry rows) in two requests, to two cities over six days
        assertEquals(3, r.getIntValue("tripbillsum"));
        // Requests 501 and 502.
        assertEquals(2, r.getIntValue("tripbursesum"));
        // Shenzhen and Beijing; Shenzhen counts once though two entries go there.
        assertEquals(2, r.getIntValue("citynum"));
        // 3 + 2 + 1 days over the three entries.
        assertEquals(6, r.getIntValue("tripdays"));
        // Of the two type-4 integral records, dated 2024-01-02 and 2024-01-05, the later date is
        // the expected value.
        assertEquals("2024-01-05 00:00:00", r.getString("firstlogindate"));
        // The bizdate of request 501, the earlier of user 1's two requests.
        assertEquals("2024-02-01 00:00:00", r.getString("firsttripbilldate"));
        assertEquals(2, r.getIntValue("personIndex"));
        // 800 + 300 over the two trip entries of reimbursement 601.
        assertEquals(1100d, r.getDoubleValue("totalexpense"), 0.001);
        // Item 100009 supplies the plane amount and item 100012 the lodging amount.
        assertEquals(800d, r.getDoubleValue("planeexpense"), 0.001);
        assertEquals(300d, r.getDoubleValue("lodgeexpense"), 0.001);
        // Records 801 and 802 name user 1 as user, so user 1 was praised twice; record 803 names
        // user 1 as praiseuse, so user 1 gave praise once.
        assertEquals(2, r.getIntValue("getpraisetimes"));
        assertEquals(1, r.getIntValue("givepraisetimes"));
        // Bob praised user 1 on 2024-03-01, the earliest of those dates, and Cy on 2024-04-01, the
        // latest.
        assertEquals("Bob", r.getString("firstpersonname"));
        assertEquals("Cy", r.getString("lastpersonname"));
    }

    @Test
    public void otherExpensesAddUpOverTheirItems() {
        // One reimbursement entry with 800 on item 100009, 50 on item 100015 and 70 on item
        // 100016.
        JSONObject input = JSON.parseObject("{'kind':'task','params':{},'store':{"
                + "'bos_user':[{'id':1,'name':'Ann','number':'u1'}],"
                + "'bd_city':[{'id':71,'name':'Shenzhen'}],"
                + "'bd_expenseitem':[{'id':100009,'name':'plane'},{'id':100015,'name':'visa'},{'id':100016,'name':'phone'}],"
                + "'er_tripreqbill':[{'id':501,'billno':'T1','billstatus':'E','applier':{'@ref':'bos_user','id':1},'bizdate':'2024-02-01',"
                + "'tripentry':[{'id':5011,'startdate':'2024-02-03','to':{'@ref':'bd_city','id':71},'tripday':3}]}],"
                + "'er_tripreimbursebill':[{'id':601,'billno':'R1','billstatus':'E','applier':{'@ref':'bos_user','id':1},'bizdate':'2024-02-10',"
                + "'tripentry':[{'id':6011,'entryentity':[{'id':60111,'expenseitem':{'@ref':'bd_expenseitem','id':100009},'orientryamount':800.00},"
                + "{'id':60112,'expenseitem':{'@ref':'bd_expenseitem','id':100015},'orientryamount':50.00},"
                + "{'id':60113,'expenseitem':{'@ref':'bd_expenseitem','id':100016},'orientryamount':70.00}]}]}]}}");

        JSONObject out = Runner.run(TripYearEndReportTask.class.getName(), input);

        assertNull(out.toJSONString(), out.get("error"));
        JSONObject r = out.getJSONObject("storeChanges").getJSONObject("er_personalyearendreport").getJSONArray("added").getJSONObject(0);
        // 800 + 50 + 70 = 920 in total.
        assertEquals(920d, r.getDoubleValue("totalexpense"), 0.001);
        assertEquals(800d, r.getDoubleValue("planeexpense"), 0.001);
        // The 50 and 70 of items 100015 and 100016 add up to 120.
        assertEquals(120d, r.getDoubleValue("otherexpense"), 0.001);
    }
}

/*
 * Drives the mobile unconfirmed orders list for user 7 with isRealTime and isOverdue set in
 * customParams. Each scenario stores trip requests and orders, and an order is tied to a request
 * when its oabillnum equals the request's billno. The first test clicks row 0 and checks both the
 * built list and the form opened for that row. The second checks that an order pointing at an
 * unstored request adds no row.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class UnComfrimOrdersListTest {

    /**
     * Opened on the overdue orders, the list shows the one request of two whose order is overdue; clicking its row
     * opens its unconfirmed orders, titled "to be reimbursed".
     */
    @Test
    public void overdueRequestRowOpensItsOrders() {
        // Order 31 happened on 2020-10-05 and order 32 on 2099-10-06, so only REQ21's order can be
        // overdue. The controls map gives TabAp and the unconfrimentity grid their control types
        // for the run.
        JSONObject out = ScreenRun.run(UnComfrimOrdersList.class, "{kind:'mobile', user:{id:7}, store:{bd_currency:[{id:1}], bos_user:[{id:7}],"
                + " er_tripreqbill:[{id:21, billno:'REQ21', description:'Trip to Beijing', currency:{'@ref':'bd_currency',id:1}, applier:{'@ref':'bos_user',id:7}},"
                + " {id:22, billno:'REQ22', description:'Trip to Shanghai', currency:{'@ref':'bd_currency',id:1}, applier:{'@ref':'bos_user',id:7}}],"
                + " er_allorderbill:[{id:31, oabillnum:'REQ21', orderformid:'er_planebill', sourcebookedid:7, isreimburse:false, totalamount:1500.0, reimbursestatus:'A', happenddate:'2020-10-05'},"
                + " {id:32, oabillnum:'REQ22', orderformid:'er_hotelbill', sourcebookedid:7, isreimburse:false, totalamount:388.0, reimbursestatus:'A', happenddate:'2099-10-06'}]},"
                + " bill:{entity:'er_unconfirmorders', customParams:{isRealTime:true, isOverdue:true}, controls:{TabAp:'Tab', unconfrimentity:'EntryGrid'}},"
                + " events:[{type:'rowClick', key:'unconfrimentity', row:0}]}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("unconfrimentity");
        assertEquals(1, rows.size());
        assertEquals(21L, rows.getJSONObject(0).getLongValue("reqtripid"));
        // Order 31 has orderformid er_planebill, so REQ21's row counts one plane order.
        assertEquals(1, rows.getJSONObject(0).getIntValue("plane_count"));
        // Once the list holds a row, the flexinfo panel is expected to be hidden.
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).get("flexinfo"));
        // The rowClick on row 0 must have opened a form; the first form recorded in the output is
        // the one checked below.
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_unconfirmbillinfo", opened.getString("formId"));
        assertEquals("待报销订单", opened.getString("caption"));
        assertEquals("REQ21", opened.getJSONObject("customParams").getString("billNo"));
        assertEquals("Trip to Beijing", opened.getJSONObject("customParams").getString("description"));
        // applierId is compared as the string "7", the id of the applier reference on REQ21.
        assertEquals("7", opened.getJSONObject("customParams").getString("applierId"));
    }

    /** An order whose request is not stored gives no row: the list holds only the found request, with no blank row. */
    @Test
    public void orderWithoutStoredRequestGivesNoBlankRow() {
        // Order 33 names REQ99, which has no stored request, while REQ21 is stored. Both orders
        // date from 2020 and so are both overdue, which leaves the missing request as the only
        // difference.
        JSONObject out = ScreenRun.run(UnComfrimOrdersList.class, "{kind:'mobile', user:{id:7}, store:{bd_currency:[{id:1}], bos_user:[{id:7}],"
                + " er_tripreqbill:[{id:21, billno:'REQ21', description:'Trip to Beijing', currency:{'@ref':'bd_currency',id:1}, applier:{'@ref':'bos_user',id:7}}],"
                + " er_allorderbill:[{id:31, oabillnum:'REQ21', orderformid:'er_planebill', sourcebookedid:7, isreimburse:false, totalamount:1500.0, reimbursestatus:'A', happenddate:'2020-10-05'},"
                + " {id:33, oabillnum:'REQ99', orderformid:'er_hotelbill', sourcebookedid:7, isreimburse:false, totalamount:200.0, reimbursestatus:'A', happenddate:'2020-10-06'}]},"
                + " bill:{entity:'er_unconfirmorders', customParams:{isRealTime:true, isOverdue:true}, controls:{TabAp:'Tab', unconfrimentity:'EntryGrid'}}}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("unconfrimentity");
        // One row rather than two shows that the unmatched order is dropped, not turned into an
        // empty row.
        assertEquals(1, rows.size());
        assertEquals(21L, rows.getJSONObject(0).getLongValue("reqtripid"));
    }
}

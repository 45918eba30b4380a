package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class UnComfrimOrdersListTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * With no overdue requests the placeholder shows instead of the grid; clicking a request row opens its
     * unconfirmed orders, titled "to be reimbursed" for a row not yet reimbursed.
     */
    @Test
    public void rowClickOpensTheRequestsOrders() {
        JSONObject out = ScreenRun.run(UnComfrimOrdersList.class, "{bill:{entity:'er_unconfirmorders',"
                + " values:{unconfrimentity:[{description:'Trip to Beijing', billno:'REQ01', isreimburse:false}]}},"
                + "events:[{type:'rowClick', key:'unconfrimentity', row:0}]}");
        assertEquals(Boolean.TRUE, ScreenRun.visible(out).get("flexinfo"));
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).get("unconfrimentity"));
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_unconfirmbillinfo", opened.getString("formId"));
        assertEquals("待报销订单", opened.getString("caption"));
        assertEquals("REQ01", opened.getJSONObject("customParams").getString("billNo"));
        assertEquals("Trip to Beijing", opened.getJSONObject("customParams").getString("description"));
    }
}

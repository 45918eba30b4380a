package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class PubBizPushBillHandleApplierEditTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    private static JSONObject open(int user) {
        return ScreenRun.runNew(PubBizPushBillHandleApplierEdit.class, "{user:{id:" + user + "}, appParams:[{app:'10MYBGBYHXDU', org:200,"
                + " values:{costorgusemode:'1'}}], bill:{entity:'er_publicreimbursebill', values:{id:0}}}");
    }

    /**
     * A new public reimbursement takes its company's cost-centre use mode: company 200 uses cost centres, so the cost
     * centre becomes required and the user is told none is available; company 300 keeps mode 0.
     */
    @Test
    public void newBillTakesItsCompanysCostCentreMode() {
        JSONObject out = open(7);
        assertEquals("200 1", ScreenRun.model(out).getJSONObject("company").getString("id") + " " + ScreenRun.model(out).getString("costorgusemode"));
        assertEquals(true, ScreenRun.control(out, "std_costcenter").getBooleanValue("mustInput"));
        assertEquals("tipNotification: 当前公司已启用成本中心，但没有可用的成本中心，请联系管理员维护。\n", ScreenRun.shown(out));
        out = open(8);
        assertEquals("300 0", ScreenRun.model(out).getJSONObject("company").getString("id") + " " + ScreenRun.model(out).getString("costorgusemode"));
        assertEquals("", ScreenRun.shown(out));
    }
}

package kd.fi.er.formplugin.amount.trip.control;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

/** Also runs the shared new-data and bind steps of AbstractTripStandControlFormPlugin. */
public class TripStandControlFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** A new bill takes the business item named by its opener, and records that the company has no trip standard on. */
    @Test
    public void newBillTakesTheOpenersBusinessItem() {
        JSONObject out = ScreenRun.run(TripStandControlFormPlugin.class, "{store:{bos_org:[{id:7,name:'O'}],"
                + "er_standard_type:[{id:61,number:'DomesticTravel'},{id:62,number:'InternationalTravel'}]},"
                + "bill:{entity:'er_tripreimbursebill', customParams:{bizitem:'InternationalTravel'}, values:{company:{'@ref':'bos_org',id:7},"
                + "bizitem:{'@ref':'er_standard_type'}, billstatus:'A', isopentripstd:true, tripentry:[]}}}");
        JSONObject model = ScreenRun.model(out);
        assertEquals(62L, model.getJSONObject("bizitem").getLongValue("id"));
        assertEquals(Boolean.FALSE, model.get("isopentripstd"));
    }
}

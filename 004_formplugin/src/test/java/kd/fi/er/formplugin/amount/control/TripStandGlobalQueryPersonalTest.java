package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripStandGlobalQueryPersonalTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * Both lists show only the enabled trip standards that the company of the user's department may use: its own and
     * those of no org, not another company's.
     */
    @Test
    public void listsShowTheCompanysEnabledStandards() {
        JSONObject lists = ScreenRun.runFile(TripStandGlobalQueryPersonal.class).getJSONObject("lists");
        assertEquals("[61,64]", lists.getJSONObject("accstandbilllist").getJSONArray("rows").toJSONString());
        assertEquals("[71,72]", lists.getJSONObject("vehiclestandbillist").getJSONArray("rows").toJSONString());
    }
}

package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class FeeStandardSelectMobTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * The picker lists the company's enabled standards of the bill's business item; two rows of the same level are
     * chosen, the user agrees to cover the bill's business info, and both go back to the bill.
     */
    @Test
    public void bothChosenStandardsGoBackAfterTheCoverConfirm() {
        JSONObject out = ScreenRun.runFile(FeeStandardSelectMob.class);
        assertEquals(2, ScreenRun.model(out).getJSONArray("entryentity").size());
        assertEquals("confirm: 所选费用标准的业务信息与单据现有业务信息冲突，是否覆盖？\n", ScreenRun.shown(out));
        JSONObject view = out.getJSONObject("view");
        assertEquals("[21,22]", view.getJSONArray("returnData").toJSONString());
        assertTrue(view.getBooleanValue("closed"));
    }
}

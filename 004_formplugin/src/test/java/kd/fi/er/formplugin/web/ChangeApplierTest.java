/*
 * Checks the change-applier form. Confirming a new applier closes the form and returns that user's
 * id, department, company and position. The applier field also covers all sub-orgs.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ChangeApplierTest {

    /**
     * Clearing the metadata cache keeps entity types from earlier tests from carrying over.
     */
    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Changing the bill's applier to a user of another department returns that user's department, position and company to the bill. */
    @Test
    public void confirmReturnsTheNewAppliersDepartmentAndCompany() {
        JSONObject out = ScreenRun.runFile(ChangeApplier.class);
        JSONObject returned = out.getJSONObject("view").getJSONObject("returnData");
        assertEquals(true, out.getJSONObject("view").getBooleanValue("closed"));
        // Expected: user 101 in department 71, with company 7.
        assertEquals(101L, returned.getLongValue("consignorId"));
        assertEquals(71L, returned.getLongValue("deptId"));
        assertEquals(7L, returned.getLongValue("newCompanyId"));
        assertEquals("Accountant", returned.getString("newPositionStr"));
        assertEquals(true, ScreenRun.control(out, "applier").getBooleanValue("includeAllSub"));
    }
}

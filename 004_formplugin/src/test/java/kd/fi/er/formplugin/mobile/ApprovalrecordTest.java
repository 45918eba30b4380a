package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ApprovalrecordTest {

    /** The record page opens the bill in its container; when the bill closes, its department info goes up and the page closes. */
    @Test
    public void theClosedBillsDepartmentInfoGoesToTheParent() {
        JSONObject out = ScreenRun.runFile(Approvalrecord.class);
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_tripreimbursebill_newmob", opened.getString("formId"));
        assertEquals("listChangeBillType", opened.getString("closeCallBack"));
        JSONObject returned = out.getJSONObject("view").getJSONObject("returnData");
        assertEquals(101L, returned.getLongValue("deptId"));
        assertEquals(100L, returned.getLongValue("companyId"));
        assertTrue(out.getJSONObject("view").getBooleanValue("closed"));
    }
}

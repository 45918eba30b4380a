/*
 * Checks that opening the projecttype F7 on a public reimbursement adds exactly one filter, tying
 * project types to the stored bill type whose number equals the form's entity.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class BeforeProjectTypeF7FilterEditTest {

    /** The project type F7 lists only types related to this form's bill type. */
    @Test
    public void projectTypesAreLimitedToTheBillType() {
        JSONObject out = ScreenRun.run(BeforeProjectTypeF7FilterEdit.class, "{store:{er_billtype:[{id:7,number:'er_publicreimbursebill'},"
                + "{id:8,number:'er_dailyreimbursebill'}]}, bill:{entity:'er_publicreimbursebill'}, events:[{type:'f7', field:'projecttype'}]}");
        // Bill type 7 carries the number er_publicreimbursebill, the form's entity, so the filter
        // uses id 7 and not 8.
        assertEquals("[\"relbill.fbasedataid_id = 7\"]", ScreenRun.opened(out).getJSONObject(0).getJSONArray("filters").toJSONString());
    }
}

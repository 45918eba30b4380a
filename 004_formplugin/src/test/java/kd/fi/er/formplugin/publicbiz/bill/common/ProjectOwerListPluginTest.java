package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ProjectOwerListPluginTest {

    /** Changing owners of one selected bill opens a multi-select picker of enabled users, answering to "projectower". */
    @Test
    public void changeOwnersOpensTheUserPicker() {
        JSONObject out = ScreenRun.run(ProjectOwerListPlugin.class, "{store:{bos_user:[{id:2},{id:3}], er_applyprojectbill:["
                + "{id:5,billno:'A',projectower:[{fbasedataid:{'@ref':'bos_user',id:2},FBASEDATAID_id:2}]},{id:6,billno:'B'}]},"
                + " bill:{entity:'er_applyprojectbill', selected:[5]},"
                + " events:[{type:'operation', key:'changedprojectower', operationType:'donothing'}]}");
        JSONObject picker = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("bos_user", picker.getString("billFormId"));
        assertEquals("变更干系人", picker.getString("caption"));
        assertEquals("[\"enable = true\"]", picker.getJSONArray("filters").toJSONString());
        assertEquals(true, picker.getBooleanValue("multiSelect"));
        assertEquals("projectower", picker.getString("closeCallBack"));
    }
}

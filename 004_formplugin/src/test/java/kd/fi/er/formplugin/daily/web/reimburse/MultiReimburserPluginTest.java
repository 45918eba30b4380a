package kd.fi.er.formplugin.daily.web.reimburse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class MultiReimburserPluginTest {

    /** Turning multiple reimbursers off gives every row back to the applier and clears the payee rows. */
    @Test
    public void turningOffResetsReimbursersAndPayees() {
        JSONObject out = ScreenRun.run(MultiReimburserPlugin.class, "{store:{bos_user:[{id:2},{id:3},{id:4}]}, bill:{entity:'er_dailyreimbursebill',"
                + " values:{id:9, ismultireimburser:true, applier:{'@ref':'bos_user',id:2}, expenseentryentity:[{reimburser:{'@ref':'bos_user',id:3}},"
                + " {reimburser:{'@ref':'bos_user',id:4}}], accountentry:[{payeraccount:'A'},{payeraccount:'B'}]}},"
                + " events:[{type:'setValue', field:'ismultireimburser', value:false}]}");
        JSONObject m = ScreenRun.model(out);
        JSONArray rows = m.getJSONArray("expenseentryentity");
        assertEquals(2L, rows.getJSONObject(0).getJSONObject("reimburser").getLongValue("id"));
        assertEquals(2L, rows.getJSONObject(1).getJSONObject("reimburser").getLongValue("id"));
        assertEquals(0, m.getJSONArray("accountentry").size());
    }
}

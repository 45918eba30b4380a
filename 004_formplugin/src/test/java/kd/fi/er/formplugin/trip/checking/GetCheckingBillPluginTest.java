package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class GetCheckingBillPluginTest {

    /** Choosing the new Meituan supplier swaps the period date for the required period field. */
    @Test
    public void meituanAsksForAPeriodInsteadOfADate() {
        JSONObject out = ScreenRun.run(GetCheckingBillPlugin.class, "{user:{id:2}, org:1, store:{bos_org:[{id:1}]},"
                + " bill:{entity:'er_getcheckingbill', controls:{perioddate:'FieldEdit', period:'FieldEdit', settlemain:'BasedataEdit'},"
                + " values:{server:'XIECHENG'}}, events:[{type:'setValue', field:'server', value:'MEITUAN_NEW'}]}");
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).getBoolean("perioddate"));
        assertEquals(Boolean.TRUE, ScreenRun.visible(out).getBoolean("period"));
        assertEquals(Boolean.FALSE, ScreenRun.control(out, "perioddate").getBoolean("mustInput"));
        assertEquals(Boolean.TRUE, ScreenRun.control(out, "period").getBoolean("mustInput"));
    }
}

/*
 * Drives the trip sync tool form plugins through the runner and checks what each one leaves
 * behind: model values, control visibility, messages shown to the user, and store changes. Each
 * test builds one JSON input that describes the stored rows, the bill's values and custom
 * parameters, and the events to fire. The shared run helper fails the test when the output carries
 * an error. Two tests start a local SupplierServer and point the supplier row's address at it.
 * They then assert on the requests it recorded as well as on the form output.
 */
package kd.fi.er.business.trip.iscadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.business.trip.task.SupplierServer;

/**
 * The trip sync tool forms, opened and driven the way the host does.
 */
public class TripSyncFormsTest {

    /**
     * Runs the plugin by its class name on the parsed input, which fastjson accepts with single
     * quotes. The whole output is passed as the assertion message, so a failure shows what the
     * runner returned.
     */
    private static JSONObject run(Class<?> plugin, String input) {
        JSONObject out = Runner.run(plugin.getName(), JSONObject.parseObject(input));
        assertNull(out.toJSONString(), out.get("error"));
        return out;
    }

    @Test
    public void pullSelectionTakesServerFromParamsAndGaodeOnlyPullsCars() {
        // GAODE with the order operation must narrow both type fields to CAR, whatever the form
        // would otherwise default to.
        JSONObject out = run(TripSyncPullSelPlugin.class,
                "{'bill':{'customParams':{'number':'GAODE','opcode':'orderInvoke'}}}");
        JSONObject model = out.getJSONObject("model");
        assertEquals("GAODE", model.getString("number"));
        assertEquals("orderInvoke", model.getString("opcode"));
        assertEquals("CAR", model.getString("type"));
        assertEquals("CAR", model.getString("type1"));
    }

    @Test
    public void pushSelectionTakesServerAndOperationFromParams() {
        JSONObject out = run(TripSyncPushSelPlugin.class,
                "{'bill':{'controls':{'users':'BasedataEdit'},'customParams':{'number':'DIDI','opcode':'userInvoke'}}}");
        assertEquals("DIDI", out.getJSONObject("model").getString("number"));
        assertEquals("userInvoke", out.getJSONObject("model").getString("opcode"));
    }

    /** A MeiTuan user push that MeiTuan accepts logs no failure. */
    @Test
    public void meituanUserPushThatMeituanAcceptsLogsNoFailure() throws Exception {
        // Try-with-resources stops the server when the test ends, even when an assertion fails.
        try (SupplierServer meituan = new SupplierServer()) {
            // One canned save reply whose single staff item reports result "0", the shape the push
            // reads as accepted.
            meituan.answer("/staff/batch/save", "{\"status\":0,\"data\":{\"staffSyncItems\":[{\"result\":\"0\"}]}}");
            // The MEITUAN supplier row's reservedfield2 holds the local server's base address, so
            // the push goes to this machine. User 11 has one user type and one department entry
            // that is not a part-time job. The bill selects that user, and clicking btnok runs the
            // push.
            JSONObject out = run(TripSyncPushSelPlugin.class, "{'store':{'er_biz_info':[{'id':6,'number':'MEITUAN','enable':'1','appkey':'ak',"
                    + "'appsecurity':'0123456789abcdef','reservedfield2':'" + meituan.base() + "','lastsyncpeopletamp':'2024-01-01 00:00:00'}],"
                    + "'bos_usertype':[{'id':1}],'bos_org':[{'id':300}],'bos_user':[{'id':11,'number':'E11','modifytime':'2026-01-01',"
                    + "'usertypes':[{'fbasedataid':{'@ref':'bos_usertype','id':1}}],'entryentity':[{'id':111,'dpt':{'@ref':'bos_org','id':300},'ispartjob':'0'}]}]},"
                    + "'bill':{'controls':{'users':'BasedataEdit'},'customParams':{'number':'MEITUAN','opcode':'user'},"
                    + "'values':{'id':0,'users':[{'fbasedataid':{'@ref':'bos_user','id':11}}]}},'events':[{'type':'click','key':'btnok'}]}");
            // Exactly one call reaches the supplier: the single batch save for the one selected
            // user.
            assertEquals(1, meituan.requests.size());
            // No er_trip_log key in the store changes means the push wrote no log row for a
            // failure.
            assertNull(out.getJSONObject("storeChanges").toJSONString(), out.getJSONObject("storeChanges").get("er_trip_log"));
        }
    }

    @Test
    public void syncToolsHideDisabledSuppliersAndTellWhenNoneIsEnabled() {
        // Only DIDI is stored as enabled, so the other suppliers' tool tabs are hidden.
        JSONObject out = run(TripSyncToolsPlugin.class, "{'store':{'er_biz_info':[{'id':1,'number':'DIDI','enable':'1'}]}}");
        JSONObject view = out.getJSONObject("view");
        JSONObject visible = view.getJSONObject("visible");
        assertEquals(Boolean.FALSE, visible.get("corptrip"));
        assertEquals(Boolean.FALSE, visible.get("travelnoonetrip"));
        // The DIDI tab gets no visibility entry at all, so it keeps its default state.
        assertNull(visible.get("diditrip"));

        // With no supplier rows stored, the form instead shows the message that every supplier is
        // disabled.
        out = run(TripSyncToolsPlugin.class, "{}");
        assertTrue(out.getJSONObject("view").getJSONArray("shown").toJSONString().contains("服务商设置全部为禁用状态"));
    }

    @Test
    public void testFormShowsStructureParamsForChailvyihaoCheckingByBillNo() {
        // The setting turns on checking by bill number. Choosing the checking function and then
        // the CHAILVYIHAO server switches the form to the structured parameter control.
        JSONObject out = run(TripTestFormPlugin.class, "{'store':{'er_tripsync_setting':[{'id':1,'number':'checkingdata_by_billno','value':'true'}]},"
                + "'events':[{'type':'setValue','field':'function','value':'checkingInvoke'},"
                + "{'type':'setValue','field':'server','value':'CHAILVYIHAO'}]}");
        JSONObject visible = out.getJSONObject("view").getJSONObject("visible");
        // The control key is spelled structrue_param, as the form defines it.
        assertEquals(Boolean.TRUE, visible.get("structrue_param"));
        assertEquals(Boolean.FALSE, visible.get("param"));
    }

    @Test
    public void testFormShowsThePlainParamWhenTheServerIsCleared() {
        // The same two events followed by clearing the server to null must undo the switch and
        // show the plain parameter again.
        JSONObject out = run(TripTestFormPlugin.class, "{'store':{'er_tripsync_setting':[{'id':1,'number':'checkingdata_by_billno','value':'true'}]},"
                + "'events':[{'type':'setValue','field':'function','value':'checkingInvoke'},"
                + "{'type':'setValue','field':'server','value':'CHAILVYIHAO'},{'type':'setValue','field':'server','value':null}]}");
        JSONObject visible = out.getJSONObject("view").getJSONObject("visible");
        assertEquals(Boolean.FALSE, visible.get("structrue_param"));
        assertEquals(Boolean.TRUE, visible.get("param"));
    }

    /** Retrying the Ctrip push of a request that the push cannot convert (it has no trip rows, so the push throws): the user is told that the push failed. */
    @Test
    public void syncLogRetryTellsWhenThePushFails() {
        // Log 71 points at request TR-001, which has no trip rows stored, so converting it for
        // Ctrip throws. The retry must report this as a failed push, not as a runner error.
        JSONObject out = run(TripSyncLogListPlugin.class, "{'store':{'er_tripreqbill':[{'id':1,'billno':'TR-001'}],"
                + "'er_biz_info':[{'id':8,'number':'XIECHENG','name':'Ctrip','enable':true}],"
                + "'er_tripsync_log':[{'id':71,'billid':'1','billno':'TR-001','server':'XIECHENG'}]},"
                + "'bill':{'entity':'er_tripsync_log','selected':[71]}, 'events':[{'type':'operation','key':'reqbillretry'}]}");
        assertTrue(out.toJSONString(), out.getJSONObject("view").getJSONArray("shown").toJSONString().contains("推送失败"));
    }

    @Test
    public void otherToolsFormDoesNothingOnClick() {
        JSONObject out = run(TripOtherFormPlugin.class, "{'events':[{'type':'click','key':'btnok'}]}");
        JSONArray shown = out.getJSONObject("view").getJSONArray("shown");
        // A form that shows nothing may leave the shown list out entirely, hence the null check.
        assertTrue(shown == null || shown.isEmpty());
        assertTrue(out.getJSONObject("storeChanges").isEmpty());
    }

    @Test
    public void syncLogListRefusesToRetryManyRowsAtOnce() {
        // Two selected log rows make the retry refuse up front with the no-batch-operation
        // message.
        JSONObject out = run(TripSyncLogListPlugin.class, "{'bill':{'entity':'er_tripsync_log','selected':[1,2]},"
                + "'store':{'er_tripsync_log':[{'id':1,'server':'DIDI','billid':'7'},{'id':2,'server':'DIDI','billid':'8'}]},"
                + "'events':[{'type':'operation','key':'reqbillretry'}]}");
        assertTrue(out.getJSONObject("view").getJSONArray("shown").toJSONString().contains("不支持批量操作"));
    }

    /**
     * Retrying the Ctrip request push of one of two logged requests pushes that request again through the supplier's
     * field mapping: the supplier receives the request's number and remark, and the push is logged.
     */
    @Test
    public void syncLogRetryPushesTheLoggedRequestAgain() throws Exception {
        try (SupplierServer ctrip = new SupplierServer()) {
            ctrip.answer("/ctrip/approval", "{\"Status\":{\"Success\":true}}");
            // Two requests are stored, but only log 71 is selected, so only TR-001 may be pushed.
            // The C_ReqBill mapping posts to the local server, maps billno to
            // Request.ApprovalNumber as primary key, and maps description to Request.Remark.
            JSONObject out = run(TripSyncLogListPlugin.class, "{'store':{'er_tripreqbill':[{'id':1,'billno':'TR-001','description':'北京出差'},"
                    + "{'id':2,'billno':'TR-002','description':'上海出差'}],'er_biz_info':[{'id':8,'number':'XIECHENG','name':'Ctrip','enable':true}],"
                    + "'bos_entityobject':[{'id':'er_tripreqbill','number':'er_tripreqbill','name':'Trip request'}],"
                    + "'er_trip_fieldmapping':[{'id':1,'number':'C_ReqBill','enable':'1','synctype':'1','server':{'@ref':'er_biz_info','id':8},"
                    + "'function':{'@ref':'bos_entityobject','id':'er_tripreqbill'},'classforname':'kd.fi.er.business.trip.v2.server.ctrip.CtripReqInvoke#execute',"
                    + "'method':'POST','url':'" + ctrip.base() + "/ctrip/approval','queryentry':[{'querystatus':'1','queryfield':'billno','querycondition':'=',"
                    + "'querylogic':'and','querypluginvalue':'kd.fi.er.business.trip.v2.plugin.ParamsPlugin#getValueByParams'}],'fieldmapentry':["
                    + "{'maptargetfield':'Request.ApprovalNumber','mapsourcefield':'billno','maptype':'3','mapdesign':'billno','mapstatus':'1','mapprimarykey':true},"
                    + "{'maptargetfield':'Request.Remark','maptype':'3','mapdesign':'description','mapstatus':'1','mapprimarykey':false}]}],"
                    + "'er_tripsync_log':[{'id':71,'billid':'1','billno':'TR-001','server':'XIECHENG'},{'id':72,'billid':'2','billno':'TR-002','server':'XIECHENG'}]},"
                    + "'bill':{'entity':'er_tripsync_log','selected':[71]}, 'events':[{'type':'operation','key':'reqbillretry'}]}");
            // An empty shown list means the retry raised no message for the user.
            assertEquals("[]", out.getJSONObject("view").getJSONArray("shown").toJSONString());
            // The dotted target fields nest into one object: Request.ApprovalNumber and
            // Request.Remark become {"Request":{"ApprovalNumber":"TR-001","Remark":...}}, recorded
            // after the path.
            assertEquals("[/ctrip/approval {\"Request\":{\"ApprovalNumber\":\"TR-001\",\"Remark\":\"北京出差\"}}]", ctrip.requests.toString());
            // The successful push adds one er_trip_log row naming the mapping and the bill it
            // sent.
            JSONArray logged = out.getJSONObject("storeChanges").getJSONObject("er_trip_log").getJSONArray("added");
            assertEquals(1, logged.size());
            assertEquals("C_ReqBill", logged.getJSONObject(0).getString("fieldmappingnumber"));
            assertEquals("TR-001", logged.getJSONObject(0).getString("billno"));
        }
    }
}

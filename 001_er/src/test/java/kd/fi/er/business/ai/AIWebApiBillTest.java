/*
 * Runs each AI web API plugin through Runner.run on a JSON input of store rows, user and params.
 * The tests check its answer under "returned" and the rows it wrote under "storeChanges" ("added"
 * or "changed" per entity). Tests that only need the answer go through returned(), which also
 * rejects non-webapi or failed runs. Between tests, tearDown resets the conversion and dispatch
 * helpers.
 */
package kd.fi.er.business.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.stub.runner.Runner;

/**
 * Web APIs through which the AI assistant pushes, submits and saves trip bills.
 */
public class AIWebApiBillTest {

    /**
     * Runs after every test and clears both helpers, so nothing one test left in them is seen by
     * the next.
     */
    @After
    public void tearDown() {
        ConvertServiceHelper.clear();
        DispatchServiceHelper.clear();
    }

    /**
     * The error text, if any, becomes the assertion message. Tests that also need "storeChanges"
     * or must inspect a failed answer call Runner.run directly instead.
     */
    private static JSONObject returned(Class<?> api, String input) {
        JSONObject out = Runner.run(api.getName(), JSON.parseObject(input));
        assertEquals("webapi", out.getString("kind"));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out.getJSONObject("returned");
    }

    /**
     * The trip request is pushed to a reimbursement by the trip-request rule and saved; the answer is a card linking the
     * new bill, with the invoice cloud parameters of its cost company.
     */
    @Test
    public void createTripReimburseAnswersACardOfTheNewBill() throws java.io.IOException {
        // The input is the JSON resource named after the plugin, loaded from this test class's
        // package.
        JSONObject out = Runner.run(AICreateTripReimburseApiPlugin.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("AICreateTripReimburseApiPlugin.json"), JSONObject.class));
        JSONObject data = out.getJSONObject("returned").getJSONObject("data");
        assertEquals("CARDJSON", data.getString("type"));
        assertEquals("已生成报销单，请关联发票信息。", data.getJSONObject("content").getString("title"));
        JSONObject row = data.getJSONObject("content").getJSONArray("cardBody").getJSONObject(0);
        // Joining description and start date lets one assertion check both card fields.
        assertEquals("client visit 2026-12-20", row.getString("description") + " " + row.getString("startdate"));
        JSONObject added = out.getJSONObject("storeChanges").getJSONObject("er_tripreimbursebill").getJSONArray("added").getJSONObject(0);
        // The card row's id must equal the id of the bill the run added, so the card links to the
        // new reimbursement and not to its source.
        assertEquals(row.getLongValue("id"), added.getLongValue("id"));
        // The link entry's source bill id 3001 shows that the new bill was pushed from that
        // request.
        assertEquals(3001L, added.getJSONArray("billhead_lk").getJSONObject(0).getLongValue("billhead_lk_sbillid"));
        assertEquals("c1", data.getJSONObject("content").getJSONObject("dataParam").getString("client_id"));
    }

    @Test
    public void reimburseSubmitAnswersACardLinkingTheSubmittedBill() {
        // Bill 61 is saved (status A) and its cost company is a '@ref' to org 7. The params give
        // the bill id as the string '61'.
        String input = "{store:{bos_org:[{id:7,name:'公司'}], er_tripreimbursebill:[{id:61,billno:'CL-61',billkind:0,billstatus:'A',"
                + "description:'北京出差',rfrom:'深圳',rto:'北京',costcompany:{'@ref':'bos_org',id:7},"
                + "tripentry:[{startdate:'2024-06-03',enddate:'2024-06-05'}]}]},"
                + " params:{AI_DEVICE:'APP_CHATBOT',id:'61',cardId:'c-9'}}";
        JSONObject out = Runner.run(AITripReimburseSubmitApiPlugin.class.getName(), JSON.parseObject(input));
        JSONObject data = out.getJSONObject("returned").getJSONObject("data");
        assertEquals("CARDJSON", data.getString("type"));
        // The cardId passed in params comes back unchanged in the answer.
        assertEquals("c-9", data.getString("cardId"));
        JSONObject card = data.getJSONObject("content");
        assertEquals("提交成功。", card.getString("title"));
        JSONObject row = card.getJSONArray("cardBody").getJSONObject(0);
        assertEquals("2024-06-03", row.getString("startdate"));
        // The whole link is compared, so the pkId, billStatusValue, AI flags and their order all
        // matter.
        assertEquals("http://127.0.0.1:8080/ierp/mobile.html#/form/er_tripreimbursebill_mob?billStatusValue=1&pkId=61"
                + "&returnDefaultHome=true&isAI=true&app=tra", row.getString("billUrl"));
        // Submitting moves billstatus from A to B. The store records this as a change with old and
        // new values, not as a new row.
        assertEquals("B", out.getJSONObject("storeChanges").getJSONObject("er_tripreimbursebill").getJSONArray("changed")
                .getJSONObject(0).getJSONObject("fields").getJSONObject("billstatus").getString("new"));
    }

    /** A request without the device parameter cannot build the card: the answer is a failure, not an empty success. */
    @Test
    public void createTripReimburseWithoutDeviceAnswersAFailure() throws java.io.IOException {
        // Starts from the same resource input as the success case, so removing AI_DEVICE is the
        // only difference.
        JSONObject input = JSON.<JSONObject>parseObject(getClass().getResourceAsStream("AICreateTripReimburseApiPlugin.json"), JSONObject.class);
        input.getJSONObject("params").remove("AI_DEVICE");
        JSONObject out = Runner.run(AICreateTripReimburseApiPlugin.class.getName(), input);
        // The assertion message is the whole output, so a failure shows what the plugin actually
        // returned.
        assertFalse(out.toJSONString(), out.getJSONObject("returned").getBooleanValue("success"));
    }

    /** On a trip of several legs the card runs from the first leg's start to the last leg's end. */
    @Test
    public void reimburseSubmitCardStartsOnTheFirstLeg() {
        // Two legs: the first starts the trip and the second, starting the day after the first
        // ends, finishes it.
        String input = "{store:{bos_org:[{id:7,name:'公司'}], er_tripreimbursebill:[{id:63,billno:'CL-63',billkind:0,billstatus:'A',"
                + "description:'两地出差',rfrom:'深圳',rto:'上海',costcompany:{'@ref':'bos_org',id:7},"
                + "tripentry:[{startdate:'2024-06-03',enddate:'2024-06-05'},{startdate:'2024-06-06',enddate:'2024-06-08'}]}]},"
                + " params:{AI_DEVICE:'APP_CHATBOT',id:'63',cardId:'c-9'}}";
        JSONObject out = Runner.run(AITripReimburseSubmitApiPlugin.class.getName(), JSON.parseObject(input));
        JSONObject row = out.getJSONObject("returned").getJSONObject("data").getJSONObject("content").getJSONArray("cardBody").getJSONObject(0);
        // The start date comes from the first leg and the end date from the second, so the card
        // spans both legs rather than repeating one.
        assertEquals("2024-06-03", row.getString("startdate"));
        assertEquals("2024-06-08", row.getString("enddate"));
    }

    @Test
    public void importInvoiceNeedsTheInvoiceCloudOfTheBill() {
        // There is no store at all, so bill 62 cannot be found.
        JSONObject noBill = returned(AITripReimImportInvoiceApiPlugin.class, "{params:{invoceId:'INV-1', billId:'62'}}");
        assertEquals("未查询到差旅报销单，请检查单据是否存在。", noBill.getJSONObject("data").getString("content"));
        // Bill 62 now exists, but org 7 has no invoice cloud setting, so the answer changes to the
        // missing-configuration message.
        JSONObject noCloud = returned(AITripReimImportInvoiceApiPlugin.class, "{store:{bos_org:[{id:7,name:'公司'}],"
                + " er_tripreimbursebill:[{id:62,billkind:0,costcompany:{'@ref':'bos_org',id:7}}]}, params:{invoceId:'INV-1', billId:'62'}}");
        assertEquals("当前费用承担公司未配置发票云。", noCloud.getJSONObject("data").getString("content"));
    }

    @Test
    public void invoiceCloudConfigNeedsTheUsersCostCompany() {
        // User 1 has no department entries, so no cost company can be derived.
        JSONObject result = returned(AIGetInvoiceCloudCfgApiPlugin.class, "{store:{bos_user:[{id:1,name:'张三'}]}, params:{AI_DEVICE:'APP_CHATBOT'}}");
        assertEquals("费用承担公司为空，请联系管理员设置。", result.getJSONObject("data").getString("content"));
    }

    @Test
    public void tripStandardByTypeListsTheSeatsOfTheUsersStandard() {
        // Without tripStdType the type is unknown; success is false and the reason is in
        // "message".
        JSONObject noType = returned(GetTripStdByTypeApiPlugin.class, "{store:{bos_user:[{id:1,name:'张三'}]}, params:{}}");
        assertFalse(noType.getBooleanValue("success"));
        assertEquals("未找到该标准类型。", noType.getString("message"));
        // the user's department 200 belongs to company 100, where the train standard 41 names the user
        JSONObject train = returned(GetTripStdByTypeApiPlugin.class, "{user:{id:1001}, store:{bos_org_pattern:[{id:1,patterntype:'1'}],"
                + " bos_org:[{id:100,name:'公司A',orgpattern:1},{id:200,name:'销售部',parent:100}],"
                + " bos_user:[{id:1001,name:'张三',entryentity:[{dpt:{'@ref':'bos_org',id:200},ispartjob:false}]}],"
                + " er_seat:[{id:31,name:'二等座'},{id:32,name:'一等座'}],"
                + " er_tripstandard_vehicle:[{id:41,standardtype:'train',enable:true,createorg:100,entry:[{seat:{'@ref':'er_seat',id:31}},{seat:{'@ref':'er_seat',id:32}}]}],"
                + " er_include_employee:[{id:51,sourcebilltype:'er_tripstandard_vehicle',tripstandard:41,entryentity:[{user:{'@ref':'bos_user',id:1001}}]}]},"
                + " params:{tripStdType:'4'}}");
        // tripStdType '4' is answered from the vehicle standard of type train. Both seats are
        // listed in entry order (31, then 32), joined by 、.
        assertTrue(train.getBooleanValue("success"));
        assertEquals("火车您可以购买二等座、一等座", train.getJSONObject("data").getString("content"));
    }

    /**
     * Saves a trip request from the chat params, then submits one from the same input with an
     * extra stored request.
     */
    @Test
    public void tripReqBillSaveAndSubmitGoThroughTheOperationWebApiOfTheHost() {
        // the applier's department belongs to company 100, whose base currency is 1
        String input = "{formId:'er_tripreqbill', user:{id:1}, store:{"
                + " bos_org_pattern:[{id:1,patterntype:'1'}], bos_org:[{id:100,name:'公司A',orgpattern:{'@ref':'bos_org_pattern',id:1}},"
                + " {id:200,name:'销售部',parent:{'@ref':'bos_org',id:100}}],"
                + " bos_user:[{id:1,name:'张三',entryentity:[{dpt:{'@ref':'bos_org',id:200},ispartjob:false}]}],"
                + " er_triptype:[{id:11,name:'国内出差'}], bd_currency:[{id:1,name:'人民币'}], bd_accountingsys_base:[{id:1,baseacctorg:{'@ref':'bos_org',id:100},"
                + " basecurrrency:{'@ref':'bd_currency',id:1},exratetable:0}]},"
                + " params:{AI_DEVICE:'APP_CHATBOT', startdate:'2024-06-03', enddate:'2024-06-05', triptype:'国内出差', triporiamount:'1500'}}";
        // The cost company, currency and trip type are all resolved from the store: user to
        // department 200, to company 100, to accounting base currency 1, and the trip type name to
        // id 11.
        JSONObject save = Runner.run(TripReqBillSaveApiPlugin.class.getName(), JSON.parseObject(input));
        assertTrue(save.toJSONString(), save.getJSONObject("returned").getBooleanValue("success"));
        JSONObject bill = save.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("added").getJSONObject(0);
        assertEquals("公司A", bill.getString("entrycostcompany"));
        // The end date is two days after the start, so tripday is 2: end minus start, not the
        // three calendar days inclusive.
        assertEquals(2, bill.getIntValue("tripday"));
        // Save alone leaves the bill in status A.
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(11, bill.getJSONObject("triptype").getIntValue("id"));
        // The link must carry the new bill's id; the trailing "&" stops a longer id from matching
        // by its prefix.
        assertTrue(save.getJSONObject("returned").getJSONObject("data").getJSONObject("content").getString("url")
                .contains("pkId=" + bill.getString("id") + "&"));

        // the submitted bill was numbered on its save, apart from the request already stored, and the answer names it
        JSONObject submit = Runner.run(TripReqBillSubmitApiPlugin.class.getName(), JSON.parseObject(input.replace("er_triptype:",
                "er_tripreqbill:[{id:50,billno:'SQ-50',billstatus:'B'}], er_triptype:")));
        // The submitted bill is the newly added row, not the stored request 50.
        JSONObject submitted = submit.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("added").getJSONObject(0);
        assertEquals("B", submitted.getString("billstatus"));
        // The bill number assigned on save equals the new bill's id.
        assertEquals(submitted.getString("id"), submitted.getString("billno"));
        // The answer quotes that number inside the Chinese quotation marks.
        assertEquals("出差申请单已经提交，单据编号为“" + submitted.getString("id") + "”。",
                submit.getJSONObject("returned").getJSONObject("data").getJSONObject("content").getString("content"));
    }
}

/*
 * Runs the daily-reimbursement AI actions through the stub Runner, either on inline JSON input or
 * on a resource file per action under src/test/resources/runs. run() only checks the run kind.
 * returned() and file() also fail on a thrown error. Tests that expect a business failure use
 * run() and inspect the returned success flag themselves. The shared message sender is cleared
 * before each test so that messagesSent holds only that test's output.
 */
package kd.fi.er.business.ai.cosmic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.msgjet.MsgSendFactory;
import kd.bos.stub.runner.Runner;

/**
 * AI actions of the daily reimbursement assistant: checks, bill generation, submit, open, OCR and file recognition.
 */
public class DailyReimburseActionsTest {

    /**
     * A currency row that bills refer to by id 1. It gives the sign and a precision of two
     * decimals for displayed amounts.
     */
    private static final String CURRENCY = "bd_currency:[{id:1,name:'人民币',sign:'¥',amtprecision:2}]";

    @Before
    public void setUp() {
        // The sender keeps what earlier runs sent, and JUnit's test order is not fixed, so it is
        // emptied before each test.
        MsgSendFactory.getSender().clear();
    }

    private static JSONObject run(Class<?> action, String input) {
        JSONObject out = Runner.run(action.getName(), JSON.parseObject(input));
        // Every action here must report the kind "gpt"; this does not check for an error.
        assertEquals("gpt", out.getString("kind"));
        return out;
    }

    /** Runs the action on its README input (the resource runs/<action>.json); fails when it threw. */
    private static JSONObject file(Class<?> action) {
        // The path is relative to the working directory, so these tests need to run from the
        // module root.
        JSONObject out = Runner.runFile(action.getName(), java.nio.file.Paths.get("src/test/resources/runs/" + action.getSimpleName() + ".json"));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out;
    }

    private static JSONObject returned(Class<?> action, String input) {
        JSONObject out = run(action, input);
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out.getJSONObject("returned");
    }

    @Test
    public void currentUserCheckStopsWithoutLicensedQuota() {
        // The licence service grants no quota, so the check never reaches the user's data.
        JSONObject out = returned(CosmicCheckCurrentUserInfoAction.class, "{params:{entityId:'er_dailyreimbursebill'}}");
        assertEquals("温馨提示：没有差旅智能体行程可用额度，请联系管理员。", out.getString("errorMsg"));
    }

    @Test
    public void reimburseInfoCheckResolvesExpenseItemsByName() {
        // The names overlap on purpose. 交通费 is one item's full name and also part of 市内交通费, and 餐
        // appears in both 餐费 and 加班餐费.
        String store = "store:{er_expenseitemedit:[{id:61,number:'E01',name:'交通费'},{id:62,number:'E02',name:'市内交通费'},"
                + "{id:63,number:'E03',name:'餐费'},{id:64,number:'E04',name:'加班餐费'}]}";
        // The model output is wrapped in a json code fence that the action must strip. The exact
        // name resolves to id 61 even though 62 also contains it, and checkSuccess "1" means
        // resolved.
        JSONObject resolved = returned(CosmicCheckReimburseInfoAction.class, "{" + store + ", params:{promptoutput:"
                + "'```json{\"existInvoice\":\"0\",\"expenseentryentity\":[{\"expenseitem\":\"交通费\",\"expenseamount\":\"20\"}]}```'}}");
        assertEquals("1", resolved.getString("checkSuccess"));
        JSONObject billInfo = JSON.parseObject(resolved.getString("aiBillInput")).getJSONObject("billInfo");
        assertEquals("61", billInfo.getJSONArray("expenseentryentity").getJSONObject(0).getString("expenseitemId"));

        // The unfenced input names only 餐, which matches two items. checkSuccess "2" marks the
        // ambiguous result.
        JSONObject ambiguous = returned(CosmicCheckReimburseInfoAction.class, "{" + store + ", params:{promptoutput:"
                + "'{\"existInvoice\":\"0\",\"expenseentryentity\":[{\"expenseitem\":\"餐\",\"expenseamount\":\"20\"}]}'}}");
        assertEquals("2", ambiguous.getString("checkSuccess"));
        // expenseResult is the text "expenseResult:" followed by JSON, so the prefix is cut off
        // before parsing. matchResult lists both candidates under the name as typed.
        JSONObject match = JSON.parseObject(ambiguous.getString("expenseResult").substring("expenseResult:".length()));
        assertEquals(2, match.getJSONObject("matchResult").getJSONArray("餐").size());
    }

    /** The model's tip instead of a bill is handed back as the error to show. */
    @Test
    public void supplementWithATipAsksForIt() {
        JSONObject tip = returned(CosmicSupplementReimburseInfoAction.class, "{params:{promptOutput:'{\"tip\":\"金额缺失\"}'}}");
        assertEquals("金额缺失", tip.getString("errorMsg"));
        assertEquals("0", tip.getString("success"));
    }

    @Test
    public void dailyReimburseSubmitDescribesTheSubmittedBill() {
        JSONObject out = run(CosmicDailyReimburseBillSubmitAction.class, "{store:{" + CURRENCY + ", er_dailyreimbursebill:[{id:51,"
                + "billno:'BX-51',billstatus:'A',description:'打车',currency:{'@ref':'bd_currency',id:1},reimburseamount:35.5,payamount:35.5}]},"
                + " params:{billId:'51', entityId:'er_dailyreimbursebill'}}");
        JSONObject returned = out.getJSONObject("returned");
        assertEquals("true", returned.getString("success"));
        // The returned key is spelled "bilId", and the test reads it under that name.
        assertEquals("51", returned.getString("bilId"));
        JSONObject billInfo = JSON.parseObject(returned.getString("billInfo"));
        assertEquals("BX-51", billInfo.getString("billno"));
        // The bill's link is the mobile form route with the bill id as pkId.
        assertEquals("#/form/er_dailyreimbursebill_mob?pkId=51", billInfo.getString("url"));
    }

    /** A bill that is not stored is not submitted: the action answers with the operation's error. */
    @Test
    public void dailyReimburseSubmitOfAnUnknownBillAnswersWithTheError() {
        // Two bills are stored but 59 is asked for. The run must not throw; it answers success
        // "false" with an error naming 59 and leaves the store untouched.
        JSONObject out = run(CosmicDailyReimburseBillSubmitAction.class, "{store:{er_dailyreimbursebill:[{id:51,billno:'BX-51',billstatus:'A'},"
                + "{id:52,billno:'BX-52',billstatus:'A'}]}, params:{billId:'59', entityId:'er_dailyreimbursebill'}}");
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        assertEquals("false", out.getJSONObject("returned").getString("success"));
        assertTrue(out.getJSONObject("returned").getString("errorMsg").contains("59"));
        assertTrue(out.getJSONObject("storeChanges").isEmpty());
    }

    @Test
    public void submitBillSubmitsEveryListedBill() {
        // billId takes a comma-separated list and is echoed back unchanged. This action takes
        // entityName instead of entityId.
        JSONObject out = run(CosmicSubmitBillAction.class, "{store:{er_tripreqbill:[{id:52,billno:'A',billstatus:'A'},{id:53,billno:'B',billstatus:'A'}]},"
                + " params:{billId:'52,53', entityName:'er_tripreqbill'}}");
        assertEquals("52,53", out.getJSONObject("returned").getString("billId"));
        JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("changed");
        assertEquals(2, changed.size());
        // Each change records old and new values per field; here the second bill's billstatus
        // becomes "B".
        assertEquals("B", changed.getJSONObject(1).getJSONObject("fields").getJSONObject("billstatus").getString("new"));
    }

    @Test
    public void openBillPushesTheShowFormActionToTheRootPage() {
        JSONObject out = file(CosmicOpenBillAction.class);
        assertTrue(out.getJSONObject("returned").isEmpty());
        // The first message goes to the receiver page1 and holds client actions, each with an "a"
        // name and "p" parameters. The action opens trip request 82.
        JSONObject sent = out.getJSONArray("messagesSent").getJSONObject(0);
        assertEquals("page1", sent.getString("receiver"));
        JSONObject action = sent.getJSONArray("message").getJSONObject(0);
        assertEquals("showForm", action.getString("a"));
        assertEquals("er_tripreqbill", action.getJSONArray("p").getJSONObject(0).getString("formId"));
        assertEquals(82, action.getJSONArray("p").getJSONObject(0).getIntValue("pkId"));
    }

    /** The attachment's file goes to the OCR service, whose combined text is answered. */
    @Test
    public void ocrImageSendsTheImageAndReturnsTheCombinedText() {
        assertEquals("出租车发票 金额 35.50", file(CosmicOcrImageAction.class).getJSONObject("returned").getString("ocrResult"));
    }

    /** Each attachment goes to the invoice cloud of the cost company of the user's department (10), whose invoices are answered. */
    @Test
    public void fileRecognitionAnswersTheInvoicesOfTheCostCompanysCloud() {
        // The file holds the attachments, the user's department and the invoice cloud answers for
        // company 10.
        JSONObject out = file(CosmicFileRecognitionAction.class);
        JSONObject result = JSON.parseObject(out.getJSONObject("returned").getString("result"));
        assertTrue(result.getJSONArray("errorMsgs").isEmpty());
        JSONArray invoices = result.getJSONObject("invoiceJson").getJSONArray("invoiceVOs");
        assertEquals(2, invoices.size());
        assertEquals("12345678", invoices.getJSONObject(0).getString("invoiceNo"));
        // The run leaves the value "1" in the "er" app cache under the key asserted here.
        assertEquals("1", out.getJSONObject("appCache").getJSONObject("er").getString("er_reimburse_ai_invoicess1"));
    }
}

/*
 * Runs each trip scheduled task through Runner.run on a JSON input that holds an in-memory store,
 * and sometimes task parameters or a distributed cache. It then checks the returned JSON
 * (storeChanges, distributedCache), rows read back from MemoryStore, messages captured by
 * MessageCenterServiceHelper, or the requests a local SupplierServer recorded. Tests that reach a
 * supplier open a SupplierServer in try-with-resources and register a canned answer per path. They
 * point the supplier record's address (reservedfield2, or the didi_api_url setting) at the
 * server's base, so the task calls it instead of a real endpoint. Dates are computed from today,
 * so inputs that must be recent stay recent whenever the suite runs.
 */
package kd.fi.er.business.trip.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.runner.Runner;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.trip.task.common.SyncDailyVehicleBillToTripTask;
import kd.fi.er.business.trip.task.common.SyncFailedReqBillToTripTask;
import kd.fi.er.business.trip.task.common.SyncImageToInvoiceCloudTask;
import kd.fi.er.business.trip.task.common.SyncImageToReimburseAttTask;
import kd.fi.er.business.trip.task.common.SyncReqBillToTripTask;
import kd.fi.er.business.trip.task.common.TripReimBillOverdueRemindTask;
import kd.fi.er.business.trip.task.ctrip.CTripGetInvoiceDetailTask;
import kd.fi.er.business.trip.task.ctrip.CTripOrderBillUpdateTask;
import kd.fi.er.business.trip.task.ctrip.CTripSyncInvoiceTask;
import kd.fi.er.business.trip.task.didi.DiDiTripUserAndOrgTask;
import kd.fi.er.business.trip.task.gaode.GtripUserTask;
import kd.fi.er.business.trip.task.tongcheng.DTGtripUserTask;
import kd.fi.er.business.trip.task.travelno1.TTripCheckingImageInfoTask;
import kd.fi.er.business.trip.task.travelno1.TTripInvoiceGetTask;
import kd.fi.er.business.trip.task.travelno1.TTripOrderTask;
import kd.fi.er.business.trip.task.tripboards.BuildOrgNodeTask;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.business.trip.v2.task.TripIntegrationTask;

/**
 * The trip scheduled tasks, run the way the scheduler runs them.
 */
public class TripTasksTest {

    /**
     * Runs before every test and empties the captured messages and the job client. JUnit does not
     * fix the order of tests, so without this, one test's messages or jobs could show up in
     * another's assertions.
     */
    @Before
    public void clear() {
        MessageCenterServiceHelper.clear();
        JobClient.clear();
    }

    /**
     * Looks the task up by its fully qualified class name and runs it on the parsed input. The
     * test fails, with the whole output as its message, when the output carries an "error" key, so
     * every caller also checks that the task finished cleanly. fastjson accepts single-quoted
     * JSON, which is why the inline inputs can use single quotes.
     */
    private static JSONObject run(Class<?> task, String input) {
        JSONObject out = Runner.run(task.getName(), JSONObject.parseObject(input));
        assertNull(out.toJSONString(), out.get("error"));
        return out;
    }

    /** The trip orders' images are attached to the reimbursement that carries the order, and the order is marked. */
    @Test
    public void orderImagesAreAttachedToTheReimbursement() throws Exception {
        // The store is loaded from a classpath resource and decoded as UTF-8. Its plane orders are
        // then patched before the run.
        JSONObject in;
        try (java.io.InputStream file = TripTasksTest.class.getResourceAsStream("/runs/SyncImageToReimburseAttTask.json")) {
            in = JSONObject.parseObject(new String(org.apache.commons.io.IOUtils.toByteArray(file), java.nio.charset.StandardCharsets.UTF_8));
        }
        try (SupplierServer supplier = new SupplierServer()) {
            supplier.answer("/img/PL-1.pdf", "%PDF-1.4 one").answer("/img/PL-2.pdf", "%PDF-1.4 two");
            for (Object order : in.getJSONObject("store").getJSONArray("er_planebill")) {
                JSONObject o = (JSONObject) order;
                o.put("downloadlink", supplier.base() + "/img/" + o.getString("ordernum") + ".pdf");
                // Both downloadlink and orderdate are overwritten for every plane order, because
                // the server's base address and today's date are only known at run time.
                o.put("orderdate", daysAgo(3));
            }
            // The task runs inside the try block, so the server is still answering while the task
            // downloads the images.
            run(SyncImageToReimburseAttTask.class, in.toJSONString());
        }
        // one() also asserts that exactly one plane order carries each number. A duplicated order
        // therefore fails here instead of being checked only once.
        assertEquals("1", one("er_planebill", "ordernum", "PL-1").getString("isattachment"));
        assertEquals("1", one("er_planebill", "ordernum", "PL-2").getString("isattachment"));
    }

    /**
     * Subtracts the days from today with Calendar.add, which rolls back across month and year
     * ends, and formats the result as yyyy-MM-dd in the default time zone. For example, on 2
     * March, daysAgo(3) gives 27 February, or 28 February in a leap year.
     */
    private static String daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    /**
     * Filters the entity's rows in MemoryStore on field = value and asserts that there is exactly
     * one, using the entity name as the message. A missing or duplicated row fails the test
     * instead of yielding null or an arbitrary first row.
     */
    private static DynamicObject one(String entity, String field, Object value) {
        List<DynamicObject> found = MemoryStore.find(entity, new QFilter(field, "=", value));
        assertEquals(entity, 1, found.size());
        return found.get(0);
    }

    /**
     * User 11 booked A (60 days old) and B (40 days old), both with reimbursestatus A. User 12
     * booked C, which is old but has status B, and D, which has status A but is only 2 days old.
     * The expected outcome is exactly one message, to user 11, whose content mentions 2, the count
     * of A and B. So C must be left out by its status and D by its age.
     */
    @Test
    public void overdueRemindSendsEachBookerOneMessageWithTheCountOfOverdueOrders() {
        run(TripReimBillOverdueRemindTask.class, "{'store':{'bos_user':[{'id':11,'number':'u11'},{'id':12,'number':'u12'}],"
                + "'er_allorderbill':["
                + "{'id':1,'ordernum':'A','sourcebookedid':{'@ref':'bos_user','id':11},'totalamount':10,'reimbursestatus':'A','happenddate':'" + daysAgo(60) + "'},"
                + "{'id':2,'ordernum':'B','sourcebookedid':{'@ref':'bos_user','id':11},'totalamount':20,'reimbursestatus':'A','happenddate':'" + daysAgo(40) + "'},"
                + "{'id':3,'ordernum':'C','sourcebookedid':{'@ref':'bos_user','id':12},'totalamount':30,'reimbursestatus':'B','happenddate':'" + daysAgo(60) + "'},"
                + "{'id':4,'ordernum':'D','sourcebookedid':{'@ref':'bos_user','id':12},'totalamount':40,'reimbursestatus':'A','happenddate':'" + daysAgo(2) + "'}]}}");
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals(Long.valueOf(11L), sent.get(0).getUserIds().get(0));
        assertTrue(sent.get(0).getContent(), sent.get(0).getContent().contains("2"));
    }

    /**
     * The invoice endpoint's data field is itself a JSON string, double-quoted inside the outer
     * JSON, so the task has to parse it a second time. Its billNo B1 matches the batchno of
     * invoice bill 7, which starts in invoicestatus 2.
     */
    @Test
    public void chailvyihaoInvoicesFetchedFromTheSupplierAreWrittenToTheirInvoiceApplications() throws Exception {
        try (SupplierServer supplier = new SupplierServer()) {
            supplier.answer("/api/token", "{'errmsg':'成功','data':{'access_token':'TK'}}")
                    .answer("/api/invoice/fetchImageInfo", "{'data':\"{'travelInfo':[{'billNo':'B1','infoList':[{'ticketTotalMoney':100.50}]}]}\"}");
            run(TTripInvoiceGetTask.class, "{'store':{'er_biz_info':[{'id':1,'number':'CHAILVYIHAO','enable':'1','appkey':'k','appsecurity':'s',"
                    + "'reservedfield2':'" + supplier.base() + "'}],"
                    + "'er_invoiceorderbill':[{'id':7,'batchno':'B1','server':'CHAILVYIHAO','invoicestatus':'2','invoicedate':'" + daysAgo(3) + "',"
                    + "'trdinvoiceid':'B1-1&机票行程单'}]}}");
            // After the run, the bill is expected to reach status 3. Its invoicenum is the
            // trailing part of the text after & in trdinvoiceid, and its amount is the
            // ticketTotalMoney from the answer.
            DynamicObject invoice = one("er_invoiceorderbill", "id", 7L);
            assertEquals("3", invoice.getString("invoicestatus"));
            assertEquals("行程单", invoice.getString("invoicenum"));
            // compareTo is used instead of equals because BigDecimal.equals also compares scale,
            // so 100.50 against 100.5 would fail.
            assertEquals(0, new java.math.BigDecimal("100.50").compareTo(invoice.getBigDecimal("invoiceamount")));
            // The first recorded request must be the token call, which means the token is fetched
            // before any invoice query.
            assertTrue(supplier.requests.toString(), supplier.requests.get(0).startsWith("/api/token"));
        }
    }

    /**
     * lastsyncorderbilltamp lies before the answer's tradeTime, which puts order T1 inside the
     * pulled range. The saved order number joins orderId and passengerOutStaffNo with a hyphen,
     * giving T1-E1.
     */
    @Test
    public void chailvyihaoOrdersPulledFromTheSupplierAreSavedAsOrders() throws Exception {
        try (SupplierServer supplier = new SupplierServer()) {
            supplier.answer("/api/token", "{'errmsg':'成功','data':{'access_token':'TK'}}")
                    .answer("/api/order/query", "{'errcode':'0','data':[{'orderId':'T1','passengerOutStaffNo':'E1','passengersName':'张三',"
                            + "'orderMoney':500,'productRealClearingMoney':0,'tradeTime':'2024-01-05 10:00:00','productSubTypeName':'出票',"
                            + "'productType':'1','payType':'1','travelType':'1','orderUserOutStaffNo':'E1','orderUserName':'张三',"
                            + "'payStateName':'已出票','ticketNoState':'USED','shiftNo':'CA100','startAddress':'北京','arriveAddress':'上海',"
                            + "'travelTime':'2024-01-06 08:00:00','arriveTime':'2024-01-06 10:00:00','airTicketSalePrice':480,'serviceFee':20}]}");
            run(TTripOrderTask.class, "{'store':{'er_biz_info':[{'id':1,'number':'CHAILVYIHAO','enable':'1','appkey':'k','appsecurity':'s',"
                    + "'reservedfield2':'" + supplier.base() + "','lastsyncorderbilltamp':'2024-01-01 00:00:00'}]}}");
            // The same order number must also appear once in er_allorderbill, as checked at the
            // end of the test.
            DynamicObject order = one("er_planebill", "ordernum", "T1-E1");
            assertEquals("CHAILVYIHAO", order.getString("server"));
            assertEquals(0, new java.math.BigDecimal("500").compareTo(order.getBigDecimal("totalamount")));
            assertEquals("USED", order.getString("ticketstatus"));
            // flightno, the two city names and bookedname come from shiftNo, startAddress,
            // arriveAddress and passengersName, in that order.
            assertEquals("CA100 北京 上海 张三", order.getString("flightno") + " " + order.getString("fromcityname") + " "
                    + order.getString("tocityname") + " " + order.getString("bookedname"));
            // The takeoff time is compared at minute precision. It is taken from travelTime, not
            // from tradeTime or arriveTime.
            assertEquals("2024-01-06 08:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(order.getDate("takeofftime")));
            assertEquals("2", order.getString("operationtype"));
            assertEquals("T1-E1", one("er_allorderbill", "ordernum", "T1-E1").getString("ordernum"));
        }
    }

    /**
     * None of these tasks gets an er_biz_info row at all; the store holds only one invoice order
     * bill in status 2. The params carry a function and a businesstype for the tasks that read
     * them. Every task must report empty storeChanges, and a failure message names the task by its
     * simple name.
     */
    @Test
    public void supplierTasksDoNothingWhileTheirSupplierIsNotEnabled() {
        Class<?>[] tasks = {CTripGetInvoiceDetailTask.class, CTripOrderBillUpdateTask.class, CTripSyncInvoiceTask.class,
                DiDiTripUserAndOrgTask.class, GtripUserTask.class, DTGtripUserTask.class, TTripCheckingImageInfoTask.class,
                TTripInvoiceGetTask.class, TTripOrderTask.class};
        for (Class<?> task : tasks) {
            JSONObject out = run(task, "{'store':{'er_invoiceorderbill':[{'id':7,'server':'XIECHENG','invoicestatus':'2','accountid':'1'}]},"
                    + "'params':{'function':'user','businesstype':'PLANE'}}");
            assertTrue(task.getSimpleName() + out.getJSONObject("storeChanges"), out.getJSONObject("storeChanges").isEmpty());
        }
    }

    /**
     * Three statements are set up: P1-2 with operationtype 2 and T2-6 with operationtype 6, both
     * dated the first of last month, and OLD-2 dated 2020-01-01. The expected requests are a
     * flight query for P1, then a train query for T2, then one invoice query listing both. The
     * number sent is the billnum before its hyphen, and the old statement is never asked for.
     */
    @Test
    public void chailvyihaoCheckingImagesAreAskedForLastMonthsStatements() throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
        // %4$s reuses the fourth argument, so each statement's period ends on the same day it
        // starts.
        String statement = "{'id':%d,'billnum':'%s','server':'CHAILVYIHAO','operationtype':'%s','periodstartdate':'%s','periodenddate':'%4$s'}";
        try (SupplierServer supplier = new SupplierServer()) {
            for (String kind : new String[] {"FlightItinerary", "Train", "Invoice"}) {
                supplier.answer("/api/image/query" + kind + "ImageInfoByBillNo", "{'errcode':'0','data':{}}");
            }
            run(TTripCheckingImageInfoTask.class, "{'store':{'er_biz_info':[{'id':1,'number':'CHAILVYIHAO','enable':'1',"
                    + "'reservedfield2':'" + supplier.base() + "'}], 'er_checkingbill':[" + String.format(statement, 1, "P1-2", "2", day) + ","
                    + String.format(statement, 2, "T2-6", "6", day) + "," + String.format(statement, 3, "OLD-2", "2", "2020-01-01") + "]}}");
            // Each recorded request is the path followed by a space and the body, so ask starts
            // with a space and is appended to the path.
            String ask = " {\"condition\":\"BusinessBillNo\",\"dataInfo\":%s,\"pageIndex\":1,\"pageSize\":500}";
            assertEquals(Arrays.asList("/api/image/queryFlightItineraryImageInfoByBillNo" + String.format(ask, "[\"P1\"]"),
                    "/api/image/queryTrainImageInfoByBillNo" + String.format(ask, "[\"T2\"]")), supplier.requests.subList(0, 2));
            // The third request may list P1 and T2 in either order, so the regex accepts both
            // orders instead of one fixed string.
            assertTrue(supplier.requests.get(2), supplier.requests.get(2).matches("/api/image/queryInvoiceImageInfoByBillNo .*\\[\"(P1\",\"T2|T2\",\"P1)\"].*"));
        }
    }

    /** A statement covers its whole month, so last month's statement runs from its first to its last day. */
    @Test
    public void chailvyihaoCheckingImagesAreAskedForAStatementCoveringLastMonth() throws Exception {
        // Here the statement spans a whole month. getActualMaximum gives that month's last day, 28
        // to 31; for February 2024 it would give 29. Only the first request is checked, and it
        // must be the flight query for P1.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String first = format.format(cal.getTime());
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String last = format.format(cal.getTime());
        String statement = "{'id':1,'billnum':'P1-2','server':'CHAILVYIHAO','operationtype':'2','periodstartdate':'%s','periodenddate':'%s'}";
        try (SupplierServer supplier = new SupplierServer()) {
            for (String kind : new String[] {"FlightItinerary", "Train", "Invoice"}) {
                supplier.answer("/api/image/query" + kind + "ImageInfoByBillNo", "{'errcode':'0','data':{}}");
            }
            run(TTripCheckingImageInfoTask.class, "{'store':{'er_biz_info':[{'id':1,'number':'CHAILVYIHAO','enable':'1',"
                    + "'reservedfield2':'" + supplier.base() + "'}], 'er_checkingbill':[" + String.format(statement, first, last) + "]}}");
            assertTrue(supplier.requests.toString(), supplier.requests.size() > 0 && supplier.requests.get(0).startsWith(
                    "/api/image/queryFlightItineraryImageInfoByBillNo {\"condition\":\"BusinessBillNo\",\"dataInfo\":[\"P1\"]"));
        }
    }

    /**
     * Bill 99 has no er_tripreqbill row in the store. The test waits for a status B er_trip_log
     * row for function er_tripreqbill and server CHAILVYIHAO, polling because that row is written
     * on a background thread.
     */
    @Test
    public void failedRequestBillSyncIsRetriedAndLoggedAgainWhenTheBillIsGone() throws Exception {
        run(SyncReqBillToTripTask.class, "{'store':{'er_biz_info':[{'id':1,'number':'CHAILVYIHAO','name':'差旅壹号'}],"
                + "'er_tripsync_log':[{'id':1,'function':'tripReqBillInvoke','status':'B','server':'CHAILVYIHAO','billid':'99'}]}}");
        assertTrue(waitForLog("er_tripreqbill", "CHAILVYIHAO"));
    }

    /**
     * This is the same check as the request-bill case, for the dailyVehicleBillInvoke function:
     * bill 99 is absent and server DIDI is expected in the new log row.
     */
    @Test
    public void failedDailyVehicleBillSyncIsRetriedAndLoggedAgainWhenTheBillIsGone() throws Exception {
        run(SyncDailyVehicleBillToTripTask.class, "{'store':{'er_biz_info':[{'id':1,'number':'DIDI','name':'滴滴'}],"
                + "'er_tripsync_log':[{'id':1,'function':'dailyVehicleBillInvoke','status':'B','server':'DIDI','billid':'99'}]}}");
        assertTrue(waitForLog("er_dailyvehiclebill", "DIDI"));
    }

    /** A failed DiDi car request is pushed again with the car rule of the applicant's DiDi member record, and DiDi's approval id is kept. */
    @Test
    public void failedDiDiVehicleBillSyncIsPushedAgainWithTheApplicantsCarRule() throws Exception {
        // Two vehicle bills exist, but only 4001 has a failed log row. The last recorded request
        // must be Approval/create carrying REG-1, the regulation_id from the applicant's
        // Member/get record, and YC-4001 as out_approval_id. The mapping added afterwards stores
        // the answer's approval_id 9001 as outdataid.
        try (SupplierServer didi = new SupplierServer()) {
            didi.answer("/river/Auth/authorize", "{\"access_token\":\"tok-1\"}")
                    .answer("/river/Member/get", "{\"errno\":0,\"data\":{\"total\":1,\"records\":[{\"id\":\"m-1\",\"regulation_id\":[\"REG-1\"]}]}}")
                    .answer("/river/Approval/create", "{\"errno\":0,\"data\":{\"approval_id\":\"9001\"}}");
            // The first %d takes the first argument as the id, and %1$d repeats it in billno. The
            // next %d takes the second argument, so format(bill, 4001, 11) gives id 4001, billno
            // YC-4001 and applier 11.
            String bill = "{'id':%d,'billno':'YC-%1$d','applier':{'@ref':'bos_user','id':%d},'description':'car','startdate':'2026-12-20',"
                    + "'enddate':'2026-12-20','vehicletype':'1'}";
            JSONObject out = run(SyncDailyVehicleBillToTripTask.class, "{'store':{'er_biz_info':[{'id':5,'number':'DIDI','name':'滴滴','enable':'1',"
                    + "'appkey':'k','appsecurity':'s','reservedfield1':'sk','orationid':'corp-1'}],"
                    + "'er_tripsync_setting':[{'id':1,'number':'didi_api_url','value':'" + didi.base() + "'}],"
                    + "'er_trip_carregulation':[{'id':61,'number':'REG-1','approvaltype':'2','enable':'1'}],"
                    + "'bos_user':[{'id':11,'phone':'138001'},{'id':12,'phone':'138002'}],"
                    + "'er_dailyvehiclebill':[" + String.format(bill, 4001, 11) + "," + String.format(bill, 4002, 12) + "],"
                    + "'er_tripsync_log':[{'id':1,'function':'dailyVehicleBillInvoke','status':'B','server':'DIDI','billid':'4001'}]}}");
            // Only the last recorded call is checked, so the token and member calls made before it
            // may vary in number.
            String approval = didi.requests.get(didi.requests.size() - 1);
            assertTrue(approval, approval.startsWith("/river/Approval/create") && approval.contains("\"regulation_id\":\"REG-1\"")
                    && approval.contains("\"out_approval_id\":\"YC-4001\""));
            JSONObject mapping = out.getJSONObject("storeChanges").getJSONObject("er_tripsync_datamapping").getJSONArray("added").getJSONObject(0);
            assertEquals("YC-4001", mapping.getString("number"));
            assertEquals(9001L, mapping.getLongValue("outdataid"));
        }
    }

    /** A user DiDi refuses keeps the user sync's stamp where it was, though a later user is found to exist already. */
    @Test
    public void didiUserSyncWithARefusedUserKeepsItsStamp() throws Exception {
        // The two Member/detail answers go to the first and second user request in turn, as the
        // checks below rely on. E11 is refused with an error, while E12 is reported as already
        // existing, with member_id 9002.
        try (SupplierServer didi = new SupplierServer()) {
            didi.answer("/river/Auth/authorize", "{\"access_token\":\"tok-1\"}")
                    .answer("/river/Member/detail", "{\"errno\":50001,\"errmsg\":\"手机号格式错误\"}")
                    .answer("/river/Member/detail", "{\"errno\":50202,\"errmsg\":\"添加员工失败 (员工已存在)\",\"data\":{\"member_id\":\"9002\"}}");
            // E12 still gets a mapping. er_biz_info must be absent from the changes, which means
            // lastsyncpeopletamp was not moved past E11's failed change.
            JSONObject changes = runDiDiUserSync(didi).getJSONObject("storeChanges");
            assertEquals("E12", changes.getJSONObject("er_tripsync_datamapping").getJSONArray("added").getJSONObject(0).getString("number"));
            assertNull(changes.toJSONString(), changes.get("er_biz_info"));
        }
    }

    /** A DiDi user sync that gets no token sends no user and keeps its stamp where it was. */
    @Test
    public void didiUserSyncWithoutATokenKeepsItsStamp() throws Exception {
        // The authorize answer carries no access_token, so no member call follows, and no change
        // to er_biz_info may be reported.
        try (SupplierServer didi = new SupplierServer()) {
            didi.answer("/river/Auth/authorize", "{\"errno\":401,\"errmsg\":\"invalid client\"}");
            JSONObject changes = runDiDiUserSync(didi).getJSONObject("storeChanges");
            assertNull(changes.toJSONString(), changes.get("er_biz_info"));
        }
    }

    /** A DiDi user answered with an error page instead of JSON fails alone: the user added before it keeps its mapping. */
    @Test
    public void didiUserSyncAnsweredWithAnErrorPageKeepsTheUserAddedBeforeIt() throws Exception {
        // E11 is answered with member id 9001, and E12 gets HTML that cannot be parsed as JSON.
        // E11's mapping must still be added, and the stamp must stay where it was.
        try (SupplierServer didi = new SupplierServer()) {
            didi.answer("/river/Auth/authorize", "{\"access_token\":\"tok-1\"}")
                    .answer("/river/Member/detail", "{\"errno\":0,\"data\":{\"id\":\"9001\"}}")
                    .answer("/river/Member/detail", "<html><body>502 Bad Gateway</body></html>");
            JSONObject changes = runDiDiUserSync(didi).getJSONObject("storeChanges");
            assertTrue(changes.toJSONString(), changes.containsKey("er_tripsync_datamapping"));
            assertEquals("E11", changes.getJSONObject("er_tripsync_datamapping").getJSONArray("added").getJSONObject(0).getString("number"));
            assertNull(changes.toJSONString(), changes.get("er_biz_info"));
        }
    }

    /** The DiDi user sync over two changed users, E11 and E12, with the stamp before their changes. */
    private static JSONObject runDiDiUserSync(SupplierServer didi) {
        // For format(user, 11), %1$d repeats the id, giving number E11 and entry id 111 from
        // %1$d1. Both users' modifytime lies after the 2024 stamp, so both count as changed. Each
        // user belongs to department org 300 and is not a part-time job.
        String user = "{'id':%d,'number':'E%1$d','modifytime':'2026-01-01','usertypes':[{'fbasedataid':{'@ref':'bos_usertype','id':1}}],"
                + "'entryentity':[{'id':%1$d1,'dpt':{'@ref':'bos_org','id':300},'ispartjob':'0'}]}";
        // The USER function parameter selects the user sync. The store includes the bos_usertype
        // and bos_org rows that the users refer to.
        return run(DiDiTripUserAndOrgTask.class, "{'params':{'function':'USER'},'store':{'er_biz_info':[{'id':5,'number':'DIDI',"
                + "'enable':'1','appkey':'k','appsecurity':'s','reservedfield1':'sk','orationid':'corp-1','lastsyncpeopletamp':'2024-01-01 00:00:00.000'}],"
                + "'er_tripsync_setting':[{'id':1,'number':'didi_api_url','value':'" + didi.base() + "'}],'bos_usertype':[{'id':1}],'bos_org':[{'id':300}],"
                + "'bos_user':[" + String.format(user, 11) + "," + String.format(user, 12) + "]}}");
    }

    /** A request bill whose push to Tongcheng failed is pushed again once through the supplier's field mapping. */
    @Test
    public void failedTongchengRequestBillIsPushedAgainOnce() throws Exception {
        // Bill TR-001 is in status E and has a status B er_trip_log row for er_tripreqbill and
        // TONGCHENG. The field mapping TC_ReqBill posts to /tc/apply and maps billno to applyNo as
        // its primary key.
        try (SupplierServer tongcheng = new SupplierServer()) {
            tongcheng.answer("/tc/apply", "{\"success\":true}");
            // opdate is set to the current minute, so the failed log row is dated at the time of
            // the run.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
            run(SyncFailedReqBillToTripTask.class, "{'store':{'er_tripreqbill':[{'id':1,'billno':'TR-001','billstatus':'E'}],"
                    + "'er_biz_info':[{'id':8,'number':'TONGCHENG','name':'Tongcheng','enable':true}],"
                    + "'bos_entityobject':[{'id':'er_tripreqbill','number':'er_tripreqbill','name':'Trip request'}],"
                    + "'er_trip_fieldmapping':[{'id':1,'number':'TC_ReqBill','enable':'1','server':{'@ref':'er_biz_info','id':8},"
                    + "'function':{'@ref':'bos_entityobject','id':'er_tripreqbill'},'classforname':'kd.fi.er.business.trip.v2.function.PushInvoke#execute',"
                    + "'method':'POST','url':'" + tongcheng.base() + "/tc/apply','queryentry':[{'querystatus':'1','queryfield':'billno','querycondition':'=',"
                    + "'querylogic':'and','querypluginvalue':'kd.fi.er.business.trip.v2.plugin.ParamsPlugin#getValueByParams'}],'fieldmapentry':["
                    + "{'maptargetfield':'applyNo','mapsourcefield':'billno','maptype':'3','mapdesign':'billno','mapstatus':'1','mapprimarykey':true}]}],"
                    + "'er_trip_log':[{'id':1,'status':'B','functionnumber':'er_tripreqbill','servernumber':'TONGCHENG','billno_tag':'TR-001','opdate':'" + now + "'}]}}");
            // Comparing the whole request list checks that exactly one request was sent and that
            // its body holds only applyNo.
            assertEquals("[/tc/apply {\"applyNo\":\"TR-001\"}]", tongcheng.requests.toString());
        }
    }

    /** A failed-sync log row of the function and supplier; the log is written on a background thread. */
    private static boolean waitForLog(String functionNumber, String server) throws InterruptedException {
        // Polls up to 50 times with a 100 ms sleep, about five seconds in all, and returns true as
        // soon as a matching status B row exists. On timeout it returns false, so the caller's
        // assertion fails instead of hanging. It does not tell new rows from old ones, and the
        // stores in the tests that call it start with no er_trip_log rows.
        for (int i = 0; i < 50; i++) {
            if (!MemoryStore.find("er_trip_log", new QFilter("functionnumber", "=", functionNumber),
                    new QFilter("servernumber", "=", server), new QFilter("status", "=", "B")).isEmpty()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void tasksWithNothingToDoLeaveTheStoreAsItWas() {
        // Each task runs on an empty input, with no store, params or cache, and must leave
        // storeChanges empty.
        Class<?>[] tasks = {SyncFailedReqBillToTripTask.class, SyncImageToInvoiceCloudTask.class, TripIntegrationTask.class};
        for (Class<?> task : tasks) {
            JSONObject out = run(task, "{}");
            assertTrue(task.getSimpleName(), out.getJSONObject("storeChanges").isEmpty());
        }
    }

    /** A pull that finds another run's sync lock in the distributed cache leaves that lock in place. */
    @Test
    public void aPullFindingAnotherRunsLockLeavesIt() {
        // The pre-seeded lock key ends with ALI, er_order and M1 concatenated: the server,
        // function and mapping numbers of this run. The returned cache must still hold "x" under
        // that same region and key.
        JSONObject out = run(TripIntegrationTask.class, "{'params':{'number':'M1'},'store':{'er_biz_info':[{'id':1,'number':'ALI','enable':true}],"
                + "'er_trip_function':[{'id':5,'number':'er_order'}],'er_trip_fieldmapping':[{'id':9,'number':'M1','enable':'1',"
                + "'classforname':'kd.fi.er.business.trip.v2.function.PullInvoke#execute','server':{'@ref':'er_biz_info','id':1},"
                + "'function':{'@ref':'er_trip_function','id':5}}]},'distributedCache':{'':{'account_fi_er_sync_pullALIer_orderM1':'x'}}}");
        assertEquals("x", out.getJSONObject("distributedCache").getJSONObject("").getString("account_fi_er_sync_pullALIer_orderM1"));
    }

    /** The org tree built from the org structure under the root org is left in the distributed cache for the boards. */
    @Test
    public void orgTreeTaskReadsTheOrgStructure() {
        // Org 100 is the root (parent 0), and org 101 hangs under it; both are unfrozen and in
        // view 1. The expected cache entry maps 100 to its one direct child, 101.
        JSONObject out = run(BuildOrgNodeTask.class, "{'store':{'bos_org':[{'id':100}],'bos_org_structure':[{'id':1,'org':100,'parent':0,'fullname':'集团','view':1,'isfreeze':'0'},"
                + "{'id':2,'org':101,'parent':100,'fullname':'集团_部门','view':1,'isfreeze':'0'}]}}");
        // The expected text is fastjson output written with class information: @type names the map
        // class, and the L suffix marks Long keys and list items.
        assertEquals("{\"@type\":\"java.util.HashMap\",100L:[101L]}",
                out.getJSONObject("distributedCache").getJSONObject("").getString("org_direct_childrentenant"));
    }

    @Test
    public void orderSummaryTaskRunsOverNoOrders() {
        JSONObject out = run(OrderSummaryTask.class, "{}");
        assertNull(out.get("error"));
    }

    /** With no vehicle orders, the popular routes are still summed over the months of the plane orders. */
    @Test
    public void orderSummaryTaskSumsPlaneRoutesWhenThereAreNoVehicleOrders() {
        // One used plane ticket taking off on 6 January 2024 from Beijing to Shanghai. The added
        // route-summary rows must hold the month start 2024-01-01 and the route Beijing-Shanghai
        // joined by a hyphen.
        JSONObject out = run(OrderSummaryTask.class, "{'store':{'er_planebill':[{'id':1,'totalamount':500.10,'expcommitcomnum':100,"
                + "'expcommitdepnum':100,'ticketstatus':'USED','sourcetravelerid':7,'fromcityname':'Beijing','tocityname':'Shanghai',"
                + "'takeofftime':'2024-01-06 08:00'}]}}");
        String routes = out.getJSONObject("storeChanges").getJSONObject("er_city_routes_summary").getJSONArray("added").toJSONString();
        assertTrue(routes, routes.contains("2024-01-01") && routes.contains("Beijing-Shanghai"));
    }

    /** After the monthly year-on-year rows, the root's yearly figure is worked out and stored for each year. */
    @Test
    public void orderSummaryTaskStoresTheRootsYearlyFigure() {
        // With root org 100 and one order in 2024, the added er_index_result rows must include
        // YOY_100_2024, built from the root id and the order's year.
        JSONObject out = run(OrderSummaryTask.class, "{'store':{'bos_org':[{'id':100}],'er_planebill':[{'id':1,'totalamount':500.10,"
                + "'expcommitcomnum':100,'expcommitdepnum':100,'ticketstatus':'USED','takeofftime':'2024-01-06 08:00'}]}}");
        JSONObject stored = out.getJSONObject("storeChanges").getJSONObject("er_index_result");
        // stored is null-checked inside the condition, so a missing er_index_result fails with the
        // output as its message instead of throwing a NullPointerException.
        assertTrue(out.toJSONString(), stored != null && stored.getJSONArray("added").toJSONString().contains("YOY_100_2024"));
    }
}

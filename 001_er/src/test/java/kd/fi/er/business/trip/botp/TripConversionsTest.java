/*
 * Runs conversion plugins over a store holding the shared people data and one source line with id
 * 11, then reads the target bills from the run's returned object. push builds the run input with
 * user 7 as current user and bill 11 as the only source. pushLine wraps push for the payment bill
 * push of one statement form and requires exactly one target. The car, hotel, plane and train
 * tests each check the rows and type totals one plugin builds from the same 110.00 line. Two tests
 * check lines that give no target, and the last runs the loan write-off on an input read from the
 * classpath.
 */
package kd.fi.er.business.trip.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The trip conversions: statement lines pushed to the custom payment bill (one ticket row and one service row per
 * line, totals by operation type), lines pushed to the support voucher, and loan write-off filled by the paid amount.
 */
public class TripConversionsTest {

    /** The current user 7 works in department 100; company 200 is a bank-roll company; user 8 travels. */
    private static final String PEOPLE = "'bos_org':[{'id':100,'name':'Dept'},{'id':200,'name':'Co','fisbankroll':true}],"
            + "'bos_user':[{'id':7,'name':'me','number':'u7','enable':'1','entryentity':[{'dpt':{'@ref':'bos_org','id':100},"
            + "'ispartjob':false,'isincharge':'1'}]},{'id':8,'name':'rider','number':'u8'}],";

    /** A reconciled, confirmed, unpaid line of 110.00 with a 10.00 service fee. */
    private static final String LINE = "'id':11,'ordernum':'L1','billstatus':'C','isbalance':'1','paybillid':0,"
            + "'totalamount':110.00,'servicefee':10.00,'serviceamounttax':0.60,'servicedeductrate':0.06,"
            + "'orderamounttax':3.00,'orderdeductrate':0.03,'sourcebookedid':7,'settledept':100,'settlemain':200,"
            + "'checkingbillnum':'ZB1','ticketprice':80.00,'fuelprice':20.00,'airportprice':0.00,'endorsementamount':0.00,"
            + "'refundamount':0.00,'otheramount':0.00,'assuranceamount':0.00,";

    /**
     * fields is inserted as the conversion's field mapping and may be empty; a run with an error
     * entry fails the test before the returned object is read.
     */
    private static JSONObject push(Class<?> plugin, String source, String target, String store, String fields) {
        String input = "{'user':{'id':'7','name':'me'},'store':{" + store + "},'convert':{'source':'" + source
                + "','target':'" + target + "','bills':[11],'fields':{" + fields + "}}}";
        JSONObject out = Runner.run(plugin.getName(), JSONObject.parseObject(input));
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONObject("returned");
    }

    /**
     * The form id names both the store entity holding the line and the line's formid; extra adds
     * the type-specific fields after LINE's trailing comma.
     */
    private static JSONObject pushLine(Class<?> plugin, String form, String extra) {
        JSONObject made = push(plugin, form, "er_checkingpaybill",
                PEOPLE + "'" + form + "':[{" + LINE + "'formid':'" + form + "'," + extra + "}]", "");
        assertEquals(1, made.getJSONArray("targets").size());
        return made.getJSONArray("targets").getJSONObject(0);
    }

    /**
     * Compares numbers by value: compareTo ignores scale, and String.valueOf lets both JSON
     * numbers and numeric strings through.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))));
    }

    @Test
    public void carLineBecomesATicketRowForThePassengerAndAServiceRow() {
        // User 8 is the car line's passenger.
        JSONObject bill = pushLine(CarCheckingBillBOTPCheckingPay.class, "er_vehiclecheckingbill", "'passeger':8");
        JSONArray rows = bill.getJSONArray("entryentity");
        assertEquals(2, rows.size());
        JSONObject ticket = rows.getJSONObject(0);
        assertEquals("TICKET", ticket.getString("serviceitem"));
        // 100 is the totalamount of 110 less the servicefee of 10.
        assertAmount("100", ticket.get("actentryamount"));
        // 100 less the orderamounttax of 3.00 gives 97.
        assertAmount("97", ticket.get("notaxoriamount"));
        assertEquals(8L, ticket.getLongValue("user_id"));
        assertEquals(11L, ticket.getJSONArray("entryentity_lk").getJSONObject(0).getLongValue("entryentity_lk_sbillid"));
        JSONObject service = rows.getJSONObject(1);
        assertEquals("SERVICE", service.getString("serviceitem"));
        // The service row carries the servicefee of 10.
        assertAmount("10", service.get("actentryamount"));
        assertAmount("100", bill.get("vehicletotalamount"));
        assertAmount("10", bill.get("servicetotalamount"));
        // The 3.00 order tax plus the 0.60 service tax.
        assertAmount("3.6", bill.get("settaxamount"));
        // User 7 is both the current user and the line's sourcebookedid; department 100 is both
        // user 7's department and the line's settledept.
        assertEquals(7L, bill.getJSONObject("applier").getLongValue("id"));
        assertEquals(100L, bill.getJSONObject("applierdept").getLongValue("id"));
        // The line's settlemain, company 200.
        assertEquals(200L, bill.getLongValue("paycompany_id"));
    }

    @Test
    public void hotelLineCountsInTheHotelTotalForItsTraveller() {
        // The hotel line names its traveller in sourcetravelerid rather than passeger.
        JSONObject bill = pushLine(HotelCheckingBillBOTPCheckingPay.class, "er_hotelcheckingbill", "'sourcetravelerid':8");
        assertEquals(8L, bill.getJSONArray("entryentity").getJSONObject(0).getLongValue("user_id"));
        assertAmount("100", bill.get("hoteltotalamount"));
        // Only the total of the line's own type is filled; the car total stays 0.
        assertAmount("0", bill.get("vehicletotalamount"));
    }

    @Test
    public void usedPlaneTicketCarriesItsNumberAndCountsTicketAndFuel() {
        JSONObject bill = pushLine(PlaneCheckingBillBOTPCheckingPay.class, "er_planecheckingbill",
                "'sourcetravelerid':8,'ticketstatus':'USED','ticketnum':'781-1','fromcityname':'Shenzhen','tocityname':'Beijing'");
        JSONObject ticket = bill.getJSONArray("entryentity").getJSONObject(0);
        // The USED ticket status is expected to set travelbill.
        assertTrue(ticket.getBooleanValue("travelbill"));
        assertEquals("781-1", ticket.getString("ticketnum"));
        assertEquals("Beijing", ticket.getString("tocity"));
        // 100 is the ticketprice of 80 plus the fuelprice of 20, which also equals the line total
        // less the service fee.
        assertAmount("100", bill.get("planetotalamount"));
    }

    @Test
    public void trainTicketCountsItsTicketPriceInTheTrainTotal() {
        JSONObject bill = pushLine(TrainCheckingBillBOTPCheckingPay.class, "er_traincheckingbill",
                "'passeger':8,'orderstatus':'1','trainticketnum':'E1','departaddress':'Shenzhen'");
        JSONObject ticket = bill.getJSONArray("entryentity").getJSONObject(0);
        assertEquals("E1", ticket.getString("ticketnum"));
        assertEquals("Shenzhen", ticket.getString("fromcity"));
        // 80 is the ticketprice alone; the fuelprice of 20 is not counted for a train line.
        assertAmount("80", bill.get("traintotalamount"));
    }

    @Test
    public void unreconciledLineIsNotPushed() {
        // The base plugin runs here, with isbalance changed from '1' to '2'.
        JSONObject made = push(CheckingBillBOTPCheckingPay.class, "er_vehiclecheckingbill", "er_checkingpaybill",
                PEOPLE + "'er_vehiclecheckingbill':[{" + LINE.replace("'isbalance':'1'", "'isbalance':'2'") + "}]", "");
        assertEquals(0, made.getJSONArray("targets").size());
        assertTrue(made.getJSONArray("sourceFilters").toJSONString().contains("-1"));
    }

    @Test
    public void supportVoucherNamesTheCarTypeAndListsTheDepartmentHeads() {
        // A line not yet pushed to a voucher (pushcheckingexplist '0'), with vehicletype '2' and
        // period '2024.01'.
        String store = PEOPLE + "'er_vehiclecheckingbill':[{'id':11,'ordernum':'L1','pushcheckingexplist':'0','vehicletype':'2',"
                + "'totalamount':110.00,'period':'2024.01','settledept':100,'settlemain':200,'currency':1}]";
        // The field mapping copies ordernum, totalamount and vehicletype from the line into the
        // voucher's entry rows.
        JSONObject made = push(CheckingBillBOTPCheckingExpList.class, "er_vehiclecheckingbill", "er_checkingexplist", store,
                "'entryentity.ordernum':'ordernum','entryentity.totalamount':'totalamount','entryentity.vehicletype':'vehicletype'");
        JSONObject bill = made.getJSONArray("targets").getJSONObject(0);
        // The code '2' is replaced by its car type name.
        assertEquals("日常用车", bill.getJSONArray("entryentity").getJSONObject(0).getString("vehicletype"));
        assertAmount("110", bill.get("checkingtotalamount"));
        // The period text '2024.01' becomes a date on the first day of that month.
        assertTrue(String.valueOf(bill.get("period")).startsWith("2024-01-01"));
        // The cost department is the line's settledept, 100.
        assertEquals(100L, bill.getLongValue("costdept_id"));
        // User 7 is the head of department 100 (isincharge '1') and is expected first in the user
        // list.
        assertEquals(7L, bill.getJSONArray("user").getJSONObject(0).getLongValue("fbasedataid_id"));
    }

    @Test
    public void lineAlreadyPushedToASupportVoucherIsNotPushedAgain() {
        // pushcheckingexplist '1' marks the line as already pushed; no people data is given, since
        // no bill is built.
        JSONObject made = push(CheckingBillBOTPCheckingExpList.class, "er_vehiclecheckingbill", "er_checkingexplist",
                "'er_vehiclecheckingbill':[{'id':11,'ordernum':'L1','pushcheckingexplist':'1'}]", "");
        assertEquals(0, made.getJSONArray("targets").size());
    }

    /** Each loan bill's paid amounts write off its loans in order, in the amount and its local currency amount. */
    @Test
    public void paidAmountWritesOffTheLoansInOrder() throws IOException {
        // The loan bills and their paid amounts come from a JSON resource on the test classpath.
        JSONObject in = JSONObject.parseObject(TripConversionsTest.class.getResourceAsStream("/runs/CheckingPayBillUpDrawLoanBill.json"),
                JSONObject.class);
        JSONObject out = Runner.run(CheckingPayBillUpDrawLoanBill.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray targets = out.getJSONObject("returned").getJSONArray("targets");
        JSONArray loans = targets.getJSONObject(0).getJSONArray("writeoffmoney");
        // In the first target both loans are written off by 300 each, 600 in all, and the second
        // loan's local currency amount equals its amount.
        assertAmount("300", loans.getJSONObject(0).get("accloanamount"));
        assertAmount("300", loans.getJSONObject(1).get("accloanamount"));
        assertAmount("300", loans.getJSONObject(1).get("curraccloanamount"));
        assertAmount("600", targets.getJSONObject(0).get("totalaccloanamount"));
        // The second target writes off 250 in local currency on its first loan.
        assertAmount("250", targets.getJSONObject(1).getJSONArray("writeoffmoney").getJSONObject(0).get("curraccloanamount"));
    }
}

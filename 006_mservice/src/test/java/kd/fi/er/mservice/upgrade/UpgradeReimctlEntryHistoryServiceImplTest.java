/*
 * Checks that the upgrade gives historical reimbursement-control bills that lack detail rows both
 * an apply-detail entry and a control entry. The control entry holds a total amount and data year
 * derived from the bill. The @Before method builds all three tables from column-name lists, with
 * types assigned by columns(). The store supplies the expense item whose control method the step
 * reads.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeReimctlEntryHistoryServiceImplTest {

    /**
     * Comma-separated column names of t_er_reimctlapplybill, turned into a CREATE TABLE body by
     * columns().
     */
    private static final String BILL_COLUMNS = "fid, famounttype, fcompanyid, femployee, fexpenseitem, fcurrency, ftotalamount, fjanuaryamount,"
            + " ffebruaryamount, fmarchamount, fapplierid, forgid, ftel, fformid, fapplyamount, fapproveamount, fimagenumber, fnextauditor,"
            + " fapplierpositionstr, faprilamount, fmayamount, fjuneamount, fjulyamount, faugustamount, fseptemberamount, foctoberamount,"
            + " fnovemberamount, fdecemberamount, fquarter1, fquarter2, fquarter3, fquarter4, fbillno, fbillstatus, fcreatorid, fmodifierid,"
            + " fauditorid, fauditdate, fmodifytime, fcreatetime, fbizdate, fdescription, feffectivedate, fduedate, freimbursecontrolcomany,"
            + " fstdbilltype, funauditmsg, fbalanceamount, floanedamount, fbillcanloanamount, fwithholdingamount, fstdcostcenterid,"
            + " fcostcompanyid, fcostdeptid";

    /**
     * Picks each column's SQL type from its name. Names ending in "date" or "time" become
     * TIMESTAMP, for example fauditdate. Names ending in "amount" or starting with "fquarter"
     * become DECIMAL(23,10) DEFAULT 0, for example fjanuaryamount and fquarter1. Everything else
     * becomes VARCHAR(50), including fid, fexpenseitem, fexchangerate, freimctldatayear and
     * freimctlquarter1. The date/time test runs first, and the DEFAULT 0 lets amounts left out of
     * an INSERT read as 0 rather than NULL.
     */
    private static String columns(String names) {
        StringBuilder sb = new StringBuilder();
        for (String c : names.split(",")) {
            String n = c.trim();
            String type = n.endsWith("date") || n.endsWith("time") ? "TIMESTAMP"
                    : n.endsWith("amount") || n.startsWith("fquarter") ? "DECIMAL(23,10) DEFAULT 0" : "VARCHAR(50)";
            // The separator is skipped while the builder is still empty, so the list has no
            // leading comma.
            sb.append(sb.length() == 0 ? "" : ", ").append(n).append(' ').append(type);
        }
        return sb.toString();
    }

    @Before
    public void tables() {
        // Bill 1 (item '31') has quarters 100 and 200 and months 10 and 20. Bill 2 (item '0') has
        // zero quarters and months 5 and 6, effective 2024. Bill 3 already has one apply-detail
        // row.
        UpgradeRun.sql("DROP TABLE IF EXISTS t_er_reimctlapplybill", "DROP TABLE IF EXISTS t_er_applydetail", "DROP TABLE IF EXISTS t_er_reimctldetail",
                "CREATE TABLE t_er_reimctlapplybill (" + columns(BILL_COLUMNS) + ")",
                "CREATE TABLE t_er_applydetail (" + columns("fseq,fentryid,fid,fentrycompany,fentryemployee,fentrycostcompany,fexpenseitem,"
                        + "fentrycurrency,fexpenseamount,fentryeffectivedate,fentryduedate,fentryremark,fquotetype,fcurrexpenseamount,"
                        + "fexpeapproveamount,fexpeapprovecurramount,fexchangerate") + ")",
                "CREATE TABLE t_er_reimctldetail (" + columns("fid,fentryid,fseq,freimctlcompany,freimctlemployee,freimctlcostcompany,"
                        + "freimctlexpenseitem,freimctlcurrency,freimctlremark,freimctldatayear,freimctltotalamount,freimctlquarter1,"
                        + "freimctlquarter2,freimctlquarter3,freimctlquarter4,freimctlmonth1,freimctlmonth2,freimctlmonth3,freimctlmonth4,"
                        + "freimctlmonth5,freimctlmonth6,freimctlmonth7,freimctlmonth8,freimctlmonth9,freimctlmonth10,freimctlmonth11,"
                        + "freimctlmonth12") + ")",
                "INSERT INTO t_er_reimctlapplybill (fid, fexpenseitem, fapplyamount, fquarter1, fquarter2, fjanuaryamount, fmarchamount,"
                        + " femployee, feffectivedate) VALUES (1, '31', 900, 100, 200, 10, 20, '7', TIMESTAMP '2023-01-01 00:00:00'),"
                        + " (2, '0', 500, 0, 0, 5, 6, '8', TIMESTAMP '2024-01-01 00:00:00')",
                "INSERT INTO t_er_reimctlapplybill (fid, fexpenseitem, fapplyamount, feffectivedate) VALUES (3, '0', 1, TIMESTAMP '2024-01-01 00:00:00')",
                "INSERT INTO t_er_applydetail (fid) VALUES (3)");
    }

    @Test
    public void billsWithoutDetailGetApplyAndControlEntries() {
        // Only expense item 31 is in the store, with control method 'E'. Item '0' of bill 2 has no
        // record.
        JSONObject out = UpgradeRun.run(UpgradeReimctlEntryHistoryServiceImpl.class,
                "{'er_expenseitemedit':[{'id':31,'reimburseamountctlmethod':'E'}]}");
        assertNull(out.toJSONString(), out.get("error"));
        // One existing row plus one new row each for bills 1 and 2 gives 3, so bill 3, which
        // already had a detail, gets no second row.
        assertEquals(3L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_applydetail")).longValue());
        // fid is VARCHAR here, hence the quoted '1'. Bill 1 must total 300, the quarter sum 100 +
        // 200, not the month sum 10 + 20 = 30. Bill 2 must total 11, its months 5 + 6.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) UpgradeRun.one("SELECT freimctltotalamount FROM t_er_reimctldetail WHERE fid = '1'")));
        assertEquals(0, new BigDecimal("11").compareTo((BigDecimal) UpgradeRun.one("SELECT freimctltotalamount FROM t_er_reimctldetail WHERE fid = '2'")));
        // The year is expected as the string "2024", matching bill 2's effective date and the
        // VARCHAR column.
        assertEquals("2024", UpgradeRun.one("SELECT freimctldatayear FROM t_er_reimctldetail WHERE fid = '2'"));
    }
}

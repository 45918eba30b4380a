/*
 * Backfills detail rows for reimbursement-control apply bills that have no row in
 * t_er_applydetail. A count query first stores the number of such bills in the shared countnum
 * slot. A second query streams the same bills, reserves that many ids for each detail table, and
 * builds one apply-detail row and one control-detail row per bill. The control total in each row
 * depends on the expense item's control method. Both batches are written after the single pass
 * ends, and the result log reports the row count and the elapsed milliseconds.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class UpgradeReimctlEntryHistoryServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpgradeReimctlEntryHistoryServiceImpl.class);

    private static final int BATCH_UPDATE_COUNT = 1000;

    /**
     * A one-element array lets the anonymous count handler store its result where the insert
     * handler can read it. Being static, the slot is shared by every instance and every call of
     * this upgrade.
     */
    private static final int[] countnum = new int[1];

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Sets the level to "warning" before any work runs. Later setLog calls replace the log
        // text, and the final call appends the timing to it.
        result.setEl("warning");
        result.setLog("UpgradeReimctlEntryHistoryServiceImpl begin");
        Long start = System.currentTimeMillis();
        String sql = "select fid, famounttype, fcompanyid, femployee, fexpenseitem, fcurrency, ftotalamount, fjanuaryamount, ffebruaryamount, fmarchamount, fapplierid, forgid, ftel, fformid, fapplyamount, fapproveamount, fimagenumber, fnextauditor, fapplierpositionstr, faprilamount, fmayamount, fjuneamount, fjulyamount, faugustamount, fseptemberamount, foctoberamount, fnovemberamount, fdecemberamount, fquarter1, fquarter2, fquarter3, fquarter4,fbillno, fbillstatus, fcreatorid, fmodifierid, fauditorid, fauditdate, fmodifytime, fcreatetime, fbizdate, fdescription, feffectivedate, fduedate, freimbursecontrolcomany, fstdbilltype, funauditmsg, fbalanceamount, floanedamount, fbillcanloanamount, fwithholdingamount, fstdcostcenterid, fcostcompanyid, fcostdeptid " +
                " from t_er_reimctlapplybill t " +
                " where  t.fid  " +
                " not in (select b.fid " +
                " from t_er_applydetail b) " +
                " ";
        String countSql = "select count(fid) as countnum " +
                " from t_er_reimctlapplybill t where not exists (select fid   from t_er_applydetail b  where t.fid=b.fid) " +
                " ";
        // This query must finish before the insert query, because the count sizes both id arrays.
        // The insert pass relies on the second query returning no more rows than were counted,
        // since each row takes ids[i] and rids[i].
        DB.query(DBRoute.of("er"), countSql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                // A count query returns a single row, so the loop assigns countnum once.
                while (resultSet.next()) {
                    countnum[0] = resultSet.getInt("countnum");
                }
                return null;
            }
        });
        DB.query(DBRoute.of("er"), sql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                // i indexes both id arrays, one slot per bill. seq stays 1 because each bill gets
                // exactly one entry in each detail table.
                int i = 0;
                int seq = 1;
                // Each call reserves countnum[0] ids for one table. A count of zero gives empty
                // arrays, and the loop is then expected to see no rows.
                long[] ids = DB.genLongIds("t_er_applydetail", countnum[0]);
                long[] rids = DB.genLongIds("t_er_reimctldetail", countnum[0]);
                List<Object[]> insList = new LinkedList<>();
                String insertdateSql = "insert into t_er_applydetail (fseq,fentryid,fid,fentrycompany,fentryemployee,fentrycostcompany,fexpenseitem,fentrycurrency,fexpenseamount,fentryeffectivedate,fentryduedate,fentryremark,fquotetype,fcurrexpenseamount,fexpeapproveamount,fexpeapprovecurramount,fexchangerate) " +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                List<Object[]> reimctlList = new LinkedList<>();
                String reimctInsertSql = "INSERT INTO  t_er_reimctldetail (fid, fentryid, fseq, freimctlcompany, freimctlemployee, freimctlcostcompany, " +
                        "freimctlexpenseitem, freimctlcurrency, freimctlremark, freimctldatayear, freimctltotalamount, freimctlquarter1, freimctlquarter2, " +
                        "freimctlquarter3, freimctlquarter4, freimctlmonth1, freimctlmonth2, freimctlmonth3, freimctlmonth4, freimctlmonth5, " +
                        "freimctlmonth6, freimctlmonth7, freimctlmonth8, freimctlmonth9, freimctlmonth10, freimctlmonth11, " +
                        "freimctlmonth12 )  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                while (resultSet.next()) {
                    Long billid = resultSet.getLong("fid");
                    BigDecimal fapplyamount = resultSet.getBigDecimal("FAPPLYAMOUNT");
                    // "A" is the default when fexpenseitem is 0, meaning no expense item. It falls
                    // through to the month-sum branch.
                    String controlMethod = "A";
                    if (resultSet.getLong("fexpenseitem") != 0) {
                        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", resultSet.getLong("fexpenseitem"))};
                        // Looks up the control method from the expense item's edit entity by its
                        // id.
                        DynamicObject expenseItem = QueryServiceHelper.queryOne("er_expenseitemedit", "reimburseamountctlmethod,name,reimburseamountctlcount", qFilters);
                        controlMethod = expenseItem.getString("reimburseamountctlmethod");
                    }
                    BigDecimal ftotalamount = BigDecimal.ZERO;
                    // The total depends on the method. "C" takes the apply amount. "E" sums the
                    // quarters, so 100, 200, 0 and 50 give 350. Any other method, including the
                    // default "A", sums the twelve months. Each summed column must be non-null,
                    // because BigDecimal.add rejects null.
                    if (controlMethod.equalsIgnoreCase("C")) {
                        ftotalamount = resultSet.getBigDecimal("FAPPLYAMOUNT");
                    } else if (controlMethod.equalsIgnoreCase("E")) {
                        ftotalamount = ftotalamount.add(resultSet.getBigDecimal("FQUARTER1"))
                                .add(resultSet.getBigDecimal("FQUARTER2"))
                                .add(resultSet.getBigDecimal("FQUARTER3"))
                                .add(resultSet.getBigDecimal("FQUARTER4"));
                    } else {
                        ftotalamount = ftotalamount.add(resultSet.getBigDecimal("FJANUARYAMOUNT"))
                                .add(resultSet.getBigDecimal("FFEBRUARYAMOUNT"))
                                .add(resultSet.getBigDecimal("FMARCHAMOUNT"))
                                .add(resultSet.getBigDecimal("FAPRILAMOUNT"))
                                .add(resultSet.getBigDecimal("FMAYAMOUNT"))
                                .add(resultSet.getBigDecimal("FJUNEAMOUNT"))
                                .add(resultSet.getBigDecimal("FJULYAMOUNT"))
                                .add(resultSet.getBigDecimal("FAUGUSTAMOUNT"))
                                .add(resultSet.getBigDecimal("FSEPTEMBERAMOUNT"))
                                .add(resultSet.getBigDecimal("FOCTOBERAMOUNT"))
                                .add(resultSet.getBigDecimal("FNOVEMBERAMOUNT"))
                                .add(resultSet.getBigDecimal("FDECEMBERAMOUNT"));
                    }
                    // The 17 values follow the insert's column order. Entry company comes from
                    // freimbursecontrolcomany and cost company from fcompanyid. The apply amount
                    // fills the expense, current-expense and both approve amounts, with quote type
                    // "0" and exchange rate 1.
                    insList.add(new Object[]{seq, ids[i],
                            billid, resultSet.getLong("freimbursecontrolcomany"),
                            resultSet.getLong("femployee"), resultSet.getLong("fcompanyid"),
                            resultSet.getLong("fexpenseitem"), resultSet.getLong("fcurrency"),
                            resultSet.getBigDecimal("fapplyamount"), resultSet.getTimestamp("feffectivedate"),
                            resultSet.getTimestamp("fduedate"), resultSet.getString("fdescription"),
                            "0", resultSet.getBigDecimal("fapplyamount"), resultSet.getBigDecimal("fapplyamount"),
                            resultSet.getBigDecimal("fapplyamount"), BigDecimal.ONE});
                    // The data year is the effective date formatted as a four-digit year, so any
                    // timestamp in a given year yields that year's digits. A new formatter is
                    // built for each row.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
                    String year = simpleDateFormat.format(resultSet.getTimestamp("feffectivedate"));
                    // The 27 values follow this insert's column order: bill id first, then entry
                    // id, then seq. That differs from the apply-detail order above, where seq
                    // comes first.
                    reimctlList.add(new Object[]{billid, rids[i],
                            seq, resultSet.getLong("freimbursecontrolcomany"),
                            resultSet.getLong("femployee"), resultSet.getLong("fcompanyid"),
                            resultSet.getLong("fexpenseitem"), resultSet.getLong("fcurrency"),
                            resultSet.getString("fdescription"), year,
                            ftotalamount, resultSet.getBigDecimal("FQUARTER1"), resultSet.getBigDecimal("FQUARTER2"),
                            resultSet.getBigDecimal("FQUARTER3"), resultSet.getBigDecimal("FQUARTER4"),
                            resultSet.getBigDecimal("FJANUARYAMOUNT"), resultSet.getBigDecimal("FFEBRUARYAMOUNT"),
                            resultSet.getBigDecimal("FMARCHAMOUNT"), resultSet.getBigDecimal("FAPRILAMOUNT"), resultSet.getBigDecimal("FMAYAMOUNT"),
                            resultSet.getBigDecimal("FJUNEAMOUNT"), resultSet.getBigDecimal("FJULYAMOUNT"), resultSet.getBigDecimal("FAUGUSTAMOUNT"),
                            resultSet.getBigDecimal("FSEPTEMBERAMOUNT"), resultSet.getBigDecimal("FOCTOBERAMOUNT"), resultSet.getBigDecimal("FNOVEMBERAMOUNT"),
                            resultSet.getBigDecimal("FDECEMBERAMOUNT")});
                    i++;
                }
                // Rows are written only after the whole result set has been read, so every built
                // row stays in memory until then. Each list goes to executeBatch in one call.
                if (!insList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), insertdateSql, insList);
                }
                // One emptiness test covers both batches, because the two lists grow together by
                // one row per bill.
                if (!insList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), reimctInsertSql, reimctlList);
                }
                // Replaces the opening log text with the number of bills processed.
                result.setLog(String.format(ResManager.loadKDString("已更新%1$s条数据。", "UpgradeReimctlEntryHistoryServiceImpl_0", "fi-er-mservice", new Object[0]), insList.size()));
                return null;
            }
        });
        Long invoiceInfoEnd = System.currentTimeMillis();
        // Appends the elapsed milliseconds, measured from just before the count query.
        result.setLog(result.getLog() + " UpgradeReimctlEntryHistoryServiceImpl end,cost time:" + (invoiceInfoEnd - start));
        return result;
    }
}

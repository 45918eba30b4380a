/*
 * Recalculates the per-type amount columns on settlement headers (t_er_checkingpay) and the price
 * columns on their entry lines (t_er_checkingpayentry) from the plane, train, hotel, vehicle and
 * meal checking bill tables, as an upgrade step run after the SQL scripts. It first reads the
 * TICKET entries of recently created headers into a header-id to order-number to entry-id map,
 * then splits the header ids into groups of BATCH_UPDATE_COUNT and hands each group to
 * ThreadService. Each task queries the five bill tables in turn for its headers, sums per-header
 * totals in local maps and writes them with batch updates, collecting entry updates along the way
 * and writing them last. The calling thread waits on a CountDownLatch until every task has counted
 * down, then records the elapsed time in the result.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 升级数据  重算电子报账单及明细金额
 */
public class UpgradeCheckingpaybillAmountImpl implements IUpgradeService {

    /**
     * Number of header ids handled by one background task; the batch count is derived from it, and
     * each task takes exactly this many ids from the shared set except possibly the last.
     */
    private static final int BATCH_UPDATE_COUNT = 5;

    private static Log logger = LogFactory.getLog(UpgradeCheckingpaybillAmountImpl.class);

    /**
     * Runs the whole recalculation synchronously from the caller's point of view: it only returns
     * after every batch task has finished or after an exception on the calling thread, and the
     * returned result carries a log line with either the cost time or the error message.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("UpgradeCheckingpaybillAmountImpl begin");
        Long start = System.currentTimeMillis();
        // Header id to (order number to entry id); each task reads it to find which entry line a
        // bill row belongs to. It is filled before any task starts and only read afterwards, so
        // the tasks share it without writing to it.
        Map<Long, Map<String, Long>> orderMap = new HashMap<>(100);
        // Bound parameters for the query below, in placeholder order: the upper create-time bound
        // is now, the lower bound is the value TripCommonUtil.addDayByDate returns for now with
        // -30.
        Object[] queryParams = {new Date(), TripCommonUtil.addDayByDate(new Date(), -30)};
        // Distinct header ids; its size sets the number of batches and each task slices it by
        // offset.
        Set<Long> idSet = new HashSet<>(8);
        // Only entries whose service item is TICKET are read, and only for headers whose create
        // time lies inside the window; the left join means entries are read only through the
        // header's create time, so entries without a header fail the where clause.
        DB.query(DBRoute.of("er"), "select t1.FEntryID,t2.fid,t2.fbillno,t1.fcheckingbillnum,t1.foperationtype,t1.fcheckingbillid,t1.fserviceitem from t_er_checkingpayentry t1 " +
                " left join t_er_checkingpay t2 on t1.fid = t2.fid " +
                "  where t1.fserviceitem ='TICKET' and  t2.fcreatetime <= ?  and t2.fcreatetime >= ? ", queryParams, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    Long id = resultSet.getLong("fid");
                    idSet.add(id);
                    // 明细Id
                    Long fentryid = resultSet.getLong("fentryid");
                    // 单号
                    String fcheckingbillnum = resultSet.getString("fcheckingbillnum");
                    // First entry for a header creates its inner map; later entries are added to
                    // it. If two entries of one header share the same checking bill number, the
                    // later row read replaces the earlier entry id.
                    if (null == orderMap.get(id)) {
                        Map<String, Long> detailMap = new HashMap<>(8);
                        detailMap.put(fcheckingbillnum, fentryid);
                        orderMap.put(id, detailMap);
                    } else {
                        orderMap.get(id).put(fcheckingbillnum, fentryid);
                    }
                }

                return null;
            }
        });

        // orderMap and idSet are filled in the same loop, so an empty map means no headers matched
        // and no task is started.
        if (orderMap.isEmpty()) {
            Long applyProjectEnd = System.currentTimeMillis();
            result.setLog("UpgradeCheckingpaybillAmountImpl split table end,cost time:" + (applyProjectEnd - start));
            return result;
        }
        CountDownLatch countDownLatch = null;
        try {
            logger.info("UpgradeCheckingpaybillAmountImpl id.size():{}", idSet.size());

            // Ceiling division: for example 12 ids give 12 / 5 = 2 plus 1 for the remainder of 2,
            // so 3 batches starting at offsets 0, 5 and 10, the last holding 2 ids.
            int times = idSet.size() / BATCH_UPDATE_COUNT + (idSet.size() % BATCH_UPDATE_COUNT == 0 ? 0 : 1);
            // One count per batch; each task counts down once whether it succeeds or fails, so
            // await below returns only after all of them have run.
            countDownLatch = new CountDownLatch(times);
            // Effectively final copy so the lambda can capture the latch.
            CountDownLatch finalCountDownLatch = countDownLatch;
            int offset = 0;
            for (int i = 0; i < times; i++) {
                // Copy of the running offset captured by this task; offset itself keeps changing
                // in the loop and cannot be captured.
                int batchOffset = offset;
                // Each batch runs on the ER_TRIP_TASK pool with the caller's RequestContext, so
                // the database calls inside use the same context as this upgrade call.
                ThreadService.execute(() -> {
                    try {
                        // Every task walks the same HashSet and skips to its own offset; the
                        // slices stay disjoint because the set is not modified once the tasks
                        // start, so its iteration order is the same for every task.
                        Set<Long> ids = idSet.stream().skip(batchOffset).limit(BATCH_UPDATE_COUNT).collect(Collectors.toSet());

                        // Parameter rows for the entry update at the end of the task; each array
                        // follows the SET column order of that statement: ticket, airport, fuel,
                        // endorsement, refund, other, assurance, operation type, then the entry id
                        // for the where clause.
                        List<Object[]> updateDetailList = new LinkedList<>();

                        // 报账单上金额更新
                        Map<Long, BigDecimal> planetotalamount = new HashMap<>(8);
                        // Each of these maps holds one summed amount per header id for one header
                        // column; only headers that had rows in the matching bill table get a key,
                        // so headers without such rows keep their stored value for that column.
                        Map<Long, BigDecimal> rplanetotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> hoteltotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> traintotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> rtraintotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> vehicletotalamount = new HashMap<>(8);
                        Map<Long, BigDecimal> mealtotalamount = new HashMap<>(8);
                        // Service fees from all four bill types are summed into this one map, so
                        // its update must run after the plane, train, hotel, vehicle and meal
                        // queries.
                        Map<Long, BigDecimal> servicetotalamount = new HashMap<>(8);

                        // The id list is joined straight into the IN clause; ids are Long values
                        // read from the database, so the text is a list of numbers.
                        DB.query(DBRoute.of("er"), "select fid,fpaybillid,fordernum,fticketprice,fairportprice,ffuelprice,fendorsementamount" +
                                ",frefundamount,fotheramount,fservicefee,ftotalamount,fassuranceAmount from t_er_planecheckingbill where fpaybillid in (" + StringUtils.join(ids, ",") + ");", new ResultSetHandler() {

                            @Override
                            public Object handle(ResultSet resultSet) throws Exception {
                                while (resultSet.next()) {
                                    //报账单
                                    Long fpaybillid = resultSet.getLong("fpaybillid");
                                    String fcheckingbillnum = resultSet.getString("fordernum");
                                    BigDecimal fticketprice = resultSet.getBigDecimal("fticketprice");
                                    BigDecimal ftotalamount = resultSet.getBigDecimal("ftotalamount");
                                    BigDecimal fairportprice = resultSet.getBigDecimal("fairportprice");
                                    BigDecimal ffuelprice = resultSet.getBigDecimal("ffuelprice");
                                    BigDecimal fendorsementamount = resultSet.getBigDecimal("fendorsementamount");
                                    BigDecimal frefundamount = resultSet.getBigDecimal("frefundamount");
                                    BigDecimal fotheramount = resultSet.getBigDecimal("fotheramount");
                                    BigDecimal fservicefee = resultSet.getBigDecimal("fservicefee");
                                    BigDecimal fassuranceAmount = resultSet.getBigDecimal("fassuranceAmount");
                                    // 获取明细id
                                    Map<String, Long> orderdetailMap = orderMap.get(fpaybillid);
                                    // The order number links the bill row to the entry read at the
                                    // start; orderMap has a key for every header in this batch, so
                                    // this lookup finds the inner map, while the order number may
                                    // still have no entry there, in which case the entry id is
                                    // null.
                                    if (orderdetailMap != null) {
                                        Long fpayentryid = orderdetailMap.get(fcheckingbillnum);
                                        // Plane rows fill all seven price slots from the bill and
                                        // write operation type "2".
                                        Object[] objects = {fticketprice, fairportprice, ffuelprice, fendorsementamount,
                                                frefundamount, fotheramount, fassuranceAmount, "2", fpayentryid};
                                        updateDetailList.add(objects);
                                    }

                                    // 机票费用 =  机票费用 + 燃油费
                                    BigDecimal planetotal = fticketprice.add(ffuelprice);
                                    // Sums per header: for example two rows on header 100 with
                                    // ticket 500 plus fuel 50 and ticket 300 plus fuel 0 give 850
                                    // for that header.
                                    planetotalamount.merge(fpaybillid, planetotal, BigDecimal::add);

                                    // 机票退改费 = 退票费+改签费
                                    BigDecimal rplanetotal = fendorsementamount.add(frefundamount);
                                    // Endorsement plus refund, summed per header into the
                                    // change-and-refund column.
                                    rplanetotalamount.merge(fpaybillid, rplanetotal, BigDecimal::add);

                                    // 计算服务费
                                    servicetotalamount.merge(fpaybillid, fservicefee, BigDecimal::add);
                                }
                                return null;
                            }
                        });

                        // Builds one (amount, header id) parameter pair per header, matching the
                        // placeholder order of the update statement.
                        if (!planetotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = planetotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                Object[] objects = {value, key};
                                updateBillList.add(objects);
                            }
                            if (!updateBillList.isEmpty()) {
                                // Writes the summed plane amount over the stored value for each
                                // header in this batch.
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set " + "fplanetotalamount = ? where  FID = ? ", updateBillList);;
                            }
                        }

                        if (!rplanetotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = rplanetotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                Object[] objects = {value, key};
                                updateBillList.add(objects);
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set " + "frplanetotalamount = ? where  FID = ? ", updateBillList);;
                            }
                        }

                        // The train amounts live in the child table (alias t1) joined to its
                        // parent by fid, while the header id, order number and service fee come
                        // from the parent (t2), so one parent can yield several rows here.
                        DB.query(DBRoute.of("er"), "select t2.fid,t2.fpaybillid,t2.fordernum,t2.fservicefee,t2.ftotalamount, t1.fticketprice,t1.frefundamount from " +
                                "t_er_traincheckingbill_a t1 LEFT JOIN t_er_traincheckingbill t2 on t1.fid = t2.fid " +
                                "where t2.fpaybillid in (" + StringUtils.join(ids, ",") + ");", new ResultSetHandler() {

                            @Override
                            public Object handle(ResultSet resultSet) throws Exception {
                                while (resultSet.next()) {
                                    // 报账单
                                    Long fpaybillid = resultSet.getLong("fpaybillid");
                                    String fcheckingbillnum = resultSet.getString("fordernum");
                                    BigDecimal fticketprice = resultSet.getBigDecimal("fticketprice");
                                    BigDecimal ftotalamount = resultSet.getBigDecimal("ftotalamount");

                                    BigDecimal frefundamount = resultSet.getBigDecimal("frefundamount");
                                    BigDecimal fservicefee = resultSet.getBigDecimal("fservicefee");

                                    // 获取明细id
                                    Map<String, Long> orderdetailMap = orderMap.get(fpaybillid);
                                    if (orderdetailMap != null) {
                                        Long fpayentryid = orderdetailMap.get(fcheckingbillnum);
                                        // Train rows set only ticket price and refund, put zero in
                                        // the other five price slots and write operation type "4".
                                        Object[] objects = {fticketprice, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, frefundamount, BigDecimal.ZERO, BigDecimal.ZERO, "4", fpayentryid};
                                        updateDetailList.add(objects);
                                    }

                                    // 火车票费用
                                    traintotalamount.merge(fpaybillid, fticketprice, BigDecimal::add);

                                    // 火车票退改费 = 退票费
                                    rtraintotalamount.merge(fpaybillid, frefundamount, BigDecimal::add);
                                    // 计算服务费
                                    servicetotalamount.merge(fpaybillid, fservicefee, BigDecimal::add);
                                }
                                return null;
                            }
                        });

                        // Writes the summed train ticket price per header, built the same way as
                        // the plane totals.
                        if (!traintotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = traintotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                Object[] objects = {value, key};
                                updateBillList.add(objects);
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set " + "ftraintotalamount = ? where  FID = ? ", updateBillList);;
                            }
                        }

                        // Writes the summed train refund per header into the train
                        // change-and-refund column.
                        if (!rtraintotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = rtraintotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                Object[] objects = {value, key};
                                updateBillList.add(objects);
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set " + "frtraintotalamount = ? where  FID = ? ", updateBillList);;
                            }

                        }

                        // Hotel bills have no separate price columns, so only the total and
                        // service fee are read.
                        DB.query(DBRoute.of("er"), "select fid,fpaybillid,fordernum,fservicefee,ftotalamount from t_er_hotelcheckingbill where fpaybillid in  (" + StringUtils.join(ids, ",") + ");", new ResultSetHandler() {

                            @Override
                            public Object handle(ResultSet resultSet) throws Exception {
                                while (resultSet.next()) {
                                    //报账单
                                    Long fpaybillid = resultSet.getLong("fpaybillid");
                                    Map<String, Long> orderdetailMap = orderMap.get(fpaybillid);
                                    String fcheckingbillnum = resultSet.getString("fordernum");
                                    BigDecimal fservicefee = resultSet.getBigDecimal("fservicefee");
                                    BigDecimal ftotalamount = resultSet.getBigDecimal("ftotalamount");
                                    //  获取明细id
                                    if (orderdetailMap != null) {
                                        Long fpayentryid = orderdetailMap.get(fcheckingbillnum);
                                        // Hotel entries get zero in all seven price slots and
                                        // operation type "1".
                                        Object[] objects = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "1", fpayentryid};
                                        updateDetailList.add(objects);
                                    }
                                    // 酒店费用 = 总金额 -服务费
                                    BigDecimal hotelamt = ftotalamount.subtract(fservicefee);
                                    // Hotel amount is total minus service fee: a total of 1200
                                    // with a fee of 50 adds 1150 to the header.
                                    hoteltotalamount.merge(fpaybillid, hotelamt, BigDecimal::add);

                                    // 计算服务费
                                    servicetotalamount.merge(fpaybillid, fservicefee, BigDecimal::add);
                                }
                                return null;
                            }
                        });

                        if (!hoteltotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = hoteltotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                Object[] objects = {value, key};
                                updateBillList.add(objects);
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set " + "fhoteltotalamount = ? where  FID = ? ", updateBillList);;
                            }
                        }

                        // Vehicle bills are handled like hotel bills: total and service fee only.
                        DB.query(DBRoute.of("er"), "select fpaybillid,fordernum,fservicefee,ftotalamount from t_er_vehiclecheckingbill where fpaybillid in  (" + StringUtils.join(ids, ",") + ");", new ResultSetHandler() {

                            @Override
                            public Object handle(ResultSet resultSet) throws Exception {
                                while (resultSet.next()) {
                                    Long fpaybillid = resultSet.getLong("fpaybillid");
                                    Map<String, Long> orderdetailMap = orderMap.get(fpaybillid);
                                    String fcheckingbillnum = resultSet.getString("fordernum");
                                    BigDecimal fservicefee = resultSet.getBigDecimal("fservicefee");
                                    BigDecimal ftotalamount = resultSet.getBigDecimal("ftotalamount");
                                    //  获取明细id
                                    if (orderdetailMap != null) {
                                        Long fpayentryid = orderdetailMap.get(fcheckingbillnum);
                                        // Vehicle entries get zero in all price slots and
                                        // operation type "3".
                                        Object[] objects = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "3", fpayentryid};
                                        updateDetailList.add(objects);
                                    }
                                    // 租车费用 = 总金额 -服务费
                                    BigDecimal vehicleamt = ftotalamount.subtract(fservicefee);
                                    // Vehicle amount is total minus service fee, summed per
                                    // header.
                                    vehicletotalamount.merge(fpaybillid, vehicleamt, BigDecimal::add);

                                    // 计算服务费
                                    servicetotalamount.merge(fpaybillid, fservicefee, BigDecimal::add);


                                }
                                return null;
                            }
                        });

                        if (!vehicletotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = vehicletotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                Object[] objects = {value, key};
                                updateBillList.add(objects);
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set " + "fvehicletotalamount = ? where  FID = ? ", updateBillList);;
                            }
                        }

                        // Meal bills are handled like hotel and vehicle bills.
                        DB.query(DBRoute.of("er"), "select fpaybillid,fordernum,fservicefee,ftotalamount from t_er_mealcheckingbill where fpaybillid in  (" + StringUtils.join(ids, ",") + ");", new ResultSetHandler() {

                            @Override
                            public Object handle(ResultSet resultSet) throws Exception {
                                while (resultSet.next()) {
                                    Long fpaybillid = resultSet.getLong("fpaybillid");
                                    Map<String, Long> orderdetailMap = orderMap.get(fpaybillid);
                                    String fcheckingbillnum = resultSet.getString("fordernum");
                                    BigDecimal fservicefee = resultSet.getBigDecimal("fservicefee");
                                    BigDecimal ftotalamount = resultSet.getBigDecimal("ftotalamount");
                                    if (orderdetailMap != null) {
                                        Long fpayentryid = orderdetailMap.get(fcheckingbillnum);
                                        // Meal entries get zero in all price slots and operation
                                        // type "5".
                                        Object[] objects = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "5", fpayentryid};
                                        updateDetailList.add(objects);
                                    }
                                    // 餐补 = 总金额 -服务费
                                    BigDecimal mealamt = ftotalamount.subtract(fservicefee);
                                    // Meal amount is total minus service fee, summed per header.
                                    mealtotalamount.merge(fpaybillid, mealamt, BigDecimal::add);

                                    // 计算服务费
                                    servicetotalamount.merge(fpaybillid, fservicefee, BigDecimal::add);


                                }
                                return null;
                            }
                        });

                        // Writes the summed meal amounts per header.
                        if (!mealtotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = mealtotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                Object[] objects = {value, key};
                                updateBillList.add(objects);
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set " + "fmealtotalamount = ? where  FID = ? ", updateBillList);;
                            }
                        }

                        // Runs last among the header updates because the four queries above all
                        // add to this map.
                        if (!servicetotalamount.isEmpty()) {
                            List<Object[]> updateBillList = new LinkedList<>();
                            for (Iterator<Map.Entry<Long, BigDecimal>> iterator = servicetotalamount.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, BigDecimal> next = iterator.next();
                                Long key = next.getKey();
                                BigDecimal value = next.getValue();
                                Object[] objects = {value, key};
                                updateBillList.add(objects);
                            }
                            if (!updateBillList.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpay set " + "fservicetotalamount = ? where  FID = ? ", updateBillList);;
                            }
                        }

                        // All entry updates of the batch go out in one batch statement, keyed by
                        // entry id.
                        if (!updateDetailList.isEmpty()) {
                            DB.executeBatch(DBRoute.of("er"), "update t_er_checkingpayentry set " + "fticketprice = ?, fairportprice = ?, ffuelprice = ?, fendorsementamount = ?, " +
                                    "frefundamount = ?, fotheramount = ?,fassuranceAmount = ?,foperationtype = ? where  FEntryID = ? ", updateDetailList);;
                        }
                    } catch (Exception e) {
                        // Any failure stops the rest of this batch's updates; updates already
                        // executed by this task are not undone here, and other batches carry on.
                        logger.error(e.getMessage(), e);
                    }
                    // Counted down outside the try so a failed batch still releases the waiting
                    // caller.
                    finalCountDownLatch.countDown();
                }, TaskType.ER_TRIP_TASK, RequestContext.get());
                // Advances the start position for the next batch by the batch size.
                offset += BATCH_UPDATE_COUNT;
            }
            // Blocks the upgrade call until every batch has counted down.
            countDownLatch.await();

        } catch (Exception exception) {
            // Reached for failures on the calling thread, such as an interrupted await; failures
            // inside tasks are logged by the tasks themselves.
            logger.error(exception.getMessage(), exception);
            result.setLog("error " + exception.getMessage());
            return result;
        }

        // Elapsed time covers the initial query plus all batch tasks.
        Long applyProjectEnd = System.currentTimeMillis();
        result.setLog("UpgradeCheckingpaybillAmountImpl end,cost time:" + (applyProjectEnd - start));
        return result;
    }

}

/*
 * Scheduled task that resubmits business trip request bills whose sync to a supplier logged status
 * "B" in the last seven days and that have no status "A" row for the same supplier in that window.
 * It reads both sets of rows from the er_trip_log log store and splits each comma-joined
 * billno_tag into single bill numbers. It looks those bills up in er_tripreqbill and hands each
 * remaining bill to TripCommonUtil.reqBillPush with its supplier's trip service. All work runs in
 * one try, so any exception ends the run after logging.
 */
package kd.fi.er.business.trip.task.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 集成日志中7天内同步失败且未再同步成功的出差单再次同步
 */
public class SyncFailedReqBillToTripTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(SyncFailedReqBillToTripTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info("商旅集成,集成日志中7天内同步失败的出差单再次同步,调度任务执行开始.");
        try {
            // 获取集成日志中处理失败的出差单
            QFilter qFilter = new QFilter("status", "=", "B");
            List<String> list = new ArrayList<>(2);
            list.add("er_tripreqbill");
            list.add("er_tripreqbill_inter");
            qFilter.and(new QFilter("functionnumber", "in", list));
            Date date = new Date();
            Date lastSevenDay = getLastSeveralDay(date, -7);
            qFilter.and(new QFilter("opdate", ">=", lastSevenDay));
            qFilter.and(new QFilter("opdate", "<=", date));

            LogORM logORM = LogORM.create();
            // The row count is fetched first and passed to query together with 0; the same steps
            // repeat below for the successful rows.
            int count =logORM.count("er_trip_log", new QFilter[]{qFilter});
            DynamicObjectCollection rows = logORM.query("er_trip_log",
                    "servernumber,billno_tag", new QFilter[]{qFilter}, count, 0);

            // With no failed rows, the task logs its end and returns early.
            if (rows == null || rows.isEmpty() ) {
                logger.info("商旅集成,集成日志中7天内同步失败的出差单再次同步,调度任务执行结束.");
                return;
            }

            // 获取集成日志中处理成功的出差单
            QFilter qFilterS = new QFilter("status", "=", "A");
            qFilterS.and(new QFilter("functionnumber", "in", list));
            qFilterS.and(new QFilter("opdate", ">=", lastSevenDay));
            qFilterS.and(new QFilter("opdate", "<=", date));
            int countS =logORM.count("er_trip_log", new QFilter[]{qFilterS});
            DynamicObjectCollection rowsS = logORM.query("er_trip_log", "servernumber,billno_tag", new QFilter[]{qFilterS}, countS, 0);

            // Starts as an empty map, so a supplier with no successful rows gets null from the
            // lookup below.
            Map<String, Set<String>> numberAndBillnoMapS = new HashMap<>(8);
            if (rowsS != null && !rowsS.isEmpty()) {
                numberAndBillnoMapS = rowsS.stream().filter(row -> StringUtils.isNotEmpty(
                        row.getString("billno_tag")) && StringUtils.isNotEmpty(row.getString("servernumber")))
                        .collect(Collectors.groupingBy(row -> row.getString("servernumber"), Collectors.mapping(
                                row -> row.getString("billno_tag"), Collectors.toSet() )));
            }

            Set<String> billNos = rows.stream().filter(row -> StringUtils.isNotEmpty(row.getString("billno_tag")))
                    .map(row -> row.getString("billno_tag")).collect(Collectors.toSet());
            // One billno_tag may carry several bill numbers separated by commas. For example, tags
            // "R1,R2" and "R3" become R1, R2 and R3, and all of them are queried at once across
            // every supplier.
            Set<String> separateBillNos = billNos.stream().flatMap(
                    billNo -> Arrays.stream(billNo.split(","))).collect(Collectors.toSet());
            DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill",
                    "billno,id,billstatus", new QFilter[]{new QFilter("billno", "in", separateBillNos)});
            // Bills are grouped by bill number; if several bills share a number, only the first is
            // pushed.
            Map<String, List<DynamicObject>> billMap = bills.stream().filter(
                    bill -> StringUtils.isNotEmpty(bill.getString("billno"))).collect(
                    Collectors.groupingBy(bill -> bill.getString("billno")));

            Map<String, Set<String>> numberAndBillnoMap = rows.stream().filter(
                    row -> StringUtils.isNotEmpty(row.getString("billno_tag")) &&
                    StringUtils.isNotEmpty(row.getString("servernumber")))
                    .collect(Collectors.groupingBy(row -> row.getString("servernumber"),
                            Collectors.mapping( row ->
                            row.getString("billno_tag"), Collectors.toSet() )));


            // Failed numbers are checked against the same supplier's successful numbers. For
            // example, failed tag "R1,R2" with success tag "R2" pushes only R1.
            for (Map.Entry<String, Set<String> > param : numberAndBillnoMap.entrySet()) {
                final String number = param.getKey();
                Set<String> successBillNums = numberAndBillnoMapS.get(number);
                Set<String> successSeparateBillNum = new HashSet<>();
                if (successBillNums != null  && !successBillNums.isEmpty()) {
                    successSeparateBillNum =  successBillNums.stream().flatMap(
                            billno -> Arrays.stream(billno.split(","))).collect(Collectors.toSet());
                }
                final Set<String> billNums = param.getValue();
                Set<String>separateBillNums = billNums.stream().flatMap(
                        billno -> Arrays.stream(billno.split(","))).collect(Collectors.toSet());
                // The supplier number is mapped to a service name, and the factory's trip service
                // is then used for every bill of that supplier.
                String service = TripCommonUtil.getStandtripname().get(number);
                ITripService tripService =  TripServiceFactory.getTripService(service);

                for (String str : separateBillNums) {
                    if (!successSeparateBillNum.isEmpty() && successSeparateBillNum.contains(str)) {
                        continue;
                    }
                    List<DynamicObject> reqBills = billMap.get(str);
                    // Failed numbers with no matching er_tripreqbill row are skipped.
                    if (CollectionUtils.isNotEmpty(reqBills)) {
                        DynamicObject bill = reqBills.get(0);
                        TripCommonUtil.reqBillPush(str, bill, number, tripService);
                    }
                }
            }
        }catch (Exception e) {
            logger.error("商旅集成,集成日志中7天内同步失败的出差单再次同步,调度任务执行失败:", e);
        }

        logger.info("商旅集成,集成日志中7天内同步失败的出差单再次同步,调度任务执行结束.");
    }

    /**
     * Shifts a date by whole calendar days; -7 gives the same time of day seven days earlier.
     */
    private Date getLastSeveralDay(Date date, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, amount);
        return c.getTime();
    }
}

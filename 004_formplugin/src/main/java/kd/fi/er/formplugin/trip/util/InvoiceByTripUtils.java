/*
 * Matches plane and train checking-bill records against invoice-pool rows (er_billingpool) and
 * then saves the outcome. callInvoiceBool collects passenger names and ticket numbers from the
 * input, loads pool rows by passenger name and by invoice number in parallel batches, and sorts
 * each plane or train record into success (pool serial number written back) or failure. dealResult
 * takes that tuple, merges the successes into the caller's "checkingbill" entry and running
 * success set, builds order bills through TripInvoiceUtils, and saves records and order bills by
 * entity type in a new transaction.
 */
package kd.fi.er.formplugin.trip.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.TripInvoiceUtils;

/**
 * 发票池匹配 工具类
 */
public class InvoiceByTripUtils {

    private static final Log logger = LogFactory.getLog(InvoiceByTripUtils.class);

    /**
     * Returns (serial numbers, successes, failures); a record is first looked up by ticket number,
     * then by passenger name plus flight or train number, and records whose formid is neither
     * er_planecheckingbill nor er_traincheckingbill land in neither set.
     */
    public static ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> callInvoiceBool(Set<DynamicObject> identifyData) {
        Set<DynamicObject> successDatas = Sets.newHashSetWithExpectedSize(16);
        Set<DynamicObject> failDatas = Sets.newHashSetWithExpectedSize(16);
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);

        Iterator<DynamicObject> iterator = identifyData.iterator();
        Set<String> userSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> ticketnumSet = Sets.newHashSetWithExpectedSize(16);
        // First pass only gathers lookup keys; a field is read only when the entity type declares
        // it and its value is non-null, so records using either naming variant (passeger or
        // sourcetravelerid, ticketnum or trainticketnum) contribute.
        for (DynamicObject identifyDatum : identifyData) {
            DataEntityPropertyCollection properties = identifyDatum.getDataEntityType().getProperties();
            if (properties.containsKey("passeger")&&null!=identifyDatum.get("passeger")) {
                userSet.add(identifyDatum.getDynamicObject("passeger").getLocaleString("name").getLocaleValue());
            }
            if (properties.containsKey("sourcetravelerid")&&null!=identifyDatum.get("sourcetravelerid")) {
                userSet.add(identifyDatum.getDynamicObject("sourcetravelerid").getLocaleString("name").getLocaleValue());
            }
            if (properties.containsKey("ticketnum")&&null!=identifyDatum.get("ticketnum")) {
                ticketnumSet.add(identifyDatum.getString("ticketnum"));
            }
            if (properties.containsKey("trainticketnum")&&null!=identifyDatum.get("trainticketnum")) {
                ticketnumSet.add(identifyDatum.getString("trainticketnum"));
            }

        }

        List<String> list = userSet.stream().collect(Collectors.toList());
        List<String> ticketnumList = ticketnumSet.stream().collect(Collectors.toList());
        // Concurrent map because the parallel stream below writes to it from several threads; the
        // key is name and flight/train number joined without a separator, e.g. "Li" and "CA1234"
        // give "LiCA1234", and a later row with the same key overwrites an earlier one.
        Map<String, DynamicObject> billingpoolMap = new ConcurrentHashMap(list.size());


        // Batch size for the IN filters, read from config key trip_sync_order_size with default
        // 100; e.g. 250 names give batches of 100, 100 and 50, each a separate query.
        int intValue = TripSyncConfigUtil.getIntValue("trip_sync_order_size", 100);

        // Cutoff 90 days before now; it limits only the name-based query, not the invoice-number
        // query below.
        Date billcreatetime = TripCommonUtil.addDayByDate(new Date(), -90);
        List<? extends List<? extends String>> partition = Lists.partition(list, intValue);
        partition.parallelStream().forEach(o -> {
            QFilter filter = new QFilter("passengername", "in", o);
            filter.and("billcreatetime", ">=", billcreatetime);
            DynamicObjectCollection billingpools = QueryServiceHelper.query("er_billingpool", "id,invoiceno,serialno,passengername,flighttrainnums,invoicefromcity,invoicetocity,timegeton", filter.toArray());
            if (null != billingpools && !billingpools.isEmpty()) {
                for (DynamicObject billingpool : billingpools) {
                    String mapkey = billingpool.getString("passengername") + billingpool.getString("flighttrainnums");
                    billingpoolMap.put(mapkey, billingpool);
                }
            }
        });



        // Keyed by invoiceno so a record's ticket number can be looked up directly; list.size() is
        // only an initial capacity.
        Map<String, DynamicObject> billingpoolInvoicenoMap = new ConcurrentHashMap(list.size());
        List<? extends List<? extends String>> ticketnumpartition = Lists.partition(ticketnumList, intValue);
        ticketnumpartition.parallelStream().forEach(o -> {
            QFilter filter = new QFilter("invoiceno", "in", o);
            DynamicObjectCollection billingpools = QueryServiceHelper.query("er_billingpool", "id,invoiceno,serialno,passengername,flighttrainnums,invoicefromcity,invoicetocity,timegeton", filter.toArray());
            if (null != billingpools && !billingpools.isEmpty()) {
                for (DynamicObject billingpool : billingpools) {
                    billingpoolInvoicenoMap.put(billingpool.getString("invoiceno"), billingpool);
                }
            }
        });
        logger.info("发票池人员和票号匹配数量：{},{}", billingpoolMap.size(), billingpoolInvoicenoMap.size());

        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String formid = dynamicObject.getString("formid");
            // Other form types are skipped here and added to neither the success nor the failure
            // set.
            if (!"er_planecheckingbill".equals(formid) && !"er_traincheckingbill".equals(formid))
                continue;
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            // These defaults are the field-name literals themselves; if no traveler field is set,
            // the lookup key becomes "passengernameflighttrainnums", and an unset ticket number
            // looks up the literal "ticketnum".
            String passengername = "passengername";
            String flighttrainnums = "flighttrainnums";
            String fromcityname = "fromcityname";
            String tocityname = "tocityname";
            String takeofftime = "takeofftime";
            String ticketnum = "ticketnum";
            if (properties.containsKey("ticketnum")&&null!=dynamicObject.get("ticketnum")){
                ticketnum = dynamicObject.getString("ticketnum");
            }
            // When both ticket fields are set, trainticketnum wins because it is assigned last.
            if (properties.containsKey("trainticketnum")&&null!=dynamicObject.get("trainticketnum")){
                ticketnum = dynamicObject.getString("trainticketnum");
            }
            // A match by invoice number is accepted outright, with no date or city check.
            DynamicObject billingpool = billingpoolInvoicenoMap.get(ticketnum);
            if (null != billingpool) {
                String serialno = billingpool.getString("serialno");
                dynamicObject.set("serialno",serialno);
                if (dynamicObject.containsProperty("invoiceidentityflag")) {
                    dynamicObject.set("invoiceidentityflag", 1);
                }
                serialNos.add(serialno);
                successDatas.add(dynamicObject);
                continue;
            }
            if (properties.containsKey("passeger")&&null!=dynamicObject.get("passeger")){
                passengername = dynamicObject.getDynamicObject("passeger").getLocaleString("name").getLocaleValue();
                flighttrainnums = dynamicObject.getString("vendorname");
                fromcityname = dynamicObject.getString("departaddress");
                tocityname = dynamicObject.getString("arriveaddress");
                takeofftime = TripCommonUtil.DateToShortStr(dynamicObject.getDate("departtime"));
            }
            // sourcetravelerid overrides passeger when both are present; this branch sets no
            // cities, so fromcityname and tocityname keep their literal defaults unless the
            // passeger branch ran.
            if (properties.containsKey("sourcetravelerid")&&null!=dynamicObject.get("sourcetravelerid")){
                passengername = dynamicObject.getDynamicObject("sourcetravelerid").getLocaleString("name").getLocaleValue();
                flighttrainnums = dynamicObject.getString("flightno");
                takeofftime = TripCommonUtil.DateToShortStr(dynamicObject.getDate("takeofftime"));
            }
            billingpool = billingpoolMap.get(passengername + flighttrainnums);
            if (null != billingpool) {
                String invoicefromcity = billingpool.getString("invoicefromcity");
                String invoicetocity = billingpool.getString("invoicetocity");
                String serialno = billingpool.getString("serialno");
                String timegeton = TripCommonUtil.DateToShortStr(billingpool.getDate("timegeton"));
                if ("er_planecheckingbill".equals(formid)) {
                    // Plane rule: the record's takeoff date and the pool's boarding date must give
                    // the same DateToShortStr string; an empty takeoff string always fails.
                    if (!takeofftime.isEmpty() && takeofftime.equals(timegeton)) {
                        dynamicObject.set("serialno", serialno);
                        if (dynamicObject.containsProperty("invoiceidentityflag")) {
                            dynamicObject.set("invoiceidentityflag", 1);
                        }
                        serialNos.add(serialno);
                        successDatas.add(dynamicObject);
                        continue;
                    }
                    failDatas.add(dynamicObject);
                } else if ("er_traincheckingbill".equals(formid)) {
                    // Train rule: the pool's from/to city texts must contain the record's city
                    // names as substrings (not equal them), and the short date strings must match;
                    // any empty value fails the match.
                    if ((!fromcityname.isEmpty() && invoicefromcity.contains(fromcityname))
                            && (!tocityname.isEmpty() && invoicetocity.contains(tocityname))
                            && (!takeofftime.isEmpty() && takeofftime.equals(timegeton))) {
                        dynamicObject.set("serialno", serialno);
                        if (dynamicObject.containsProperty("invoiceidentityflag")) {
                            dynamicObject.set("invoiceidentityflag", 1);
                        }
                        serialNos.add(serialno);
                        successDatas.add(dynamicObject);
                        continue;
                    }
                    failDatas.add(dynamicObject);
                }
                // Skips the final failure add, since both branches above already recorded success
                // or failure.
                continue;
            }
            // No pool row for the name-plus-number key.
            failDatas.add(dynamicObject);
        }
        return new ThreeTuple(serialNos, successDatas, failDatas);
    }

    /**
     * The tuple must come from callInvoiceBool; the caller's map and success set are changed in
     * place.
     */
    public static void dealResult(Map<String, Set<DynamicObject>> waitUpdateEntryMap, Set<DynamicObject> totalIdentifySuccess, ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple) {
        Set<DynamicObject> failDatas = resultTuple.item3;
        Set<DynamicObject> successDatas = resultTuple.item2;
        if (waitUpdateEntryMap.containsKey("checkingbill")) {
            Set<DynamicObject> checkingbill = waitUpdateEntryMap.get("checkingbill");
            // A non-empty existing set is extended; otherwise the success set itself is stored, so
            // the map entry and the tuple then share one set object.
            if (CollectionUtils.isNotEmpty(checkingbill)) {
                checkingbill.addAll(successDatas);
                waitUpdateEntryMap.put("checkingbill", checkingbill);
            } else {
                waitUpdateEntryMap.put("checkingbill", successDatas);
            }
        } else {
            waitUpdateEntryMap.put("checkingbill", successDatas);
        }
        totalIdentifySuccess.addAll(successDatas);

        // Failed records are saved along with the successful ones.
        Set<DynamicObject> updateDatas = Sets.newHashSetWithExpectedSize(16);
        updateDatas.addAll(successDatas);
        updateDatas.addAll(failDatas);
        // Order bills are built from all records to save before the transaction opens; a null
        // result skips their save below.
        DynamicObject[] orderBills = TripInvoiceUtils.setOrderBill(updateDatas);

        try {
            // requiresNew runs these saves in their own transaction, separate from any transaction
            // of the caller.
            TXHandle txHandle = TX.requiresNew();
            Throwable e = null;

            try {
                try {
                    // Grouping by entity type name gives each save call records of a single type,
                    // since plane and train bills can be mixed.
                    updateDatas.stream().collect(Collectors.groupingBy(dynamic -> dynamic.getDataEntityType().getName()))
                            .forEach((key, dynamicObjects) -> {
                                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                            });
                    if (orderBills!=null){
                        Arrays.stream(orderBills).collect(Collectors.groupingBy(dynamic -> dynamic.getDataEntityType().getName()))
                                .forEach((key, dynamicObjects) -> {
                                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                                });
                    }
                } catch (Exception saveException) {
                    // Marks rollback so none of the saves already made in this transaction commit,
                    // then rethrows as KDException with code "-1".
                    txHandle.markRollback();
                    throw new KDException(saveException, new ErrorCode("-1", saveException.getMessage()), new Object[0]);
                }
            } catch (Throwable thrown) {
                e = thrown;
                throw thrown;
            } finally {
                if (txHandle != null) {
                    if (e != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeException) {
                            e.addSuppressed(closeException);
                        }
                    } else {
                        txHandle.close();
                    }
                }
            }
        } catch (Exception ee) {
            throw new KDException(ee, new ErrorCode("-1", ee.getMessage()), new Object[0]);
        }
    }

}

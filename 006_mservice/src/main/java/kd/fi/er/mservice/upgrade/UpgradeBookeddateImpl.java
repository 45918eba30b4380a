/*
 * Fills the booked date of expense bills from the vouchers generated for them. It reads voucher
 * tracking rows for the listed bill types created on or after a fixed cut-off, loads those
 * vouchers, and splits them into batches handed to worker threads. Each worker writes the
 * voucher's booked date, truncated to the day, onto the bill where it is still empty and, for
 * travel reimbursements, onto the linked order records. A latch lets the caller wait for every
 * batch and report a processed count and a success flag.
 */
package kd.fi.er.mservice.upgrade;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UpgradeBookeddateImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpgradeBookeddateImpl.class);
    /**
     * Used only on the calling thread to parse the cut-off; workers create their own formatter
     * because SimpleDateFormat is not thread-safe.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final List<String> FORM_IDS = Collections.unmodifiableList(Lists.newArrayList(
            "er_tripreqbill", "er_repaymentbill", "er_dailyreimbursebill",
            "er_dailyloanbill", "er_tripreimbursebill", "er_publicreimbursebill",
            "er_expensesharebill", "er_prepaybill", "er_withholdingbill",
            "er_applypaybill", "er_costestimatebill", "er_tripreimbill_grid"));
    private static final int BATCH_UPDATE_COUNT = 1000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        QFilter qFilter = new QFilter("billtype", "in", FORM_IDS);
        try {
            // If parsing fails the error is only logged and the query runs without the date bound.
            qFilter.and("createdate", ">=", simpleDateFormat.parse("2022-01-01"));
        } catch (ParseException e) {
            logger.info("UpgradeBookeddateImpl 时间格式类型装换错误。");
        }
        DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid,voucherid", new QFilter[]{qFilter});
        if (daptrackers == null || daptrackers.size() < 1) {
            result.setLog(ResManager.loadKDString("无DAP关系。", "UpgradeBookeddateImpl_0", "fi-er-mservice", new Object[0]));
            return result;
        }
        List<Long> ids = daptrackers.stream().map((value) -> {
            return value.getLong("voucherid");
        }).collect(Collectors.toList());
        // One voucher can be linked to several bills, so tracker rows are grouped per voucher id.
        Map<Long, List<DynamicObject>> voucheridMap = daptrackers.stream().collect(Collectors.groupingBy((v) -> {
            return v.getLong("voucherid");
        }));
        qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,bookeddate", new QFilter[]{qFilter});
        if (vouchers == null || vouchers.size() < 1) {
            result.setLog(ResManager.loadKDString("无凭证。", "UpgradeBookeddateImpl_1", "fi-er-mservice", new Object[0]));
            return result;
        } else {
            AtomicLong count = new AtomicLong(0L);
            AtomicBoolean failed = new AtomicBoolean(false);
            CountDownLatch countDownLatch = null;
            try {
                logger.info("UpgradeBookeddateImpl vouchers.size():{}", vouchers.size());
                // Ceiling division: 2500 vouchers give 2 + 1 = 3 batches, 2000 give exactly 2.
                int times = vouchers.size() / BATCH_UPDATE_COUNT + (vouchers.size() % BATCH_UPDATE_COUNT == 0 ? 0 : 1);
                // The latch starts at the batch count and each worker counts down once.
                countDownLatch = new CountDownLatch(times);
                CountDownLatch finalCountDownLatch = countDownLatch;
                int i = 0;

                // 每批1000张凭证交给一个线程回写记账日期
                for (int j = 0; j < times; ++j) {
                    // m freezes this batch's start offset for the lambda; i advances by 1000 after
                    // each submission, so batch j covers positions j*1000 up to j*1000+999.
                    int m = i;
                    ThreadService.execute(() -> {
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            // Each worker reads its own slice of the shared vouchers collection
                            // through skip and limit.
                            List<DynamicObject> voucherList = vouchers.stream().skip((long) m).limit(BATCH_UPDATE_COUNT).collect(Collectors.toList());
                            for (DynamicObject dynamicObject : voucherList) {
                                Long id = dynamicObject.getLong("id");
                                // Formatting and parsing back drops the time of day, so 15:30 on a
                                // given day becomes midnight of that day in the default time zone.
                                Date bookeddate = dateFormat.parse(dateFormat.format(dynamicObject.getDate("bookeddate")));
                                List<DynamicObject> dynamicObjects = voucheridMap.get(id);
                                if (null != dynamicObjects && !dynamicObjects.isEmpty()) {
                                    for (DynamicObject d : dynamicObjects) {
                                        String billtype = d.getString("billtype");
                                        // The entity alias gives the physical table named in the
                                        // SQL below.
                                        MainEntityType mt = EntityMetadataCache.getDataEntityType(billtype);
                                        Long sourcebillid = d.getLong("sourcebillid");
                                        List<Object[]> orderparams = new ArrayList<>(1);
                                        Object[] param = new Object[]{bookeddate, sourcebillid};
                                        orderparams.add(param);
                                        // The is-null condition keeps any booked date already set
                                        // on the bill.
                                        DB.executeBatch(DBRoute.of("er"), "update " + mt.getAlias() + " set Fbookeddate = ?  where fid =? and Fbookeddate is null;", orderparams);
                                        // Only travel reimbursement bills with a positive id
                                        // continue on to their booking orders.
                                        if (("er_tripreimbursebill".equals(billtype) || "er_tripreimbill_grid".equals(billtype)) && sourcebillid > 0L) {
                                            List<Long> sourcebillids = new ArrayList<>(1);
                                            sourcebillids.add(sourcebillid);
                                            QFilter sourceqFilter = new QFilter("id", "in", sourcebillids);
                                            // These two conditions keep only rows whose order
                                            // number is set and not empty.
                                            sourceqFilter.and("tripentry.entryentity.ordernum", "is not null", (Object) null);
                                            sourceqFilter.and("tripentry.entryentity.ordernum", "!=", "");
                                            DynamicObjectCollection sourcedynamicObjects = QueryServiceHelper.query("er_tripreimbursebill", "id,tripentry.entryentity.ordernum,tripentry.entryentity.orderformid", new QFilter[]{sourceqFilter});
                                            if (null != sourcedynamicObjects && sourcedynamicObjects.size() != 0) {
                                                for (DynamicObject sourcedynamicObject : sourcedynamicObjects) {
                                                    String ordernum = sourcedynamicObject.getString("tripentry.entryentity.ordernum");
                                                    String formid = sourcedynamicObject.getString("tripentry.entryentity.orderformid");
                                                    // Entries whose form id lists several forms
                                                    // separated by commas are skipped, since only a
                                                    // single form id can be resolved to one order table.
                                                    if (ordernum != null && ordernum.length() != 0 && formid.indexOf(",") == -1) {
                                                        MainEntityType ordermt = EntityMetadataCache.getDataEntityType(formid);
                                                        Object[] orderparam = new Object[]{bookeddate, ordernum};
                                                        orderparams = new ArrayList<>(1);
                                                        orderparams.add(orderparam);
                                                        // Unlike the bill update above, this one overwrites
                                                        // the order's booked date without a null check.
                                                        DB.executeBatch(DBRoute.of("er"), "update " + ordermt.getAlias() + " set Fbookeddate = ?  where fordernum = ?", orderparams);
                                                        // The order summary record is first looked up by
                                                        // order number for its id, then reloaded by primary
                                                        // key so it can be changed and saved.
                                                        DynamicObject allorder = BusinessDataServiceHelper.loadSingle("er_allorderbill", "id", new QFilter[]{new QFilter("ordernum", "=", ordernum)});
                                                        if (null == allorder) {
                                                            continue;
                                                        }

                                                        DynamicObject saveallorder = BusinessDataServiceHelper.loadSingle(allorder.getPkValue(), "er_allorderbill");
                                                        if (null == saveallorder) {
                                                            continue;
                                                        }

                                                        saveallorder.set("bookeddate", bookeddate);
                                                        SaveServiceHelper.save(new DynamicObject[]{saveallorder});
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Counts each voucher that had linked tracker rows and was
                                    // fully processed.
                                    count.addAndGet(1L);
                                }
                            }
                        } catch (Exception e1) {
                            // Any exception abandons the rest of this batch, is logged and marks the
                            // upgrade as failed.
                            logger.error(e1.getMessage(), e1);
                            failed.set(true);
                        }

                        // Placed after the catch so a batch that failed still counts down and the
                        // waiting caller is not held until the timeout.
                        finalCountDownLatch.countDown();
                    }, TaskType.ER_TRIP_TASK, RequestContext.get());
                    i += BATCH_UPDATE_COUNT;
                }
            } catch (Exception exception) {
                // If submitting a batch throws, later batches are never submitted and the latch
                // keeps their counts, so the wait below lasts until the timeout and returns false.
                logger.error(exception.getMessage(), exception);
                result.setLog("error " + exception.getMessage());
            }

            boolean res = false;

            try {
                // The latch is null only when the failure happened before it was created.
                if (countDownLatch != null) {
                    // Waits at most 3600 seconds. A timeout leads to a failed result with the
                    // count reached so far.
                    res = countDownLatch.await(3600L, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
                // An interrupt leaves res false and appends its message to the log.
                result.setLog(result.getLog() + e.getMessage());
            }

            // The count is logged whether or not every batch finished.
            result.setLog(result.getLog() + "UpgradeBookeddateImpl success : " + count.get());
            // Success is reported only when every batch finished in time without errors.
            result.setSuccess(res && !failed.get());
            return result;
        }
    }
}

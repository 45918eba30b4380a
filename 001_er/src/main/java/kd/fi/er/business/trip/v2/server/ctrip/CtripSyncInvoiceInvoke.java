/*
 * Pulls Ctrip invoice data through the inherited pull flow, merges invoice entries already stored
 * on the same checking bills into the incoming ones, and saves them through the parent class.
 * After a non-empty save, a background task takes the first saved checking bill, fills each
 * invoice entry's inner download link in parallel batches, and then spreads the invoice links to
 * matching plane and train settlement and order bills. Plane matching goes by ticket number and a
 * composite order key built from the itinerary vouchers in params; train matching goes by an
 * OrderKey of passenger, train number, day, and the two cities. Each branch runs identification
 * and then saves its bills together with the checking bill in a new transaction.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.model.OrderKey;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程同步发票取值
 *
 */
public class CtripSyncInvoiceInvoke extends PullInvoke {

    private static Log logger = LogFactory.getLog(CtripSyncInvoiceInvoke.class);

    /**
     * Delegates straight to the parent; the parent's flow is what reaches saveInfos below.
     */
    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    /**
     * Constant answer: this invoke always reports FALSE.
     */
    @Override
    public Boolean businessIsContinue() {
        return Boolean.FALSE;
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        // Each non-empty billnum must appear once in the input, because Collectors.toMap throws
        // IllegalStateException on a duplicate key; records with an empty billnum are left out of
        // the merge but still go to super.saveInfos.
        List<DynamicObject> waitSaveData = (List<DynamicObject>) infos;
        //已经获取到数据，在此先将已存在单据中的发票分录合并到入参数据中
        Map<String, DynamicObject> billNumToDataMap = waitSaveData.stream()
                .filter(obj -> StringUtils.isNotEmpty(obj.getString("billnum")))
                .collect(Collectors.toMap(obj -> obj.getString("billnum"), obj -> obj));
        List<String> billNumList = new ArrayList<>(billNumToDataMap.keySet());
        if (!billNumList.isEmpty()) {
            // Loads only the invoice entry fields and billnum of stored checking bills, so the
            // merge below copies stored entries with just these fields.
            DynamicObject[] existData =  BusinessDataServiceHelper.load("er_checkingbill","invoiceentry.invoicetype,invoiceentry.invoicecode,invoiceentry.invoiceno,invoiceentry.flightitineraryandtrain,invoiceentry.totalamount,invoiceentry.taxamount_invoice,invoiceentry.checkingbillno,invoiceentry.passengername,invoiceentry.invoicefromcity,invoiceentry.invoicetocity,invoiceentry.buyerorgname,invoiceentry.makeoutcompname,invoiceentry.downloadurl,invoiceentry.ticketno,invoiceentry.orderstatus,invoiceentry.innerdownloadurl,invoiceentry.departtime,invoiceentry.number,billnum",
                    new QFilter[]{new QFilter("billnum", "in", billNumList)});
            if (existData != null) {
                for (DynamicObject existDatum : existData) {
                    String billNum = existDatum.getString("billnum");
                    DynamicObject targetObject = billNumToDataMap.get(billNum);
                    if (targetObject != null) {
                        DynamicObjectCollection existingEntries = existDatum.getDynamicObjectCollection("invoiceentry");
                        DynamicObjectCollection targetEntries = targetObject.getDynamicObjectCollection("invoiceentry");
                        // 利用HashSet来快速判断 invoiceno 是否重复
                        Set<String> existingInvoiceNos = targetEntries.stream().map(entry -> entry.getString("invoiceno")).collect(Collectors.toSet());
                        for (DynamicObject entry : existingEntries) {
                            String invoiceno = entry.getString("invoiceno");
                            // 如果发票号不重复，则将该条目添加到目标分录中
                            if (!existingInvoiceNos.contains(invoiceno)) {
                                targetEntries.add(entry);
                            }
                        }
                    }
                }
            }
        }

        // The parent saves the merged data; the invoice links are worked on only after this
        // returns a non-empty list.
        List<DynamicObject> list = super.saveInfos(infos);
        String traceid = tripSyncLogParam.getTraceid();
        if (CollectionUtils.isNotEmpty(list)) {
            // Runs on the low-frequency task pool with the caller's RequestContext, so saveInfos
            // returns the list without waiting for link handling or the plane and train updates.
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    logger.info("携程获取发票 traceid：{}", traceid);
                    // Only the first saved checking bill is used for link handling and matching.
                    DynamicObject checkingBill = list.get(0);
                    // Must finish before the plane and train steps, because both copy
                    // innerdownloadurl from these entries.
                    dealInnerDownloadUrl(checkingBill);
                    Map<String, String> ticketnoAndOrderNum = new HashMap<>();
                    Object eVouchersObj = params.get("eItineraryVouchers");
                    List<JSONObject> eVouchers = null;
                    if (eVouchersObj instanceof List) {
                        eVouchers = (List<JSONObject>) eVouchersObj;
                    }
                    if (CollectionUtils.isNotEmpty(eVouchers)) {
                        // E-itinerary vouchers go in first; an itinerary voucher with the same
                        // ticket number then replaces that map value.
                        getTicketnoAndOrderNum(eVouchers, ticketnoAndOrderNum, "EItineraryVoucher");
                    }
                    Object iVouchersObj = params.get("itineraryVouchers");
                    List<JSONObject> iVouchers = null;
                    if (iVouchersObj instanceof List) {
                        iVouchers = (List<JSONObject>) iVouchersObj;
                    }
                    if (CollectionUtils.isNotEmpty(iVouchers)) {
                        getTicketnoAndOrderNum(iVouchers, ticketnoAndOrderNum, "ItineraryVoucher");
                    }
                    saveUrlToPlaneBill(ticketnoAndOrderNum, checkingBill);
                    // The eTrainVouchers param is cast without checking its type; null or empty
                    // makes processTrainVouchers return at once.
                    processTrainVouchers((Map<OrderKey, Set<String>>) params.get("eTrainVouchers"), checkingBill);
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        }
        return list;
    }

    /**
     * Builds ticket number to composite order number, e.g. orderId 100, passenger P, city C, type
     * S give "100-P-C-S"; this string is compared with a plane checking bill's ordernum when one
     * ticket has several bills. A later voucher with the same ticket number overwrites the earlier
     * one, and a missing ticket number is stored under "".
     */
    private void getTicketnoAndOrderNum(List<JSONObject> vouchers, Map<String, String> ticketnoAndOrderNum, String type) {
        String ticketNoKey = getTicketNoKey(type);
        for (JSONObject voucher : vouchers) {
            String ticketNo = TripDataDealUtils.getValue(voucher, ticketNoKey, "", String::new);
            //订单号
            String orderId = TripDataDealUtils.getValue(voucher, "orderId", "", String::new);
            //乘客名
            String passengerName = TripDataDealUtils.getValue(voucher, "passengerName", "", String::new);
            String toCity = getToCity(voucher, type);
            String orderType = getOrderType(voucher, type);
            String orderNum = orderId + "-" + passengerName + "-" + toCity + "-" + orderType;
            ticketnoAndOrderNum.put(ticketNo, orderNum);
        }
    }

    /**
     * Links invoice entries to plane checking bills by ticket number, writes download links onto
     * those bills and the plane bills with the same ordernum, and records the order number on the
     * entry.
     */
    private void saveUrlToPlaneBill(Map<String, String> ticketnoAndOrderNum, DynamicObject checkingBill) {
        // Saves only the checking bill, so entry changes made in dealInnerDownloadUrl are still
        // persisted by this path.
        if (ticketnoAndOrderNum.isEmpty()) {
            saveData(null, null, checkingBill);
            return;
        }
        //携程发票
        DynamicObjectCollection invoiceEntry = checkingBill.getDynamicObjectCollection("invoiceentry");
        //携程发票分录，根据票号进行分组
        Map<String, List<DynamicObject>> ticketnoAndEntryMap = invoiceEntry.stream().filter(entry -> StringUtils.isNotEmpty(entry.getString("ticketno"))).collect(Collectors.groupingBy(entry -> entry.getString("ticketno")));
        String billnum = "";
        Object billNumObject = this.params.get("billnum");
        if (billNumObject instanceof String) {
            billnum = (String) billNumObject;
        }
        // With no billnum in params the method returns before any save, so the checking bill is
        // not saved on this path.
        if (billnum.isEmpty()) {
            return;
        }
        DynamicObject[] dys = BusinessDataServiceHelper.load("er_planecheckingbill", "downloadlink,kddownloadlink,serialno,invoiceidentityflag,identityerrormsg,settlemain,expcommitcomnum,formid,ordernum,ticketnum", new QFilter[]{new QFilter("checkingbillnum", "=", billnum)});
        if (dys == null) {
            dys = new DynamicObject[0];
        }
        Map<String, List<DynamicObject>> dysMap = Arrays.stream(dys).filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("ticketnum"))).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("ticketnum")));


        List<DynamicObject> planeCheckingBillList = new ArrayList<>();
        List<String> orderNumList = new ArrayList<>();
        for (Map.Entry<String, String> ordernumEntry : ticketnoAndOrderNum.entrySet()) {
            String ticketNo = ordernumEntry.getKey();
            String orderNum = ordernumEntry.getValue();
            // Tickets with no invoice entry on this checking bill are skipped.
            List<DynamicObject> invoiceEntries = ticketnoAndEntryMap.get(ticketNo);
            if (CollectionUtils.isEmpty(invoiceEntries)) {
                continue;
            }
            // When the full ticket number isn't a ticketnum key, the first three characters are
            // dropped and the rest is tried, e.g. "ABC123" is looked up as "123"; a ticket number
            // that is a key is used unchanged.
            if (StringUtils.isNotEmpty(ticketNo) && ticketNo.length() >= 3 && !dysMap.containsKey(ticketNo)) {
                ticketNo = ticketNo.substring(3);
            }
            //跟机票账单相关联
            DynamicObject entry = invoiceEntries.get(0);
            List<DynamicObject> dynamicObjects = dysMap.get(ticketNo);
            if (dynamicObjects == null) {
                continue;
            }
            //多个时按订单号匹配
            if (CollectionUtils.isEmpty(dynamicObjects) || dynamicObjects.size() > 1) {
                List<DynamicObject> planeCheckingBills = dynamicObjects.stream().filter(dynamicObject -> StringUtils.equals(orderNum, dynamicObject.getString("ordernum"))).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(planeCheckingBills)) {
                    DynamicObject planeCheckingBill = planeCheckingBills.get(0);
                    planeCheckingBill.set("downloadlink", entry.getString("downloadurl"));
                    planeCheckingBill.set("kddownloadlink", entry.getString("innerdownloadurl"));
                    planeCheckingBillList.add(planeCheckingBill);
                    String ordernum = planeCheckingBill.getString("ordernum");
                    // Writes the bill's order number onto the invoice entry, tying the entry to
                    // its plane checking bill; it is saved with the checking bill in saveData.
                    entry.set("checkingbillno", ordernum);
                    orderNumList.add(ordernum);
                }
                continue;
            }
            if (dynamicObjects.size() == 1) {
                DynamicObject dynamicObject = dynamicObjects.get(0);
                dynamicObject.set("downloadlink", entry.getString("downloadurl"));
                dynamicObject.set("kddownloadlink", entry.getString("innerdownloadurl"));
                planeCheckingBillList.add(dynamicObject);
                String ordernum = dynamicObject.getString("ordernum");
                entry.set("checkingbillno", ordernum);
                orderNumList.add(ordernum);
            }
        }

        // Order numbers are queried in batches of 1000 so each IN filter stays bounded.
        List<List<String>> partition = Lists.partition(orderNumList, 1000);
        List<DynamicObject> planeBillList = new ArrayList<>();
        // Several plane checking bills can share an ordernum; the first of them supplies the links
        // copied to the plane bill.
        Map<String, List<DynamicObject>> checkingBillMap = planeCheckingBillList.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("ordernum"))).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("ordernum")));
        for (List<String> list : partition) {
            DynamicObject[] planeBills = BusinessDataServiceHelper.load("er_planebill", "downloadlink,kddownloadlink,serialno,invoiceidentityflag,identityerrormsg,settlemain,expcommitcomnum,formid,ordernum,ticketnum", new QFilter[]{new QFilter("ordernum", "in", list)});
            for (DynamicObject planeBill : planeBills) {
                String orderNum = planeBill.getString("ordernum");
                List<DynamicObject> checkingBills = checkingBillMap.get(orderNum);
                if (CollectionUtils.isEmpty(checkingBills)) {
                    continue;
                }
                DynamicObject planeCheckingBill = checkingBills.get(0);
                planeBill.set("downloadlink", planeCheckingBill.getString("downloadlink"));
                planeBill.set("kddownloadlink", planeCheckingBill.getString("kddownloadlink"));
                planeBillList.add(planeBill);
            }
        }
        // Identification runs only when at least one plane checking bill matched; saveData is
        // still called so the checking bill's entry changes are stored.
        if (CollectionUtils.isNotEmpty(planeCheckingBillList)) {
            //识别
            CtripSyncInvoiceUtil.identify(planeBillList, planeCheckingBillList);
        }
        //保存数据
        saveData(planeBillList, planeCheckingBillList, checkingBill);

    }


    /**
     * Any other voucher type gives an empty key.
     */
    private String getTicketNoKey(String voucherType) {
        String key = "";
        if ("ItineraryVoucher".equalsIgnoreCase(voucherType)) {
            key = "ticketNo";
        } else if ("EItineraryVoucher".equalsIgnoreCase(voucherType)) {
            key = "eTicketNo";
        }
        return key;
    }

    /**
     * The two voucher kinds keep the order status under different fields: orderStatus for
     * itinerary vouchers, orderType for e-itinerary vouchers; other types give "".
     */
    private String getOrderType(JSONObject voucher, String voucherType) {
        String orderStatus = "";
        if ("ItineraryVoucher".equalsIgnoreCase(voucherType)) {
            orderStatus = CtripSyncInvoiceUtil.getOrderStatus(voucher, "orderStatus");
        } else if ("EItineraryVoucher".equalsIgnoreCase(voucherType)) {
            orderStatus = CtripSyncInvoiceUtil.getOrderStatus(voucher, "orderType");
        }
        return orderStatus;
    }

    /**
     * Itinerary vouchers hold the arrival city directly as arriveCity, while e-itinerary vouchers
     * read it through CtripSyncInvoiceUtil.getCity with "to".
     */
    private String getToCity(JSONObject voucher, String voucherType) {
        String toCity = "";
        if ("ItineraryVoucher".equalsIgnoreCase(voucherType)) {
            //到达城市
            toCity = TripDataDealUtils.getValue(voucher, "arriveCity", "", String::new);
        } else if ("EItineraryVoucher".equalsIgnoreCase(voucherType)) {
            //到达城市
            toCity = CtripSyncInvoiceUtil.getCity(voucher, "to");
        }
        return toCity;
    }

    private void dealInnerDownloadUrl(DynamicObject checkingBill) {
        DynamicObjectCollection invoiceEntries = checkingBill.getDynamicObjectCollection("invoiceentry");
        // Entries are split into batches of 10 with one task per batch, e.g. 25 entries give 3
        // tasks (10, 10, 5) and a latch of 3.
        List<List<DynamicObject>> partition = Lists.partition(invoiceEntries, 10);
        int size = partition.size();
        CountDownLatch countDownLatch = new CountDownLatch(size);
        String traceid = this.tripSyncLogParam.getTraceid();
        for (int i = 0; i < size; i++) {
            final int finalI = i;
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    logger.info("携程发票获取,获取内部下载地址 traceid：{}", traceid);
                    try {
                        // Each task writes only the entries of its own batch, so no two tasks
                        // touch the same entry.
                        List<DynamicObject> dynamicObjects = partition.get(finalI);
                        String fileUrl = "";
                        for (DynamicObject entry : dynamicObjects) {
                            fileUrl = entry.getString("downloadurl");
                            // downloadurl may hold several comma-separated links; each non-empty
                            // one is converted on its own.
                            String[] urlArr = fileUrl.split(",");
                            List<String> inUrlList = new ArrayList<>(16);
                            for (String url : urlArr) {
                                if (StringUtils.isEmpty(url)) {
                                    continue;
                                }
                                // The converted link is named from invoice number plus invoice
                                // type and tagged with the Ctrip supplier.
                                String innerDownloadUrl = TripCheckingInvoiceImageInfoUtil.convertKDDownLoadLink(url, entry.getString("invoiceno") + entry.getString("invoicetype"), Supplier.XIECHENG.name());
                                if (!StringUtils.isEmpty(innerDownloadUrl)) {
                                    inUrlList.add(innerDownloadUrl);
                                }
                            }
                            // Only non-empty converted links are kept, rejoined with commas; with
                            // none, the field is set to "".
                            entry.set("innerdownloadurl", String.join(",", inUrlList));
                        }
                    } catch (Exception e) {
                        // A failure is logged and the rest of that batch is not handled; the other
                        // batches go on.
                        logger.error("线程执行异常", e);
                    } finally {
                        // Counting down in finally lets await return even when a batch throws.
                        countDownLatch.countDown();
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        }

        try {
            // Blocks until every batch task has counted down, so callers see all innerdownloadurl
            // values set; on interruption the wait is only logged and the method returns.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error("线程等待异常", e);
        }
    }

    /**
     * 保存数据
     *
     * @param planeBills
     * @param planeCheckingBills
     * @param dy
     */
    private void saveData(List<DynamicObject> planeBills, List<DynamicObject> planeCheckingBills, DynamicObject dy) {
        // Runs in a new transaction, separate from any around the caller; the inner catch marks
        // rollback so nothing from the three saves is committed on failure.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Plane or train bills first, then their checking bills, then the checking bill
                // itself; null or empty lists are skipped, but dy is always saved.
                if (planeBills != null && planeBills.size() > 0) {
                    SaveServiceHelper.save(planeBills.toArray(new DynamicObject[planeBills.size()]));
                }
                if (planeCheckingBills != null && planeCheckingBills.size() > 0) {
                    SaveServiceHelper.save(planeCheckingBills.toArray(new DynamicObject[planeCheckingBills.size()]));
                }
                SaveServiceHelper.save(new DynamicObject[]{dy});
            } catch (Exception e) {
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any exception, including a date that fails to parse, is logged and swallowed, so a train
     * matching failure never reaches the background task.
     */
    private void processTrainVouchers(Map<OrderKey, Set<String>> eTrainVouchers, DynamicObject checkingBill) {
        try {
            if (eTrainVouchers == null || eTrainVouchers.isEmpty()) {
                return;
            }

            DynamicObject[] trainBills = loadTrainCheckingData(checkingBill);
            // Invoice entries keyed by OrderKey are matched against train checking bills that
            // build the same key from their own fields.
            Map<OrderKey, ThreeTuple<String, String, String>> invoiceNoMap = buildInvoiceNoMap(checkingBill);

            Map<String, List<Tuple<String, String>>> downloadLinkMap = new HashMap<>();
            Map<String, List<String>> checkingNumMap = new HashMap<>();

            matchOrdersWithTrainBills(trainBills, eTrainVouchers, invoiceNoMap, downloadLinkMap, checkingNumMap);

            // Must run before loadTrainOrderData, which loads orders only for the order numbers
            // collected in downloadLinkMap.
            List<DynamicObject> checkingList = setDownLoadUrl(trainBills, downloadLinkMap);
            List<DynamicObject> orderList = loadTrainOrderData(downloadLinkMap.keySet(), downloadLinkMap);

            // Changes only the invoice entries in memory; saveData below stores them with the
            // checking bill.
            assignCheckingBillNumbers(checkingBill, checkingNumMap);

            if (CollectionUtils.isNotEmpty(checkingList)) {
                CtripSyncInvoiceUtil.identify(orderList, checkingList);
            }
            saveData(orderList, checkingList, checkingBill);
        } catch (Exception ex) {
            logger.error("火车结算单匹配失败:", ex);
        }
    }

    /**
     * Loads the train checking bills filed under this checking bill's billnum, with the fields
     * needed to build an OrderKey and set links.
     */
    private DynamicObject[] loadTrainCheckingData(DynamicObject checkingBill) {
        return BusinessDataServiceHelper.load(
                "er_traincheckingbill",
                "downloadlink,kddownloadlink,serialno,invoiceidentityflag,identityerrormsg,settlemain,ordernum,vendorname,departaddress,arriveaddress,passegername,departtime",
                new QFilter[]{new QFilter("checkingbillnum", "=", checkingBill.getString("billnum"))}
        );
    }

    /**
     * Keys train invoice entries (invoicetype "29") by passenger, train number, departure day and
     * the two cities; a later entry with an equal key replaces the earlier one.
     */
    private Map<OrderKey, ThreeTuple<String, String, String>> buildInvoiceNoMap(
            DynamicObject checkingBill) throws ParseException {
        Map<OrderKey, ThreeTuple<String, String, String>> invoiceNoMap = new HashMap<>(16);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObjectCollection invoiceEntry = checkingBill.getDynamicObjectCollection("invoiceentry");
        List<DynamicObject> trainInvoiceEntry = invoiceEntry.stream()
                .filter(obj -> "29".equals(obj.getString("invoicetype"))).collect(Collectors.toList());

        if (trainInvoiceEntry.isEmpty()) {
            return invoiceNoMap;
        }

        for (DynamicObject entry : trainInvoiceEntry) {
            OrderKey orderKey = new OrderKey(
                    entry.getString("passengername"),
                    entry.getString("number"),
                    format.format(format.parse(entry.getString("departtime"))),
                    entry.getString("invoicefromcity"),
                    entry.getString("invoicetocity")
            );
            ThreeTuple<String, String, String> tuple = new ThreeTuple<>(
                    entry.getString("invoiceno"),
                    entry.getString("downloadurl"),
                    entry.getString("innerdownloadurl")
            );
            invoiceNoMap.put(orderKey, tuple);
        }
        return invoiceNoMap;
    }

    /**
     * For each train checking bill, finds the voucher order ids under its OrderKey and records its
     * links and order number when an id is a prefix of its ordernum.
     */
    private void matchOrdersWithTrainBills(
            DynamicObject[] trainBills,
            Map<OrderKey, Set<String>> eTrainVouchers,
            Map<OrderKey, ThreeTuple<String, String, String>> invoiceNoMap,
            Map<String, List<Tuple<String, String>>> downloadLinkMap,
            Map<String, List<String>> checkingNumMap) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject bill : trainBills) {
            // Field order must line up with buildInvoiceNoMap: vendorname here pairs with the
            // invoice entry's number field there.
            OrderKey orderKey = new OrderKey(
                    bill.getString("passegername"),
                    bill.getString("vendorname"),
                    format.format(format.parse(bill.getString("departtime"))),
                    bill.getString("departaddress"),
                    bill.getString("arriveaddress")
            );
            Set<String> orderIds = eTrainVouchers.get(orderKey);
            if (orderIds == null || orderIds.isEmpty()) {
                continue;
            }

            String orderNum = bill.getString("ordernum");
            for (String orderId : orderIds) {
                // Prefix match: a bill ordernum such as "123-1" matches voucher order id "123";
                // break stops after the first id that fits, even if no invoice tuple exists.
                if (orderNum.startsWith(orderId)) {
                    ThreeTuple<String, String, String> tuple = invoiceNoMap.get(orderKey);
                    if (tuple != null) {
                        updateDownloadLinkMap(orderNum, tuple, downloadLinkMap);
                        updateCheckingNumMap(tuple, orderNum, checkingNumMap);
                    }
                    break;
                }
            }
        }
    }

    private void updateDownloadLinkMap(
            String orderNum,
            ThreeTuple<String, String, String> tuple,
            Map<String, List<Tuple<String, String>>> downloadLinkMap) {
        // Appends the entry's outer and inner link pair under the order number; the new ArrayList
        // is mutable because addAll runs on the existing value when the key repeats.
        downloadLinkMap.merge(orderNum,
                new ArrayList<>(Collections.singletonList(Tuple.create(tuple.item2, tuple.item3))),
                (existing, newLinks) -> {
                    existing.addAll(newLinks);
                    return existing;
                });
    }

    private void updateCheckingNumMap(
            ThreeTuple<String, String, String> tuple,
            String orderNum,
            Map<String, List<String>> checkingNumMap) {
        // Keyed by invoice number, collecting every train order number that the invoice matched.
        checkingNumMap.merge(tuple.item1,
                new ArrayList<>(Collections.singletonList(orderNum)),
                (existing, newNumbers) -> {
                    existing.addAll(newNumbers);
                    return existing;
                });
    }

    /**
     * Loads train orders in batches of 1000 order numbers and keeps only those with links in
     * downloadLinkMap.
     */
    private List<DynamicObject> loadTrainOrderData(
            Set<String> orderNums,
            Map<String, List<Tuple<String, String>>> downloadLinkMap) {
        List<DynamicObject> orderList = new ArrayList<>();

        List<List<String>> partition = Lists.partition(new ArrayList<>(orderNums), 1000);
        for (List<String> orderNumList : partition) {
            DynamicObject[] trainBills = BusinessDataServiceHelper.load(
                    "er_trainbill",
                    "kddownloadlink,downloadlink,ordernum,expcommitcomnum,serialno,identityerrormsg",
                    new QFilter[]{new QFilter("ordernum", "in", orderNumList)}
            );
            orderList.addAll(setDownLoadUrl(trainBills, downloadLinkMap));
        }
        return orderList;
    }

    private void assignCheckingBillNumbers(
            DynamicObject checkingBill,
            Map<String, List<String>> checkingNumMap) {
        DynamicObjectCollection invoiceEntry = checkingBill.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject entry : invoiceEntry) {
            List<String> invoiceNoList = checkingNumMap.get(entry.getString("invoiceno"));
            if (invoiceNoList != null && !invoiceNoList.isEmpty()) {
                // Several matched orders are joined, e.g. orders A and B for one invoice give
                // "A,B"; entries with no match keep their current value.
                entry.set("checkingbillno", String.join(",", invoiceNoList));
            }
        }
    }

    /**
     * Returns only the bills that got links; pairs for one order collapse into sets, so duplicate
     * links appear once and the joined order isn't fixed.
     */
    private static List<DynamicObject> setDownLoadUrl(DynamicObject[] dys, Map<String, List<Tuple<String, String>>> downLoadLinkMap) {
        List<DynamicObject> returnData = new ArrayList<>(16);
        for (DynamicObject dy : dys) {
            List<Tuple<String, String>> downLoadLinkList = downLoadLinkMap.get(dy.getString("ordernum"));
            if (downLoadLinkList == null || downLoadLinkList.isEmpty()) {
                continue;
            }
            Set<String> outUrl = downLoadLinkList.stream().map(obj -> obj.item1).collect(Collectors.toSet());
            Set<String> innerUrl = downLoadLinkList.stream().map(obj -> obj.item2).collect(Collectors.toSet());
            dy.set("downloadlink", String.join(",", outUrl));
            dy.set("kddownloadlink", String.join(",", innerUrl));
            returnData.add(dy);
        }
        return returnData;
    }

}

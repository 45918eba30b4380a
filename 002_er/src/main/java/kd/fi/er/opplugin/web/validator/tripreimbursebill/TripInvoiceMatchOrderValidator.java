/*
 * Rejects an expense bill when one of its travel invoices matches an existing business-travel
 * order, adding one fatal error per matching invoice number. validate reads a per-company
 * parameter, turns the bill's qualifying invoice rows into InvoiceData, and builds OrderKey sets
 * for the selected order types. Each set is split into batches of 500 that run on worker threads
 * through queryServiceWrapper. The workers write into a shared ConcurrentHashMap and count down a
 * latch, and the calling thread waits on that latch before matching invoices against the collected
 * keys. Train results are first pruned of orders that have related refund or change rows.
 */
package kd.fi.er.opplugin.web.validator.tripreimbursebill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.model.OrderKey;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.opplugin.web.validator.tripreimbursebill.wrapper.QueryServiceWrapper;

/**
 * 报销单发票查验与商旅订单是否匹配校验
 */
public class TripInvoiceMatchOrderValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(TripInvoiceMatchOrderValidator.class);

    /**
     * All order lookups go through this wrapper, and worker threads read it at the same time, so a
     * replacement should be in place before validate runs.
     */
    private QueryServiceWrapper queryServiceWrapper = new QueryServiceWrapper();

    private static final String TICKET_STATUS_USED = "USED";

    private static final String TICKET_STATUS_UNUSED = "UNUSED";

    private static final String ORDER_PLANE_TYPE = "PLANE";

    private static final String ORDER_TRAIN_TYPE = "TRAIN";

    /**
     * Replaces the wrapper that dataMatch uses for both order tables and for the refund and change
     * lookup; the swap takes effect from the next query on.
     */
    public void setQueryServiceWrapper(QueryServiceWrapper queryServiceWrapper) {
        this.queryServiceWrapper = queryServiceWrapper;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A company that appears on several bills is listed several times; the map below is simply
        // overwritten with the same parameter value.
        List<Long> companyList = Arrays.stream(dataEntities)
                .filter(obj -> Objects.nonNull(obj) && Objects.nonNull(obj.getDataEntity().getDynamicObject("company")))
                .map(obj -> ErCommonUtils.getPk(obj.getDataEntity().getDynamicObject("company")))
                .collect(Collectors.toList());
        // 首先看勾选了“商旅发票比对”的
        Map<Long, Integer> companyAndRelateParamMap = new HashMap<>(companyList.size());
        for (Long companyId : companyList) {
            // The invoicematchorder value selects the order types: 1 queries train orders, 2 plane
            // orders, 3 both, and 0 skips the bill. Any other value builds two empty key sets,
            // runs no query and raises no error.
            int param = SystemParamterUtil.getcheckparamDefaute(companyId,
                    "invoicematchorder");
            companyAndRelateParamMap.put(companyId, param);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Bills without a company were filtered out of companyList, so skipping them here
            // keeps the map lookup below from missing.
            if (null == bill || null == bill.getDynamicObject("company")) {
                continue;
            }
            int param =
                    companyAndRelateParamMap.get(ErCommonUtils.getPk(bill.getDynamicObject("company"))).intValue();

            if (0 == param) {
                // 0表示未配置，直接通过
                continue;
            }

            List<InvoiceData> invoiceData = this.loadInvoiceData(bill);
            if (invoiceData.isEmpty()) {
                continue;
            }

            // 构造过滤条件
            Map<String, Set<OrderKey>> filterMap = buildFilterObj(invoiceData, param);

            // dataMap：key:订单匹配条件  value:订单号
            Map<OrderKey, String> dbDataMap = new ConcurrentHashMap<>(16);
            if (param == 1) {
                // 查询火车票订单
                dbDataMap.putAll(loadDataAndDataMatch(filterMap, ORDER_TRAIN_TYPE));
            } else if (param == 2) {
                // 查询机票票订单
                dbDataMap.putAll(loadDataAndDataMatch(filterMap, ORDER_PLANE_TYPE));
            } else if (param == 3) {
                // 全部查
                dbDataMap.putAll(loadDataAndDataMatch(filterMap, ORDER_TRAIN_TYPE));
                dbDataMap.putAll(loadDataAndDataMatch(filterMap, ORDER_PLANE_TYPE));
            }

            // Both match passes run whatever the parameter is, and each builds a key from every
            // invoice in its own shape. The train pass runs second, so an invoice number found by
            // both passes keeps the train order number. Because results are keyed by invoice
            // number, two rows with the same number yield a single message.
            Map<String, String> matchResultMap = invoiceAndOrderMatch(dbDataMap, invoiceData, ORDER_PLANE_TYPE);
            matchResultMap.putAll(invoiceAndOrderMatch(dbDataMap, invoiceData, ORDER_TRAIN_TYPE));

            if (!matchResultMap.isEmpty()) {
                for (Map.Entry<String, String> entry : matchResultMap.entrySet()) {
                    this.addFatalErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString(
                                            "请不要上传发票号码为%1$s的发票，该发票为%2$s商旅订单对应发票，请直接交给对应财务人员。",
                                            "TripInvoiceMatchOrderValidator_01", "fi-er-opplugin",
                                            new Object[0]),
                                    entry.getKey(), entry.getValue()));
                }
            }
        }
    }

    private List<InvoiceData> loadInvoiceData(DynamicObject bill) {
        try {
            DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
            if (invoiceEntry.isEmpty()) {
                return new ArrayList<>();
            }
            // 过滤出需要比对的发票类型
            List<String> invoiceTypeList = Arrays.asList("9", "10", "28", "29");
            List<DynamicObject> matchInvoiceEntrys = invoiceEntry.stream().filter(obj -> invoiceTypeList.contains(obj.getString("invoicetype"))).collect(
                    Collectors.toList());
            if (matchInvoiceEntrys.isEmpty()) {
                return new ArrayList<>();
            } else {
                List<InvoiceData> resultInvoiceData = new ArrayList<>(matchInvoiceEntrys.size());
                // Dates become yyyy-MM-dd text so that they compare as plain strings with the
                // to_char(...,'YYYY-MM-DD') filters and with the dates formatted in dataMatch.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                matchInvoiceEntrys.forEach(obj -> {
                    Date carrierDate = obj.getDate("carrierdate");
                    // A row without carrierdate cannot be matched by date and is left out; the
                    // other rows are still compared.
                    if (null == carrierDate) {
                        return;
                    }
                    InvoiceData invoiceData = new InvoiceData();
                    invoiceData.setInvoiceNo(obj.getString("invoiceno"));
                    invoiceData.setInvoiceType(obj.getString("invoicetype"));
                    invoiceData.setInvoiceUser(obj.getString("passengername"));
                    invoiceData.setInvoiceFlightOrTrainTrips(obj.getString("flighttrainnums"));
                    invoiceData.setInvoiceUseDate(format.format(carrierDate));
                    invoiceData.setInvoiceDeparture(obj.getString("invoicefromcity"));
                    invoiceData.setInvoiceArrival(obj.getString("invoicetocity"));
                    resultInvoiceData.add(invoiceData);
                });
                return resultInvoiceData;
            }
        } catch (Exception ex) {
            // 出现异常打印日志
            logger.error("组装发票数据报错:", ex);
            // Any failure while reading rows is logged and rethrown. This ends validate for every
            // bill in the call, not only the current one.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Always returns a map that holds both TRAIN and PLANE entries, and a type the parameter does
     * not select maps to an empty set. Example: param 1 gives {TRAIN: keys from invoice types 9
     * and 29, PLANE: empty}.
     */
    private Map<String, Set<OrderKey>> buildFilterObj(List<InvoiceData> invoiceData, int param) {
        Set<OrderKey> trainOrderKey = new HashSet<>(invoiceData.size());
        Set<OrderKey> planeOrderKey = new HashSet<>(invoiceData.size());
        if (param == 1) {
            //构造火车票请求条件
            trainOrderKey = finalBuildFilterObj(invoiceData, ORDER_TRAIN_TYPE, "9", "29");
        } else if (param == 2) {
            //构造机票请求条件
            planeOrderKey = finalBuildFilterObj(invoiceData, ORDER_PLANE_TYPE, "10", "28");
        } else if (param == 3) {
            //构造机票、火车票请求条件
            trainOrderKey = finalBuildFilterObj(invoiceData, ORDER_TRAIN_TYPE, "9", "29");
            planeOrderKey = finalBuildFilterObj(invoiceData, ORDER_PLANE_TYPE, "10", "28");
        }

        Map<String, Set<OrderKey>> resultMap = new HashMap<>(4);
        resultMap.put(ORDER_TRAIN_TYPE, trainOrderKey);
        resultMap.put(ORDER_PLANE_TYPE, planeOrderKey);
        return resultMap;
    }

    /**
     * 仅生成所需对象
     *
     * @param invoiceData
     * @param type
     * @param number
     * @return
     */
    private static Set<OrderKey> finalBuildFilterObj(List<InvoiceData> invoiceData, String type, String... number) {
        List<String> invoiceTypeList = Arrays.asList(number);
        // Plane keys use passenger, trip number and date, and train keys add the departure and
        // arrival cities. The Set merges invoices that produce equal keys, so one query condition
        // serves all of them. The final branch is not reached with the two type constants this
        // class passes.
        return invoiceData.stream().filter(invoice -> invoiceTypeList.contains(invoice.getInvoiceType())).map(invoice -> {
            if (ORDER_PLANE_TYPE.equals(type)) {
                return new OrderKey(invoice.getInvoiceUser(), invoice.getInvoiceFlightOrTrainTrips(),
                        invoice.getInvoiceUseDate());
            } else if (ORDER_TRAIN_TYPE.equals(type)) {
                return new OrderKey(invoice.getInvoiceUser(), invoice.getInvoiceFlightOrTrainTrips(),
                        invoice.getInvoiceUseDate(), invoice.getInvoiceDeparture(), invoice.getInvoiceArrival());
            } else {
                return new OrderKey();
            }
        }).collect(Collectors.toSet());
    }

    /**
     * 先将orderKey进行小批次并发查询，再将结果进行汇聚
     *
     * @param filterMap
     * @param type
     * @return key:orderKey  value:订单号
     */
    private Map<OrderKey, String> loadDataAndDataMatch(Map<String, Set<OrderKey>> filterMap, String type) {
        // buildFilterObj always puts both types into the map, so for calls from validate this
        // early return never fires.
        if (!filterMap.containsKey(type)) {
            return new HashMap<>();
        }
        // 并发查询
        Map<OrderKey, String> orderExistenceMap = new ConcurrentHashMap<>();
        QFilter or = getOrderCommonFilter(type);
        Set<OrderKey> planeOrderKey = filterMap.get(type);
        List<OrderKey> keyList = new ArrayList<>(planeOrderKey);
        int batchSize = 500;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        int size = keyList.size();
        CountDownLatch countDownLatch;
        // The latch count is the number of batches, ceil(size / 500). For 1200 keys, 1200 / 500 is
        // 2 with remainder 200, which gives 3; exactly 1000 keys give 2. With no keys the count is
        // 0, the loop schedules nothing and await returns at once.
        if (size % batchSize == 0) {
            countDownLatch = new CountDownLatch(size / batchSize);
        } else {
            countDownLatch = new CountDownLatch(size / batchSize + 1);
        }
        for (int i = 0; i < size; i += batchSize) {
            int end = Math.min(i + batchSize, size);
            // subList returns a view backed by keyList. keyList is not changed after this point,
            // so workers can read their views while the loop goes on.
            List<OrderKey> batch = keyList.subList(i, end);
            ThreadService.execute(() -> {
                try {
                    List<QFilter> qFilters = new ArrayList<>(batch.size());
                    for (OrderKey orderKey : batch) {
                        QFilter totalFilter = getOrderDetailFilter(orderKey, type);
                        qFilters.add(totalFilter);
                    }

                    if (qFilters.isEmpty()) {
                        return;
                    }
                    // Each batch becomes a single query: the OR of its per-key conditions,
                    // narrowed by the common type filter.
                    QFilter qFilter = buildBatchFilter(qFilters, or);
                    // SimpleDateFormat 非线程安全，每个任务使用自己的副本
                    dataMatch(qFilter, (SimpleDateFormat) format.clone(), orderExistenceMap, type);
                } catch (Exception ex1) {
                    // 出现异常打印日志
                    logger.error("获取机票数据失败:", ex1);
                } finally {
                    // Counting down in finally lets a failed batch still release the waiting
                    // thread. The orders of that batch are then absent from the result, so their
                    // invoices are not reported.
                    countDownLatch.countDown();
                }
            }, TaskType.ER_TRIP_TASK, RequestContext.get());
        }
        try {
            // Blocks until every batch has counted down. If the thread is interrupted, the error
            // is logged and whatever the workers have written so far is returned.
            countDownLatch.await();
        } catch (InterruptedException ex) {
            // 线程等待失败打印日志
            logger.error("主线程等待失败", ex);
        }

        return orderExistenceMap;
    }

    private static QFilter getOrderCommonFilter(String type) {
        // For plane orders this yields (takeofftime before now AND ticketstatus UNUSED) OR
        // ticketstatus USED. For train orders only rows with ordertype O or G qualify, and any
        // other type gets null.
        if (ORDER_PLANE_TYPE.equals(type)) {
            // 已使用过的机票都匹配
            QFilter ticketStatusFilter = new QFilter("ticketstatus", "=", TICKET_STATUS_USED);
            // 起飞时间已过且没使用
            QFilter dateFilter = new QFilter("takeofftime", "<", new Date());
            QFilter ticketStatusUnusedFilter = new QFilter("ticketstatus", "=", TICKET_STATUS_UNUSED);
            QFilter and = dateFilter.and(ticketStatusUnusedFilter);
            return and.or(ticketStatusFilter);
        } else if (ORDER_TRAIN_TYPE.equals(type)) {
            return new QFilter("ordertype", "in", Arrays.asList("O", "G"));
        }
        return null;
    }

    /**
     * 每个orderKey生成一个QFilter
     *
     * @param orderKey
     * @param type
     * @return
     */
    private static QFilter getOrderDetailFilter(OrderKey orderKey, String type) {
        if (ORDER_PLANE_TYPE.equals(type)) {
            // The stored timestamp is reduced to yyyy-MM-dd text with to_char, so it equals the
            // invoice date string built in loadInvoiceData.
            return new QFilter("travelername", "=", orderKey.getUserName())
                    .and(new QFilter("flightno", "=", orderKey.getTrips()))
                    .and(new QFilter("to_char(takeofftime,'YYYY-MM-DD')", "=", orderKey.getUseDate()));
        } else if (ORDER_TRAIN_TYPE.equals(type)) {
            return new QFilter("passegername", "=", orderKey.getUserName())
                    .and(new QFilter("vendorname", "=", orderKey.getTrips()))
                    .and(new QFilter("departaddress", "=", orderKey.getDeparture()))
                    .and(new QFilter("arriveaddress", "=", orderKey.getArrival()))
                    .and(new QFilter("to_char(departtime,'YYYY-MM-DD')", "=", orderKey.getUseDate()));
        }
        return null;
    }

    private static QFilter buildBatchFilter(List<QFilter> qFilters, QFilter or) {
        // For keys k1 and k2 the result is (k1 OR k2) AND common. An empty list throws, but
        // loadDataAndDataMatch returns before reaching this with no filters.
        QFilter qFilter = qFilters.stream().reduce((filter1, filter2) -> filter1.or(filter2))
                .orElseThrow(() -> new IllegalArgumentException("qFilters is invalid"));
        return qFilter.and(or);
    }

    /**
     * Runs on a worker thread and writes into the shared map passed in, so that map must accept
     * concurrent puts. The format given is the task's own clone.
     */
    private void dataMatch(QFilter qFilter, SimpleDateFormat format, Map<OrderKey, String> orderExistenceMap, String type) {
        if (ORDER_PLANE_TYPE.equals(type)) {
            DynamicObjectCollection data =
                    queryServiceWrapper.query("er_planebill", "travelername,flightno,takeofftime,ordernum", new QFilter[] {qFilter });
            if (null == data || data.isEmpty()) {
                return;
            }
            for (DynamicObject datum : data) {
                // The key is rebuilt from the returned row in the same three-part shape as the
                // invoice-side plane keys, so the lookup in invoiceAndOrderMatch can find it.
                OrderKey orderKey =
                        new OrderKey(datum.getString("travelername"), datum.getString("flightno"), format.format(datum.getDate("takeofftime")));
                orderExistenceMap.put(orderKey, datum.getString("ordernum"));
            }
        } else if (ORDER_TRAIN_TYPE.equals(type)) {
            DynamicObjectCollection data =
                    queryServiceWrapper.query("er_trainbill", "vendorname,departtime,departaddress,arriveaddress,passegername,ordernum,parentordernum,ordertype", new QFilter[] {qFilter });
            if (null == data || data.isEmpty()) {
                return;
            }

            // 排除操过退和改的
            Set<String> allBillSet = data.stream().map(obj -> obj.getString("parentordernum")).collect(Collectors.toSet());
            // 改签单据集合
            Set<String> changeBillSet = data.stream().filter(obj -> "G".equals(obj.getString("ordertype"))).map(obj -> obj.getString("parentordernum")).collect(
                    Collectors.toSet());
            // 存在这个订单的退改签信息
            DynamicObjectCollection
                    allRefundAndChangeBill = queryServiceWrapper.query("er_trainbill", "parentordernum,ordertype", new QFilter[] {
                            new QFilter("ordertype", "in", Arrays.asList("T", "G")),
                            new QFilter("parentordernum", "in", allBillSet)
            });

            // 需要移除的集合，剩下的都是需要返回的订单
            allBillSet.removeAll(changeBillSet);

            // “改签集合中 && 存在退票订单”的退票订单
            List<DynamicObject> existRefundBill = allRefundAndChangeBill.stream()
                    .filter(obj -> "T".equals(obj.getString("ordertype")) && changeBillSet.contains(obj.getString("parentordernum"))).collect(Collectors.toList());
            // “非改签订单 && 存在退改签”的单子
            List<DynamicObject> existRefundAndChangeBill = allRefundAndChangeBill.stream()
                    .filter(obj -> allBillSet.contains(obj.getString("parentordernum"))).collect(Collectors.toList());

            // 汇总需要移除的所有的parentordernum
            Set<String> needRemoveOrderNum = existRefundBill.stream().map(obj -> obj.getString("parentordernum")).collect(Collectors.toSet());
            // Example: a matched O row with parent P1 is dropped if any T or G row with parent P1
            // exists. A matched G row with parent P2 is dropped only if a T row with parent P2
            // exists.
            needRemoveOrderNum.addAll(existRefundAndChangeBill.stream().map(obj -> obj.getString("parentordernum")).collect(Collectors.toSet()));

            // 移除需要移除的订单信息
            data.removeIf(obj -> needRemoveOrderNum.contains(obj.getString("parentordernum")));

            for (DynamicObject datum : data) {
                // The train key uses the same five-part shape as the invoice-side train keys built
                // in finalBuildFilterObj and invoiceAndOrderMatch.
                OrderKey orderKey = new OrderKey(datum.getString("passegername"),
                                              datum.getString("vendorname"),
                                              format.format(datum.getDate("departtime")),
                                              datum.getString("departaddress"),
                                              datum.getString("arriveaddress"));
                orderExistenceMap.put(orderKey, datum.getString("ordernum"));
            }
        }
    }

    /**
     * @param dbDataMap key:订单匹配条件  value:订单号
     * @param invoiceData
     * @param type
     * @return key:invoiceNo  value:订单号
     */
    private Map<String, String> invoiceAndOrderMatch(Map<OrderKey, String> dbDataMap, List<InvoiceData> invoiceData,
                                                     String type) {
        // Invoices whose key is not among the loaded orders are skipped. A later invoice row with
        // the same number overwrites the earlier entry.
        Map<String, String> resultMap = new HashMap<>(16);
        if (ORDER_PLANE_TYPE.equals(type)) {
            for (InvoiceData invoice : invoiceData) {
                OrderKey orderKey = new OrderKey(invoice.getInvoiceUser(), invoice.getInvoiceFlightOrTrainTrips(),
                        invoice.getInvoiceUseDate());
                if (!dbDataMap.containsKey(orderKey)) {
                    continue;
                }
                String orderNum = dbDataMap.get(orderKey);
                String invoiceNo = invoice.getInvoiceNo();
                resultMap.put(invoiceNo, orderNum);
            }
        } else if (ORDER_TRAIN_TYPE.equals(type)) {
            for (InvoiceData invoice : invoiceData) {
                OrderKey orderKey = new OrderKey(invoice.getInvoiceUser(), invoice.getInvoiceFlightOrTrainTrips(),
                        invoice.getInvoiceUseDate(), invoice.getInvoiceDeparture(), invoice.getInvoiceArrival());
                if (!dbDataMap.containsKey(orderKey)) {
                    continue;
                }
                String orderNum = dbDataMap.get(orderKey);
                String invoiceNo = invoice.getInvoiceNo();
                resultMap.put(invoiceNo, orderNum);
            }

        }
        return resultMap;
    }

    /**
     * 发票信息
     */
    static class InvoiceData {

        /**
         * invoiceNo keys the result map and appears in the error text; invoiceType decides which
         * key set an invoice joins.
         */
        String invoiceNo;
        String invoiceType;
        // 旅客信息
        String invoiceUser;

        /**
         * Compared with flightno for plane orders and with vendorname for train orders.
         */
        String invoiceFlightOrTrainTrips;

        /**
         * Holds a yyyy-MM-dd string, never a Date, so that key equality works on text.
         */
        String invoiceUseDate;

        /**
         * Used only in train keys, where it is compared with departaddress; invoiceArrival is
         * compared with arriveaddress.
         */
        String invoiceDeparture;

        String invoiceArrival;

        public String getInvoiceNo() {
            return invoiceNo;
        }

        public void setInvoiceNo(String invoiceNo) {
            this.invoiceNo = invoiceNo;
        }

        public String getInvoiceType() {
            return invoiceType;
        }

        public void setInvoiceType(String invoiceType) {
            this.invoiceType = invoiceType;
        }

        public String getInvoiceUser() {
            return invoiceUser;
        }

        public void setInvoiceUser(String invoiceUser) {
            this.invoiceUser = invoiceUser;
        }

        public String getInvoiceFlightOrTrainTrips() {
            return invoiceFlightOrTrainTrips;
        }

        public void setInvoiceFlightOrTrainTrips(String invoiceFlightOrTrainTrips) {
            this.invoiceFlightOrTrainTrips = invoiceFlightOrTrainTrips;
        }

        public String getInvoiceUseDate() {
            return invoiceUseDate;
        }

        public void setInvoiceUseDate(String invoiceUseDate) {
            this.invoiceUseDate = invoiceUseDate;
        }

        public String getInvoiceDeparture() {
            return invoiceDeparture;
        }

        public void setInvoiceDeparture(String invoiceDeparture) {
            this.invoiceDeparture = invoiceDeparture;
        }

        public String getInvoiceArrival() {
            return invoiceArrival;
        }

        public void setInvoiceArrival(String invoiceArrival) {
            this.invoiceArrival = invoiceArrival;
        }
    }
}

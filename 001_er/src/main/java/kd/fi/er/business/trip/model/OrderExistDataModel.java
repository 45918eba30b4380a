/*
 * Loads, saves and announces the trip orders already stored for one supplier server. Callers first
 * put order numbers into allOrderFilter and, per bill form id, into orderFilter. query then fills
 * the four mappings and records in existAllOrderKey which numbers already had a supplier order
 * bill. save writes the changed bills in one transaction, links vehicle bills to their supplier
 * order bill, refreshes reimbursement order entries, then sends change and confirmation messages.
 * query must run before save, since the change messages use existAllOrderKey.
 */
package kd.fi.er.business.trip.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimUpdateOrderEntrysUtil;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 已有订单数据
 */
public class OrderExistDataModel extends ExistDataModel {
    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(OrderExistDataModel.class);
    /**
     * 所有已有差旅单据（供应商订单单据）
     */
    private Map<String, DynamicObject> allOrderMapping = new HashMap<>();
    /**
     * 所有已有订单单据
     */
    private Map<String, Map<String, DynamicObject>> orderMapping = new HashMap<>();
    /**
     * 已有的改签退票单据
     */
    private Map<String, DynamicObject> allcheckingMapping = new HashMap<>();
    /**
     * 记录已存在单据
     */
    private Set<String> existAllOrderKey = new HashSet<>();
    /**
     * 需要查询的差旅单据（供应商订单单据）过滤条件，通过OrderNum
     */
    private Set<String> allOrderFilter = new HashSet<>();
    /**
     * 需要查询的订单单据过滤条件，通过OrderNum
     */
    private Map<String, Set<String>> orderFilter = new HashMap<>();
    /**
     * 机票续传已存在单据
     */
    private Map<String, DynamicObject> checkingOrderMapping = new HashMap<>();

    /**
     * The getters hand out the live collections, not copies; callers fill the filters and edit the
     * mapped bills through them.
     */
    public Map<String, DynamicObject> getAllOrderMapping() {
        return this.allOrderMapping;
    }

    /**
     * 已有订单单据 单据标识：|订单号：单据
     */
    @SdkDeprecated
    public Map<String, Map<String, DynamicObject>> getOrderMapping() {
        return this.orderMapping;
    }

    public Map<String, DynamicObject> getAllCheckingMapping() {
        return this.allcheckingMapping;
    }

    /**
     * 已存在的差旅单据（供应商订单单据）订单号
     */
    public Set<String> getExistAllOrderKey() {
        return this.existAllOrderKey;
    }

    public Set<String> getAllOrderFilter() {
        return this.allOrderFilter;
    }

    public Map<String, Set<String>> getOrderFilter() {
        return this.orderFilter;
    }

    public Map<String, DynamicObject> getCheckingOrderMapping() {
        return this.checkingOrderMapping;
    }

    /**
     * super.query runs first. Each query then uses the filters as they stand, so they must be
     * filled beforehand. Every lookup also requires server to equal getServer(), so one instance
     * covers one supplier.
     */
    @Override
    @SdkDeprecated
    public void query() {
        super.query();
        IErDao allOrderdao = ErDaoFactory.getInstance("er_allorderbill");
        DynamicObject[] allOrders = allOrderdao.query(new QFilter("ordernum",
                "in", this.allOrderFilter).and(new QFilter("server",
                "=", getServer())));
        for (DynamicObject allOrder : allOrders) {
            this.allOrderMapping.put(allOrder.getString("ordernum"), allOrder);
            // existAllOrderKey is filled only here, so it records the numbers that existed before
            // this run; sendMessageToReimburser reads it later.
            this.existAllOrderKey.add(allOrder.getString("ordernum"));
        }
        // Change and refund bills are looked up with the same order numbers as the supplier order
        // bills.
        IErDao allCheckingdao = ErDaoFactory.getInstance("er_allcheckingbill");
        DynamicObject[] allCheckings = allCheckingdao.query(new QFilter("ordernum",
                "in", this.allOrderFilter).and(new QFilter("server",
                "=", getServer())));
        for (DynamicObject allChecking : allCheckings) {
            this.allcheckingMapping.put(allChecking.getString("ordernum"), allChecking);
        }

        // Each key of orderFilter serves as a bill form id for the DAO. An inner map is created
        // only when that form returns rows, so a form with no matches gets no entry in
        // orderMapping. A repeated order number within one form keeps the last row.
        this.orderFilter.forEach((k, v) -> {
            IErDao orderdao = ErDaoFactory.getInstance(k);
            DynamicObject[] orders = orderdao.query(new QFilter("ordernum",
                    "in", v).and(new QFilter("server",
                    "=", getServer())));
            for (DynamicObject order : orders) {
                Map<String, DynamicObject> typeOrders = this.orderMapping.get(k);
                if (typeOrders == null) {
                    typeOrders = new HashMap<>();
                    this.orderMapping.put(k, typeOrders);
                }
                typeOrders.put(order.getString("ordernum"), order);
            }
        });

        // Skipped for the ZHONGXING supplier, compared case-insensitively. Otherwise, plane
        // checking bills with operationtype 2 are loaded with only the listed fields and keyed by
        // orderNum.
        if (!Supplier.ZHONGXING.name().equalsIgnoreCase(getServer())) {
            // 查询已有的机票续传单据
            QFilter checkingFilter = new QFilter("orderNum", "in", this.allOrderFilter).and(new QFilter("server",
                    "=", getServer())).and(new QFilter("operationtype", "=", "2"));
            IErDao checkingDetailDao = ErDaoFactory.getInstance("er_planecheckingbill");
            DynamicObject[] checkingDetailBillDynamics =
                    checkingDetailDao.query("id, orderNum, ticketstatus," + "itinerarynum," + "itinerarydate," +
                                    "downloadlink," +
                                    "kddownloadlink",
                            checkingFilter);
            for (DynamicObject checkingDetail : checkingDetailBillDynamics) {
                String orderNum = checkingDetail.getString("orderNum");
                this.checkingOrderMapping.put(orderNum, checkingDetail);
                OrderExistDataModel.logger
                        .info("商旅集成,OrderExistDataModel query checkingOrderMapping:" + orderNum + "_" + checkingDetail.getPkValue());
            }
        }
    }

    /**
     * All writes share one required transaction, in this order: supplier order bills, a re-query
     * so each mapped bill carries its stored primary key, the per-form order bills, then the
     * checking bills. Any failure rolls back and surfaces as a RuntimeException, not a
     * TripException.
     */
    @Override
    @SdkDeprecated
    public void save() throws TripException {

        // 保存数据
        try (TXHandle txHandle = TX.required()) {
            try {
                if (this.allOrderMapping != null && this.allOrderMapping.size() > 0) {
                    SaveServiceHelper.save(this.allOrderMapping.values().toArray(new DynamicObject[this.allOrderMapping.size()]));
                }
                IErDao allOrderdao = ErDaoFactory.getInstance("er_allorderbill");
                if (this.allOrderMapping != null) {
                    DynamicObject[] allOrders = allOrderdao.query(new QFilter("ordernum",
                            "in", this.allOrderMapping.keySet()).and(new QFilter("server",
                            "=", getServer())));
                    // Replacing the entries with freshly queried bills lets the vehicle link below
                    // read their primary keys.
                    for (DynamicObject allOrder : allOrders) {
                        this.allOrderMapping.put(allOrder.getString("ordernum"), allOrder);
                    }
                }
                this.orderMapping.values().forEach(v -> {
                    if (v != null) {
                        Collection<DynamicObject> values = v.values();
                        if (values.size() > 0) {
                            for (DynamicObject value : values) {
                                // Only vehicle bills get the allorderbase_id link; bills of other
                                // forms are saved as they are.
                                if (!"er_vehiclebill".equals(value.getDataEntityType().getName())) {
                                    continue;
                                }
                                // The supplier order bill is found by the vehicle bill's ordernum:
                                // a vehicle bill with ordernum V1 gets the primary key of the V1
                                // entry in allOrderMapping.
                                value.set("allorderbase_id", ErCommonUtils.getPk(this.allOrderMapping.get(value.get("ordernum"))));
                            }
                            SaveServiceHelper.save(values.toArray(new DynamicObject[values.size()]));
                        }
                    }
                });
                if (this.checkingOrderMapping != null && this.checkingOrderMapping.size() > 0) {
                    SaveServiceHelper.save(this.checkingOrderMapping.values().toArray(new DynamicObject[this.checkingOrderMapping.size()]));
                }
            } catch (Exception e1) {
                // Marking rollback before rethrowing undoes every save in this block, including
                // the supplier order bills already written.
                txHandle.markRollback();
                throw new RuntimeException(e1);
            }
        } catch (Exception e) {
            // Also catches exceptions thrown while closing the handle. The inner RuntimeException
            // is wrapped a second time here.
            OrderExistDataModel.logger.error("数据保存失败:", e);
            throw new RuntimeException(e);
        }

        // Runs only after the transaction block has finished without an exception.
        this.orderMapping.values().forEach(v -> {
            if (v != null) {
                Collection<DynamicObject> values = v.values();
                if (values.size() > 0) {
                    TripReimUpdateOrderEntrysUtil.updateOrderEntrys(values.toArray(new DynamicObject[values.size()]));
                }
            }
        });

        // 发送消息
        sendMessageToReimburser();

        //发送确认消息
        this.sendConfrimMessage();
    }

    /**
     * 给报销人推送消息
     */
    private void sendMessageToReimburser() {
        // The root org's tripmsgtype parameter decides which orders get a change message. A
        // missing value counts as none and sends nothing. update sends only for numbers in
        // existAllOrderKey, addnew only for numbers not in it, and any other value sends for all;
        // with addnew, an order A1 found by query is skipped. Exceptions are logged and swallowed,
        // so messaging never fails the save.
        try {
            if (this.orderMapping == null || this.orderMapping.size() < 1) {
                return;
            }
            // 根据系统参数决定单据保存后发消息的时机
            String msgTime = (String) ErCommonUtils.getEMParameter(OrgUnitServiceHelper.getRootOrgId(), "tripmsgtype");
            msgTime = msgTime == null ? "none" : msgTime;
            if (msgTime == null || "none".equals(msgTime)) {
                return;
            }

            Iterator<Entry<String, Map<String, DynamicObject>>> orderMappingEntrys = this.orderMapping.entrySet().iterator();
            while (orderMappingEntrys.hasNext()) {
                Entry<String, Map<String, DynamicObject>> orderMappingEntry = orderMappingEntrys.next();
                Map<String, DynamicObject> orderBills = orderMappingEntry.getValue();

                logger.info("商旅集成,订单保存,发送消息的订单IDs:" + orderBills.keySet());

                // 同一单据类型下的每个订单
                Set<Entry<String, DynamicObject>> orderBillSet = orderBills.entrySet();
                for (Entry<String, DynamicObject> orderBill : orderBillSet) {
                    if (("update".equals(msgTime) && !this.existAllOrderKey.contains(orderBill.getKey())) ||
                            ("addnew".equals(msgTime) && this.existAllOrderKey.contains(orderBill.getKey()))) {
                        continue;
                    }
                    DynamicObject billDym = orderBill.getValue();
                    // Sends one message per bill, using the orderMapping key as the bill form id.
                    ErMessageServiceHelper.sendMessageByBillDO("trip_order_change", orderMappingEntry.getKey(), new DynamicObject[] {billDym}, "sourceBookedId");
                }

            }
        } catch (Exception e) {
            logger.error("商旅集成,订单保存,发送消息失败:", e);
        }
    }

    /**
     * 对没有确认的订单发送确认消息
     */
    private void sendConfrimMessage() {
        // For plane, hotel and vehicle forms, only bills whose totalamount is set and differs from
        // ConvertUtil.getOrderAmountInit() are kept; other forms keep every bill. Exceptions here
        // are not caught, so they reach save's caller after the data is committed.
        for (Map.Entry<String, Map<String, DynamicObject>> entry : orderMapping.entrySet()) {
            List<Object> ids = entry.getValue().values().stream().map(e -> e.getPkValue()).collect(Collectors.toList());
            String key = entry.getKey();
            if ("er_planebill".equals(key) || "er_hotelbill".equals(key) || "er_vehiclebill".equals(key)) {
                ids = entry.getValue().values().stream().filter(m -> m.getBigDecimal("totalamount") != null && ConvertUtil.getOrderAmountInit().compareTo(m.getBigDecimal("totalamount")) != 0).map(n -> n.getPkValue()).collect(Collectors.toList());
            }
            if (ids == null || ids.size() == 0) {
                continue;
            }
            // Bills are reloaded by primary key, so isconfirm and noticetimes reflect the stored
            // state, not the in-memory copies.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entry.getKey()));
            // 只发送待确认的、通知次数小于1的订单消息
            List<DynamicObject> list = Arrays.stream(dynamicObjects).filter(e -> !e.getBoolean("isconfirm") && e.getInt("noticetimes") < 1).collect(Collectors.toList());
            if (list.size() > 0) {
                ErMessageServiceHelper.sendTripOrderConfrimMessage(list.toArray(new DynamicObject[0]), entry.getKey(), true, true);
            } else {
                logger.info("没有需要发送消息的订单");
            }
        }

    }
}

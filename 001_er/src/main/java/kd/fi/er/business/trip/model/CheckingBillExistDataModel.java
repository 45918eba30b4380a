/*
 * Batch cache for settlement-statement imports. Models first add keys to the public filter
 * collections: statement numbers, and order numbers grouped by detail form ID. query then runs one
 * IN query per table, filtered by the shared server, fills the maps keyed by number, and reserves
 * new detail IDs per form. Code that generates data edits or adds objects in these maps, and save
 * writes all five maps back under one transaction handle, rolling back and rethrowing if any save
 * fails. The server must be set before query, because every detail and total query filters on it.
 */
package kd.fi.er.business.trip.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.exception.TripException;

/**
 * 结算单（对账单）已有数据：对账单头、结算明细、结算总表、订单总表与订单明细。
 * 结算单模型先登记过滤条件，query 一次查出，generateData 在这些对象上新增或更新，save 统一保存。
 */
public class CheckingBillExistDataModel extends ExistDataModel {

    private static final Log logger = LogFactory.getLog(CheckingBillExistDataModel.class);

    /**
     * 对账单头：对账单号 -> 单据
     */
    public Map<String, DynamicObject> checkingbill = new HashMap<>();

    /**
     * 结算明细：订单号 -> 单据
     */
    public Map<String, DynamicObject> checkingbillDetailMapping = new HashMap<>();

    /**
     * 订单明细：订单号 -> 订单单据
     */
    public Map<String, DynamicObject> orderDetailMapping = new HashMap<>();

    /**
     * 结算总表：订单号 -> 单据
     */
    public Map<String, DynamicObject> allCheckingBillDynamicMapping = new HashMap<>();

    /**
     * 订单总表：订单号 -> 单据
     */
    public Map<String, DynamicObject> allOrderBillMapping = new HashMap<>();

    /**
     * 需要查询的对账单头单号
     */
    public Set<String> checkingbillFilter = new HashSet<>();

    /**
     * 需要查询的结算明细：明细单据标识 -> 订单号
     */
    public Map<String, Set<String>> checingBillFilter = new LinkedHashMap<>();

    /**
     * 新增结算明细预分配的ID：明细单据标识 -> ID
     */
    public Map<String, Long[]> idsMap = new HashMap<>();

    /**
     * 预分配ID已使用到的位置：明细单据标识 -> 下标
     */
    public Map<String, Integer> idIndexMap = new HashMap<>();

    /**
     * 服务商的发票设置（按需加载）
     */
    private List<Map<String, String>> invoiceSetting;

    public Map<String, DynamicObject> getCheckingbillDetailMapping() {
        return this.checkingbillDetailMapping;
    }

    /**
     * The setting is loaded once for the current server and cached; a later server change does not
     * reload it, and a null result is fetched again on the next call.
     */
    public List<Map<String, String>> getInvoiceSetting() {
        if (this.invoiceSetting == null) {
            this.invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(getServer(), null);
        }
        return this.invoiceSetting;
    }

    @Override
    public void query() {
        // The superclass query runs first, so its own filters, such as request bills and users,
        // are resolved before the statement data.
        super.query();
        String server = getServer();
        // An empty statement filter skips the header query instead of sending an empty IN list.
        if (!this.checkingbillFilter.isEmpty()) {
            DynamicObject[] headers = ErDaoFactory.getInstance("er_checkingbill").query(new QFilter("billnum", "in", this.checkingbillFilter));
            for (DynamicObject header : headers) {
                this.checkingbill.put(header.getString("billnum"), header);
            }
        }
        Set<String> allOrderNums = new HashSet<>();
        for (Map.Entry<String, Set<String>> entry : this.checingBillFilter.entrySet()) {
            String formId = entry.getKey();
            Set<String> orderNums = entry.getValue();
            allOrderNums.addAll(orderNums);
            // Details are keyed by order number alone, so when two detail forms hold the same
            // order number, the later form's row replaces the earlier one in the map.
            DynamicObject[] details = ErDaoFactory.getInstance(formId).query(new QFilter("ordernum", "in", orderNums).and(new QFilter("server", "=", server)));
            for (DynamicObject detail : details) {
                this.checkingbillDetailMapping.put(detail.getString("ordernum"), detail);
            }
            // 每个订单号最多新增一条明细，按订单号个数预分配ID
            long[] ids = DB.genLongIds(formId, Math.max(orderNums.size(), 1));
            Long[] boxedIds = new Long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                boxedIds[i] = ids[i];
            }
            this.idsMap.put(formId, boxedIds);
            this.idIndexMap.put(formId, 0);

            // 结算明细对应的订单明细，如 er_planecheckingbill 对应 er_planebill
            String orderFormId = formId.replace("checkingbill", "bill");
            DynamicObject[] orders = ErDaoFactory.getInstance(orderFormId).query(new QFilter("ordernum", "in", orderNums).and(new QFilter("server", "=", server)));
            for (DynamicObject order : orders) {
                this.orderDetailMapping.put(order.getString("ordernum"), order);
            }
        }
        // With no detail order numbers at all, both total-table queries are skipped.
        if (allOrderNums.isEmpty()) {
            return;
        }
        DynamicObject[] allCheckings = ErDaoFactory.getInstance("er_allcheckingbill").query(new QFilter("ordernum", "in", allOrderNums).and(new QFilter("server", "=", server)));
        for (DynamicObject allChecking : allCheckings) {
            this.allCheckingBillDynamicMapping.put(allChecking.getString("ordernum"), allChecking);
        }
        DynamicObject[] allOrders = ErDaoFactory.getInstance("er_allorderbill").query(new QFilter("ordernum", "in", allOrderNums).and(new QFilter("server", "=", server)));
        for (DynamicObject allOrder : allOrders) {
            this.allOrderBillMapping.put(allOrder.getString("ordernum"), allOrder);
        }
    }

    @Override
    public void save() throws TripException {
        // All five saves share one transaction handle and run in a fixed order: headers, details,
        // statement totals, order details, then order totals.
        try (TXHandle txHandle = TX.required()) {
            try {
                saveByType(this.checkingbill.values());
                saveByType(this.checkingbillDetailMapping.values());
                saveByType(this.allCheckingBillDynamicMapping.values());
                saveByType(this.orderDetailMapping.values());
                saveByType(this.allOrderBillMapping.values());
            } catch (Exception e) {
                // Any failure marks the transaction for rollback, logs it, and rethrows the same
                // exception to the caller.
                txHandle.markRollback();
                logger.error("商旅集成,结算单保存失败:", e);
                throw e;
            }
        }
    }

    /**
     * 按单据类型分组保存
     */
    private static void saveByType(Collection<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        // Bills are grouped by entity type name because each save call takes one array; the
        // LinkedHashMap saves the types in the order they are first met. A null or empty
        // collection saves nothing.
        Map<String, List<DynamicObject>> byType = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            byType.computeIfAbsent(bill.getDataEntityType().getName(), k -> new ArrayList<>()).add(bill);
        }
        for (List<DynamicObject> typeBills : byType.values()) {
            SaveServiceHelper.save(typeBills.toArray(new DynamicObject[0]));
        }
    }
}

/*
 * Writes a reimbursement bill's state back onto the travel orders and settlement (checking) bills
 * it covers. reverseOrderBill reads the bill's order entries into three collections: order numbers
 * per order form, all order numbers, and suppliers. It then loads the matching orders, their
 * er_allorderbill copies and the matching rows of the five checking forms. It sets the
 * reimbursement flags, bill number and status on each bill and saves them form by form.
 * reimburseStatus only overwrites reimbursestatus. Trip bills reach their orders through trip
 * entries, while daily and public bills reach them through source links to vehicle checking bills.
 */
package kd.fi.er.business.trip.dailybiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 商旅集成,报销单反写订单和结算单
 */
public class DailyReimWriteBackOrderUtil {

    private static Log logger = LogFactory.getLog(DailyReimWriteBackOrderUtil.class);

    /**
     * Form ids of the settlement bills. queryCheckingBill loads from each of them, and
     * setReverseValue checks membership to choose the checking-bill branch over the order branch.
     */
    private static Set<String> checkingBillFormIDs = new HashSet<String>(){{
            add("er_hotelcheckingbill");
            add("er_planecheckingbill");
            add("er_vehiclecheckingbill");
            add("er_traincheckingbill");
            add("er_mealcheckingbill");
        }};

    /**
     * 反写业务单
     */
    public static void reverseOrderBill(Long billId, Boolean isReimburse, Boolean isAudit, String operateKey, String entityName) {
        logger.info(String.format("商旅集成,报销单反写商旅订单和结算单start,单据id:%s,是否确认报销:%s,是否审核通过:%s, 操作： %s,单据标识:  %s",
                billId, isReimburse, isAudit, operateKey, entityName));
        // Selects the header fields plus the order-entry fields (server, orderformid, ordernumber)
        // that getEntryOrderInfo reads.
        DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, entityName,
                "id,billno,company,costcompany,costdept,orderentry,ordercostcompany,ordercostdept,server,orderformid,ordernumber");
        Map<String, Set<String>> orderNumMap = new HashMap<>();
        Set<String> allOrderNumSet = new HashSet<>();
        Set<String> serverSet = new HashSet<>();
        getEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
        // If no entry has a usable supplier, form id and order number, there is nothing to write
        // back.
        if (orderNumMap.size() < 1) {
            return;
        }
        Map<String, DynamicObject[]> billMap = new HashMap<>();
        Map<String, DynamicObject[]> orderBillMap = queryOrderBill(orderNumMap, serverSet, allOrderNumSet);
        // Null means no referenced order form returned a row. Checking bills are then not written
        // either, even if some match.
        if (orderBillMap == null) {
            return;
        }
        billMap.putAll(orderBillMap);
        Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
        // Checking bills are matched on the flat order-number set and all suppliers, not per order
        // form.
        billMap.putAll(checkingBillMap);

        // 反写商旅订单和结算单上的字段
        String billno = reimburseBill.getString("billno");
        // Values are set on every loaded bill first, and saved in a second pass with one save call
        // per form id.
        billMap.forEach((billFormId, billArray) -> {
            for (DynamicObject bill : billArray) {
                setReverseValue(bill, reimburseBill, isReimburse, isAudit, billno, operateKey);
            }
        });
        billMap.forEach((billFormId, billArray) -> SaveServiceHelper.save(billArray));
        logger.info("商旅集成,差旅报销单反写商旅订单和结算单end");
    }


    /**
     * 反写业务单
     */
    public static void reverseOrderBill(List<Object> billIds, Boolean isReimburse, Boolean isAudit, String operateKey, String entityName) {
        logger.info(String.format("商旅集成,报销单反写商旅订单和结算单start,单据id:%s,是否确认报销:%s,是否审核通过:%s, 操作： %s,单据标识:  %s",
                billIds, isReimburse, isAudit, operateKey, entityName));
        DynamicObject[] reimburseBills = BusinessDataServiceHelper.load(entityName,
                "id,billno,company,costcompany,costdept,orderentry,ordercostcompany,ordercostdept,server,orderformid,ordernumber",
                new QFilter[]{new QFilter("id", "in", billIds)});
        // Each bill gets its own collections, so an order is never stamped with another bill's
        // number. A bill without usable entries or matching orders is skipped with continue, and
        // the remaining bills are still processed.
        for (DynamicObject reimburseBill : reimburseBills) {
            Map<String, Set<String>> orderNumMap = new HashMap<>();
            Set<String> allOrderNumSet = new HashSet<>();
            Set<String> serverSet = new HashSet<>();
            getEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
            if (orderNumMap.size() < 1) {
                continue;
            }
            Map<String, DynamicObject[]> billMap = new HashMap<>();
            Map<String, DynamicObject[]> orderBillMap = queryOrderBill(orderNumMap, serverSet, allOrderNumSet);
            if (orderBillMap == null) {
                continue;
            }
            billMap.putAll(orderBillMap);
            Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
            billMap.putAll(checkingBillMap);

            // 反写商旅订单和结算单上的字段
            String billno = reimburseBill.getString("billno");
            billMap.forEach((billFormId, billArray) -> {
                for (DynamicObject bill : billArray) {
                    setReverseValue(bill, reimburseBill, isReimburse, isAudit, billno, operateKey);
                }
            });
            billMap.forEach((billFormId, billArray) -> SaveServiceHelper.save(billArray));
        }
        logger.info("商旅集成,差旅报销单反写商旅订单和结算单end");
    }

    /**
     * 获取费用归属单据明细上的业务单据编号和类型和服务商
     */
    private static void getEntryOrderInfo(DynamicObject reimburseBill, Map<String, Set<String>> orderNumMap, Set<String> allOrderNumSet, Set<String> serverSet) {
        // Fills the three caller-owned collections. Entries with a blank server, form id or order
        // number are skipped, as are entries whose form id contains a comma. Example: entries
        // (er_hotelbill, H1, s1), (er_hotelbill, H2, s1) and (er_planebill, P1, s2) give
        // {er_hotelbill:[H1,H2], er_planebill:[P1]}, [H1,H2,P1] and [s1,s2].
        DynamicObjectCollection orderEntrys = reimburseBill.getDynamicObjectCollection("orderentry");
        for (DynamicObject orderEntry : orderEntrys) {
            String server = orderEntry.getString("server");
            String orderFormId = orderEntry.getString("orderformid");
            String orderNum = orderEntry.getString("ordernumber");
            if (StringUtils.isBlank(server) || StringUtils.isBlank(orderFormId)
                    || StringUtils.isBlank(orderNum) || orderFormId.indexOf(",") != -1) {
                continue;
            }
            Set<String> orderNumSet = orderNumMap.get(orderFormId);
            // Creates and registers the set the first time a form id is seen; later entries for
            // that form add to the same set.
            if (orderNumSet == null || orderNumSet.size() < 1) {
                orderNumSet = new HashSet<>();
                orderNumMap.put(orderFormId, orderNumSet);
            }
            orderNumSet.add(orderNum);
            allOrderNumSet.add(orderNum);
            serverSet.add(server);
        }
    }

    /**
     * 查询订单单据信息
     */
    private static Map<String, DynamicObject[]> queryOrderBill(Map<String, Set<String>> orderNumMap, Set<String> serverSet,
                                                      Set<String> allOrderNumSet) {
        // For each order form, loads the orders whose number is in that form's set and whose
        // supplier is in the supplier set gathered from all entries.
        String selectOrderFields = "id, server, ordernum, isconfirm, isreimburse, isapprove, company, expcommitcomnum, " +
                "expcommitdepnum,reimbursenum, reimbursestatus, reimbillformid";
        Map<String, DynamicObject[]> orderBillMap = new HashMap<>();
        orderNumMap.forEach((orderFormId, orderNumSet) -> {
            DynamicObject[] orders = BusinessDataServiceHelper.load(orderFormId, selectOrderFields,
                    new QFilter[] {new QFilter("ordernum", "in", orderNumSet).and(new QFilter("server", "in", serverSet))});
            // This return only leaves the lambda, so a form with no rows is skipped and the
            // remaining forms are still queried.
            if(orders == null || orders.length < 1){
                return;
            }
            orderBillMap.put(orderFormId, orders);
        });
        // Returns null rather than an empty map when no form matched; both reverseOrderBill
        // overloads test for null.
        if (orderBillMap.size() < 1) {
            return null;
        }

        // The er_allorderbill rows are looked up only after at least one specific order form
        // matched, and they use the flat order-number set.
        QFilter[] filters = { new QFilter("ordernum", "in", allOrderNumSet).and(new QFilter("server", "in", serverSet))};
        DynamicObject[] allOrders = BusinessDataServiceHelper.load("er_allorderbill", selectOrderFields, filters);
        if (allOrders != null && allOrders.length > 0) {
            orderBillMap.put("er_allorderbill", allOrders);
        }
        return orderBillMap;
    }

    /**
     * 查询结算单单据信息
     */
    private static Map<String, DynamicObject[]> queryCheckingBill(Set<String> serverSet, Set<String> allOrderNumSet) {
        String selectCheckingFields = "id, server, settlemain, settledept, reimbursestatus," +
                "ordernum, reimbillformid";
        // One filter is reused for every checking form. Forms with no rows are left out, so the
        // returned map may be empty but is never null.
        QFilter[] filters = { new QFilter("ordernum", "in", allOrderNumSet).and(new QFilter("server", "in", serverSet))};
        Map<String, DynamicObject[]> checkingBillMap = new HashMap<>();
        checkingBillFormIDs.forEach(checkingBillFormID -> {
            DynamicObject[] checkingBills = BusinessDataServiceHelper.load(checkingBillFormID, selectCheckingFields, filters);
            if(checkingBills != null && checkingBills.length > 0) {
                checkingBillMap.put(checkingBillFormID, checkingBills);
            }
        });
        return checkingBillMap;
    }

    /**
     * 查询商旅参数-承担差异
     */
    private static Map<String, Boolean> getCostParamMap(Set<String> serverSet) {
        Map<String, Boolean> costParamMap = new HashMap<>();
        Arrays.stream(Supplier.values()).forEach(supplier -> costParamMap.put(supplier.name(), true));
        // 商旅参数-承担差异
        Map<Object, DynamicObject> setCostMap = TripCommonUtil.getTripServiceInfoDOMap(serverSet);
        setCostMap.forEach((id, dynamicObject) -> {
            String server = dynamicObject.getString("number");
            String param = dynamicObject.getString("setcostorg");
            boolean writeBackCost = param == null || StringUtils.isBlank(param) || "0".equalsIgnoreCase(param);
            costParamMap.put(server, writeBackCost);
        });
        return costParamMap;
    }

    /**
     * 设置需要反写的字段
     */
    private static void setReverseValue(DynamicObject bill, DynamicObject reimburseBill, boolean isReimburse,
                                        boolean isAudit, String billno, String operateKey) {
        // The entity name of the loaded bill picks the branch. Checking forms get only the status
        // and the source form id; any other form is handled as an order.
        String billFormId = bill.getDataEntityType().getName();
        String formId = reimburseBill.getDataEntityType().getName();
        if (!checkingBillFormIDs.contains(billFormId)) {
            // On save, the order's confirmation flags and reimbursement link stay unchanged; only
            // the status below may change.
            if ("save".equals(operateKey)) {
                // 保存单据时，不反写是否确认报销
            } else {
                bill.set("isreimburse", isReimburse);
                // Confirming links the order to this bill's number and form id. Otherwise the link
                // is cleared with empty strings.
                if (isReimburse) {
                    bill.set("reimbursenum", billno);
                    bill.set("reimbillformid", formId);
                } else {
                    bill.set("reimbursenum", "");
                    bill.set("reimbillformid", "");
                }
                // isconfirm mirrors isReimburse, while isapprove takes the audit flag.
                bill.set("isconfirm", isReimburse);
                bill.set("isapprove", isAudit);
            }
            // Only these five order forms get reimbursestatus here; er_allorderbill and any other
            // order form receive the flags but no status.
            if (Arrays.asList("er_planebill", "er_trainbill", "er_vehiclebill", "er_hotelbill", "er_mealbill").contains(billFormId)) {
                bill.set("reimbursestatus", getReimburseStatus(operateKey));
            }
        }
        if (checkingBillFormIDs.contains(billFormId)) {
            // Example: a closebill operation sets status C on the checking bill, and the form id
            // is set or cleared according to isReimburse.
            bill.set("reimbursestatus", getReimburseStatus(operateKey));
            if (isReimburse) {
                bill.set("reimbillformid", formId);
            } else {
                bill.set("reimbillformid", "");
            }
        }
    }

    /**
     * 根据操作获取报销状态
     */
    private static String getReimburseStatus(String operateKey) {
        //操作为空或其他操作，状态为：B
        String reimburseStatus = "B";
        // isEmpty is also true for null, so a null key yields B without reaching the list checks.
        if (StringUtils.isEmpty(operateKey)) {
            return reimburseStatus;
        }
        //操作为删除、converttoh、作废，状态为：A
        if (Arrays.asList("delete", "converttoh", "invalidbtn").contains(operateKey)) {
            // Keys are compared exactly and case-sensitively. For example, "delete" gives A,
            // "closebill" gives C, and "save" or "audit" keep B.
            reimburseStatus = "A";
        //操作为converttoi、关闭，状态为：C
        } else if (Arrays.asList("converttoi", "closebill").contains(operateKey)) {
            reimburseStatus = "C";
        }
        return reimburseStatus;
    }

    /**
     * 反写订单和结算单的报销状态
     */
    public static void reimburseStatus(String entityId, Long billId, String reimburseStatus) {
        // Writes the caller-supplied status directly, unlike reverseOrderBill, which derives the
        // status from the operation key.
        logger.info(String.format("更新商旅订单报销状态： billid： %s, reimburseStatus: %s, 单据类型： %s"
                , billId, reimburseStatus, entityId));
        Map<String, List<DynamicObject>> orderMap = new HashMap<>(8);
        Map<String, Set<String>> orderNumMap = new HashMap<>();
        // Travel reimbursement bills reach their orders through their trip entries. Daily and public
        // reimbursement bills reach them through source links. Any other entity id does nothing.
        if ("er_tripreimbursebill".equals(entityId)) {
            // 一个报销单可能关联多个订单
            DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreimbursebill",
                    "id,billno,costcompany,costdept,tripentry,tripentry.entryentity,provider,orderformid,ordernum");
            Set<String> allOrderNumSet = new HashSet<>();
            Set<String> serverSet = new HashSet<>();
            // Fills the same three collections that getEntryOrderInfo fills, but from the trip
            // entries of the travel reimbursement bill.
            TripReimWriteBackOrderUtil.getTripEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
            if (orderNumMap.size() < 1) {
                return ;
            }
            for (Map.Entry<String, Set<String>> entry : orderNumMap.entrySet()) {
                // Orders are matched by order number only, without the supplier filter that
                // queryOrderBill applies.
                DynamicObject[] dynamicObjects = listOrdersByOrderNum(entry.getValue(), entry.getKey());
                orderMap.put(entry.getKey(), Arrays.asList(dynamicObjects));
            }
            for (Map.Entry<String, List<DynamicObject>> entry: orderMap.entrySet()) {
                setReimburseStatus(reimburseStatus, entry.getValue());
            }
            // Checking bills are still filtered by supplier, and each checking form is saved with
            // its own call.
            Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
            for (Map.Entry<String, DynamicObject[]> entry : checkingBillMap.entrySet()) {
                Arrays.stream(entry.getValue())
                        .forEach(e -> e.set("reimbursestatus", reimburseStatus));
                SaveServiceHelper.save(entry.getValue());
            }
        } else if ("er_dailyreimbursebill".equals(entityId) || "er_publicreimbursebill".equals(entityId)) {
            List<DynamicObject> checkingBills = new ArrayList<>();
            List<DynamicObject> orderBills = new ArrayList<>();
            // Only vehicle checking bills that are direct source bills of this reimbursement, and
            // the vehicle orders carrying their numbers, are updated in this branch.
            findTravelOrdersByReimburseBill(entityId, billId, checkingBills, orderBills);
            setReimburseStatus(reimburseStatus, checkingBills);
            setReimburseStatus(reimburseStatus, orderBills);
        }
    }

    /**
     * 将结算单或订单的报销状态更新为reimburseStatus
     * @param reimburseStatus 报销状态
     * @param checkingBills 将要更新的单据
     */
    private static void setReimburseStatus(String reimburseStatus, List<DynamicObject> checkingBills) {
        // An empty list skips the save call.
        if (checkingBills.size() > 0) {
            checkingBills.forEach(e -> e.set("reimbursestatus", reimburseStatus));
            SaveServiceHelper.save(checkingBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 根据报销单的源单找到用车结算单和用车订单
     * @param entityId 报销单的标识
     * @param billId 报销单id
     */
    private static void findTravelOrdersByReimburseBill(String entityId, Long billId, List<DynamicObject> checkingBills, List<DynamicObject> orderBills) {
        // The source links map a form id to source bill ids; only the er_vehiclecheckingbill ids
        // are used. The order numbers of those checking bills are then looked up in
        // er_vehiclebill.
        Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills(entityId, new Long[]{billId});
        DynamicObject[] checkings = getVehicleCheckingBill(sourceBillIds);
        checkingBills.addAll(Arrays.asList(checkings));
        Set<String> orderNumsSet = new HashSet<>(checkings.length);
        for (int j = 0; j < checkings.length; j++) {
            orderNumsSet.add(checkings[j].getString("ordernum"));
        }
        orderBills.addAll(Arrays.asList(listOrdersByOrderNum(orderNumsSet, "er_vehiclebill")));
    }

    /**
     * 根据单号查找商旅订单
     * @param orderNumsSet 订单号集合
     * @param entityId 订单标识
     * @return 订单
     */
    private static DynamicObject[] listOrdersByOrderNum(Set<String> orderNumsSet, String entityId) {
        QFilter qFilter = new QFilter("ordernum", "in", orderNumsSet);
        DynamicObject[] orderBills = BusinessDataServiceHelper.load(entityId, "id,ordernum, reimbursestatus", new QFilter[]{qFilter});
        // Returns an empty array instead of null, so callers can wrap the result with
        // Arrays.asList directly.
        if (orderBills != null && orderBills.length > 0) {
            return orderBills;
        }
        return new DynamicObject[0];
    }

    /**
     * 获取源单中的用车结算单
     * @param sourceBillIds 源单id集合
     */
    private static DynamicObject[] getVehicleCheckingBill(Map<String, HashSet<Long>> sourceBillIds) {
        // Each missing-data case returns an empty array, which keeps
        // findTravelOrdersByReimburseBill free of null checks.
        if (null == sourceBillIds || sourceBillIds.isEmpty()) {
            return new DynamicObject[0];
        }
        HashSet<Long> vehiclecheckingbillIds = sourceBillIds.get("er_vehiclecheckingbill");
        if (null == vehiclecheckingbillIds || vehiclecheckingbillIds.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter[] qFilters = {new QFilter("id", "in", vehiclecheckingbillIds)};

        String selectField = "id,isapprove,billstatus,ordernum, reimbursestatus";
        DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_vehiclecheckingbill", selectField, qFilters);
        if (checkingBills != null && checkingBills.length > 0) {
            return checkingBills;
        }
        return new DynamicObject[0];
    }

    /**
     * Returns true only for the four validation operations: cancel pay, pay, cancel refund and
     * cancel renote validate. Any other operation gives false.
     */
    public static boolean onlyValidate(String operateName) {
        // 仅以下校验类操作返回true
        CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operateName);
        if (CasWriteBackOperateEnum.CANCELPAYVALIDATE != operateEnum &&
                CasWriteBackOperateEnum.PAYVALIDATE != operateEnum &&
                CasWriteBackOperateEnum.CANCELREFUNDVALIDATE!=operateEnum &&
                CasWriteBackOperateEnum.CANCELRENOTEVALIDATE != operateEnum) {
            return false;
        }
        return true;
    }
}

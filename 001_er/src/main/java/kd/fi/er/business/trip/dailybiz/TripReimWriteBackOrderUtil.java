/*
 * Writes the outcome of an operation on a travel reimbursement bill back to the travel order bills
 * and checking bills it references. Order numbers, order form ids and providers are first gathered
 * from the bill's trip entries. Matching order bills are then loaded per form, together with the
 * aggregate `er_allorderbill` rows and the five checking-bill forms. Reimbursement flags, status
 * codes and cost company and department ids are set on them, and they are saved form by form. A
 * second path, `reimburseStatus`, only rewrites the status code, and it also serves public and
 * daily reimbursement bills through their source tracking and order entries. Both paths read the
 * shared static set of checking-bill form ids.
 */
package kd.fi.er.business.trip.dailybiz;

import com.alibaba.fastjson.JSON;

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
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

import org.apache.commons.lang.StringUtils;

/**
 * <p>商旅集成,差旅报销单回写商旅订单和结算单逻辑</p>
 */
public class TripReimWriteBackOrderUtil {
    private static Log logger = LogFactory.getLog(TripReimWriteBackOrderUtil.class);

    /**
     * These five form ids are queried as checking bills. `setReverseValue` also checks a loaded
     * bill's entity name against this set to decide whether it is a checking bill or an order
     * bill.
     */
    private static Set<String> checkingBillFormIDs = new HashSet<String>() {
        {
            add("er_hotelcheckingbill");
            add("er_planecheckingbill");
            add("er_vehiclecheckingbill");
            add("er_traincheckingbill");
            add("er_mealcheckingbill");
        }
    };

    /**
     * 反写商旅订单和结算单
     *
     * @param billId      报销单id
     * @param isReimburse 是否确认了报销
     * @param isAudit     是否审核通过
     */
    public static void reverseOrderBill(Long billId, Boolean isReimburse, Boolean isAudit) {
        // Passes a null operation key. With null, order flags are written, `getReimburseStatus`
        // returns "B", and `updateOnlyReimburse` returns false, so settlement fields are written
        // too.
        reverseOrderBill(billId, isReimburse, isAudit, null);
    }

    /**
     * 反写商旅订单和结算单
     *
     * @param billId      报销单id
     * @param isReimburse 是否确认了报销
     * @param isAudit     是否审核通过
     */
    public static void reverseOrderBill(Long billId, Boolean isReimburse, Boolean isAudit, String operateKey) {
        logger.info(String.format("商旅集成,差旅报销单反写商旅订单和结算单start,差旅单据id:%s,是否确认报销:%s,是否审核通过:%s, 操作： %s", billId, isReimburse, isAudit, operateKey));
        // The selected fields include the trip entries' nested `entryentity` rows, which
        // `getTripEntryOrderInfo` walks. They also include the header cost fields and `billKind`,
        // which `getCostMap` reads.
        DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreimbursebill",
                "id,billno,company,costcompany,costdept,tripentry,tripentry.entrycostcompany,tripentry.entrycostdept," +
                        "tripentry.entryentity," +
                        "travelcostcompany,travelcostdept,provider," +
                        "orderformid,ordernum,billKind");

        // The three collections are filled together by `getTripEntryOrderInfo`: order form id to
        // its order numbers, the union of all order numbers, and all providers.
        Map<String, Set<String>> orderNumMap = new HashMap<>();
        Set<String> allOrderNumSet = new HashSet<>();
        Set<String> serverSet = new HashSet<>();
        getTripEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
        logger.info(String.format("%1$s差旅报销单订单：%2$s %3$s", reimburseBill.getString("billno"), JSON.toJSONString(orderNumMap), JSON.toJSONString(allOrderNumSet)));
        // A bill without any usable entry row causes no write-back at all.
        if (orderNumMap.size() < 1) {
            return;
        }

        //各类订单单据(公共订单、机票订单、汽车订单 其他自定义订单类型)
        Map<String, DynamicObject[]> billMap = new HashMap<>();
        // A null result means no order of any referenced form matched. Checking bills are then
        // left untouched as well.
        Map<String, DynamicObject[]> orderBillMap = queryOrderBill(orderNumMap, serverSet, allOrderNumSet);
        if (orderBillMap == null) {
            return;
        }
        billMap.putAll(orderBillMap);
        //各类结算单单据
        Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
        billMap.putAll(checkingBillMap);
        //反写
        String billno = reimburseBill.getString("billno");
        //成本参数map,key是服务商， value是代表是否反写成本
        Map<String, Boolean> costParamMap = getCostParamMap(serverSet);
        //设置值
        billMap.forEach((billFormId, billArray) -> {
            for (DynamicObject bill : billArray) {
                setReverseValue(bill, costParamMap, reimburseBill, isReimburse, isAudit, billno, operateKey);
            }
        });

        //保存
        billMap.forEach((billFormId, billArray) -> {
            SaveServiceHelper.save(billArray);
        });
        logger.info("商旅集成,差旅报销单反写商旅订单和结算单end");
    }

    /**
     * 反写商旅订单和结算单
     *
     * @param billIds     报销单id
     * @param isReimburse 是否确认了报销
     * @param isAudit     是否审核通过
     */
    public static void reverseOrderBill(List<Object> billIds, Boolean isReimburse, Boolean isAudit, String operateKey) {
        // The batch variant loads every bill whose id is in the list and handles each one
        // independently.
        logger.info(String.format("商旅集成,差旅报销单反写商旅订单和结算单start,差旅单据id:%s,是否确认报销:%s,是否审核通过:%s, 操作： %s", billIds, isReimburse, isAudit, operateKey));
        DynamicObject[] reimburseBills = BusinessDataServiceHelper.load("er_tripreimbursebill",
                "id,billno,company,costcompany,costdept,tripentry,tripentry.entrycostcompany,tripentry.entrycostdept," +
                        "tripentry.entryentity," +
                        "travelcostcompany,travelcostdept,provider," +
                        "orderformid,ordernum,billKind",
                new QFilter[]{new QFilter("id", "in", billIds)});

        //循环处理
        for (DynamicObject reimburseBill : reimburseBills) {
            Map<String, Set<String>> orderNumMap = new HashMap<>();
            Set<String> allOrderNumSet = new HashSet<>();
            Set<String> serverSet = new HashSet<>();
            getTripEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
            logger.info(String.format("%1$s差旅报销单订单：%2$s %3$s", reimburseBill.getString("billno"), JSON.toJSONString(orderNumMap), JSON.toJSONString(allOrderNumSet)));
            // `continue` instead of `return` means a bill without matches does not stop the
            // remaining bills.
            if (orderNumMap.size() < 1) {
                continue;
            }

            //各类订单单据(公共订单、机票订单、汽车订单 其他自定义订单类型)
            Map<String, DynamicObject[]> billMap = new HashMap<>();
            Map<String, DynamicObject[]> orderBillMap = queryOrderBill(orderNumMap, serverSet, allOrderNumSet);
            if (orderBillMap == null) {
                continue;
            }
            billMap.putAll(orderBillMap);
            //各类结算单单据
            Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
            billMap.putAll(checkingBillMap);
            //反写
            String billno = reimburseBill.getString("billno");
            //成本参数map,key是服务商， value是代表是否反写成本
            Map<String, Boolean> costParamMap = getCostParamMap(serverSet);
            //设置值
            billMap.forEach((billFormId, billArray) -> {
                for (DynamicObject bill : billArray) {
                    setReverseValue(bill, costParamMap, reimburseBill, isReimburse, isAudit, billno, operateKey);
                }
            });

            //保存
            billMap.forEach((billFormId, billArray) -> {
                // Each bill's targets are saved before the next reimbursement bill is processed.
                SaveServiceHelper.save(billArray);
            });
        }
        logger.info("商旅集成,差旅报销单反写商旅订单和结算单end");
    }

    /**
     * 获取报销单所有差旅信息订单信息
     *
     * @param reimburseBill
     * @param orderNumMap
     * @param allOrderNumSet
     * @param serverSet
     */
    static void getTripEntryOrderInfo(DynamicObject reimburseBill, Map<String, Set<String>> orderNumMap, Set<String> allOrderNumSet, Set<String> serverSet) {
        // Walks trip entry, then entry row. Each row contributes its provider, order form id and
        // order number. For example, rows (P1, er_planebill, A1), (P1, er_planebill, A2) and (P2,
        // er_hotelbill, H1) give {er_planebill:{A1,A2}, er_hotelbill:{H1}}, {A1,A2,H1} and
        // {P1,P2}. Providers are not paired with order numbers, so later queries match any
        // collected order number with any collected provider.
        DynamicObjectCollection tripEntrys = reimburseBill.getDynamicObjectCollection("tripentry");
        for (DynamicObject tripEntry : tripEntrys) {
            DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                String server = entry.getString("provider");
                String orderFormId = entry.getString("orderformid");
                String orderNum = entry.getString("ordernum");
                // Rows missing any of the three values are skipped. So are rows whose form id
                // contains a comma, which would name more than one form.
                if (StringUtils.isBlank(server) || StringUtils.isBlank(orderFormId) || StringUtils.isBlank(orderNum) || orderFormId.indexOf(",") != -1) {
                    continue;
                }
                Set<String> orderNumSet = orderNumMap.get(orderFormId);
                // A form id seen for the first time gets a new set in the map. Later rows add to
                // that same set.
                if (orderNumSet == null || orderNumSet.size() < 1) {
                    orderNumSet = new HashSet<>();
                    orderNumMap.put(orderFormId, orderNumSet);
                }
                orderNumSet.add(orderNum);
                allOrderNumSet.add(orderNum);
                serverSet.add(server);
            }
        }
    }

    /**
     * 查询指定订单单据信息
     *
     * @param orderNumMap
     * @param serverSet
     * @param allOrderNumSet
     * @return
     */
    private static Map<String, DynamicObject[]> queryOrderBill(Map<String, Set<String>> orderNumMap, Set<String> serverSet, Set<String> allOrderNumSet) {
        //订单字段
        String selectOrderFields = "id, server, ordernum, isconfirm, isreimburse, isapprove, company, expcommitcomnum, expcommitdepnum," +
                "reimbursenum, reimbursestatus,reimbillformid";
        //按订单类型加载各类商旅订单
        Map<String, DynamicObject[]> orderBillMap = new HashMap<>();
        orderNumMap.forEach((orderFormId, orderNumSet) -> {
            // Each form is queried with its own order numbers but with the provider set of the
            // whole bill.
            DynamicObject[] orders = BusinessDataServiceHelper.load(orderFormId, selectOrderFields,
                    new QFilter[]{new QFilter("ordernum", "in", orderNumSet).and(new QFilter("server", "in", serverSet))});
            // This `return` only leaves the lambda, so a form without matches is skipped and the
            // other forms are still queried.
            if (orders == null || orders.length < 1) {
                return;
            }
            orderBillMap.put(orderFormId, orders);
        });

        //没有查到任何订单则不处理
        if (orderBillMap.size() < 1) {
            return null;
        }

        //加载所有订单
        QFilter[] filters = new QFilter[]{new QFilter("ordernum", "in", allOrderNumSet).and(new QFilter("server", "in", serverSet))};
        // The aggregate order form is queried with every collected order number. It is reached
        // only when at least one per-form query matched.
        DynamicObject[] allOrders = BusinessDataServiceHelper.load("er_allorderbill", selectOrderFields, filters);
        if (allOrders != null && allOrders.length > 0) {
            orderBillMap.put("er_allorderbill", allOrders);
        }
        return orderBillMap;
    }

    /**
     * 查询当前所有的结算单各类单据
     *
     * @param serverSet
     * @param allOrderNumSet
     * @return
     */
    private static Map<String, DynamicObject[]> queryCheckingBill(Set<String> serverSet, Set<String> allOrderNumSet) {
        // One filter on order number and provider is built here and reused for each of the five
        // checking forms.
        String selectCheckingFields = "id, server, settlemain, settledept, reimbursestatus,ordernum,reimbillformid";
        QFilter[] filters = new QFilter[]{new QFilter("ordernum", "in", allOrderNumSet).and(new QFilter("server", "in", serverSet))};
        Map<String, DynamicObject[]> checkingBillMap = new HashMap<>();
        checkingBillFormIDs.forEach(checkingBillFormID -> {
            DynamicObject[] checkingBills = BusinessDataServiceHelper.load(checkingBillFormID, selectCheckingFields, filters);
            // Only forms with results are put in the map. The map can be empty, but the method
            // never returns null.
            if (checkingBills != null && checkingBills.length > 0) {
                checkingBillMap.put(checkingBillFormID, checkingBills);
            }
        });
        return checkingBillMap;
    }

    /**
     * 按服务商id获取服务商对应的成本参数map
     *
     * @param serverSet
     * @return
     */
    private static Map<String, Boolean> getCostParamMap(Set<String> serverSet) {
        // Every `Supplier` constant name starts as true. Rows returned for the providers then
        // override their own key, which is the row's `number`.
        Map<String, Boolean> costParamMap = new HashMap<>();
        //默认全部需要反写成本
        Arrays.stream(Supplier.values()).forEach(supplier -> costParamMap.put(supplier.name(), true));
        //查询服务商设置信息
        Map<Object, DynamicObject> setCostMap = TripCommonUtil.getTripServiceInfoDOMap(serverSet);
        setCostMap.forEach((id, dynamicObject) -> {
            String server = dynamicObject.getString("number");
            String param = dynamicObject.getString("setcostorg");
            // A blank or "0" `setcostorg` keeps cost write-back on; any other value, e.g. "1",
            // turns it off for that provider.
            boolean writeBackCost = param == null || StringUtils.isBlank(param) || "0".equalsIgnoreCase(param);
            costParamMap.put(server, writeBackCost);
        });
        return costParamMap;
    }

    /**
     * 给对应单据设值
     *
     * @param bill            单据
     * @param costParamMap    成本参数map
     * @param reimburseBill   报销单
     * @param isReimburse     是否确认报销
     * @param isAudit         是否审核通过
     * @param billno          报销单单号
     * @param operateKey      操作标识
     */
    private static void setReverseValue(DynamicObject bill, Map<String, Boolean> costParamMap, DynamicObject reimburseBill,
                                        boolean isReimburse, boolean isAudit, String billno, String operateKey) {
        // The form is taken from the loaded object's entity name, so the same method serves order
        // bills, aggregate orders and checking bills.
        String billFormId = bill.getDataEntityType().getName();
        String server = bill.getString("server");
        String ordernum = bill.getString("ordernum");
        logger.info("商旅集成,差旅报销单反写商旅订单和结算单订单号{}", ordernum);
        // The bill's provider is trimmed so that it matches the keys of `costParamMap`.
        if (StringUtils.isNotEmpty(server)) {
            server = server.trim();
        }
        // This must run before `isReverseCost` is read. In config mode 0, `getCostMap` sets this
        // provider's entry to false.
        Map<String, Long> costMap = getCostMap(reimburseBill, ordernum, costParamMap, server);
        Long costCompany = costMap.get("costCompany");
        Long costDept = costMap.get("costDept");
        boolean isReverseCost = costParamMap.get(server);

        String formId = reimburseBill.getDataEntityType().getName();
        //设值
        if (!checkingBillFormIDs.contains(billFormId)) {
            //订单单据
            if (!"save".equals(operateKey)) {
                bill.set("isreimburse", isReimburse);
                // When reimbursement is not confirmed, the link to the reimbursement bill is
                // cleared with empty strings instead of null.
                if (isReimburse) {
                    bill.set("reimbursenum", billno);
                    bill.set("reimbillformid", formId);
                } else {
                    bill.set("reimbursenum", "");
                    bill.set("reimbillformid", "");
                }
                bill.set("isconfirm", isReimburse);
                //审核
                bill.set("isapprove", isAudit);
            }

            // The ids come from `getCostMap`. In mode 2, when no entry row has this order number,
            // the value written is 0.
            if (isReverseCost) {
                bill.set("expcommitcomnum", costCompany);
                bill.set("expcommitdepnum", costDept);
            }

            // Only these five order forms get a status code here. The aggregate order bill and
            // other order forms keep theirs.
            if (Arrays.asList("er_planebill", "er_trainbill",
                            "er_vehiclebill", "er_hotelbill", "er_mealbill")
                    .contains(billFormId)) {
                bill.set("reimbursestatus", getReimburseStatus(operateKey));
            }
        }

        // For a checking bill, every update here, status and link included, depends on cost
        // write-back being on for its provider.
        if (checkingBillFormIDs.contains(billFormId) && isReverseCost) {
            //结算单单据
            if (!updateOnlyReimburse(operateKey)) {
                bill.set("settlemain", costCompany);
                bill.set("settledept", costDept);
            }

            bill.set("reimbursestatus", getReimburseStatus(operateKey));
            if (isReimburse) {
                bill.set("reimbillformid", formId);
            } else {
                bill.set("reimbillformid", "");
            }
        }
    }

    /**
     * 获取成本公司和成本部门
     *
     * @param reimburseBill
     * @param ordernum
     * @param costParamMap
     * @param server
     * @return
     */
    public static Map<String, Long> getCostMap(DynamicObject reimburseBill, String ordernum, Map<String, Boolean> costParamMap, String server) {
        /*
         * 商旅订单回写成本主体成本部门参数:
         * 0、不反写成本
         * 1、取报销单的成本公司和成本部门
         * 2、按订单所在行程带出
         */
        int orgwritebackorder = TripSyncConfigUtil.getIntValue("trip_org_writeback_order", 1);
        // The mode is read from the trip sync config key with a default of 1. Mode 0 disables cost
        // write-back, mode 1 takes the header cost fields, and mode 2 takes them from the trip
        // that holds the order. Any other value leaves both ids at 0.
        Long costCompany = 0L;
        Long costDept = 0L;
        Map<String, Long> costMap = new HashMap<>(2);
        String billKind = reimburseBill.getString("billKind");
        // 不反写成本
        if (0 == orgwritebackorder) {
            // This changes the caller's map, so the provider counts as "no cost write-back" for
            // the bill being set in `setReverseValue`.
            costParamMap.put(server, Boolean.FALSE);
        }
        // 取报销单的成本公司和成本部门
        if (1 == orgwritebackorder) {
            // Mode 1 uses the primary keys of the header cost company and department, cast to
            // Long, for every order alike.
            costCompany = (Long) reimburseBill.getDynamicObject("costcompany").getPkValue();
            costDept = (Long) reimburseBill.getDynamicObject("costdept").getPkValue();
        }
        // 按订单所在行程带出
        if (2 == orgwritebackorder) {
            // Mode 2 searches the entry rows for this order number. When `billKind` is "0`", it
            // uses the enclosing trip entry's cost fields; otherwise it uses the row's own
            // `travelcostcompany` and `travelcostdept`.
            DynamicObjectCollection tripentrys = reimburseBill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripentry : tripentrys) {
                DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryentity : entryentitys) {
                    if (ordernum.equals(entryentity.getString("ordernum"))) {
                        if (StringUtils.equals(billKind, "0")) {
                            costCompany = (Long) tripentry.getDynamicObject("entrycostcompany").getPkValue();
                            costDept = (Long) tripentry.getDynamicObject("entrycostdept").getPkValue();
                        } else {
                            costCompany = (Long) entryentity.getDynamicObject("travelcostcompany").getPkValue();
                            costDept = (Long) entryentity.getDynamicObject("travelcostdept").getPkValue();
                        }
                        // `break` only leaves the inner loop. If a later trip entry also holds
                        // this order number, its values replace the earlier ones.
                        break;
                    }
                }
            }
        }
        // Both keys are always present. They are 0 when the mode set nothing.
        costMap.put("costCompany", costCompany);
        costMap.put("costDept", costDept);
        return costMap;
    }

    /**
     * Maps the operation key to a status code. Null or empty gives "B"; delete, converttoh and
     * invalidbtn give "A"; converttoi and closebill give "C"; any other key, "save" included,
     * gives "B".
     */
    private static String getReimburseStatus(String operateKey) {
        String reimburseStatus = "B";
        if (StringUtils.isEmpty(operateKey)) {
            return reimburseStatus;
        }

        if (Arrays.asList("delete", "converttoh", "invalidbtn").contains(operateKey)) {
            reimburseStatus = "A";
        } else if (Arrays.asList("converttoi", "closebill").contains(operateKey)) {
            reimburseStatus = "C";
        }
        return reimburseStatus;
    }

    /**
     * Returns true only for these five keys. A null key gives false because the list holds no
     * null. "invalidbtn" is not in the list, so invalidation still writes settlement fields.
     */
    private static boolean updateOnlyReimburse(String operateKey) {
        if (Arrays.asList("delete", "converttoh", "save", "converttoi",
                "closebill").contains(operateKey)) {
            return true;
        }
        return false;
    }

    /**
     * 更新订单报销状态
     *
     * @param reimburseStatus
     * @param entityId
     * @param billId
     */
    public static void reimburseStatus(String entityId, Long billId, String reimburseStatus) {
        // Sets a given status code on referenced orders and checking bills without touching flags
        // or cost fields. Only the two trip reimbursement forms and public or daily reimbursement
        // bills are handled; any other entity id does nothing.
        logger.info(String.format("更新商旅订单报销状态： billid： %s, reimburseStatus: %s, 单据类型： %s", billId, reimburseStatus, entityId));
        Map<String, List<DynamicObject>> orderMap = new HashMap<>(8);
        Map<String, Set<String>> orderNumMap = new HashMap<>();
        if ("er_tripreimbursebill".equals(entityId) || "er_tripreimburse_cardgrid".equals(entityId)) {
            // Both trip reimbursement forms are read through the same `tripentry.entryentity`
            // structure as in `reverseOrderBill`.
            DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, entityId,
                    "id,billno,costcompany,costdept,tripentry,tripentry.entryentity,provider,orderformid,ordernum");
            Set<String> allOrderNumSet = new HashSet<>();
            Set<String> serverSet = new HashSet<>();
            getTripEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
            updateOrderandCheckingStatus(orderMap, orderNumMap, allOrderNumSet, serverSet, reimburseStatus);


        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            // 更新源单中的用车结算单及其用车订单
            List<DynamicObject> checkingBills = new ArrayList<>();
            List<DynamicObject> orderBills = new ArrayList<>();
            // Fills both lists with vehicle checking bills found through source tracking, and with
            // the vehicle orders sharing their order numbers.
            findTravelOrdersByReimburseBill(entityId, billId, checkingBills, orderBills);
            setReimburseStatus(reimburseStatus, checkingBills);
            setReimburseStatus(reimburseStatus, orderBills);


            // 更新订单分录关联的订单及结算单
            DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, entityId,
                    "id,billno,costcompany,costdept,orderentry,orderentry.ordernumber,orderformid,server");

            // The order entry rows are collected the same way as trip entry rows, except that form
            // ids containing a comma are not skipped.
            Set<String> allOrderNumSet = new HashSet<>();
            Set<String> serverSet = new HashSet<>();
            if (null != reimburseBill) {
                for (DynamicObject entry : reimburseBill.getDynamicObjectCollection("orderentry")) {
                    String server = entry.getString("server");
                    String orderFormId = entry.getString("orderformid");
                    String orderNum = entry.getString("ordernumber");
                    if (StringUtils.isBlank(server) || StringUtils.isBlank(orderFormId) || StringUtils.isBlank(orderNum)) {
                        continue;
                    }
                    Set<String> orderNumSet = orderNumMap.get(orderFormId);
                    if (orderNumSet == null || orderNumSet.size() < 1) {
                        orderNumSet = new HashSet<>();
                        orderNumMap.put(orderFormId, orderNumSet);
                    }
                    orderNumSet.add(orderNum);
                    allOrderNumSet.add(orderNum);
                    serverSet.add(server);
                }
            }
            // `orderMap` is filled inside this call and is not read again here.
            updateOrderandCheckingStatus(orderMap, orderNumMap, allOrderNumSet, serverSet, reimburseStatus);
        }

    }

    /**
     * 更新订单报销状态和报销结算单
     *
     * @param orderMap
     * @param orderNumMap
     * @param allOrderNumSet
     * @param serverSet
     * @param reimburseStatus
     */
    private static void updateOrderandCheckingStatus(Map<String, List<DynamicObject>> orderMap, Map<String, Set<String>> orderNumMap, Set<String> allOrderNumSet, Set<String> serverSet, String reimburseStatus) {
        // Without order rows, checking bills are not updated either.
        if (orderNumMap.size() < 1) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : orderNumMap.entrySet()) {
            // Orders are matched by order number only, unlike `queryOrderBill`, which also filters
            // by provider.
            DynamicObject[] dynamicObjects = listOrdersByOrderNum(entry.getValue(), entry.getKey());
            orderMap.put(entry.getKey(), Arrays.asList(dynamicObjects));
        }
        // Each form's orders are saved through a separate call.
        for (Map.Entry<String, List<DynamicObject>> entry : orderMap.entrySet()) {
            setReimburseStatus(reimburseStatus, entry.getValue());
        }

        //查询所有的结算单各类单据
        Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
        for (Map.Entry<String, DynamicObject[]> entry : checkingBillMap.entrySet()) {
            //设值并保存
            Arrays.stream(entry.getValue()).forEach(e -> e.set("reimbursestatus", reimburseStatus));
            SaveServiceHelper.save(entry.getValue());
        }
    }

    /**
     * 更新订单报销状态
     *
     * @param reimburseStatus
     * @param checkingBills
     */
    private static void setReimburseStatus(String reimburseStatus, List<DynamicObject> checkingBills) {
        // An empty list skips the save call.
        if (checkingBills.size() > 0) {
            checkingBills.forEach(e -> e.set("reimbursestatus", reimburseStatus));
            SaveServiceHelper.save(checkingBills.toArray(new DynamicObject[0]));
        }
    }

    private static void findTravelOrdersByReimburseBill(String entityId, Long billId, List<DynamicObject> checkingBills, List<DynamicObject> orderBills) {
        // The tracker result maps source form ids to source bill ids. Only the
        // `er_vehiclecheckingbill` entry is used.
        Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills(entityId, new Long[]{billId});

        // 获取源单中的用车结算单
        DynamicObject[] checkings = getVehicleCheckingBill(sourceBillIds);
        checkingBills.addAll(Arrays.asList(checkings));
        // Duplicate order numbers across checking bills collapse here, and the set is then used to
        // load `er_vehiclebill` orders.
        Set<String> orderNumsSet = new HashSet<>(checkings.length);
        for (int j = 0; j < checkings.length; j++) {
            orderNumsSet.add(checkings[j].getString("ordernum"));
        }
        //获取用车订单数据
        orderBills.addAll(Arrays.asList(listOrdersByOrderNum(orderNumsSet, "er_vehiclebill")));
    }

    /**
     * Loads only the fields needed to update the status code. An empty array stands in for no
     * result, so callers never get null.
     */
    private static DynamicObject[] listOrdersByOrderNum(Set<String> orderNumsSet, String entityId) {
        QFilter qFilter = new QFilter("ordernum", "in", orderNumsSet);
        DynamicObject[] orderBills = BusinessDataServiceHelper.load(entityId, "id,ordernum, reimbursestatus",
                new QFilter[]{qFilter});
        if (orderBills == null || orderBills.length <= 0) {
            return new DynamicObject[0];
        }
        return orderBills;
    }

    private static DynamicObject[] getVehicleCheckingBill(Map<String, HashSet<Long>> sourceBillIds) {
        // No source bills, or no vehicle checking bills among them, gives an empty array and so no
        // updates.
        if (null == sourceBillIds || sourceBillIds.isEmpty()) {
            return new DynamicObject[0];
        }
        HashSet<Long> vehiclecheckingbillIds = sourceBillIds.get("er_vehiclecheckingbill");
        if (null == vehiclecheckingbillIds || vehiclecheckingbillIds.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter[] qFilters = new QFilter[1];
        QFilter qFilterId = new QFilter("id", "in", vehiclecheckingbillIds);
        qFilters[0] = qFilterId;
        String selectField = "id,isapprove,billstatus,ordernum, reimbursestatus";
        DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_vehiclecheckingbill", selectField, qFilters);
        if (checkingBills == null || checkingBills.length <= 0) {
            return new DynamicObject[0];
        }
        return checkingBills;
    }

    /**
     * 判断回写操作是否只做校验
     */
    public static boolean onlyValidate(String operateName){
        // Looks up the operation name in `CasWriteBackOperateEnum`. It returns true only for the
        // six pay, refund and renote validate constants and their cancel forms; any other
        // operation returns false.
        CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operateName);
       if(CasWriteBackOperateEnum.CANCELPAYVALIDATE == operateEnum ||
            CasWriteBackOperateEnum.PAYVALIDATE == operateEnum ||
            CasWriteBackOperateEnum.CANCELREFUNDVALIDATE == operateEnum ||
            CasWriteBackOperateEnum.CANCELRENOTEVALIDATE == operateEnum ||
            CasWriteBackOperateEnum.RENOTEVALIDATE == operateEnum ||
            CasWriteBackOperateEnum.REFUNDVALIDATE == operateEnum){
            return true;
        }else {
            return false;
        }
    }
}

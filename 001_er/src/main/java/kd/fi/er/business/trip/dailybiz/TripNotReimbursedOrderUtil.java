/*
 * Finds the plane, train, hotel, car and meal orders that no reimbursement bill has claimed yet,
 * and judges whether each of them has already been used. The query entry points look up orders by
 * request bills, order numbers, order ids or users; each one builds QFilters and ends in
 * queryNotReimbursedOrders. That method gates each order category on a company parameter, loads
 * the matching orders with isreimburse 0 and passes them through genMonthOrder.
 * getNotUsedOrderWarningStr runs checkAvailableOrder over the result to build a warning. The
 * request-bill variant then refreshes orders in the background through updateOrderBillByReq, which
 * syncs orders from each enabled supplier service. getOrderExistReim separately reports when a
 * reimbursement bill's order numbers already appear on another bill.
 */
package kd.fi.er.business.trip.dailybiz;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.trip.ITripCheckOrderUserStatusService;

import org.apache.commons.lang3.StringUtils;

/**
 * 未被报销订单查询业务服务类
 */
public class TripNotReimbursedOrderUtil {
    private static final Log logger = LogFactory.getLog(TripNotReimbursedOrderUtil.class);

    /**
     * Maps an order form id to the businessType parameter that callCtripFunction passes to
     * updateOrderBill. Only four forms are present, so for any other form id, such as er_mealbill,
     * the lookup yields null.
     */
    static final Map<String, String> BUSSINESS_TYPE_MAP = Maps.newHashMapWithExpectedSize(4);

    static {
        BUSSINESS_TYPE_MAP.put("er_planebill", "PLANE");
        BUSSINESS_TYPE_MAP.put("er_hotelbill", "HOTEL");
        BUSSINESS_TYPE_MAP.put("er_trainbill", "TRAIN");
        BUSSINESS_TYPE_MAP.put("er_vehiclebill", "CAR");
    }

    /**
     * Status codes that checkAvailableOrder treats as used, one array per order type. The plane
     * check reads planeTicketstatus against the ticketstatus field, not the order status.
     */
    private static final String[] planeOrderStatus = {"40000", "50302", "50202", "55554", "55555", "30000"};
    private static final String[] hotelOrderStatus = {"7", "10", "14", "9999"};
    private static final String[] ehotelOrderStatus = {"5", "9999"};
    private static final String[] carOrderStatus = {"Successful", "Canceled", "Refunded", "PartialRefund", "9999"};
    private static final String[] trainOrderStatus = {"1", "2", "3", "9999"};
    private static final String[] mealOrderStatus = {"PAY", "9999"};
    private static final String[] planeTicketstatus = {"REFOUND", "USED", "CHANGED"};

    /**
     * 判断商旅订单是否已使用，可由扩展插件替换判断逻辑
     *
     * @param orderBill
     * @return
     */
    @SdkDeprecated
    public static boolean checkAvailableOrder(DynamicObject orderBill) {
        // Gives an extension plugin registered under this point the chance to replace the whole
        // check. When one runs, its answer is returned without running the built-in rules below.
        PluginProxy<ITripCheckOrderUserStatusService> tripCheckOrderUserStatusServicePluginProxy = PluginProxy.create(null, ITripCheckOrderUserStatusService.class, "FI_ER_TRIP_CHECKORDERUSERSTATUS", null);
        // A one-slot array lets the lambda store the plugin's answer. The slot stays null when no
        // plugin ran the replacement, which is how the code below tells the two cases apart.
        AtomicReference[] callreplace = {null};
        tripCheckOrderUserStatusServicePluginProxy.callReplace(statusService -> {
            callreplace[0] = new AtomicReference(statusService.checkOrderUserStatus(orderBill));
            return (Boolean) callreplace[0].get();
        });
        if (null != callreplace[0]) {
            return ((AtomicReference<Boolean>) callreplace[0]).get();
        }
        // The entity name picks which rule set below applies, so a form id with no matching branch
        // falls through to false.
        String orderFormId = orderBill.getDynamicObjectType().getName();
        String server = orderBill.getString("server");
        // The configured value picks between two rule sets. With 1, an order counts as used only
        // by its status. With any other value, a past takeoff, checkout, use, departure or meal
        // time also counts.
        int paramValue = TripSyncConfigUtil.getIntValue("order_status_control", 1, Arrays.asList(0, 1));
        if (paramValue == 1) {
            // In this mode, plane, hotel and car orders also need a total amount that differs from
            // ConvertUtil.getOrderAmountInit(). A hotel order with a listed status but a total
            // equal to that value therefore stays unused here unless the next branch matches.
            if (StringUtils.equals("er_planebill", orderFormId) && Arrays.asList(planeTicketstatus).contains(orderBill.getString("ticketstatus"))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            }
            if (StringUtils.equals("er_hotelbill", orderFormId) && Arrays.asList(hotelOrderStatus).contains(orderBill.getString("orderstatus"))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            }
            // Orders from the Supplier.CHAILVYIHAO server get their own hotel rule: one of the
            // ehotelOrderStatus codes plus a checkout date already in the past, with no amount
            // test.
            if (StringUtils.equals("er_hotelbill", orderFormId) && Arrays.asList(ehotelOrderStatus).contains(orderBill.getString("orderstatus"))
                    && server.equals(Supplier.CHAILVYIHAO.getValue()) && orderBill.getDate("checkoutdate").before(new Date())) {
                return true;
            }
            if (StringUtils.equals("er_vehiclebill", orderFormId) && Arrays.asList(carOrderStatus).contains(orderBill.getString("orderstatus"))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            }
            // Train orders need both a listed status and a departure time before now. A listed
            // status with a future or missing departure time leaves the order unused.
            if (StringUtils.equals("er_trainbill", orderFormId) && Arrays.asList(trainOrderStatus).contains(orderBill.getString("orderstatus"))
                    && orderBill.getDate("departtime") != null && orderBill.getDate("departtime").before(new Date())) {
                return true;
            }
            if (StringUtils.equals("er_mealbill", orderFormId) && Arrays.asList(mealOrderStatus).contains(orderBill.getString("orderstatus"))) {
                return true;
            }
        } else {
            // In this mode the status test and the time test are joined by OR. For example, a
            // plane order with an unlisted ticket status but a takeoff time yesterday counts as
            // used, provided its total differs from the initial amount.
            if (StringUtils.equals("er_planebill", orderFormId) && (Arrays.asList(planeTicketstatus).contains(orderBill.getString("ticketstatus"))
                    || (orderBill.getDate("takeofftime") != null && orderBill.getDate("takeofftime").before(new Date())))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            }
            if (StringUtils.equals("er_hotelbill", orderFormId) && (Arrays.asList(hotelOrderStatus).contains(orderBill.getString("orderstatus"))
                    || (orderBill.getDate("checkoutdate") != null && orderBill.getDate("checkoutdate").before(new Date())))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            }
            if (StringUtils.equals("er_hotelbill", orderFormId) && (Arrays.asList(ehotelOrderStatus).contains(orderBill.getString("orderstatus"))
                    || (orderBill.getDate("checkoutdate") != null && orderBill.getDate("checkoutdate").before(new Date())))
                    && server.equals(Supplier.CHAILVYIHAO.getValue())) {
                return true;
            }
            if (StringUtils.equals("er_vehiclebill", orderFormId) && (Arrays.asList(carOrderStatus).contains(orderBill.getString("orderstatus"))
                    || (orderBill.getDate("usetime") != null && orderBill.getDate("usetime").before(new Date())))
                    && orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0) {
                return true;
            }
            if (StringUtils.equals("er_trainbill", orderFormId) && (Arrays.asList(trainOrderStatus).contains(orderBill.getString("orderstatus"))
                    || (orderBill.getDate("departtime") != null && orderBill.getDate("departtime").before(new Date())))) {
                return true;
            }
            if (StringUtils.equals("er_mealbill", orderFormId) && (Arrays.asList(mealOrderStatus).contains(orderBill.getString("orderstatus"))
                    || (orderBill.getDate("mealtime") != null && orderBill.getDate("mealtime").before(new Date())))) {
                return true;
            }

        }
        // Reached when no branch matched, including any order form not named above, so such orders
        // always count as unused.
        return false;
    }

    /**
     * 通过出差申请单获取未使用商旅订单的提示信息
     *
     * @param reqBillList
     * @return
     */
    @SdkDeprecated
    public static String getNotUsedOrderWarningStrByReq(List<Object> reqBillList) {
        // An empty string means no warning, and it is returned for empty input, when the company
        // skips the check, or when no order is pending.
        String orderWarningStr = "";
        //查询所有该申请单下有关联的商旅订单的【未报销的订单】(订单未关联报销单)
        if (reqBillList == null || reqBillList.isEmpty()) {
            return orderWarningStr;
        }
        List<Long> reqBillIds = new ArrayList<>();
        List<String> reqBillNos = new ArrayList<>();
        // Starts from the current request's org. Each bill processed below overwrites it, so with
        // several bills the last bill's company decides which parameters apply.
        AtomicReference<Long> companyId = new AtomicReference<>(RequestContext.get().getOrgId());
        // Only the first element is inspected to decide how the whole list is read, so the list
        // must not mix DynamicObjects with ids.
        Object param = reqBillList.get(0);
        if (param instanceof DynamicObject) {
            reqBillList.stream().forEach(v -> {
                reqBillIds.add((Long) ((DynamicObject) v).getPkValue());
                reqBillNos.add(((DynamicObject) v).getString("billno"));
                companyId.set((Long) ((DynamicObject) v).getDynamicObject("company").getPkValue());
            });
        } else if (param instanceof Long || param instanceof String) {
            // 如果是Long或String类型，按id查询申请单，再提取数据
            DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill",
                    "id,billno,company,tripentry.id", new QFilter[]{new QFilter("id", "in", reqBillList)});
            reqBills.stream().forEach(v -> {
                reqBillIds.add(v.getLong("id"));
                reqBillNos.add(v.getString("billno"));
                companyId.set(ErCommonUtils.getPk(v.get("company")));
            });
        } else {
            // 如果参数类型不正确，返回异常提示
            logger.info("商旅集成,判断是否有未使用的商旅订单出错,实体的类型不正确:" + JSON.toJSONString(reqBillList));
            return ResManager.loadKDString("出差申请单数据异常，请联系管理员。", "TripNotReimbursedOrderUtil_0", "fi-er-business");
        }

        //商旅配置页面 差旅报销是否校验未使用的商旅订单
        if (SystemParamterUtil.getloancheckparam(companyId.get(), "reqbilltoreimbursecount") > 0) {
            return orderWarningStr;
        }

        List<DynamicObject> notReimbursedOrderList = queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos, companyId.get());
        if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
            return orderWarningStr;
        }
        orderWarningStr = getNotUsedOrderWarningStr(notReimbursedOrderList);
        // A refresh is started only when a warning is shown. It runs on an ER trip task thread
        // with the current request context, so the caller gets the warning at once while orders
        // update later.
        if (StringUtils.isNotEmpty(orderWarningStr)) {
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    // Duplicate bill numbers are removed so each request bill is synced once.
                    Set<String> billNos = Sets.newHashSet(reqBillNos);
                    updateOrderBillByReq(new ArrayList<>(billNos));
                }
            }, TaskType.ER_TRIP_TASK, RequestContext.get());
        }
        return orderWarningStr;
    }

    /**
     * Looks at the order numbers already on this reimbursement bill's trip entries, finds those
     * still not reimbursed for the bill's company, and returns the same warning text as the
     * request path. It does not start a background refresh.
     */
    public static String getNotUsedOrderWarningStrByOrderNum(DynamicObject reimbursebill) {
        String orderWarningStr = "";
        Set<String> ordernums = getExistOrderNums(new DynamicObject[]{reimbursebill});
        if (ordernums == null || ordernums.isEmpty()) {
            return orderWarningStr;
        }
        List<DynamicObject> notReimbursedOrderList = queryNotReimbursedOrdersByOrderNum(ordernums, ErCommonUtils.getPk(reimbursebill.get("company")));
        if (notReimbursedOrderList == null || notReimbursedOrderList.isEmpty()) {
            return orderWarningStr;
        }
        orderWarningStr = getNotUsedOrderWarningStr(notReimbursedOrderList);
        return orderWarningStr;
    }

    /**
     * Produces the warning as soon as one order fails checkAvailableOrder. The break keeps the
     * two-line message from repeating, so ten unused orders still give one message. An empty list
     * or all-used orders give an empty string.
     */
    private static String getNotUsedOrderWarningStr(List<DynamicObject> notReimbursedOrderList) {
        StringBuilder orderWarningStr = new StringBuilder();
        for (DynamicObject orderBill : notReimbursedOrderList) {
            orderBill.getString("server");
            if (!checkAvailableOrder(orderBill)) {
                orderWarningStr.append(ResManager.loadKDString("出差申请单存在未使用的商旅订单，不能进行报销；如实际已使用，状态更新会有延迟。", "TripNotReimbursedOrderUtil_1", "fi-er-business"));
                orderWarningStr.append("\n");
                orderWarningStr.append(ResManager.loadKDString("系统正在为您自动更新订单信息，请等待3-5秒后尝试重新报销；若仍报销失败，请等待1-2天后重试。", "TripNotReimbursedOrderUtil_2", "fi-er-business"));
                break;
            }

        }

        return orderWarningStr.toString();
    }

    /**
     * 通过申请单获取未被报销行程订单
     *
     * @param reqBillIds
     * @return
     */
    @SdkDeprecated
    public static List<DynamicObject> queryNotReimbursedOrdersByReq(List<Long> reqBillIds, List<String> reqBillNos, Long companyId) {
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (reqBillIds == null || reqBillIds.isEmpty()) {
            return notReimbursedOrderList;
        }
        //先获取关联的有效的所有报销单，获取已经生成的订单号
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", reqBillIds.toArray(new Long[reqBillIds.size()]));
        // 剔除状态为H的报销单
        QFilter reimburFilter = new QFilter("id", "in", targetBills.get("er_tripreimbursebill"))
                .and(new QFilter("billstatus", "!=", "H"));
        // Loads full bills because getExistOrderNums walks the nested tripentry.entryentity rows
        // to collect order numbers.
        DynamicObject[] reimburseObjects = BusinessDataServiceHelper.load(
                "er_tripreimbursebill",
                "id,tripentry,tripentry.entryentity,ordernum",
                new QFilter[]{
                        reimburFilter
                }
        );
        Set<String> existOrderNums = getExistOrderNums(reimburseObjects);
        //通过申请单直接找到未被报销的订单
        QFilter orderFilter = new QFilter("oabillnum", "in", reqBillNos);
        if (existOrderNums != null && !existOrderNums.isEmpty()) {
            // 排除已被报销单关联的订单
            orderFilter.and(new QFilter("ordernum", "not in", existOrderNums));
        }
        //飞机票未开票
        QFilter planeFilter = new QFilter("orderstatus", "!=", "30000").and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));
        planeFilter.and(orderFilter);
        // isTripReim is true, so each category is queried only when its company parameter is above
        // 0.
        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter,
                orderFilter, orderFilter, companyId, true);
    }

    /**
     * 通过日常申请单获取未被报销行程订单
     *
     * @param applyBillIds
     * @return
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByDailyApply(List<Long> applyBillIds, List<String> applyBillNos, Long companyId) {
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (applyBillIds == null || applyBillIds.isEmpty()) {
            return notReimbursedOrderList;
        }
        //先获取关联的有效的所有报销单，获取已经生成的订单号
        Set<String> existOrderNums = new HashSet<>();
        // Same flow as the trip request version, but the reimbursement bills are
        // er_publicreimbursebill and their order numbers sit in orderentry.ordernumber.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_dailyapplybill", applyBillIds.toArray(new Long[applyBillIds.size()]));
        // 剔除状态为H的报销单
        QFilter reimburFilter = new QFilter("id", "in", targetBills.get("er_publicreimbursebill"))
                .and(new QFilter("billstatus", "!=", "H"));
        DynamicObject[] publicReimburse = BusinessDataServiceHelper.load(
                "er_publicreimbursebill",
                "orderentry,orderentry.ordernumber",
                new QFilter[]{
                        reimburFilter
                }
        );
        // The two-argument overload fills and returns the set passed in, so existOrderNums stays
        // non-null and the check below needs no null test.
        existOrderNums = getExistOrderNums(publicReimburse, existOrderNums);
        //通过申请单直接找到未被报销的订单
        QFilter orderFilter = new QFilter("oabillnum", "in", applyBillNos);
        if (!existOrderNums.isEmpty()) {
            // 排除已被报销单关联的订单
            orderFilter.and(new QFilter("ordernum", "not in", existOrderNums));
        }
        //飞机票未开票
        QFilter planeFilter = QFilter.of("producttype !='2' or servicefeepaytype='1'");
        planeFilter.and(orderFilter);
        // isTripReim is false, so every category is queried whatever the company parameters say.
        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, false);
    }

    /**
     * 通过报销单上行程关联的订单，查询未被报销的订单数据存在
     *
     * @param ordernums
     * @return
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByOrderNum(Set<String> ordernums, Long companyId) {
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (ordernums == null || ordernums.isEmpty()) {
            return notReimbursedOrderList;
        }
        // Unlike the request-bill paths, nothing is excluded by existing reimbursements; only the
        // isreimburse flag added in queryNotReimbursedOrders keeps reimbursed orders out.
        QFilter orderFilter = new QFilter("ordernum", "in", ordernums);
        //飞机票未开票
        QFilter planeFilter = new QFilter("orderstatus", "!=", "30000").and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));
        planeFilter.and(orderFilter);
        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, true);
    }

    /**
     * 通过订单id，查询未被报销的订单数据存在
     *
     * @return
     */
    @SdkDeprecated
    public static List<DynamicObject> queryNotReimbursedOrdersByOrderId(Set<Long> orderIds, Long companyId, Boolean isTripReim) {
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        if (orderIds == null || orderIds.isEmpty()) {
            return notReimbursedOrderList;
        }
        // Matches orders by primary key; the same id set is applied to every order entity.
        QFilter orderFilter = new QFilter("id", "in", orderIds);
        //飞机票未开票
        QFilter planeFilter = new QFilter("orderstatus", "!=", "30000").and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));
        planeFilter.and(orderFilter);
        return queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, isTripReim);
    }

    /**
     * @param planeOrderFilter
     * @param hotelOrderFilter
     * @param trainOrderFilter
     * @param vehicleOrderFilter
     * @param mealOrderFilter
     * @param companyId
     * @param isTripReim
     * @return 返回未被报销的订单
     */
    public static List<DynamicObject> queryNotReimbursedOrders(QFilter planeOrderFilter, QFilter hotelOrderFilter, QFilter trainOrderFilter,
                                                               QFilter vehicleOrderFilter, QFilter mealOrderFilter, Long companyId,
                                                               Boolean isTripReim) {
        // Orders are appended in this order: trains, hotels, planes, cars, meals. Planes are
        // loaded first but added after hotels.
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        //飞机票--单据类型为其他的未关联的申请单订单
        //飞机票--单据类型+关联申请单，订单未被出差报销单关联
        if (SystemParamterUtil.getcheckparamDefaute(companyId, "ordertripreimburse") > 0 ||
                !isTripReim) {
            // Fetches ids first and then loads full objects, so genMonthOrder and
            // checkAvailableOrder can read fields such as producttype, orderstatus and
            // totalamount.
            List<Object> planeBillIds = QueryServiceHelper.queryPrimaryKeys(
                    "er_planebill",
                    new QFilter[]{
                            planeOrderFilter,
                            new QFilter("isreimburse", "=", "0")
                    },
                    null,
                    -1
            );
            DynamicObjectType planeType = EntityMetadataCache.getDataEntityType("er_planebill");
            DynamicObject[] planeBills = BusinessDataServiceHelper.load(planeBillIds.toArray(), planeType);

            //火车票--单据类型为其他的未关联的申请单订单
            //火车票--单据类型+关联申请单，订单未被出差报销单关联
            List<Object> trainBillIds = QueryServiceHelper.queryPrimaryKeys(
                    "er_trainbill",
                    new QFilter[]{
                            trainOrderFilter,
                            new QFilter("isreimburse", "=", "0")
                    },
                    null,
                    -1
            );
            DynamicObjectType trainType = EntityMetadataCache.getDataEntityType("er_trainbill");
            DynamicObject[] trainBills = BusinessDataServiceHelper.load(trainBillIds.toArray(), trainType);

            genMonthOrder(notReimbursedOrderList, trainBills);

            //酒店预订--单据类型为其他的未关联的申请单订单
            //酒店预订--单据类型+关联申请单，订单未被出差报销单关联
            List<Object> hotelBillIds = QueryServiceHelper.queryPrimaryKeys(
                    "er_hotelbill",
                    new QFilter[]{
                            hotelOrderFilter,
                            new QFilter("isreimburse", "=", "0")
                    },
                    null,
                    -1
            );
            //加载单据集
            DynamicObjectType hotelType = EntityMetadataCache.getDataEntityType("er_hotelbill");
            DynamicObject[] hotelBills = BusinessDataServiceHelper.load(hotelBillIds.toArray(), hotelType);

            genMonthOrder(notReimbursedOrderList, hotelBills);
            // Planes also go through genMonthOrder, since not every caller's filter limits
            // product type 2 at query level.
            genMonthOrder(notReimbursedOrderList, planeBills);
        }

        //用车
        if (SystemParamterUtil.getcheckparamDefaute(companyId, "carordertripreimburse") > 0 ||
                !isTripReim) {
            List<Object> carBillIds = QueryServiceHelper.queryPrimaryKeys(
                    "er_vehiclebill",
                    new QFilter[]{
                            vehicleOrderFilter,
                            new QFilter("isreimburse", "=", "0")
                    },
                    null,
                    -1
            );
            DynamicObjectType carType = EntityMetadataCache.getDataEntityType("er_vehiclebill");
            DynamicObject[] carBills = BusinessDataServiceHelper.load(carBillIds.toArray(), carType);
            genMonthOrder(notReimbursedOrderList, carBills);
        }

        //用餐,三餐场景才是差旅
        if (SystemParamterUtil.getcheckparamDefaute(companyId, "mealordertripreimburse") > 0 ||
                !isTripReim) {
            QFilter[] qfilters = new QFilter[]{
                    mealOrderFilter,
                    new QFilter("isreimburse", "=", "0")
            };

            // For trip reimbursement, only meal orders in dinner scene 3 are kept; other callers
            // get every meal order that matches the filter.
            if (isTripReim) {
                qfilters = new QFilter[]{
                        mealOrderFilter,
                        new QFilter("isreimburse", "=", "0"),
                        new QFilter("dinnerscene", "=", "3")
                };
            }

            List<Object> mealBillIds = QueryServiceHelper.queryPrimaryKeys(
                    "er_mealbill",
                    qfilters,
                    null,
                    -1
            );
            DynamicObjectType mealType = EntityMetadataCache.getDataEntityType("er_mealbill");
            DynamicObject[] mealBills = BusinessDataServiceHelper.load(mealBillIds.toArray(), mealType);
            genMonthOrder(notReimbursedOrderList, mealBills);
        }
        return notReimbursedOrderList;
    }

    /**
     * Adds each order except product type "2" orders whose service fee pay type is "2" or empty.
     * For example, "2"/"1" is kept, "2"/"2" and "2"/"" are dropped, and "1"/"" is kept.
     */
    private static void genMonthOrder(List<DynamicObject> notReimbursedOrderList, DynamicObject[] orderBills) {
        Arrays.stream(orderBills).forEach(bill -> {
            if ("2".equalsIgnoreCase(bill.getString("producttype")) && ("2".equalsIgnoreCase(bill.getString("servicefeepaytype")) || "".equalsIgnoreCase(bill.getString("servicefeepaytype")))) {
                return;
            }
            notReimbursedOrderList.add(bill);
        });
    }

    /**
     * Collects order numbers from every tripentry.entryentity row of the given reimbursement
     * bills. Empty numbers are skipped, and the set removes duplicates across bills. An empty
     * array gives an empty set.
     */
    public static Set<String> getExistOrderNums(DynamicObject[] reimburseObjects) {
        //报销单已被报销的订单
        Set<String> existOrderNums = new HashSet<>();
        if (reimburseObjects.length == 0) {
            return existOrderNums;
        }
        for (DynamicObject reimburseObject : reimburseObjects) {
            DynamicObjectCollection tripentry = reimburseObject.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripsection : tripentry) {
                DynamicObjectCollection entrys = tripsection.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryObject : entrys) {
                    String ordernum = entryObject.getString("ordernum");
                    if (StringUtils.isNotEmpty(ordernum)) {
                        existOrderNums.add(ordernum);
                    }
                }
            }
        }
        return existOrderNums;
    }

    /**
     * Reads orderentry.ordernumber rows instead of trip entries. Blank numbers, including
     * whitespace-only ones, are skipped. Results are added into the set passed in, which is also
     * the return value.
     */
    private static Set<String> getExistOrderNums(DynamicObject[] reimburseObjects, Set<String> existOrderNums) {
        //报销单已被报销的订单
        if (reimburseObjects == null || reimburseObjects.length <= 0) {
            return existOrderNums;
        }
        for (DynamicObject reimburseObject : reimburseObjects) {
            DynamicObjectCollection orderentry = reimburseObject.getDynamicObjectCollection("orderentry");
            for (DynamicObject dynamicObject : orderentry) {
                String ordernum = dynamicObject.getString("ordernumber");
                if (StringUtils.isNotBlank(ordernum)) {
                    existOrderNums.add(ordernum);
                }
            }
        }
        return existOrderNums;
    }

    /**
     * 查询未被报销的订单
     *
     * @param applier
     * @return
     */
    @Deprecated
    public static List<DynamicObject> queryNotReimbursedOrdersByUp(Long applier, Object[] tripUsers, Object[] existOrderNums, Object[] reqbillIds, Long companyId) {
        // 查询使用人是本人或出行人是本人，查询未被报销的订单
        return queryNotReimbursedOrdersByUp(applier, tripUsers, existOrderNums, reqbillIds, companyId, null);
    }

    /**
     * Passes a null creator to the full overload.
     */
    @Deprecated
    public static List<DynamicObject> queryNotReimbursedOrdersByUp(Long applier, Object[] tripUsers, Object[] existOrderNums, Object[] reqbillIds, Long companyId, String search) {
        // 查询使用人是本人或出行人是本人，查询未被报销的订单
        return queryNotReimbursedOrdersByUp(applier, tripUsers, existOrderNums, reqbillIds, companyId, search, null);
    }

    /**
     * 查询未被报销的订单
     *
     * @param applier
     * @param tripUsers      出行人
     * @param existOrderNums 已存在于明细商旅的订单号
     * @param reqbillIds     本次关联的申请单id
     * @return
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByUp(Long applier,
                                                                   Object[] tripUsers, Object[] existOrderNums, Object[] reqbillIds, Long companyId, String search, Long creator) {

        // 查询使用人是本人或出行人是本人，查询未被报销的订单
        QFilter planeQfilter = new QFilter("sourcebookedid", "=", applier).or(new QFilter("sourcebookedid", "=", creator));
        QFilter trainQfilter = new QFilter("sourcebookedid", "=", applier).or(new QFilter("sourcebookedid", "=", creator));
        QFilter mealOrderQFilter = new QFilter("isreimburse", "!=", "1");
        mealOrderQFilter.and(new QFilter("sourcebookedid", "=", applier)).or(new QFilter("sourcebookedid", "=", creator));

        // A null tripUsers is treated as no travellers.
        if (tripUsers == null) {
            tripUsers = new Object[0];
        }
        // 当前填单人,关联出行人,关联出差申请单出行人
        Set<Object> collect = Arrays.stream(tripUsers).collect(Collectors.toSet());
        // The creator and applier count as travellers only when a creator is given. For example,
        // tripUsers {5} with applier 7 and creator 9 becomes {5, 7, 9}.
        if (null != creator) {
            collect.add(creator);
            collect.add(applier);
        }
        tripUsers = collect.toArray();
        if (tripUsers != null && tripUsers.length > 0) {
            // Plane orders match travellers through sourcetravelerid, train orders through
            // passeger, and meal orders through sourcebookedid.
            QFilter sourcetravelerQfilter = new QFilter("sourcetravelerid", "in", tripUsers);
            QFilter passegerQfilter = new QFilter("passeger", "in", tripUsers);
            QFilter mealQfilter = new QFilter("sourcebookedid", "in", tripUsers);
            planeQfilter.or(sourcetravelerQfilter);
            trainQfilter.or(passegerQfilter);
            mealOrderQFilter.or(mealQfilter);
        }
        planeQfilter.and("isreimburse", "!=", "1");
        trainQfilter.and("isreimburse", "!=", "1");
        // Car orders are limited to vehicle type "1" and share the train filter's user conditions.
        QFilter vehicleQfilter = new QFilter("vehicletype", "=", "1");
        vehicleQfilter.and(trainQfilter);

        // Excludes orders already listed on the bill's detail entries, so the user is not offered
        // the same order twice.
        if (existOrderNums != null && existOrderNums.length > 0) {
            // 排除已存在于明细商旅的订单
            QFilter orderNums = new QFilter("ordernum", "not in", existOrderNums);
            planeQfilter.and(orderNums);
            trainQfilter.and(orderNums);
            mealOrderQFilter.and(orderNums);
        }
        if (reqbillIds != null && reqbillIds.length > 0) {
            // The given ids are looked up both as trip request bills and as daily apply bills.
            // Each kind that yields bill numbers adds its own oabillnum in-condition to the plane,
            // train and meal filters.
            DynamicObject[] reqObjects = QueryServiceHelper.query("er_tripreqbill", "billno", new QFilter[]{new QFilter("id", "in", reqbillIds)}).toArray(new DynamicObject[0]);
            DynamicObject[] applyObjects = QueryServiceHelper.query("er_dailyapplybill", "billno", new QFilter[]{new QFilter("id", "in", reqbillIds)}).toArray(new DynamicObject[0]);
            List<String> billnos = Arrays.stream(reqObjects).map(m -> m.getString("billno")).collect(Collectors.toList());
            if (billnos.size() > 0) {
                QFilter oabillNumQfliter = new QFilter("oabillnum", "in", billnos);
                trainQfilter.and(oabillNumQfliter);
                planeQfilter.and(oabillNumQfliter);
                mealOrderQFilter.and(oabillNumQfliter);

            }
            List<String> applybillnos = Arrays.stream(applyObjects).map(m -> m.getString("billno")).collect(Collectors.toList());
            if (applybillnos.size() > 0) {
                QFilter oabillNumQfliter = new QFilter("oabillnum", "in", applybillnos);
                trainQfilter.and(oabillNumQfliter);
                planeQfilter.and(oabillNumQfliter);
                mealOrderQFilter.and(oabillNumQfliter);
            }
        }
        // A search term matches anywhere in the order number or the linked request bill number.
        // For example, "123" matches ordernum "A1234".
        if (StringUtils.isNotEmpty(search)) {
            QFilter searchQfilter = new QFilter("ordernum", "like", "%" + search + "%");
            searchQfilter.or(new QFilter("oabillnum", "like", "%" + search + "%"));
            planeQfilter.and(searchQfilter);
            trainQfilter.and(searchQfilter);
            mealOrderQFilter.and(searchQfilter);
        }

        // Hotel orders reuse the plane filter, so they are matched on sourcebookedid,
        // sourcetravelerid and the same exclusions.
        return queryNotReimbursedOrders(planeQfilter, planeQfilter, trainQfilter, vehicleQfilter, mealOrderQFilter, companyId, true);
    }

    /**
     * 通过申请单 反写最新状态的行程订单
     */
    public static void updateOrderBillByReq(List<String> reqBillNums) {

        // A null or empty list returns at once without checking suppliers.
        if (CollectionUtils.isEmpty(reqBillNums)) {
            return;
        }
        //判断开启了携程或差旅壹号
        boolean travelNoOneIsEnable = QueryServiceHelper.exists("er_biz_info",
                new QFilter[]{new QFilter("number", "=", Supplier.CHAILVYIHAO.name()), new QFilter("enable", "=", "1")});
        boolean cTripIsEnable = QueryServiceHelper.exists("er_biz_info",
                new QFilter[]{new QFilter("number", "=", Supplier.XIECHENG.name()), new QFilter("enable", "=", "1")});
        if (!travelNoOneIsEnable && !cTripIsEnable) {
            return;
        }
        if (travelNoOneIsEnable) {
            callTravelNoOneFunction(reqBillNums);
        }
        if (cTripIsEnable) {
            callCtripFunction(reqBillNums);
        }
    }

    /**
     * First asks the supplier service to sync orders per request bill, then reads the synced
     * orders back and refreshes each one by order number.
     */
    public static void callCtripFunction(List<String> reqBillNums) {
        //根据申请单获取订单信息
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
        //获取第三方服务商名称
        String service = TripCommonUtil.getStandtripname().get(Supplier.XIECHENG.name());
        ITripService tripService = TripServiceFactory.getTripService(service);
        try {
            for (String reqBillNum : reqBillNums) {
                // paramMap is reused, so each loop pass overwrites reqnum before the call.
                paramMap.put("reqnum", reqBillNum);
                tripService.synOrderFromTrip(paramMap);
            }
            //获取订单信息
            DynamicObjectCollection orderBills = QueryServiceHelper.query("er_allorderbill", "ordernum,orderformid",
                    new QFilter[]{new QFilter("oabillnum", "in", reqBillNums), new QFilter("server", "=", Supplier.XIECHENG.name())});
            if (CollectionUtils.isNotEmpty(orderBills)) {
                // Groups orders by their form id so each group can be refreshed with the matching
                // business type from BUSSINESS_TYPE_MAP.
                Map<String, List<DynamicObject>> typeMap = orderBills.stream()
                        .filter(order -> StringUtils.isNotEmpty(order.getString("ordernum")))
                        .collect(Collectors.groupingBy(order -> order.getString("orderformid")));
                Set<Map.Entry<String, List<DynamicObject>>> entries = typeMap.entrySet();
                for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                    String orderForm = entry.getKey();
                    String businessType = BUSSINESS_TYPE_MAP.get(orderForm);
                    List<DynamicObject> tmpOrderBills = entry.getValue();
                    Set<String> orderNums = tmpOrderBills.stream()
                            .filter(orderBill -> StringUtils.isNotEmpty(orderBill.getString("ordernum")))
                            .map(orderBill -> orderBill.getString("ordernum"))
                            .collect(Collectors.toSet());
                    //  根据订单号查询最新订单信息
                    updateOrderBill(businessType, orderNums);
                }
            }
        } catch (Exception ex) {
            logger.error("携程根据申请单获取订单报错", ex);
        }
    }

    public static void callTravelNoOneFunction(List<String> reqBillNums) {
        // Bill numbers must be unique in this result and each bizdate non-null, since
        // Collectors.toMap throws on a duplicate key or a null value. That happens before the try
        // block, so such an error reaches the caller.
        DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill", "bizdate,billno",
                new QFilter[]{new QFilter("billno", "in", reqBillNums)});
        Map<String, Date> billNoAndDateMap = reqBills.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("billno"),
                        dynamicObject -> dynamicObject.getDate("bizdate")));
        if (billNoAndDateMap.isEmpty()) {
            return;
        }
        // The service name comes from the standard trip name mapping for Supplier.CHAILVYIHAO and
        // is resolved to the service that does the sync.
        String service = TripCommonUtil.getStandtripname().get(Supplier.CHAILVYIHAO.name());
        ITripService tripService = TripServiceFactory.getTripService(service);
        Set<Map.Entry<String, Date>> entries = billNoAndDateMap.entrySet();
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Map.Entry<String, Date> entry : entries) {
                String billNo = entry.getKey();
                Date date = entry.getValue();
                paramMap.put("reqnum", billNo);
                // The request bill's business date is sent formatted as yyyy-MM-dd HH:mm:ss along
                // with its number.
                paramMap.put("date", format.format(date));
                tripService.synOrderFromTrip(paramMap);
            }
        } catch (Exception ex) {
            logger.error("差旅壹号根据申请单获取订单报错", ex);
        }
    }

    /**
     * Queries the service named "CTripService" once per order number, reusing one parameter map. A
     * failure ends the loop with the exception, and callCtripFunction logs it.
     */
    public static void updateOrderBill(String businessType, Set<String> orderNums) throws Exception {
        Set<String> orderNumSet = TripCommonUtil.getOrderNums(orderNums);
        Map<String, String> newParams = Maps.newHashMapWithExpectedSize(2);
        newParams.put("businessType", businessType);
        Iterator<String> iterator = orderNumSet.iterator();
        ITripService cTripService = TripServiceFactory.getTripService("CTripService");
        int requestCount = 0;
        long startTime = System.currentTimeMillis();
        // 一小时内请求达到10000次时，等待到该小时结束后再继续
        while (iterator.hasNext()) {
            requestCount++;
            newParams.put("ordernum", iterator.next());
            cTripService.getOrderUpdateFromTripSettel(newParams);
            // Throttling example: if 10000 requests finish 20 minutes after start, the thread
            // sleeps the remaining 40 minutes plus one second, then the count and start time
            // reset. If the 10000th request comes after more than an hour, no sleep happens here.
            if (requestCount >= 10000 && System.currentTimeMillis() - startTime <= 3600000L) {
                long usedTime = System.currentTimeMillis() - startTime;
                long sleepTime = 3600000L - usedTime;
                Thread.sleep(sleepTime + 1000);
                requestCount = 0;
                startTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 校验明细了商旅的单据是否被其他单据已经引用
     *
     * @param dynamicObject
     * @return
     */
    public static String getOrderExistReim(DynamicObject dynamicObject) {
        // Returns null when no entry holds an order number or no other bill uses one; otherwise it
        // returns the message for the first clash found.
        String message = null;
        //获取所有的订单
        HashSet<String> ordernums = new HashSet<>();
        DynamicObjectCollection tripentries = dynamicObject.getDynamicObjectCollection("tripentry");
        for (DynamicObject tripentry : tripentries) {
            //行程信息
            DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryentity : entryentities) {
                String ordernum = (String) entryentity.get("ordernum");
                if (null != ordernum && !ordernum.trim().isEmpty()) {
                    ordernums.add(ordernum);
                }
            }
        }

        if (ordernums.isEmpty()) {
            return message;
        }
        // Bills in status H are ignored, so an order claimed only by such a bill does not block
        // this one.
        QFilter reimburFilter = new QFilter("tripentry.entryentity.ordernum", "in", ordernums)
                .and(new QFilter("billstatus", "!=", "H"));
        //查询已经被报销的订单
        DynamicObjectCollection isreimbOrders = QueryServiceHelper.query(
                "er_tripreimbursebill",
                "id,billno,tripentry.entryentity.ordernum",
                new QFilter[]{
                        reimburFilter
                }
        );
        if (null != isreimbOrders && !isreimbOrders.isEmpty()) {
            // The query gives one row per matching entry, so the same bill number can appear
            // several times; the set reduces them to one lookup per bill.
            Set<String> billNos = isreimbOrders.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("billno"))).map(obj -> obj.getString("billno")).collect(Collectors.toSet());
            DynamicObjectCollection existDataIds = QueryServiceHelper.query("er_tripreimbursebill", "id,billno", new QFilter[]{new QFilter("billno", "in", billNos)});
            // The merge function returns its first argument, the value already in the map, so the
            // first id seen for a bill number is kept.
            Map<String, Long> billNoAndIdMap = existDataIds.stream().collect(Collectors.toMap(obj -> obj.getString("billno"), obj -> obj.getLong("id"), (newData, oldData) -> newData));
            // Rows belonging to the bill being checked are skipped by comparing ids, so re-saving
            // a bill does not flag its own orders.
            Long currentId = ErCommonUtils.getPk(dynamicObject);
            int tripIndex = 0;
            for (DynamicObject tripentry : tripentries) {
                // Indices are 1-based and counted over all rows, including those without an order
                // number. An order on the third row of the second trip reports trip 2, row 3.
                tripIndex++;
                //行程信息
                DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");
                int entryIndex = 0;
                for (DynamicObject entryentity : entryentities) {
                    entryIndex++;
                    String ordernum = entryentity.getString("ordernum");
                    if (null != ordernum && !ordernum.trim().isEmpty()) {
                        for (DynamicObject isreimbOrder : isreimbOrders) {
                            String billno = isreimbOrder.getString("billno");
                            if (ordernum.equals(isreimbOrder.getString("tripentry.entryentity.ordernum"))
                                    && !Objects.equals(currentId, billNoAndIdMap.get(billno))) {
                                message = ResManager.loadKDString("第%s段行程，第%d行明细商旅订单已报销，请修改。", "TripReimburseSubmitValidator_23", "fi-er-opplugin", tripIndex, entryIndex);
                                return message;
                            }
                        }
                    }

                }
            }
        }
        return message;
    }
}

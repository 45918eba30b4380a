/*
 * Computes derived values for travel checking records during trip synchronization: whether a
 * record matches its order, deductibility, deduction rates in percent, fare, service-fee and
 * refund tax amounts, their total, and fields copied from the matched order. Each public computing
 * method reads a map holding the record under "dynamicObject", its key under "pkvalue", shared
 * lookups under "params" (orderMapping, allorderMapping, invoiceSetting) and an optional
 * "jsonvalue". Several missing prerequisites are reported by setting status "B" and a message on
 * the log parameter. Order matters: operationtype before rates, servicefee, totalamount and
 * servicefeepaytype before fare tax, and the three tax fields before the total.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripVerifyComparator;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripOrderUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Shared through getInstance and holds only static final fields, so every input arrives through
 * the map argument of each call.
 */
public class CheckingPlugin {

    private final static Log logger = LogFactory.getLog(CheckingPlugin.class);

    //退票可抵扣税率的本地缓存KEY
    public final static String CHECKINGPLUGIN_TAX_RE_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.CheckingPlugin.CHECKINGPLUGIN_TAX_RE_OBJECT_MAP";

    /**
     * Lazy holder: the nested class, and with it the instance, is initialized on the first
     * getInstance call, and JVM class initialization makes that creation happen once even under
     * concurrent calls.
     */
    private static class SingletonHolder {
        private static CheckingPlugin service = new CheckingPlugin();
    }

    public static CheckingPlugin getInstance() {
        return SingletonHolder.service;
    }

    /**
     * Each inner array is one property group handed to TripVerifyComparator, built from the order
     * number, total amount, server and operation type groups; getIsbalance treats a compare result
     * of zero between the checking record and its order as a match.
     */
    private static final String[][] compareProps = new String[][]{{"ordernum"}, {"totalamount"}, {"server"}, {"operationtype"}};
    private static final TripVerifyComparator verifyComparator = new TripVerifyComparator(compareProps);

    /***
     * 是否对账
     **/
    public Object getIsbalance(Map<String, Object> trip2Group, TripSyncLogParam param) {
        return getIsbalance(trip2Group);
    }

    /**
     * Returns "1" only when the checking record and the order found in orderMapping under pkvalue
     * compare equal; missing params, order or record, and records whose producttype and
     * servicefeepaytype are both "2", give "2".
     */
    private String getIsbalance(Map<String, Object> trip2Group) {
        String isBalance = "2";

        // params carries lookups prepared before field mapping runs; without orderMapping there is
        // nothing to compare against.
        Map<String, Object> trip2 = (Map<String, Object>) trip2Group.get("params");
        if (null == trip2 || null == trip2.get("orderMapping"))
            return isBalance;
        String pkvalue = (String) trip2Group.get("pkvalue");

        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) trip2.get("orderMapping");
        DynamicObject order = orderMapping.get(pkvalue);
        if (null == order)
            return isBalance;

        DynamicObject checkingDO = (DynamicObject) trip2Group.get("dynamicObject");
        if (null == checkingDO)
            return isBalance;

        // 服务费和类型不需要参与计算
        if ("2".equalsIgnoreCase(checkingDO.getString("producttype"))
                && "2".equalsIgnoreCase(checkingDO.getString("servicefeepaytype"))) {
            return isBalance;
        }

        int res = verifyComparator.compare(checkingDO, order);
        if (res != 0) {
            return isBalance;
        } else {
            return "1";
        }
    }

    // 按主键从params的allorderMapping中取对应订单的id
    public Object allOrderId (Map<String, Object> trip2Group, TripSyncLogParam param) {
        // Returns 0L instead of an id when allorderMapping is absent or has no entry for pkvalue;
        // only a missing pkvalue is reported as status B, because pkvalue has to be mapped before
        // this field.
        Map<String, Object> trip2 = (Map<String, Object>) trip2Group.get("params");
        if (null == trip2 || null == trip2.get("allorderMapping")) {
            return 0L;
        }
        if (null == trip2Group.get("pkvalue")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，主键为空或者未提前获取，请保证主键在字段映射优先执行。", "CheckingPlugin_01",
                    "fi-er-business", new Object[]{});
            param.setMessage(msg);
            return 0L;
        }
        String pkvalue = (String) trip2Group.get("pkvalue");
        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) trip2.get("allorderMapping");
        DynamicObject allorder = orderMapping.get(pkvalue);
        if (null == allorder)
            return 0L;
        return allorder.getLong("id");
    }

    /**
     * Boolean form of the balance check: true exactly when getIsbalance yields "1".
     */
    public Object getIsreconciliation(Map<String, Object> trip2Group, TripSyncLogParam param) {
        String isbalance = getIsbalance(trip2Group);
        return "1".equals(isbalance);
    }

    /****
     * 是否可抵扣
     */
    public Boolean getIsdeductible(Map<String, Object> trip2Group, TripSyncLogParam param) {
        // Starts false and becomes true once any setting for the operation type has isdeductible
        // equal to "true" in any case (Boolean.valueOf); later settings cannot turn it back, and
        // no settings or a missing operation type leave it false.
        Boolean isdeductible = Boolean.FALSE;
        List<Map<String, String>> invoiceSetByOperation = getInvoiceSetByOperation(trip2Group, param);
        if (invoiceSetByOperation != null) {
            Iterator<Map<String, String>> iterator = invoiceSetByOperation.iterator();
            while (iterator.hasNext()) {
                Map<String, String> serviceSet = iterator.next();
                if (!isdeductible) {
                    isdeductible = Boolean.valueOf(serviceSet.get("isdeductible")).booleanValue();
                    logger.info("商旅集成,根据订单类型获取开票设置信息,getInvoiceInfoByOperation isdeductible:" + isdeductible);
                }
            }
        }
        return isdeductible;
    }

    /**
     * 通用取“开票设置”的方法
     */
    private List<Map<String, String>> getInvoiceSetByOperation(Map<String, Object> trip2Group, TripSyncLogParam param) {
        // Returns the invoice settings whose operationtype equals the record's, or null when
        // settings, the record or a matching group are missing; callers treat null as no settings.
        // A missing operationtype also marks the log parameter with status B.
        Map<String, Object> trip2 = (Map<String, Object>) trip2Group.get("params");
        if (null == trip2 || null == trip2.get("invoiceSetting"))
            return null;

        List<Map<String, String>> invoiceSetting = (List<Map<String, String>>) trip2.get("invoiceSetting");
        if (null == invoiceSetting || null == trip2Group.get("dynamicObject"))
            return null;

        DynamicObject checkingDO = (DynamicObject) trip2Group.get("dynamicObject");
        if (null == checkingDO) {
            return null;
        }
        if (!checkingDO.containsProperty("operationtype")
                || null == checkingDO.getString("operationtype")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：业务类型为空或未提前获取，请检查“业务类型”字段映射，并确保在执行“可抵扣”前。", "CheckingPlugin_02",
                    "fi-er-business", new Object[]{});
            param.setMessage(msg);
            return null;
        }
        // The selected group keeps the settings of that type in their original list order, which
        // matters because getDeductrate keeps the last matching positive rate.
        Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
        return invoiceSetGroup.get(checkingDO.getString("operationtype"));
    }

    /**
     * Returns the fare deduction rate as a percentage, so a rate of 0.09 from the settings comes
     * back as 9.00. Plain zero is returned when the record or operationtype is missing, and train
     * records touching a special city also get zero.
     */
    public BigDecimal getOrderdeductrate(Map<String, Object> trip2Group, TripSyncLogParam param) {
        BigDecimal deductrate = BigDecimal.ZERO;

        if (null == trip2Group.get("dynamicObject"))
            return deductrate;

        DynamicObject dynamicObject = (DynamicObject) trip2Group.get("dynamicObject");
        if (null == dynamicObject) {
            return deductrate;
        }
        if (!dynamicObject.containsProperty("operationtype")
                || null == dynamicObject.getString("operationtype")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：业务类型为空或未提前获取，请检查“业务类型”字段映射，并确保在执行“可抵扣”前。", "CheckingPlugin_02",
                    "fi-er-business", new Object[]{});
            param.setMessage(msg);
            return deductrate;
        }

        // 默认按票款取税率
        Serviceitem deductType = null;
        // If any setting for this operation type has the itinerary service item, the itinerary
        // rate is used, otherwise the ticket rate; getDeductrate fetches the same settings again
        // itself.
        List<Map<String, String>> invoiceSetByOperation = getInvoiceSetByOperation(trip2Group, param);

        // 开票设置中含行程单时，按行程单取可抵扣税率
        if (invoiceSetByOperation != null) {
            Iterator<Map<String, String>> iterator = invoiceSetByOperation.iterator();
            while (iterator.hasNext()) {
                Map<String, String> serviceSet = iterator.next();
                Serviceitem serviceitem = Serviceitem.getItem(serviceSet.get("serviceitem"));
                if (null != serviceitem && Serviceitem.ITINERARY.getValue().equals(serviceitem.getValue())) {
                    deductType = Serviceitem.ITINERARY;
                    break;
                }
            }
        }
        if (null == deductType) {
            deductType = Serviceitem.TICKET;
        }
        deductrate = getDeductrate(trip2Group, param, deductType);

        // 如果是火车票特殊处理
        if (TripType.TRAIN.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
            // 出发或到达为特殊城市时直接取0
            BigDecimal calcTrainSpecialCityTax = calcTrainSpecialData(dynamicObject);
            if (calcTrainSpecialCityTax != null) {
                return calcTrainSpecialCityTax;
            }
        }
        // Multiplying by 100 keeps the scale of the stored rate, so 0.09 becomes 9.00, and the tax
        // methods divide by 100 at that same scale to get 0.09 back.
        return deductrate.multiply(new BigDecimal(100));
    }

    /**
     * 订单票价金额的可抵扣税额 = （结算金额 - 服务费 0|1） * 可抵扣税率 / (1+ 可抵扣税率)
     */
    public BigDecimal getOrderamounttax(Map<String, Object> trip2Group,
                                        TripSyncLogParam param) {
        BigDecimal orderamounttax = BigDecimal.ZERO;

        // divide with only a rounding mode keeps the dividend's scale, so 9.00 / 100 gives 0.09,
        // rounded up if digits would be lost.
        BigDecimal deductrate = getOrderdeductrate(trip2Group, param)
                .divide(new BigDecimal(100), RoundingMode.CEILING);

        // These checks run for every operation type, so servicefee, totalamount and
        // servicefeepaytype must be mapped even for flights and trains, whose branches below do
        // not read servicefee or totalamount.
        if (null == trip2Group.get("dynamicObject")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("“星瀚对接功能”实体为空，请联系管理员。", "CheckingPlugin_08",
                    "fi-er-business", new Object[]{});
            param.setMessage(msg);
            return orderamounttax;
        }
        DynamicObject dynamicObject = (DynamicObject) trip2Group.get("dynamicObject");
        if (!dynamicObject.containsProperty("servicefee")
                || null == dynamicObject.getString("servicefee")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：服务费为空或未提前获取，请检查“服务费”字段，并确保在“票价税额”之前执行。", "CheckingPlugin_03",
                    "fi-er-business", new Object[]{});
            param.setMessage(msg);
            return orderamounttax;
        }

        if (!dynamicObject.containsProperty("totalamount")
                || null == dynamicObject.getString("totalamount")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("结算金额为空或者未提前获取，请检查字段映射“结算金额”，确保在“票价税额”前执行。", "CheckingPlugin_04",
                    "fi-er-business", new Object[]{});
            param.setMessage(msg);
            return orderamounttax;
        }
        if (!dynamicObject.containsProperty("servicefeepaytype")
                || null == dynamicObject.get("servicefeepaytype")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：服务费类型为空或未提前获取，请检查“服务费类型”字段，并确保在“票价税额”之前执行。", "CheckingPlugin_05",
                    "fi-er-business", new Object[]{});
            param.setMessage(msg);
            return orderamounttax;
        }
        BigDecimal orderamount = BigDecimal.ZERO;
        // Flights return from inside this branch with their own sum, so the formula at the end
        // serves hotel, car, meal and train records; any other operation type keeps orderamount at
        // zero and yields 0.00.
        if (TripType._PLANE.getOperationtype().equals(dynamicObject.getString("operationtype"))
                || TripType.PLANE.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
            String pricebillingtype = dynamicObject.getString("pricebillingtype"); // 票据类型
            BigDecimal ticketAmount = BigDecimal.ZERO;
            BigDecimal ticketprice = dynamicObject.getBigDecimal("ticketprice"); // 票价
            BigDecimal fuelprice = dynamicObject.getBigDecimal("fuelprice"); //燃油费（附加费）
            BigDecimal endorsementamount = dynamicObject.getBigDecimal("endorsementamount"); // 改签费

            // With the config value 1, a blank or "9999" bill type is treated as an electronic
            // itinerary ("28"); with the default 0 such records take the paper branch.
            int defaultvalue_for_invoicetype = TripSyncConfigUtil.getIntValue("defaultvalue_for_invoicetype", 0);

            // 票据类型为空值或9999且配置开启时，按电子行程单(28)处理
            if (pricebillingtype == null || pricebillingtype.trim().isEmpty() || "9999".equals(pricebillingtype)) {
                if (defaultvalue_for_invoicetype == 1){
                    pricebillingtype = "28";
                }
            }

            BigDecimal tickettax = BigDecimal.ZERO;

            if (null != pricebillingtype && pricebillingtype.equals("28")) { //电子行程单
                // For electronic itineraries, fuel tax and ticket-plus-change-fee tax are rounded
                // separately and then added. Example at 0.09 with fare 1000, fuel 50 and no change
                // fee: 50*0.09/1.09 = 4.13 and 1000*0.09/1.09 = 82.57, total 86.70.
                BigDecimal fueltax = fuelprice.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2,
                        RoundingMode.HALF_UP);
                // 空退订单需要剔除同一父订单下改签单的改签费
                if ("T".equals(dynamicObject.getString("ordertype"))) {
                    // The query runs for each such refund record; change orders with a null
                    // endorsementamount are skipped, and an empty result leaves the record's own
                    // change fee as it is.
                    QFilter qFilter = new QFilter("parentordernum", "=", dynamicObject.getString("parentordernum"));
                    qFilter.and("ordertype", "=", "G");

                    DynamicObjectCollection gorder = QueryServiceHelper.query("er_planecheckingbill", "id,ordernum,endorsementamount",
                            new QFilter[]{qFilter});
                    if (!gorder.isEmpty()) {
                        endorsementamount = endorsementamount.subtract(gorder.stream().filter(v -> null != v.get("endorsementamount"))
                                .map(v -> v.getBigDecimal("endorsementamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                }
                ticketAmount = ticketprice.add(endorsementamount);
                tickettax = ticketAmount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2,
                        RoundingMode.HALF_UP);
                tickettax = fueltax.add(tickettax);
            } else { //纸质机票
                // 价格 = 票价 + 燃油费
                ticketAmount = ticketprice.add(fuelprice);
                // Paper tickets tax fare and fuel together and round once, so fare 1000 and fuel
                // 50 at 0.09 give 1050*0.09/1.09 = 86.70; the change fee is left out here.
                tickettax = ticketAmount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2,
                        RoundingMode.HALF_UP);
            }
            return tickettax;
        } else if (TripType._HOTEL.getOperationtype().equals(dynamicObject.getString("operationtype")) ||
                TripType.HOTEL.getOperationtype().equals(dynamicObject.getString("operationtype")) ||
                TripType.CAR.getOperationtype().equals(dynamicObject.getString("operationtype")) ||
                TripType.MEAL.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
            // Hotel, car and meal records tax the settlement amount, deducting the service fee
            // only when servicefeepaytype is "1" and taxing the whole total otherwise. Example:
            // total 530, fee 30, type "1", rate 0.06 gives 500*0.06/1.06 = 28.30.
            BigDecimal servicefee = null;
            // (结算金额 - 服务费 0|1) * 可抵扣税率 / (1+ 可抵扣税率)
            if ("1".equals(dynamicObject.getString("servicefeepaytype")))
                servicefee = dynamicObject.getBigDecimal("servicefee");
            else
                servicefee = BigDecimal.ZERO;
            orderamount = dynamicObject.getBigDecimal("totalamount").subtract(servicefee);
        }
        // Train records tax only ticketprice and ignore totalamount; the city check returns before
        // that.
        if (TripType.TRAIN.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
            // 出发或到达为特殊城市时直接取0
            BigDecimal calcTrainSpecialCityTax = calcTrainSpecialData(dynamicObject);
            if (calcTrainSpecialCityTax != null) {
                return calcTrainSpecialCityTax;
            }
            orderamount = dynamicObject.getBigDecimal("ticketprice"); // 铁路票据 票价金额
        }

        // Tax contained in a gross amount: amount*rate/(1+rate), kept to two decimals with
        // HALF_UP.
        orderamounttax = orderamount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2,
                RoundingMode.HALF_UP);

        return orderamounttax;
    }

    /**
     * 服务费可抵扣税率
     */
    public BigDecimal getServicedeductrate(Map<String, Object> trip2Group, TripSyncLogParam param) {
        // SERVICE rate as a percentage, e.g. 0.06 becomes 6.00; zero when no positive service rate
        // is configured for the operation type.
        return getDeductrate(trip2Group, param, Serviceitem.SERVICE).multiply(new BigDecimal(100));
    }


    /**
     * Finds the rate for one service item among the settings of the record's operation type. Hotel
     * fare rates may first be decided by the server's billing-and-tax mode; otherwise the last
     * setting with that service item and a positive deductrate wins, e.g. ticket settings 0.06
     * then 0.09 give 0.09, and none gives zero.
     */
    private BigDecimal getDeductrate(Map<String, Object> trip2Group, TripSyncLogParam param, Serviceitem serviceitem) {
        BigDecimal deductrate = BigDecimal.ZERO;
        List<Map<String, String>> invoiceSetByOperation = getInvoiceSetByOperation(trip2Group, param);
        DynamicObject order = (DynamicObject) trip2Group.get("dynamicObject");
        if (Serviceitem.TICKET == serviceitem
                && (TripType.HOTEL.getOperationtype().equals(order.getString("operationtype")))) {
            // 按服务商的开票计税方式区分处理
            String billingAndTax = ActionLocalCache.get().get("billingandtax_" + order.getString("server"), "billingandtax" + param.getTraceid(), () -> {
                // Runs only when ActionLocalCache yields no value for the keys built from the
                // server number and trace id; it reads billingandtax from the er_biz_info entry
                // whose number is the record's server.
                DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info",
                        new QFilter[]{new QFilter("number", "=", order.getString("server"))});
                return server.getString("billingandtax");
            });
            // In mode "1" the bill type decides: ordinary VAT ("1") and other ("9999") give zero;
            // special VAT ("2") takes the first ticket setting with invoicetype "1" or "6" and
            // returns its rate if positive, otherwise falls through to the general search, as
            // other bill types do.
            if ("1".equals(billingAndTax) && invoiceSetByOperation != null) {
                String pricebillingtype = order.getString("pricebillingtype");
                switch (pricebillingtype) {
                    case "1"://增值税普通发票
                    case "9999"://其它
                        return BigDecimal.ZERO;
                    case "2"://增值税专用发票
                        List<Map<String, String>> specialInvoiceList = invoiceSetByOperation.stream().filter(invoiceSet -> {
                            return StringUtils.equalsAny(invoiceSet.get("invoicetype"), new CharSequence[]{"1", "6"}) && Serviceitem.TICKET.equals(Serviceitem.getItem(invoiceSet.get("serviceitem")));
                        }).collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(specialInvoiceList)) {
                            return BigDecimal.ZERO;
                        }
                        Map<String, String> invoiceSet = specialInvoiceList.get(0);
                        deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                        if (BigDecimal.ZERO.compareTo(deductrate) < 0) {
                            return deductrate;
                        }
                        break;
                }
            }
        }

        // Each positive match overwrites the previous one rather than stopping, so list order
        // decides among several matches; a null service item never matches.
        if (invoiceSetByOperation != null) {
            Iterator<Map<String, String>> iterator = invoiceSetByOperation.iterator();
            while (iterator.hasNext()) {
                Map<String, String> serviceSet = iterator.next();
                Serviceitem serviceItem = Serviceitem.getItem(serviceSet.get("serviceitem"));
                BigDecimal rate = new BigDecimal(serviceSet.getOrDefault("deductrate", "0"));
                if (null != serviceitem && serviceitem.equals(serviceItem)
                        && BigDecimal.ZERO.compareTo(rate) < 0) {
                    deductrate = rate;
                }
            }
        }
        return deductrate;
    }

    /**
     * Refund deduction rate as a percentage, looked up through ActionLocalCache with a key built
     * from pkvalue plus trace id, not from jsonvalue.
     */
    public BigDecimal getRefunddeductrate(Map<String, Object> trip2Group, TripSyncLogParam param) {
        return ActionLocalCache.get().get(CHECKINGPLUGIN_TAX_RE_OBJECT_MAP,
                trip2Group.get("pkvalue") + param.getTraceid(), () -> {
                    DynamicObject order = (DynamicObject) trip2Group.get("dynamicObject");
                    // 如果是火车票特殊处理
                    if (TripType.TRAIN.getOperationtype().equals(order.getString("operationtype"))) {
                        // 出发或到达为特殊城市时直接取0
                        BigDecimal calcTrainSpecialCityTax = calcTrainSpecialData(order);
                        if (calcTrainSpecialCityTax != null) {
                            return calcTrainSpecialCityTax;
                        }
                    }
                    // A numeric jsonvalue is taken as the percentage itself; an absent, blank or
                    // non-numeric value falls back to the configured refund-ticket rate times 100.
                    if (null == trip2Group.get("jsonvalue")
                            || trip2Group.get("jsonvalue").toString().trim().isEmpty()
                            || !NumberUtils.isCreatable(trip2Group.get("jsonvalue").toString())) {
                        BigDecimal deductrate = getDeductrate(trip2Group, param, Serviceitem.TICKREFUND);
                        return deductrate.multiply(new BigDecimal(100));
                    }
                    return new BigDecimal(trip2Group.get("jsonvalue").toString());
                });
    }

    /**
     * Tax in the service fee at the SERVICE rate, counted only when servicefeepaytype is "1".
     * Example: fee 10.60 at 6.00 percent gives 10.60*0.06/1.06 = 0.60; other pay types give 0.00.
     */
    public BigDecimal getServiceamounttax(Map<String, Object> trip2Group,
                                          TripSyncLogParam param) {
        BigDecimal serviceamounttax = BigDecimal.ZERO;

        BigDecimal deductrate = getServicedeductrate(trip2Group, param)
                .divide(new BigDecimal(100), RoundingMode.CEILING);

        DynamicObject dynamicObject = (DynamicObject) trip2Group.get("dynamicObject");
        if (!dynamicObject.containsProperty("servicefee")
                || null == dynamicObject.getString("servicefee")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：服务费为空或未提前获取，请检查“服务费”字段，并确保在“票价税额”之前执行。", "CheckingPlugin_03",
                    "fi-er-business", new Object[]{});
            param.setMessage(msg);
            return serviceamounttax;
        }
        if (!dynamicObject.containsProperty("servicefeepaytype")
                || null == dynamicObject.get("servicefeepaytype")) {
            param.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：服务费类型为空或未提前获取，请检查“服务费类型”字段，并确保在“票价税额”之前执行。", "CheckingPlugin_05",
                    "fi-er-business", new Object[]{});
            param.setMessage(msg);
            return serviceamounttax;
        }
        BigDecimal servicefee = null;
        if ("1".equals(dynamicObject.getString("servicefeepaytype")))
            servicefee = dynamicObject.getBigDecimal("servicefee");
        else
            servicefee = BigDecimal.ZERO;

        serviceamounttax = servicefee.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2,
                RoundingMode.HALF_UP);
        return serviceamounttax;
    }

    /**
     * When jsonvalue is not a number, refundamount is taxed at getRefunddeductrate turned back
     * into a fraction, but only when servicefeepaytype is "1"; other pay types give 0.00. Example:
     * refund 106 at 6.00 percent gives 106*0.06/1.06 = 6.00.
     */
    public BigDecimal getRefundamounttax(Map<String, Object> trip2Group, TripSyncLogParam param) {
        // 计算式直接给出数值时，以其为退票税额
        if (null != trip2Group.get("jsonvalue")
                && !trip2Group.get("jsonvalue").toString().trim().isEmpty()
                && NumberUtils.isCreatable(trip2Group.get("jsonvalue").toString())) {
            return new BigDecimal(trip2Group.get("jsonvalue").toString());
        }
        BigDecimal refundamounttax = BigDecimal.ZERO;

        BigDecimal deductrate = getRefunddeductrate(trip2Group, param)
                .divide(new BigDecimal(100), RoundingMode.CEILING);

        DynamicObject dynamicObject = (DynamicObject) trip2Group.get("dynamicObject");
        if (dynamicObject.containsProperty("refundamount")
                && null != dynamicObject.getString("refundamount")) {
            if (dynamicObject.containsProperty("servicefeepaytype")
                    && null != dynamicObject.get("servicefeepaytype")) {
                if (TripType.TRAIN.getOperationtype().equals(dynamicObject.getString("operationtype"))) {
                    // 出发或到达为特殊城市时直接取0
                    BigDecimal calcTrainSpecialCityTax = calcTrainSpecialData(dynamicObject);
                    if (calcTrainSpecialCityTax != null) {
                        return calcTrainSpecialCityTax;
                    }
                }
                BigDecimal refundamount = null;
                if ("1".equals(dynamicObject.getString("servicefeepaytype"))) {
                    refundamount = dynamicObject.getBigDecimal("refundamount");
                } else {
                    refundamount = BigDecimal.ZERO;
                }
                refundamounttax = refundamount.multiply(deductrate)
                        .divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP);
            } else {
                // A missing pay type is reported and the method still returns zero through the
                // final return, as it does for a missing refundamount.
                param.setStatus("B");
                String msg = ResManager.loadKDString("字段映射：服务费类型为空或未提前获取，请检查“服务费类型”字段，并确保在“票价税额”之前执行。", "CheckingPlugin_05",
                        "fi-er-business", new Object[]{});
                param.setMessage(msg);
            }
        } else {
            param.setStatus("B");
            String msg = ResManager.loadKDString("字段映射：退票费为空或未提前获取，请检查“退票费”字段，并确保在“退票税额”之前执行。", "CheckingPlugin_13",
                    "fi-er-business", new Object[]{});
            param.setMessage(msg);
            return refundamounttax;
        }
        return refundamounttax;

    }

    /**
     * Sums serviceamounttax, orderamounttax and refundamounttax already written on the record,
     * counting each absent or null one as zero; nothing is recomputed, so those fields must be
     * mapped first. Example: 0.60 + 28.30 + 0 = 28.90.
     */
    public BigDecimal getTotaltax(Map<String, Object> trip2Group, TripSyncLogParam param) {
        BigDecimal totaltax = BigDecimal.ZERO;
        if (null == trip2Group.get("dynamicObject"))
            return totaltax;
        DynamicObject dynamicObject = (DynamicObject) trip2Group.get("dynamicObject");
        if (null == dynamicObject) {
            return totaltax;
        }
        BigDecimal serviceamounttax = BigDecimal.ZERO;
        BigDecimal orderamounttax = BigDecimal.ZERO;
        BigDecimal refundamounttax = BigDecimal.ZERO;
        if (dynamicObject.containsProperty("serviceamounttax")
                && null != dynamicObject.get("serviceamounttax")) {
            serviceamounttax = dynamicObject.getBigDecimal("serviceamounttax");
        }
        if (dynamicObject.containsProperty("orderamounttax")
                && null != dynamicObject.get("orderamounttax")) {
            orderamounttax = dynamicObject.getBigDecimal("orderamounttax");
        }
        if (dynamicObject.containsProperty("refundamounttax")
                && null != dynamicObject.get("refundamounttax")) {
            refundamounttax = dynamicObject.getBigDecimal("refundamounttax");
        }
        totaltax = serviceamounttax.add(orderamounttax).add(refundamounttax);
        return totaltax;
    }

    /***
     * 取订单上的项目
     **/
    public Object getProject(Map<String, Object> trip2Group, TripSyncLogParam param) {
        // Returns the primary key of std_project on the matched order via ErCommonUtils.getPk, or
        // 0L when the record, orderMapping or the order is missing.
        DynamicObject checkingDO = (DynamicObject) trip2Group.get("dynamicObject");
        if (null == checkingDO)
            return 0L;
        Map<String, Object> trip2 = (Map<String, Object>) trip2Group.get("params");
        if (null == trip2 || null == trip2.get("orderMapping"))
            return 0L;
        String pkvalue = (String) trip2Group.get("pkvalue");

        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) trip2.get("orderMapping");
        DynamicObject order = orderMapping.get(pkvalue);
        if (null == order)
            return 0L;
        return ErCommonUtils.getPk(order.get("std_project"));
    }

    /***
     * 下载路径
     **/
    public Object getDownloadlink(Map<String, Object> trip2Group, TripSyncLogParam param) {
        // Reads, as a string, the property named by billfield from the order found under pkvalue;
        // null when any step finds nothing.
        DynamicObject checkingDO = (DynamicObject) trip2Group.get("dynamicObject");
        if (null == checkingDO)
            return null;
        Map<String, Object> trip2 = (Map<String, Object>) trip2Group.get("params");
        if (null == trip2 || null == trip2.get("orderMapping"))
            return null;
        String pkvalue = (String) trip2Group.get("pkvalue");
        String billfield = (String) trip2Group.get("billfield");

        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) trip2.get("orderMapping");
        DynamicObject order = orderMapping.get(pkvalue);
        if (null == order)
            return null;
        return order.getString(billfield);
    }

    /***
     * 取订单上billfield对应字段的值
     **/
    public Object getBillValueByOrder(Map<String, Object> trip2Group, TripSyncLogParam param) {
        // Same lookup chain as getDownloadlink: order from orderMapping under pkvalue, then the
        // billfield property as a string, or null.
        DynamicObject checkingDO = (DynamicObject) trip2Group.get("dynamicObject");
        if (null == checkingDO)
            return null;
        Map<String, Object> trip2 = (Map<String, Object>) trip2Group.get("params");
        if (null == trip2 || null == trip2.get("orderMapping"))
            return null;
        String pkvalue = (String) trip2Group.get("pkvalue");
        String billfield = (String) trip2Group.get("billfield");

        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) trip2.get("orderMapping");
        DynamicObject order = orderMapping.get(pkvalue);
        if (null == order)
            return null;
        return order.getString(billfield);
    }

    /**
     * 是否有发票身份标识（流水号非空为1）
     */
    public Object getInvoiceidentityflag(Map<String, Object> trip2Group, TripSyncLogParam param) {
        // Returns Integer 0 or 1 rather than a Boolean; a whitespace-only serial number counts as
        // blank.
        DynamicObject checkingDO = (DynamicObject) trip2Group.get("dynamicObject");
        if (null == checkingDO) return 0;
        String serialno = checkingDO.getString("serialno");
        return serialno == null || serialno.trim().isEmpty() ? 0 : 1;
    }

    /**
     * 计算火车票香港/澳门/台湾的特殊逻辑
     */
    private static BigDecimal calcTrainSpecialData(DynamicObject checkingDO) {
        // Returns BigDecimal.ZERO when TripOrderUtil reports a special departure or arrival city
        // and null otherwise; callers treat null as no override and go on with normal rates. The
        // ActionLocalCache key is built from the current request's trace id, not from the record.
        return ActionLocalCache.get().get("calcTrainSpecialData", "calcTrainSpecialData" + RequestContext.get().getTraceId(), () -> {
            String departCity = checkingDO.getString("departcity"); // 出发城市
            String arriveCity = checkingDO.getString("arrivecity"); // 到达城市
            boolean containsCity = TripOrderUtil.judgeIsContainsSpecialCityName(departCity, arriveCity);
            if (containsCity) {
                return BigDecimal.ZERO;
            }
            return null;
        });
    }
}

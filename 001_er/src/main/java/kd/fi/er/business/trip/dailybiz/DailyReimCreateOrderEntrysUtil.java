/*
 * Builds order rows under a reimbursement expense entry from travel orders (plane, hotel, train,
 * vehicle, meal) and adds their totals to the expense entry and the bill. initOrderEntrys loops
 * over the orders and copies the shared fields. It fills the type-specific columns through
 * getTicketPrice, getRefundAmount, getPremium, getTraveMap and getCombofieldName. It then takes
 * the currency and exchange rate from the first order and adds the summed amount and tax onto the
 * existing amounts through getAmountAddNew. The other static helpers read the order rows back,
 * joining the order numbers linked to one expense entry id, or group orders by their entity type
 * name.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class DailyReimCreateOrderEntrysUtil {

    private static final Log logger = LogFactory.getLog(DailyReimCreateOrderEntrysUtil.class);
    /**
     * Expense-entry amount fields that initOrderEntrys resets to zero before adding order totals.
     * The reset is skipped when amount editing is on for the company or the entry is already
     * flagged isexistmonthly. Every field listed here is also incremented later in
     * initOrderEntrys, so the reset and the additions cover the same set.
     */
    private static final String[] setZeroField = {"tripbookamount", "tripbookcuramount", "expenseamount",
        "currexpenseamount", "expeapproveamount", "expeapprovecurramount", "taxamount", "approvetax", "orientryamount",
        "price", "deductibletax"};

    /**
     * 根据订单生成订单分录并累加费用分录金额，订单总价初始化(无总价，无服务费等)时，费用总额不增加
     * @param expenseEntry
     * @param orderEntries
     * @param tripOrders
     * @param pullTravelOrders
     * @param existMontrhEntryMap
     * @param applyBill
     * @param formId
     * @param orderExpenseDetailContext
     */
    @SdkDeprecated
    public static void initOrderEntrys(DynamicObject targetBill, DynamicObject expenseEntry,
        DynamicObjectCollection orderEntries, List<DynamicObject> tripOrders, boolean pullTravelOrders,
        Map<String, Object> existMontrhEntryMap, DynamicObject applyBill, String formId,
        OrderExpenseDetailContext orderExpenseDetailContext) {
        // With no orders the method returns before touching anything, so the expense entry and the
        // bill keep their amounts and no order rows are added.
        if (tripOrders == null || tripOrders.isEmpty()) {
            return;
        }
        // 生成一条报销单分录对应多条订单，取第一条订单的币别，作为报销单分录币别
        logger.info("商旅集成,botp配置插件中,获取关联订单信息 orderBill size : " + tripOrders.size());
        DynamicObject company = targetBill.getDynamicObject("company");
        // A bill without a company falls back to id 0, which is then passed to the exchange-rate
        // lookup and to the amount-edit parameter query.
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        if (tripOrders == null || tripOrders.size() < 1) {
            return;
        }
        List<DynamicObject> successInitOrderEntries = new ArrayList<>(tripOrders.size());
        BigDecimal totalTax = BigDecimal.ZERO;
        // The expense entry needs a real primary key before the loop, because each order row
        // stores it in ordexpenseentryid. A zero key is replaced with a generated one so the rows
        // are not linked to id 0.
        if (ErCommonUtils.getPk(expenseEntry.getPkValue()) == 0) {
            ORM.create().setPrimaryKey(expenseEntry);
        }
        for (DynamicObject orderBill : tripOrders) {
            String orderFormId = orderBill.getDynamicObjectType().getName();
            // addNew appends the row to orderEntries at once, so every order gets a row even when
            // later lookups return nothing.
            DynamicObject orderEntry = orderEntries.addNew();
            // 相同字段直接赋值
            for (String s : Arrays.asList("server", "operationtype", "oabillnum", "orderdate", "sourcebookedid",
                "parentordernum", "ordertype", "servicefee")) {
                orderEntry.set(s, orderBill.get(s));
            }
            // 订单总价初始化(无总价，无服务费等)时，费用总额不增加
            if (orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                orderEntry.set("ordertotalamount", BigDecimal.ZERO);
            } else {
                orderEntry.set("ordertotalamount", orderBill.getBigDecimal("totalamount"));
            }
            orderEntry.set("ordernumber", orderBill.getString("ordernum"));
            // 订单业务对象id
            orderEntry.set("orderformid", orderFormId);
            orderEntry.set("orderbookeddept", orderBill.getDynamicObject("bookeddept"));
            orderEntry.set("ordercurrency", orderBill.getDynamicObject("currency"));
            orderEntry.set("ordercompany", orderBill.getDynamicObject("company"));//申请公司
            // 费用承担部门、费用承担公司
            orderEntry.set("ordercostdept", orderBill.getDynamicObject("expcommitdepnum"));
            orderEntry.set("ordercostcompany", orderBill.getDynamicObject("expcommitcomnum"));
            String orderstatus = orderBill.getString("orderstatus");
            // Stores the display name of the order status combo item, not its raw value; an
            // unknown status yields an empty string.
            orderEntry.set("orderstatusstr", getCombofieldName(orderstatus, orderFormId, "orderstatus"));
            orderEntry.set("ticketprice", getTicketPrice(orderBill, orderFormId));
            orderEntry.set("refundamount", getRefundAmount(orderBill, orderFormId));
            orderEntry.set("assuranceamount", getPremium(orderBill, orderFormId));

            // The map always has all five keys. Keys that do not apply to the order type hold
            // empty strings or null dates.
            Map<String, Object> travelmap = getTraveMap(orderBill, orderFormId);
            orderEntry.set("travelername", travelmap.get("travelerName"));
            orderEntry.set("fromplace", travelmap.get("from"));
            orderEntry.set("toplace", travelmap.get("to"));
            orderEntry.set("begintime", travelmap.get("beginTime"));
            orderEntry.set("endtime", travelmap.get("endTime"));
            // Links the order row to its expense entry. getOrderNumStr, getAllOrderNumStr and
            // getRelationOrderMap select rows by this id.
            orderEntry.set("ordexpenseentryid", ErCommonUtils.getPk(expenseEntry.getPkValue()));

            // These plane-only columns are read from the order as strings.
            if ("er_planebill".equals(orderFormId)) {
                orderEntry.set("ticketstatus", orderBill.getString("ticketstatus"));
                orderEntry.set("airportprice", orderBill.getString("airportprice"));
                orderEntry.set("fuelprice", orderBill.getString("fuelprice"));
                orderEntry.set("endorsementamount", orderBill.getString("endorsementamount"));
            }

            Map<String, Object> invoiceSetMap = null;
            String server = orderBill.getString("server");
            // Deductible tax is looked up only for the five known order types. For any other type
            // invoiceSetMap stays null and the order adds no tax.
            if (StringUtils.equals("er_planebill", orderFormId) || StringUtils.equals("er_hotelbill", orderFormId)
                || StringUtils.equals("er_vehiclebill", orderFormId) || StringUtils.equals("er_trainbill", orderFormId)
                || StringUtils.equals("er_mealbill", orderFormId)) {
                // 按订单获取发票抵扣税信息
                invoiceSetMap = TripReimCreateOrderEntrysUtil.getInvoiceInfoByOperation(orderBill, server, null,
                    targetBill);
            }

            if (invoiceSetMap != null) {
                // totalTax is cast without a default, so the invoice map must carry a BigDecimal
                // under that key. The other tax keys default to zero when absent.
                BigDecimal ordertotalTax = (BigDecimal)invoiceSetMap.get("totalTax");
                totalTax = totalTax.add(ordertotalTax);
                orderEntry.set("orderdeductibletax", ordertotalTax);
                orderEntry.set("ticketpricedeductibletax", invoiceSetMap.getOrDefault("orderamounttax", BigDecimal.ZERO));
                orderEntry.set("servicefeedeductibletax",
                    invoiceSetMap.getOrDefault("serviceamounttax", BigDecimal.ZERO));
                // Refund tax is copied only for plane and train orders.
                if (StringUtils.equals("er_planebill", orderFormId) || StringUtils.equals("er_trainbill", orderFormId)) {
                    orderEntry.set("refundamounttax", invoiceSetMap.getOrDefault("refundamounttax", BigDecimal.ZERO));
                }
            }
            successInitOrderEntries.add(orderEntry);
        }
        // 初始化币别
        DynamicObject entrycurrency = tripOrders.get(0).getDynamicObject("currency");
        if (entrycurrency != null) {
            expenseEntry.set("entrycurrency", entrycurrency);
            Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
                expenseEntry.getDynamicObject("entrycostcompany"), ErCommonUtils.getPk(entrycurrency), ErCommonUtils.getPk(targetBill.getDynamicObject("currency")), expenseEntry, targetBill.get("bizdate"), 0);
            // Missing values fall back to quote type "0" and exchange rate 1.
            String quoteType = ObjectUtils.defaultIfNull((String)exchangeMap.get("quoteType"), "0");
            BigDecimal exchangeRate =
                ObjectUtils.defaultIfNull((BigDecimal)exchangeMap.get("exchangeRate"), BigDecimal.ONE);
            expenseEntry.set("exchangerate", exchangeRate);
            expenseEntry.set("expquotetype", quoteType);
        }

        boolean expenseAmountEdit = SystemParamterUtil.getExpenseAmountEdit(companyId);
        // 将当前费用分录金额置为0
        if (!expenseAmountEdit && !expenseEntry.getBoolean("isexistmonthly")) {
            for (String field : setZeroField) {
                expenseEntry.set(field, BigDecimal.ZERO);
            }
        }

        // Sums ordertotalamount over the rows created in this call, skipping nulls and the
        // placeholder amount. Example: totals of 300, 200 and the placeholder give 500.
        BigDecimal totalamount = successInitOrderEntries.stream().filter(
                m -> m.getBigDecimal("ordertotalamount") != null && ConvertUtil.getOrderAmountInit().compareTo(m.getBigDecimal("ordertotalamount")) != 0)
            .map(v -> v.getBigDecimal("ordertotalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 分录币别
        DynamicObject entryCurrency = expenseEntry.getDynamicObject("entrycurrency");
        BigDecimal exchangeRate = expenseEntry.getBigDecimal("exchangerate");
        String quoteType = expenseEntry.getString("expquotetype");
        // Uses precision 4 when the entry has no currency. curPrecision starts from that value and
        // is replaced by the bill currency's precision when the bill has a currency.
        int precision = entryCurrency == null ? 4 : entryCurrency.getInt("amtprecision");
        int curPrecision = precision;
        // 本币精度
        DynamicObject currency = targetBill.getDynamicObject("currency");
        if (currency != null) {
            curPrecision = AmountUtils.getCurrencyPrecision(currency.getPkValue());
        }
        // Converts the summed order amount into the bill currency using the entry's rate and quote
        // type, rounded to curPrecision.
        BigDecimal totalcurAmount = AmountUtils.getCurrencyAmount(totalamount, exchangeRate, curPrecision, quoteType);
        // Each amount is added to the field's current value through getAmountAddNew. The new
        // totals therefore sit on top of whatever the reset step left, either zero or the earlier
        // amounts.
        expenseEntry.set("tripbookamount", getAmountAddNew(expenseEntry, "tripbookamount", totalamount));
        expenseEntry.set("tripbookcuramount", getAmountAddNew(expenseEntry, "tripbookcuramount", totalcurAmount));
        // 申请金额
        expenseEntry.set("expenseamount", getAmountAddNew(expenseEntry, "expenseamount", totalamount));
        expenseEntry.set("currexpenseamount", getAmountAddNew(expenseEntry, "currexpenseamount", totalcurAmount));
        // 审批金额
        expenseEntry.set("expeapproveamount", getAmountAddNew(expenseEntry, "expeapproveamount", totalamount));
        expenseEntry.set("expeapprovecurramount",
            getAmountAddNew(expenseEntry, "expeapprovecurramount", totalcurAmount));

        expenseEntry.set("taxamount", getAmountAddNew(expenseEntry, "taxamount", totalTax));
        expenseEntry.set("approvetax", getAmountAddNew(expenseEntry, "approvetax", totalTax));
        // The tax-exclusive amount is the total minus tax. Example: a total of 500 with tax of 30
        // adds 470 to both orientryamount and price.
        expenseEntry.set("orientryamount",
            getAmountAddNew(expenseEntry, "orientryamount", totalamount.subtract(totalTax)));
        expenseEntry.set("price", getAmountAddNew(expenseEntry, "price", totalamount.subtract(totalTax)));
        expenseEntry.set("deductibletax", getAmountAddNew(expenseEntry, "deductibletax", totalTax));
        // Setting this flag makes later calls skip the zeroing step and keep adding.
        expenseEntry.set("isexistmonthly", true);
        // 费用分录来源
        expenseEntry.set("itemfrom", "3");
        // The check uses the accumulated taxamount on the entry, so tax from earlier calls can
        // also set the special-invoice and offset flags.
        if (expenseEntry.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0) {
            expenseEntry.set("is_special_invoice", true);
            //勾选可抵扣、抵扣进项税
            expenseEntry.set("offset", true);
        }
        // The bill-level monthly settlement amount grows by this call's local-currency total.
        targetBill.set("monthsettleamount", getAmountAddNew(targetBill, "monthsettleamount", totalcurAmount));
    }

    /**
     * 获取订单出行信息：出发地、目的地、出行人、起止时间
     * @param orderBill
     * @param orderFormId
     * @return
     */
    private static Map<String, Object> getTraveMap(DynamicObject orderBill, String orderFormId) {
        // Hotel and meal orders set no departure place. Vehicle orders set no end time, and meal
        // orders carry only an end time, taken from mealtime. An unknown form id returns empty
        // strings and null dates.
        Map<String, Object> map = new HashMap<>();
        String from = "";
        String to = "";
        String travelerName = "";
        Date beginTime = null;
        Date endTime = null;
        switch (orderFormId) {
            case "er_planebill":
                from = orderBill.getString("fromcityname");
                to = orderBill.getString("tocityname");
                travelerName = orderBill.getString("travelername");
                beginTime = orderBill.getDate("takeofftime");
                endTime = orderBill.getDate("landingtime");
                break;
            case "er_hotelbill":
                to = orderBill.getString("cityname");
                travelerName = orderBill.getString("travelername");
                beginTime = orderBill.getDate("checkindate");
                endTime = orderBill.getDate("checkoutdate");
                break;
            case "er_trainbill":
                from = orderBill.getString("departcity");
                to = orderBill.getString("arrivecity");
                beginTime = orderBill.getDate("departtime");
                endTime = orderBill.getDate("arrivetime");
                travelerName = orderBill.getString("passegername");
                break;
            case "er_vehiclebill":
                from = orderBill.getString("departaddress");
                to = orderBill.getString("arriveaddress");
                beginTime = orderBill.getDate("usetime");
                travelerName = orderBill.getString("passegername");
                break;
            case "er_mealbill":
                to = orderBill.getString("mealcityname");
                travelerName = orderBill.getString("bookedname");
                endTime = orderBill.getDate("mealtime");
                break;
            default:
                break;
        }
        map.put("from", from);
        map.put("to", to);
        map.put("travelerName", travelerName);
        map.put("beginTime", beginTime);
        map.put("endTime", endTime);
        return map;
    }

    /**
     * 获取分录保险费
     * @param orderBill
     * @param orderFormId
     * @return
     */
    public static BigDecimal getPremium(DynamicObject orderBill, String orderFormId) {
        // Only plane and train orders have a premium; train orders read it from dealamount. Every
        // other type returns zero.
        BigDecimal premium = BigDecimal.ZERO;
        switch (orderFormId) {
            case "er_planebill":
                premium = orderBill.getBigDecimal("assuranceamount");
                break;
            case "er_trainbill":
                premium = orderBill.getBigDecimal("dealamount");
                break;
            default:
                break;
        }
        return premium;
    }

    /**
     * 获取分录退票/改签费
     * @param orderBill
     * @param orderFormId
     * @return
     */
    public static BigDecimal getRefundAmount(DynamicObject orderBill, String orderFormId) {
        // Hotel orders use the cancellation fee field unbookfee; plane and train orders use
        // refundamount; other types return zero.
        BigDecimal refundamount = BigDecimal.ZERO;
        switch (orderFormId) {
            case "er_hotelbill":
                refundamount = orderBill.getBigDecimal("unbookfee");
                break;
            case "er_trainbill":
            case "er_planebill":
                refundamount = orderBill.getBigDecimal("refundamount");
                break;
            default:
                break;
        }
        return refundamount;
    }

    /**
     * 获取订单票价
     * @param orderBill
     * @param orderFormId
     * @return
     */
    public static BigDecimal getTicketPrice(DynamicObject orderBill, String orderFormId) {
        BigDecimal ticketprice = BigDecimal.ZERO;
        switch (orderFormId) {
            case "er_hotelbill":
                ticketprice = orderBill.getBigDecimal("roomamount");
                break;
            case "er_mealbill":
                // 不含服务费
                ticketprice = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
                break;
            case "er_vehiclebill":
                ticketprice = orderBill.getBigDecimal("dealamount");
                break;
            case "er_trainbill":
            case "er_planebill":
                ticketprice = orderBill.getBigDecimal("ticketprice");
                break;
            default:
                break;
        }
        return ticketprice;
    }

    /**
     * 获取下拉字段的名字
     * @param orderstatus
     * @param orderFormId
     * @param itemName
     * @return
     */
    public static String getCombofieldName(String orderstatus, String orderFormId, String itemName) {
        String orderstatusName = "";
        // The property named by itemName on the entity orderFormId is cast to ComboProp, so it
        // must be a combo field on that entity.
        ComboProp property =
            (ComboProp)MetadataServiceHelper.getDataEntityType(orderFormId).getProperty(itemName);
        // The loop does not stop at the first match: if several items share the value, the last
        // one's localized name wins. With no match the result is an empty string.
        for (ValueMapItem comboItem : property.getComboItems()) {
            String key = comboItem.getValue();
            if (StringUtils.equals(key, orderstatus)) {
                orderstatusName = comboItem.getName().getLocaleValue();
            }
        }
        return orderstatusName;
    }

    public static BigDecimal getAmountAddNew(DynamicObject entry, String fieldName, BigDecimal amount) {
        // Returns the field's current value plus amount without writing it back; callers set the
        // result themselves. The field must already hold a non-null value.
        BigDecimal oldAmount = entry.getBigDecimal(fieldName);
        return oldAmount.add(amount);
    }

    /**
     * 拼接订单号，单号以逗号分割，最多拼接三条，超出时以"..."结尾
     * @param orderEntrys
     * @param detailid
     * @return
     */
    public static String getOrderNumStr(DynamicObjectCollection orderEntrys, Long detailid) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        // Only rows whose ordexpenseentryid equals detailid are appended, each followed by a
        // full-width comma.
        for (DynamicObject orderEntry : orderEntrys) {
            if (detailid.equals(orderEntry.getLong("ordexpenseentryid"))) {
                builder.append(orderEntry.getString("ordernumber")).append("，");
                i++;
            }
            // The check runs right after each row, so as soon as a third match is appended its
            // trailing comma is removed and "..." is added. Example: matches A, B, C, D give
            // "A，B，C...", and exactly three matches also end with "...".
            if (i == 3) {
                int commaIndex = builder.lastIndexOf("，");
                builder.deleteCharAt(commaIndex);
                builder.append("...");
                return builder.toString();
            }
        }
        int index = builder.lastIndexOf("，");
        // Strips the trailing separator from one or two matches; with no matches the builder is
        // empty and an empty string is returned.
        if (index > 0) {
            builder.deleteCharAt(builder.lastIndexOf("，"));
        }
        return builder.toString();
    }

    /**
     * 拼接所有订单号
     * @param orderEntrys
     * @param detailid
     * @return
     */
    @SdkDeprecated
    public static String getAllOrderNumStr(DynamicObjectCollection orderEntrys, Long detailid) {
        StringBuilder builder = new StringBuilder();
        // Same selection and separator as getOrderNumStr, but with no limit on the number of order
        // numbers joined.
        for (DynamicObject orderEntry : orderEntrys) {
            if (detailid.equals(orderEntry.getLong("ordexpenseentryid"))) {
                builder.append(orderEntry.getString("ordernumber")).append("，");
            }
        }
        int index = builder.lastIndexOf("，");
        if (index > 0) {
            builder.deleteCharAt(builder.lastIndexOf("，"));
        }
        return builder.toString();
    }

    /**
     * 返回拼接的订单号与订单来源，逗号分割
     * @param orderEntrys
     * @param detailid
     * @return
     */
    public static Map<String, String> getRelationOrderMap(DynamicObjectCollection orderEntrys, Long detailid) {
        HashMap<String, String> orderMap = new HashMap<>();
        StringBuilder orderNum = new StringBuilder();
        StringBuilder orderFormid = new StringBuilder();
        // Builds two parallel lists with ASCII commas in the same row order, so the n-th order
        // number pairs with the n-th form id.
        for (DynamicObject orderEntry : orderEntrys) {
            if (detailid.equals(orderEntry.getLong("ordexpenseentryid"))) {
                orderNum.append(orderEntry.getString("ordernumber")).append(",");
                orderFormid.append(orderEntry.getString("orderformid")).append(",");
            }
        }
        if (orderNum.lastIndexOf(",") > 0) {
            orderNum.deleteCharAt(orderNum.lastIndexOf(","));
        }
        if (orderFormid.lastIndexOf(",") > 0) {
            orderFormid.deleteCharAt(orderFormid.lastIndexOf(","));
        }
        orderMap.put("orderNum", orderNum.toString());
        orderMap.put("orderFormid", orderFormid.toString());
        return orderMap;
    }

    /**
     * 按订单类型进行分组
     * @param notReimbursedOrderList
     * @return
     */
    public static Map<String, List<DynamicObject>> groupByFormId(List<DynamicObject> notReimbursedOrderList) {
        Map<String, List<DynamicObject>> orderMap = new HashMap<>();
        for (DynamicObject order : notReimbursedOrderList) {
            // Groups by entity type name, the same string initOrderEntrys uses as orderFormId.
            // Orders keep their input order inside each group.
            String orderFormId = order.getDataEntityType().getName();
            if (orderMap.get(orderFormId) == null) {
                List<DynamicObject> orderList = new ArrayList<>();
                orderList.add(order);
                orderMap.put(orderFormId, orderList);
            } else {
                orderMap.get(orderFormId).add(order);
            }
        }
        return orderMap;
    }

}

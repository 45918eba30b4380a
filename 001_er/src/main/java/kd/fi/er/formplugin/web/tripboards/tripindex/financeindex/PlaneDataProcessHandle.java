/*
 * Builds the flight-ticket figures of a trip finance board for a current period and a comparison
 * period: order count, total spend, change fees, refunds, service fees and average discount. Data
 * reaches the result by one of two routes. dataHandle receives preloaded current and compare lists
 * and sends each through dataDeal, which reads detail bill rows when the param map holds "isReal"
 * and the packed order strings of summary rows otherwise. calcByAlgoX instead aggregates its
 * inputs as AlgoX datasets and reads them back in algoxResultDeal. Both routes fill maps through
 * getResultMap and putOriginValueMap, then rateDeal compares the two periods before the outcome is
 * stored with setDataResult.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.model.Indicator;
import kd.fi.er.formplugin.web.tripboards.service.AggregateHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <h1>机票订单</h1>
 *
 */
public class PlaneDataProcessHandle extends TripOrderDataProcessHandle implements AggregateHandle {
    /**
     * Placeholder result with zero orders and "-" for every amount, arrow and rate. The same
     * static map object is passed to setDataResult by both constructors and to extraDealDataResult
     * whenever there is nothing to compute.
     */
    static Map<String, Object> DEFAULT_MAP_PLAIN = new HashMap<>(16);
    private final static Log logger = LogFactory.getLog(PlaneDataProcessHandle.class);
    /**
     * These keys must match the column names in getSelectProps and the aliases in AGGREGATE_SQL,
     * which are written there as literals rather than through these constants.
     */
    public static final String TOTAL_AMOUNT_KEY = "totalamount";
    private static final String SERVICE_FEE_KEY = "servicefee";
    private static final String ENDORSEMENT_AMOUNT_KEY = "endorsementamount";
    private static final String REFUND_AMOUNT_KEY = "refundamount";
    private static final String TICKET_STATUS_KEY = "ticketstatus";
    private static final String DISCOUNT_KEY = "discount";
    private static final String ID_KEY = "id";
    /**
     * The takeoff time column bounds the date range; getFilters names it as a literal, while
     * getResult in calcByAlgoX and the range filter in aggregateCalc use this constant.
     */
    private static final String TIME_KEY = "takeofftime";
    //聚合查询的字段
    private static final String AGGREGATE_SQL = "sum(totalamount) as totalamount,sum(endorsementamount) as " +
            "endorsementamount,sum" +
            "(refundamount) as refundamount,sum(servicefee) as servicefee";

    // 初始化DEFAULT_MAP_PLAIN的键为"p_order_nums"的值为0，表示订单数量初始为0
    static {
        DEFAULT_MAP_PLAIN.put("p_order_nums", 0);
        // 初始化"p_ordernums_arrow"键的值为"-"，用于表示订单数量变化的箭头
        DEFAULT_MAP_PLAIN.put("p_ordernums_arrow", "-");
        // 初始化"p_ordernums_rate"键的值为"-"，用于表示订单数量的增长率
        DEFAULT_MAP_PLAIN.put("p_ordernums_rate", "-");
        // 初始化"p_month_rate"键的值为"-"，用于表示月度变化的增长率
        DEFAULT_MAP_PLAIN.put("p_month_rate", "-");
        // 初始化"p_month_arrow"键的值为"-"，用于表示月度变化的箭头
        DEFAULT_MAP_PLAIN.put("p_month_arrow", "-");
        // 初始化"p_month_amount"键的值为"-"，用于表示月度金额
        DEFAULT_MAP_PLAIN.put("p_month_amount", "-");
        // 初始化"p_changes_rate"键的值为"-"，用于表示变更费用的增长率
        DEFAULT_MAP_PLAIN.put("p_changes_rate", "-");
        // 初始化"p_changes_arrow"键的值为"-"，用于表示变更费用变化的箭头
        DEFAULT_MAP_PLAIN.put("p_changes_arrow", "-");
        // 初始化"p_changes_fee"键的值为"-"，用于表示变更费用
        DEFAULT_MAP_PLAIN.put("p_changes_fee", "-");
        // 初始化"p_refund_fee"键的值为"-"，用于表示退款费用
        DEFAULT_MAP_PLAIN.put("p_refund_fee", "-");
        // 初始化"p_refund_arrow"键的值为"-"，用于表示退款费用变化的箭头
        DEFAULT_MAP_PLAIN.put("p_refund_arrow", "-");
        // 初始化"p_refund_rate"键的值为"-"，用于表示退款费用的增长率
        DEFAULT_MAP_PLAIN.put("p_refund_rate", "-");
        // 初始化"p_service_fee"键的值为"-"，用于表示服务费
        DEFAULT_MAP_PLAIN.put("p_service_fee", "-");
        // 初始化"p_service_arrow"键的值为"-"，用于表示服务费变化的箭头
        DEFAULT_MAP_PLAIN.put("p_service_arrow", "-");
        // 初始化"p_service_rate"键的值为"-"，用于表示服务费的增长率
        DEFAULT_MAP_PLAIN.put("p_service_rate", "-");
        // 初始化"p_ave_discount"键的值为"-"，用于表示平均折扣
        DEFAULT_MAP_PLAIN.put("p_ave_discount", "-");
    }


    /**
     * Hands the request parameters to the parent and turns on the year-over-year flag, so a
     * compare period is processed alongside the current one. The placeholder map becomes the
     * initial result until real data is processed.
     */
    public PlaneDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        this.setNeedYoY(Boolean.TRUE);
        this.setDataResult(DEFAULT_MAP_PLAIN);
    }

    /**
     * Parameterless variant with the same comparison flag and placeholder result; the
     * getParam-based choices below depend on whatever parameters the parent holds.
     */
    public PlaneDataProcessHandle() {
        this.setNeedYoY(Boolean.TRUE);
        this.setDataResult(DEFAULT_MAP_PLAIN);
    }


    /**
     * 根据给定的过滤条件映射返回查询过滤数组。
     * 此方法负责获取查询中使用的过滤条件，基于提供的过滤条件映射。
     * 它使用{@link #getCommonFilters(String, String, String, Map)}方法来构建过滤条件数组，
     * 传入时间字段（"takeofftime"）、公司字段（"expcommitcomnum"）、部门字段（"expcommitdepnum"）
     * 以及提供的过滤条件映射。
     *
     * @param filterMap 包含用于创建过滤条件的键值对的映射。
     * @return 表示查询过滤条件的QFilter对象数组。
     */
    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        // 调用getCommonFilters方法，传入必要的参数来构建过滤条件
        return getCommonFilters("takeofftime", "expcommitcomnum", "expcommitdepnum", filterMap);
    }


    /**
     * 根据表单ID返回当前表单的ID，根据条件确定使用的表单类型。
     * 此方法检查参数中是否包含"isReal"键，以确定使用的表单ID：
     * - 如果"isReal"存在，则返回"er_planebill"。
     * - 否则，返回"er_plane_summary"。
     *
     * @return 表示表单ID的字符串。
     */
    @Override
    public String getFormId() {
        // 检查参数中是否包含isReal键
        if (this.getParam().containsKey("isReal"))
            return "er_planebill";
        else
            return "er_plane_summary";
    }


    /**
     * 返回查询中使用的选择属性的字符串。
     * 此方法基于参数中"isReal"键的存在，构造一个属性列表。
     * - 如果"isReal"键存在，则返回一个预定义的属性字符串，包括多个字段。
     * - 否则，返回一个较短的属性字符串。
     *
     * @return 表示要选择的属性的字符串。
     */
    @SuppressWarnings("all")
    @Override
    public String getSelectProps() {
        // 检查参数中是否包含"isReal"键
        if (this.getParam().containsKey("isReal"))
            return "id,totalamount,servicefee,endorsementamount,refundamount,expcommitcomnum,expcommitdepnum,ticketsta" +
                    "tus,discount,sourcetravelerid,fromcityname,tocityname,takeofftime,ordertype,happenddate";
        else
            return "id,summaryamount,orgid,summarystart,summaryend,orgtype,otherdatasummary_tag";
    }

    /**
     * 生成并返回用于标识特定数据的缓存键。
     * 此方法结合当前用户的ID、页面缓存ID和一个常量字符串来创建唯一的缓存键。
     * 连接的结构允许在不同用户之间以及不同会话中区分缓存键。
     *
     * @return 表示用于缓存机票财务数据的唯一缓存键的字符串。
     */
    @Override
    public String getCacheKey() {
        // 获取当前用户ID和页面缓存ID，并与常量结合以创建缓存键
        return RequestContext.get().getCurrUserId() + this.getPageCache().getPageId() + "_TRIP_FINANCE_DATA_PLANE";
    }


    /**
     * 生成并返回用于标识结果数据的键。
     * 该方法根据当前用户ID和页面缓存ID构建一个唯一的结果键，该键用于在会话中标识特定的结果。
     *
     * @return 表示结果键的字符串，格式为：用户ID + 页面ID + "_TRIP_FINANCE_RESULT_PLANE"。
     */
    @Override
    protected String getResultKey() {
        // 返回生成的结果键
        return RequestContext.get().getCurrUserId() + this.getPageCache().getPageId() + "_TRIP_FINANCE_RESULT_PLANE";
    }


    /**
     * 处理提供的数据对象，根据参数确定如何进行处理。
     * 此方法检查参数中是否存在特定的标志（"isReal"），并相应地触发一系列处理操作。
     *
     * @param data 要处理的数据对象，可以是任何类型的数据。
     */
    @Override
    public void dataHandle(Object data) {
        // 检查参数中是否包含"isReal"键
        if (this.getParam().containsKey("isReal"))
            // 调用endDataProcess方法并传递false标志
            this.endDataProcess(data, false);
        else
            // 调用endDataProcess方法并传递true标志
            this.endDataProcess(data, true);
    }


    /**
     * 处理提供的数据并更新结果图。
     * 此方法处理两种类型的数据：汇总数据和非汇总数据。它根据提供的数据聚合机票订单的各种财务指标，
     * 并将结果填充到为各种指标指定的结果映射中。
     *
     * @param resultMap      用结果数据更新的结果映射。
     * @param handleData     要处理的DynamicObject列表，包含有关机票的信息。
     * @param isSummary      一个布尔标志，指示数据是否为汇总数据。
     */
    public void dataDeal(Map<String, Object> resultMap, List<DynamicObject> handleData, Boolean isSummary) {
        // The running totals are doubles in both branches; they are turned into BigDecimal only
        // when written to the result maps.
        double totalamount = 0.0;
        double servicefee = 0.0;
        double endorsementamount = 0.0;
        double refundamount = 0.0;
        long nums = 0L;
        // These statuses count as orders: used, unused and changed tickets. Any other status,
        // including a missing one, adds nothing to nums.
        List<String> ticketStatusList = new ArrayList<>(Arrays.asList("USED", "UNUSED", "CHANGED"));
        // Discounts in the summary branch come only from used and unused tickets, so a changed
        // ticket counts as an order but does not enter the average.
        List<String> ticketStatusNoChangedList = new ArrayList<>(Arrays.asList("USED", "UNUSED"));
        List<BigDecimal> discounts;
        if (isSummary) {
            discounts = new ArrayList<>(16);
            // Each summary row carries a JSON tag whose orderNumsAndAmount array holds one string
            // per order. The parallel stream's order does not matter, because the strings end up
            // in a set.
            List<String> summaryTag = handleData.parallelStream().map(dynamicObject -> dynamicObject.getString("otherdatasummary_tag")).collect(Collectors.toList());
            // The set merges identical order strings, so an order listed in several summary rows
            // is counted and summed once. Two distinct orders with byte-identical strings would
            // also merge.
            Set<String> allOrderInfoSet = new HashSet<>();
            String[] info;
            for (String s : summaryTag) {
                // Each tag must be a JSON object that contains the orderNumsAndAmount array; no
                // other key of the tag is read.
                JSONObject jsonObject = JSONObject.parseObject(s);
                JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                allOrderInfoSet.addAll(orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
            }
            String totalamountStr;
            String servicefeeStr;
            String endorsementamountStr;
            String refundamountStr;
            String ticketsStatus;
            for (String orderInfo : allOrderInfoSet) {
                // Fields are split on "$". Positions 1 to 4 are total, service fee, change fee and
                // refund, position 5 is the ticket status and position 8 the discount; position 0
                // is not read. Short strings fall back to "0" amounts and an "unknown" status, so
                // "x$120" adds 120 to the total but counts no order.
                info = orderInfo.split("\\$");
                int length = info.length;
                totalamountStr = length >= 2 ? info[1] : "0";
                servicefeeStr = length >= 3 ? info[2] : "0";
                endorsementamountStr = length >= 4 ? info[3] : "0";
                refundamountStr = length >= 5 ? info[4] : "0";
                ticketsStatus = length >= 6 ? info[5] : "unknown";
                // 属于使用、未使用、已改签范围，订单数量递增
                if (ticketStatusList.contains(ticketsStatus)) {
                    nums += 1;
                }
                // A discount is taken only when a ninth field exists, is non-empty and the status
                // is USED or UNUSED. It is used exactly as written, with no scaling:
                // "x$100$0$0$0$USED$a$b$85" counts one order, adds 100 to the total and records
                // discount 85.
                if (length >= 9 && StringUtils.isNotEmpty(info[8]) && ticketStatusNoChangedList.contains(ticketsStatus)) {
                    discounts.add(new BigDecimal(info[8]));
                }
                // Amounts are added whatever the ticket status, so tickets outside the counted
                // statuses still raise every total. A non-numeric amount field throws
                // NumberFormatException here.
                totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
                servicefee = Double.sum(servicefee, Double.parseDouble(servicefeeStr));
                endorsementamount = Double.sum(endorsementamount, Double.parseDouble(endorsementamountStr));
                refundamount = Double.sum(refundamount, Double.parseDouble(refundamountStr));
            }
        } else {
            // Detail branch: rows whose totalamount is null or equal to
            // ConvertUtil.getOrderAmountInit() are left out of the total.
            totalamount = handleData.parallelStream()
                    .filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString()))
                    .sum();
            // The other three sums test their own column for null but compare totalamount against
            // the init value. A row is therefore excluded from all the amounts whenever its total
            // equals that value, which keeps the four sums over the same rows.
            servicefee = handleData.parallelStream()
                    .filter(obj -> obj.get(SERVICE_FEE_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(SERVICE_FEE_KEY).toString()))
                    .sum();
            endorsementamount = handleData.parallelStream()
                    .filter(obj -> obj.get(ENDORSEMENT_AMOUNT_KEY) != null &&
                            obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(ENDORSEMENT_AMOUNT_KEY).toString()))
                    .sum();
            refundamount = handleData.parallelStream()
                    .filter(obj -> obj.get(REFUND_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(REFUND_AMOUNT_KEY).toString()))
                    .sum();

            // The order count skips the init-value test. A row counts whenever its status is USED,
            // UNUSED or CHANGED, even if its amounts were left out of the sums.
            nums = handleData.parallelStream()
                    .filter(obj ->
                            ticketStatusList.contains(obj.getString(TICKET_STATUS_KEY)))
                    .count();
            // CHANGED is removed only after nums has been counted. Moving this line above the
            // count would drop changed tickets from the order count as well.
            ticketStatusList.remove("CHANGED");
            // Discounts come from used and unused rows that have both a total and a discount, and
            // whose total differs from the init value.
            discounts = handleData.parallelStream()
                    .filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && obj.get(DISCOUNT_KEY) != null && ticketStatusList.contains(obj.getString(TICKET_STATUS_KEY)) &&
                            obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .map(obj -> {
                        BigDecimal discount = obj.getBigDecimal(DISCOUNT_KEY);
                        // Values from 0 to 1 are treated as fractions and scaled to percentages,
                        // so 0.85 becomes 85. Any other value, such as 85 or 1.2, is kept as
                        // stored.
                        if (discount != null && discount.compareTo(BigDecimal.ZERO) >= 0 && discount.compareTo(BigDecimal.ONE) <= 0) {
                            return discount.multiply(new BigDecimal(100));
                        } else {
                            return discount;
                        }
                    })
                    .collect(Collectors.toList());
        }
        // The discount total is divided by the number of discounts taken, which come only from
        // USED and UNUSED tickets. For example, discounts 80 and 90 give 170 / 2 = 85.00 (two
        // decimals, HALF_UP). No discounts or zero orders give 0.
        BigDecimal averageDiscount = discounts.isEmpty() ? BigDecimal.ZERO : nums == 0 ? BigDecimal.ZERO :
                discounts.stream()
                        .reduce(BigDecimal.ZERO, BigDecimal::add)
                        .divide(BigDecimal.valueOf(discounts.size()), 2, RoundingMode.HALF_UP);
        // getResultMap writes the display values and titles. putOriginValueMap then keeps the same
        // figures in a nested map under "origin", apart from the top-level keys that rateDeal and
        // formatDecimal later receive.
        getResultMap(resultMap, nums, averageDiscount, totalamount, endorsementamount, refundamount, servicefee);
        putOriginValueMap(resultMap, nums, totalamount, endorsementamount, refundamount, servicefee);
    }

    /**
     * 将原始数值放入结果图中。
     * 此方法将各种机票指标（总金额、订单数量、变更费用、退款费用和服务费）创建为一个名为"origin"的嵌套图，
     * 然后将其添加到提供的结果图中。
     *
     * @param resultMap               结果图，添加原始数值映射。
     * @param nums                    订单数量。
     * @param totalamount             机票消费的总金额。
     * @param endorsementamount      从变更中获得的总金额。
     * @param refundamount           退款费用总额。
     * @param servicefee             服务费总额。
     */
    private static void putOriginValueMap(Map<String, Object> resultMap, long nums, double totalamount, double endorsementamount, double refundamount, double servicefee) {
        // BigDecimal.valueOf uses the double's string form, so a total of 1234.5 is stored here as
        // 1234.5. These values stay separate from the top-level entries.
        Map<String, Object> originValueMap = new HashMap<>(16);
        originValueMap.put("p_month_amount", BigDecimal.valueOf(totalamount));
        originValueMap.put("p_order_nums", nums);
        originValueMap.put("p_changes_fee", BigDecimal.valueOf(endorsementamount));
        originValueMap.put("p_refund_fee", BigDecimal.valueOf(refundamount));
        originValueMap.put("p_service_fee", BigDecimal.valueOf(servicefee));
        resultMap.put("origin", originValueMap);
    }


    /**
     * 根据提供的财务数据构建结果图。
     * 此方法根据给定的订单数量、平均折扣和各种财务指标填充结果图。
     *
     * @param resultMap       结果图，填充财务数据。
     * @param nums            订单数量。
     * @param averageDiscount 订单的平均折扣率。
     * @param totalamount     机票消费的总金额。
     * @param endorsementamount 从变更中获得的总金额。
     * @param refundamount    退款费用总额。
     * @param servicefee      服务费总额。
     */
    private void getResultMap(Map<String, Object> resultMap, long nums, BigDecimal averageDiscount, double totalamount, double endorsementamount, double refundamount, double servicefee) {
        // With zero orders the average shows "-". With orders but no qualifying discounts, it
        // shows the zero produced by the caller.
        resultMap.put("p_ave_discount", nums != 0 ? averageDiscount : "-");
        resultMap.put("p_month_amount", BigDecimal.valueOf(totalamount));
        resultMap.put("p_order_nums", nums);
        resultMap.put("p_changes_fee", BigDecimal.valueOf(endorsementamount));
        resultMap.put("p_refund_fee", BigDecimal.valueOf(refundamount));
        resultMap.put("p_service_fee", BigDecimal.valueOf(servicefee));
        // Each title comes from getNewAmountTitle, given the amount together with a plain title
        // and a ten-thousand title taken from the parent.
        resultMap.put("p_month_title", this.getNewAmountTitle(totalamount, this.getAmountTitle(), this.getTenThousandAmountTitle()));
        resultMap.put("p_changes_title", this.getNewAmountTitle(endorsementamount, this.getChangeTitle(), this.getTenThousandChangeTitle()));
        // 给退款设置标题
        resultMap.put("p_refund_title", this.getNewAmountTitle(refundamount, this.getRefundTitle(), this.getTenThousandRefundTitle()));
        resultMap.put("p_service_title", this.getNewAmountTitle(servicefee, this.getServiceTitle(), this.getTenThousandServiceTitle()));
    }


    /**
     * 计算当前结果与比较结果之间的比率。
     * 此方法通过定义各种指标并以指标方式调用父类中的 {@code rateDeal} 方法，
     * 处理所需结果与比较结果之间的比率计算。
     *
     * @param resultMap          包含当前期间结果的图。
     * @param compareResultMap   包含比较期间结果的图。
     */
    @Override
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        // INDICATORS is replaced on every call, before delegating. Each entry pairs a value key
        // with the arrow and rate keys it fills. p_ave_discount has no entry, so no rate or arrow
        // is computed for the average discount.
        INDICATORS = new HashMap<>(16);
        INDICATORS.put("p_changes_fee", new Indicator("p_changes_fee", "p_changes_fee", "p_changes_arrow", "p_changes_rate"));
        INDICATORS.put("p_month_amount", new Indicator("p_month_amount", "p_month_amount", "p_month_arrow", "p_month_rate"));
        INDICATORS.put("p_refund_fee", new Indicator("p_refund_fee", "p_refund_fee", "p_refund_arrow", "p_refund_rate"));
        INDICATORS.put("p_service_fee", new Indicator("p_service_fee", "p_service_fee", "p_service_arrow", "p_service_rate"));
        INDICATORS.put("p_order_nums", new Indicator("p_order_nums", "p_order_nums", "p_ordernums_arrow", "p_ordernums_rate"));

        // The parent compares resultMap with compareResultMap using the table installed above.
        super.rateDeal(resultMap, compareResultMap);
    }


    /**
     * 处理机票数据，并将处理结果存储在结果图中。
     * 此方法处理机票数据，若数据有效则计算指标，并将数据存储在结果图中。
     * 在处理过程中，它还处理比较数据并计算相应的指标。
     *
     * @param data    包含要处理的当前和比较机票数据的对象。
     * @param isSummary 一个布尔标志，指示是否处理摘要数据。
     */
    private void endDataProcess(Object data, Boolean isSummary) {
        // 提取处理后的默认映射结果
        this.setDataResult(this.extraDealDataResult(DEFAULT_MAP_PLAIN));
        // 如果没有提供数据，则提前返回
        if (data == null) {
            // A null input leaves the placeholder result that was set just above.
            return;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> compareResultMap = Maps.newHashMapWithExpectedSize(8);
        // 从输入数据中检索当前和比较的机票数据
        List<DynamicObject> handleData = (List<DynamicObject>) (((Map) data).get("current"));
        // data must be a Map whose "current" and "compare" entries are both lists of
        // DynamicObject. A missing entry would be null, and the isEmpty check below relies on both
        // being present.
        List<DynamicObject> compareHandleData = (List<DynamicObject>) (((Map) data).get("compare"));
        // 如果两个列表都为空，则设置默认结果并返回
        if (handleData.isEmpty() && compareHandleData.isEmpty()) {
            // The placeholder is kept only when both periods are empty. If just one side is empty,
            // dataDeal still runs and that side yields zeros, so rates are computed against zero.
            this.setDataResult(this.extraDealDataResult(DEFAULT_MAP_PLAIN));
            return;
        }
        // 处理当前数据和比较机票 Data
        this.dataDeal(resultMap, handleData, isSummary);
        // The compare period goes through the same dataDeal with the same isSummary flag. Both
        // maps therefore carry the same keys when rateDeal pairs them.
        this.dataDeal(compareResultMap, compareHandleData, isSummary);
        // 处理数据之间的比率计算
        this.rateDeal(resultMap, compareResultMap);
        // 格式化十进制值
        TripBoardsUtil.formatDecimal(resultMap);
        // 对结果映射应用任何额外处理
        resultMap = this.extraDealDataResult(resultMap);
        // 在结果中存储最终结果映射
        this.setDataResult(resultMap);
    }


    /**
     * 使用AlgoX处理机票数据。
     * 此方法获取机票数据，使用AlgoX执行一系列聚合计算，并将结果存储在结果映射中。
     * 它处理当前和比较数据集以计算各种指标，如总金额、折扣、数量以及计算这些指标之间的比率。
     *
     * @throws Exception 如果处理过程中发生错误则抛出异常。
     */
    @SuppressWarnings("all")
    @Override
    protected void calcByAlgoX() throws Exception {
        // 从提供者获取结果
        OrderInputs result = getResult(TIME_KEY);
        // 创建数据处理的会话
        JobSession tripBoards = AlgoX.createSession("TripBoards-Plane-Algox");
        // 从输入创建数据集
        DataSetX dataSetX = tripBoards.fromInput(result.inputs.toArray(new Input[0]));
        // Both periods share one AlgoX session; getResult(TIME_KEY) supplies the current and
        // compare inputs.
        DataSetX compareDataSetX = tripBoards.fromInput(result.compareInputs.toArray(new Input[0]));
        // 选择相关列进行处理
        DataSetX allDataSetX = dataSetX.select(new String[]{TOTAL_AMOUNT_KEY, SERVICE_FEE_KEY, ENDORSEMENT_AMOUNT_KEY, REFUND_AMOUNT_KEY, DISCOUNT_KEY, TICKET_STATUS_KEY, ID_KEY});
        // Only these seven columns are kept. The three aggregates built below for each period all
        // branch from this same selection.
        DataSetX compareAllDataSetX = compareDataSetX.select(new String[]{TOTAL_AMOUNT_KEY, SERVICE_FEE_KEY, ENDORSEMENT_AMOUNT_KEY, REFUND_AMOUNT_KEY, DISCOUNT_KEY, TICKET_STATUS_KEY, ID_KEY});
        // Three independent aggregates are built for each period: a row count over USED, UNUSED
        // and CHANGED; the four amount sums over every row; and a discount sum with a row count
        // over USED and UNUSED.
        DataSetX numsSet = getNumsSet(allDataSetX);
        DataSetX compareNumsSet = getNumsSet(compareAllDataSetX);
        DataSetX sum = getDataSetX(allDataSetX);
        DataSetX compareSum = getDataSetX(compareAllDataSetX);
        DataSetX discountSum = getDiscountSet(allDataSetX);
        DataSetX compareDiscountSumDataX = getDiscountSet(compareAllDataSetX);
        // All six result datasets are opened here and closed by try-with-resources;
        // algoxResultDeal also closes each set it is given in its finally block.
        try (DataSet currentAmountSum = getResult(sum, tripBoards);
             DataSet currentDiscountSum = getResult(discountSum, tripBoards);
             DataSet compareAmountSum = getResult(compareSum, tripBoards);
             DataSet compareDiscountSum = getResult(compareDiscountSumDataX, tripBoards);
             DataSet currentNums = getResult(numsSet, tripBoards);
             DataSet compareNums = getResult(compareNumsSet, tripBoards ) ) {
            Map<String, Object> resultMap = new HashMap<String, Object>(16);
            // 处理当前数据以更新结果图
            algoxResultDeal(resultMap, currentAmountSum, currentDiscountSum, currentNums);
            // 处理比较数据以准备用于比率计算
            Map<String, Object> compareResultMap = new HashMap<String, Object>(16);
            // The compare figures go through the same extraction as the current ones, so rateDeal
            // sees matching keys in both maps.
            algoxResultDeal(compareResultMap, compareAmountSum, compareDiscountSum, compareNums);
            // 计算当前结果与比较结果之间的比率
            rateDeal(resultMap, compareResultMap);
            // 将结果格式化为小数
            TripBoardsUtil.formatDecimal(resultMap);
            // 设置最终结果映射
            this.setDataResult(resultMap);
        }

    }


    /**
     * 生成机票折扣的聚合数据集。
     * 此方法从DataSetX中过滤已使用、未使用的机票，并汇总其折扣。
     *
     * @param allDataSetX 包含机票数据的DataSetX。
     * @return DataSetX 包含机票折扣总和的聚合DataSet。
     */
    private static DataSetX getDiscountSet(DataSetX allDataSetX) {
        // 过滤票据状态并汇总折扣
        return allDataSetX.filter("ticketstatus in ('USED','UNUSED')")
                .sum(DISCOUNT_KEY).count(ID_KEY);
    }


    /**
     * 生成机票数量的聚合数据集。
     * 此方法从DataSetX中过滤已使用、未使用、已改签的机票，并执行计数以确定机票数量。
     *
     * @param allDataSetX 包含机票数据的DataSetX。
     * @return DataSetX 包含机票数量的聚合DataSet。
     */
    private static DataSetX getNumsSet(DataSetX allDataSetX) {
        // 过滤票据状态并计算机票数量
        return allDataSetX.filter("ticketstatus in ('USED','UNUSED','CHANGED')")
                .count(ID_KEY);
    }

    /**
     * 生成机票花费的聚合数据集。
     * 此方法从给定的DataSetX中汇总机票总金额、服务费、变更费用和退款金额。
     *
     * @param allDataSetX 包含机票数据的DataSetX。
     * @return DataSetX 包含已汇总机票费用的聚合DataSet。
     */
    private static DataSetX getDataSetX(DataSetX allDataSetX) {
        // 计算机票费用的总和
        return allDataSetX.sum(TOTAL_AMOUNT_KEY)
                .sum(SERVICE_FEE_KEY)
                .sum(ENDORSEMENT_AMOUNT_KEY)
                .sum(REFUND_AMOUNT_KEY);
    }


    /**
     * 处理当前数据以更新结果映射。
     * 此方法获取当前数据集，计算机票订单的总金额，
     * 并将其更新到所提供的结果映射中。处理后，它会关闭数据集。
     *
     * @param resultMap 要更新处理后数据的结果映射。
     * @param currentAmountSum 包含当前机票总金额的DataSet。
     * @param currentDiscountSum 包含当前机票折扣总和的DataSet。
     * @param numCountSet 包含当前机票数量的DataSet。
     * @throws Exception 如果在数据处理过程中发生错误。
     */
    private void algoxResultDeal(Map<String, Object> resultMap, DataSet currentAmountSum,
                                 DataSet currentDiscountSum, DataSet numCountSet) throws Exception {
        // Reads the three aggregate sets for one period and writes the display figures and the
        // "origin" copy into resultMap.
        try {
            // 遍历当前总金额集
            Iterator<Row> iterator = currentAmountSum.iterator();
            // Discount sums are added across all rows of the discount set, while discountNums
            // keeps the count from the last row read.
            BigDecimal discountBigDecimal = BigDecimal.ZERO;
            int discountNums = 0;
            for (Row row : currentDiscountSum) {
                // The raw stored discount is summed here. Unlike the detail branch of dataDeal,
                // values between 0 and 1 are not turned into percentages first.
                discountBigDecimal = discountBigDecimal.add(row.getBigDecimal(DISCOUNT_KEY));
                discountNums = row.getInteger(ID_KEY);
            }
            // orderNums likewise keeps the count from the last row of the count set, and stays 0
            // if the set is empty.
            int orderNums = 0;
            for (Row row : numCountSet) {
                orderNums = row.getInteger(ID_KEY);
            }
            // The AlgoX average divides the raw discount sum of USED and UNUSED tickets by the
            // count of those tickets. For example, a sum of 170 over 2 tickets gives 85.00.
            BigDecimal averageDiscount = orderNums == 0 || discountNums == 0 ? BigDecimal.ZERO :
                    discountBigDecimal.divide(BigDecimal.valueOf(discountNums), 2, RoundingMode.HALF_UP);
            // 更新结果映射以包含总计
            while (iterator.hasNext()) {
                // Each amount row overwrites the same keys, so with several rows the last one
                // decides the amounts; the order count and average are the same for every row. An
                // empty amount set leaves resultMap untouched.
                Row row = iterator.next();
                // 将总金额添加到结果映射
                this.getResultMap(resultMap, Long.parseLong(String.valueOf(orderNums)), averageDiscount,
                        row.getDouble(TOTAL_AMOUNT_KEY), row.getDouble(ENDORSEMENT_AMOUNT_KEY),
                        row.getDouble(REFUND_AMOUNT_KEY),
                        row.getDouble(SERVICE_FEE_KEY));
                // The same order count and amounts are also stored unrounded under "origin", as
                // dataDeal does on the list route.
                putOriginValueMap(resultMap, Long.parseLong(String.valueOf(orderNums)), row.getDouble(TOTAL_AMOUNT_KEY),
                        row.getDouble(ENDORSEMENT_AMOUNT_KEY),
                        row.getDouble(REFUND_AMOUNT_KEY),
                        row.getDouble(SERVICE_FEE_KEY));
            }
        } catch (Exception ex) {
            // Any failure is rethrown as a plain Exception with the original as its cause, after
            // the finally block has closed the sets.
            throw new Exception(ex);
        } finally {
            // 确保数据集被关闭
            currentAmountSum.close();
            // All three sets are closed whether reading succeeded or failed.
            currentDiscountSum.close();
            numCountSet.close();
        }
    }


    /**
     * 查询给定组织的机票相关成本的聚合值。
     * 此方法从参数中检索日期范围和组织ID，执行数据库查询以聚合机票成本
     * （包括总金额、变更、退款和服务费），最后返回空映射。
     *
     * @return 空映射。
     */
    @SuppressWarnings("all")
    @Override
    public Map<String, Object> aggregateCalc() {
        // 从参数中检索开始和结束日期
        LocalDate beginDate = (LocalDate) this.getParam().get("beginDate");
        // Both dates must be LocalDate values in the param map, and a missing one fails at atTime.
        // The time filter covers whole days, from the first instant of beginDate to the last
        // instant of endDate, so equal dates give a single full day. Rows match when either the
        // company or the department number is in orgIds, and both filters must hold.
        LocalDate endDate = (LocalDate) this.getParam().get("endDate");
        // 将开始日期转换为LocalDateTime，并设置为最小时间
        LocalDateTime beginTime = beginDate.atTime(LocalTime.MIN);
        // 将结束日期转换为LocalDateTime，并设置为最大时间
        LocalDateTime endTime = endDate.atTime(LocalTime.MAX);
        // 创建开始和结束日期的时间过滤器
        QFilter timeFilter = new QFilter(TIME_KEY, ">=", beginTime)
                .and(new QFilter(TIME_KEY, "<=", endTime));

        // 根据提供的组织ID创建组织过滤器
        QFilter orgFilter = new QFilter("expcommitcomnum", "in", this.getParam().get("orgIds"))
                .or(new QFilter("expcommitdepnum", "in", this.getParam().get("orgIds")));

        // 使用指定的筛选条件聚合机票数据
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_planebill", AGGREGATE_SQL, new QFilter[]{timeFilter, orgFilter});
        // 读取聚合值
        dynamicObject.getBigDecimal(TOTAL_AMOUNT_KEY);
        // The four sums are read but not stored, and the method returns an immutable empty map
        // regardless of the query result.
        dynamicObject.getBigDecimal(ENDORSEMENT_AMOUNT_KEY);
        dynamicObject.getBigDecimal(REFUND_AMOUNT_KEY);
        dynamicObject.getBigDecimal(SERVICE_FEE_KEY);
        return Collections.emptyMap();
    }
}

/*
 * Pulls the supplier's car-travel settlement bills and turns them into checking-bill models, with
 * process gathering raw JSON and convert mapping it. process either reads a pasted jsondata
 * payload or lists bill ids for the month of perioddate, then fetches each bill's summary, trip
 * orders (three detail types) and payment transactions through paged DiDiServiceUtil calls. Both
 * paths hand convert a JSONObject whose result holds one DiDiCheckingBillInfo per bill and whose
 * idMap maps a bill id to its settlement body. convert first writes resolved passenger numbers
 * into the detail and transaction records in place, then builds one header and a merged detail
 * list per bill, dropping bills that have no details.
 */
package kd.fi.er.business.trip.supplier.didi.invoke.checking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripPropMapping;
import kd.fi.er.business.trip.supplier.didi.systemexternal.IOffsetCaculateAble;
import kd.fi.er.business.trip.supplier.didi.systemexternal.TripJSONAnalysisConstruct;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

public class DiDiTripCheckingInvoke extends AbstractCheckingInvoke<JSONObject> {
    private static final Log logger = LogFactory.getLog(DiDiTripCheckingInvoke.class);
    // 账单明细查询的类型参数
    private static final int[] BILLDETAIL_TYPE = {1, 2, 3};

    /**
     * Supplier key for this invoke; the same value is passed into each TripSyncLogParam built
     * below.
     */
    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    /**
     * Returns a JSONObject with "result" (a list of DiDiCheckingBillInfo) and "idMap" (bill id to
     * settlement body id), which is the shape convert casts back. A non-null jsondata entry in
     * params takes the payload path and skips every remote call.
     */
    @Override
    protected Object process(Map params) {
        // 集成工具渠道
        if (params != null && params.get("jsondata") != null) {
            // The payload path returns null when the parsed object is empty, and convert must be
            // prepared for that.
            JSONObject paramJson = JSONObject.parseObject((String) params.get("jsondata"));
            if (paramJson.isEmpty()) {
                logger.info("商旅集成,滴滴结算单,集成工具调试参数解析为空！");
                return null;
            }
            // Each element of bills carries its own summary, detail and transaction blocks, so one
            // DiDiCheckingBillInfo is built per element.
            JSONArray bills = paramJson.getJSONArray("bills");
            List<DiDiCheckingBillInfo> billInfos = new ArrayList<>(16);
            for (int i = 0; i < bills.size(); i++) {
                JSONObject bill = bills.getJSONObject(i);

                JSONObject summary = new JSONObject();
                JSONArray detail = new JSONArray();
                JSONArray transactionDetail = new JSONArray();

                // A missing block, or a block without data (or without its orders or
                // transaction_list array), leaves the empty default, so later code can iterate
                // without null checks.
                if (null != bill.getJSONObject("summary") && null != bill.getJSONObject("summary").getJSONObject("data")) {
                    summary = bill.getJSONObject("summary").getJSONObject("data");
                }
                if (null != bill.getJSONObject("detail") && null != bill.getJSONObject("detail").getJSONObject("data") && null != bill.getJSONObject("detail").getJSONObject("data").getJSONArray("orders")) {
                    detail = bill.getJSONObject("detail").getJSONObject("data").getJSONArray("orders");
                }
                if (null != bill.getJSONObject("transaction") && null != bill.getJSONObject("transaction").getJSONObject("data") && null != bill.getJSONObject("transaction").getJSONObject("data").getJSONArray("transaction_list")) {
                    transactionDetail = bill.getJSONObject("transaction").getJSONObject("data").getJSONArray("transaction_list");
                }

                DiDiCheckingBillInfo billInfo = new DiDiCheckingBillInfo(summary, detail, transactionDetail);
                billInfos.add(billInfo);
            }
            // The payload holds no settlement-body data, so idMap is empty and every header built
            // from this path gets a null settlement body.
            JSONObject resutJson = new JSONObject();
            resutJson.put("result", billInfos);
            resutJson.put("idMap", Maps.newHashMapWithExpectedSize(16));
            return resutJson;
        }

        // getStructrueBillId fills this map as a side effect; it then travels in the result so
        // checkingBillHeadConvert can look up each bill's settlement body.
        Map<String, String> billIdAndOutBudgetIdMap = Maps.newHashMapWithExpectedSize(16);
        List<DiDiCheckingBillInfo> result = getDiDiCheckingBillInfo(params, billIdAndOutBudgetIdMap);
        logger.info("商旅集成,滴滴结算单,获取滴滴结算单数据结束-------------");
        JSONObject resutJson = new JSONObject();
        resutJson.put("result", result);
        resutJson.put("idMap", billIdAndOutBudgetIdMap);
        return resutJson;
    }

    /**
     * Expects the JSONObject from process; a null or empty result list yields null rather than an
     * empty list.
     */
    @Override
    protected Object convert(Object o) {
        JSONObject jsonObject = (JSONObject) o;
        List<DiDiCheckingBillInfo> checkingBillInfoList = (List<DiDiCheckingBillInfo>) jsonObject.get("result");
        if (checkingBillInfoList == null || checkingBillInfoList.size() < 1) {
            return null;
        }
        List<CheckingBillModel> checkingBillModelList = new ArrayList<>(checkingBillInfoList.size());
        // Filled from the remote bill structure, or empty on the payload path; a missing entry
        // gives the header a null settlement body.
        Map<String, String> idMap = (Map<String, String>) jsonObject.get("idMap");
        for (int i = 0; i < checkingBillInfoList.size(); i++) {
            CheckingBillModel carCheckingBillModel = new CheckingBillModel();
            DiDiCheckingBillInfo checkingBillInfo = checkingBillInfoList.get(i);
            JSONObject headInfo = checkingBillInfo.getBillSummaryInfo();
            // Must run before detail conversion, because it writes the "passenger" key into the
            // raw JSON that detailConvert later reads for the passenger.
            batchPassenger(checkingBillInfo);
            CheckingBillHeaderModel headerModel = checkingBillHeadConvert(headInfo, idMap);
            carCheckingBillModel.setCheckingBillHeaderModel(headerModel);
            List<AbstractCheckingBillDetailModel> carCheckingBillDetailModelList = checkingBillDetailConvert(headerModel, checkingBillInfo.getBillDetailInfo(), checkingBillInfo.getTransactionDetailInfo());
            // A bill whose detail and transaction lists both convert to nothing is left out of the
            // returned list entirely.
            if (null != carCheckingBillDetailModelList && !carCheckingBillDetailModelList.isEmpty()) {
                carCheckingBillModel.setCheckingBillDetailModels(carCheckingBillDetailModelList);
                checkingBillModelList.add(carCheckingBillModel);
            }
        }
        return checkingBillModelList;
    }

    /**
     * Resolves a user number for each detail and transaction record and stores it under
     * "passenger" in the same JSONObjects, so the change is visible through the
     * DiDiCheckingBillInfo. Member ids are tried first through the data-mapping table; phone
     * numbers are the fallback, and the phone match only fills records whose passenger is still
     * blank.
     */
    private void batchPassenger(DiDiCheckingBillInfo checkingBillInfo) {
        JSONArray billDetailInfo = checkingBillInfo.getBillDetailInfo();
        JSONArray transactionDetailInfo = checkingBillInfo.getTransactionDetailInfo();
        // The capacity is the product of the two list sizes; when either list is empty this is 0
        // and the set simply grows as needed.
        Set<Long> memberids = new HashSet<>(transactionDetailInfo.size() * billDetailInfo.size());
        Set<String> phones = new HashSet<>(transactionDetailInfo.size() * billDetailInfo.size());
        for (int i = 0; i < billDetailInfo.size(); i++) {
            JSONObject detailInfo = billDetailInfo.getJSONObject(i);
            if (StringUtils.isNotEmpty(detailInfo.getString("member_id"))) {
                memberids.add(detailInfo.getLong(("member_id")));
            } else {
                phones.add(detailInfo.getString("passenger_phone"));
            }
        }
        for (int i = 0; i < transactionDetailInfo.size(); i++) {
            JSONObject detailInfo = transactionDetailInfo.getJSONObject(i);
            if (StringUtils.isNotEmpty(detailInfo.getString("member_id"))) {
                memberids.add(detailInfo.getLong(("member_id")));
            } else {
                phones.add(detailInfo.getString("passenger_phone"));
            }
        }

        // Mapping rows with datatype bos_user link the supplier's member id (outdataid) to a user
        // number, returned as a map from outdataid to number.
        Map<Object, Object> dataMapping = null;
        if (null != memberids && !memberids.isEmpty()) {
            QFilter qFilter = new QFilter("outdataid", "in", memberids);
            qFilter.and("datatype", "=", "bos_user");
            dataMapping = TripSyncDataMappingUtil.getDataMappingMapByFilter(qFilter, "outdataid", "number");
        }

        if (null != dataMapping && !dataMapping.isEmpty()) {
            for (int i = 0; i < billDetailInfo.size(); i++) {
                JSONObject detailInfo = billDetailInfo.getJSONObject(i);
                // A record whose member id has no mapping, including a record with no member id at
                // all, falls back to phone lookup by adding its phone.
                if (null != dataMapping.get(detailInfo.getLong(("member_id")))) {
                    detailInfo.put("passenger", dataMapping.get(detailInfo.getLong(("member_id"))));
                } else {
                    phones.add(detailInfo.getString("passenger_phone"));
                }
            }
            for (int i = 0; i < transactionDetailInfo.size(); i++) {
                JSONObject detailInfo = transactionDetailInfo.getJSONObject(i);
                if (null != dataMapping.get(detailInfo.getLong(("member_id")))) {
                    detailInfo.put("passenger", dataMapping.get(detailInfo.getLong(("member_id"))));
                } else {
                    phones.add(detailInfo.getString("passenger_phone"));
                }
            }
        } else {
            // With no member-id mapping at all, every record's phone is queued for lookup.
            for (int i = 0; i < billDetailInfo.size(); i++) {
                JSONObject detailInfo = billDetailInfo.getJSONObject(i);
                phones.add(detailInfo.getString("passenger_phone"));
            }
            for (int i = 0; i < transactionDetailInfo.size(); i++) {
                JSONObject detailInfo = transactionDetailInfo.getJSONObject(i);
                phones.add(detailInfo.getString("passenger_phone"));
            }
        }

        // Blank phones are dropped before the query, so records without a usable phone stay
        // unresolved rather than matching users with empty phones.
        Map<Object, DynamicObject> userMap = new HashMap<>(8);
        // 移除空白的手机号
        phones.removeIf(StringUtils::isBlank);
        if (!phones.isEmpty()) {
            // 解析配置参数
            int intValue = TripSyncConfigUtil.getIntValue("trip_sync_order_size", 100); // 每批次分批大小
            // Phones are queried in batches whose size comes from trip_sync_order_size, defaulting
            // to 100; for example 250 phones give three queries of 100, 100 and 50.
            List<String> collect = new ArrayList<>(phones);
            logger.info("phones.size:{}", phones.size());
            List<List<String>> partition = Lists.partition(collect, intValue);
            for (List<String> phoneList : partition) {
                // 按手机号分批加载用户数据
                Map<Object, DynamicObject> puserMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id,number,phone", new QFilter[]{new QFilter("phone", "in", phoneList)});
                // Results of all batches are merged into one map keyed by user id, so a user
                // returned twice is stored only once.
                if (null != puserMap) {
                    userMap.putAll(puserMap);
                }
            }
        }
        // The map is re-keyed by phone; if two users share a phone, the one iterated last wins.
        if (null != userMap && !userMap.isEmpty()) {
            // 按手机号建立用户映射
            Map<String, DynamicObject> dataMappingMap = new HashMap<>(8);
            userMap.values().stream().forEach(mapping -> dataMappingMap.put(mapping.getString("phone"), mapping));
            for (int i = 0; i < billDetailInfo.size(); i++) {
                JSONObject detailInfo = billDetailInfo.getJSONObject(i);
                DynamicObject user = dataMappingMap.get(detailInfo.getString("passenger_phone"));
                // A passenger already set from the member-id mapping is kept; the phone match only
                // fills null or blank passengers.
                if (user != null && (detailInfo.getString("passenger") == null || detailInfo.getString("passenger").trim().isEmpty())) {
                    if (user.getString("phone").equals(detailInfo.getString("passenger_phone"))) {
                        detailInfo.put("passenger", user.getString("number"));
                    }
                }
            }
            for (int i = 0; i < transactionDetailInfo.size(); i++) {
                JSONObject detailInfo = transactionDetailInfo.getJSONObject(i);
                DynamicObject user = dataMappingMap.get(detailInfo.getString("passenger_phone"));
                if (user != null && (detailInfo.getString("passenger") == null || detailInfo.getString("passenger").trim().isEmpty())) {
                    if (user.getString("phone").equals(detailInfo.getString("passenger_phone"))) {
                        detailInfo.put("passenger", user.getString("number"));
                    }
                }
            }
        }
    }

    /**
     * Builds the bill header from the summary JSON: bill number, settlement body from idMap, the
     * period start and end parsed from bill_period, a fixed status name "1" and the amount_money
     * total.
     */
    private CheckingBillHeaderModel checkingBillHeadConvert(JSONObject headJson, Map<String, String> idMap) {
        CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
        headerModel.setServer(Supplier.DIDI.name());
        // 账单号
        String bill_id = headJson.getString("bill_id");
        headerModel.setBillNo(bill_id);
        headerModel.setSettlemain(idMap.get(bill_id));
        // 账期
        String billPeriod = headJson.getString("bill_period");
        if (StringUtils.isNotEmpty(billPeriod)) {
            // Whitespace is removed first so the length test below counts only the date characters
            // and the separator.
            billPeriod = billPeriod.replaceAll("\\s", "");

            String startDateStr;
            String endDateStr = null;
            // A period longer than 11 characters is read as two 10-character dates joined by one
            // separator, 21 characters in all, so characters 0 to 9 give the start and 11 onward
            // give the end. A shorter value is taken as a single start date and the end date stays
            // null.
            if (billPeriod.length() > 11) {
                startDateStr = billPeriod.substring(0, 10);
                endDateStr = billPeriod.substring(11);
            } else {
                startDateStr = billPeriod;
            }
            headerModel.setPeriodStartDate(TripCommonUtil.convertToDate(startDateStr));
            headerModel.setPeriodEndDate(TripCommonUtil.convertToDate(endDateStr));
        }
        headerModel.setBillstatusname("1");
        headerModel.setSettlementAmount(headJson.getBigDecimal("amount_money"));
        return headerModel;
    }

    /**
     * Merges trip-order details followed by payment transactions for one bill; the list is empty
     * when both inputs are null or empty, which makes convert drop the bill.
     */
    private List<AbstractCheckingBillDetailModel> checkingBillDetailConvert(CheckingBillHeaderModel headerModel, JSONArray billDetailInfo, JSONArray transactionDetailInfo) {
        int detailSize = 0;
        if (billDetailInfo != null) {
            detailSize += billDetailInfo.size();
        }
        if (transactionDetailInfo != null) {
            detailSize += transactionDetailInfo.size();
        }
        if (detailSize == 0) {
            return new ArrayList<>(1);
        }
        List<AbstractCheckingBillDetailModel> carCheckingBillDetailModelList = new ArrayList<>(detailSize);
        List<AbstractCheckingBillDetailModel> billDetailModelList = billDetailConvert(headerModel, billDetailInfo);
        List<AbstractCheckingBillDetailModel> transactionlDetailModelList = transactionlDetailConvert(headerModel, transactionDetailInfo);
        if (billDetailModelList != null) {
            carCheckingBillDetailModelList.addAll(billDetailModelList);
        }
        if (transactionlDetailModelList != null) {
            carCheckingBillDetailModelList.addAll(transactionlDetailModelList);
        }
        return carCheckingBillDetailModelList;
    }

    /**
     * 行程订单费用转换
     */
    private List<AbstractCheckingBillDetailModel> billDetailConvert(CheckingBillHeaderModel headerModel, JSONArray billDetailInfoList) {
        // Each non-null trip order becomes one VehicleCheckingBillDetailModel; the parent order
        // number is always the raw order_id, while the order number may gain a period suffix.
        if (billDetailInfoList == null) {
            return null;
        }
        List<AbstractCheckingBillDetailModel> billDetailModelList = new ArrayList<>(billDetailInfoList.size());
        for (int i = 0; i < billDetailInfoList.size(); i++) {
            JSONObject detailInfo = billDetailInfoList.getJSONObject(i);
            if (detailInfo != null) {
                VehicleCheckingBillDetailModel checkingBillDetailModel = detailConvert(headerModel, detailInfo);
                String orderNum = detailInfo.getString("order_id");
                // The pay time is compared against the header's period start to detect a refund
                // that belongs to an earlier period.
                Date payDate = TripCommonUtil.convertToDate(detailInfo.getString("pay_time"));
                checkingBillDetailModel.setParentordernum(orderNum);
                Date periodStartDate = headerModel.getPeriodStartDate();
                // 如果支付时间早于账期开始时间,则认为这是一笔上期退款的相关费用
                if (payDate != null && null != periodStartDate && payDate.before(periodStartDate)) {
                    // For such a refund the order number gets "-" plus the yyyyMM of the period
                    // start, so order "123" becomes "123-" followed by those six digits and no
                    // longer collides with the original order's number. Service fee is zeroed and
                    // both amounts become the negated refund: a company_real_refund of 10 gives
                    // -10 instead of the usual pay-minus-refund value.
                    DateFormat dateFormat = new SimpleDateFormat("yyyyMM");
                    orderNum = orderNum + "-" + dateFormat.format(periodStartDate);
                    checkingBillDetailModel.setServiceFee(BigDecimal.ZERO);
                    BigDecimal payAmount = BigDecimal.ZERO.subtract(detailInfo.getBigDecimal("company_real_refund"));
                    checkingBillDetailModel.setTotalAmount(payAmount);
                    checkingBillDetailModel.setDealAmount(payAmount);
                }
                checkingBillDetailModel.setOrderNum(orderNum);
                billDetailModelList.add(checkingBillDetailModel);
            }
        }
        return billDetailModelList;
    }

    /**
     * 支付费用转换
     */
    private List<AbstractCheckingBillDetailModel> transactionlDetailConvert(CheckingBillHeaderModel headerModel, JSONArray transactionDetailInfo) {
        // Only transactions whose type equals one of the two payment labels tested below are kept;
        // every other transaction record is skipped.
        if (transactionDetailInfo == null) {
            return null;
        }
        List<AbstractCheckingBillDetailModel> billDetailModelList = new ArrayList<>(transactionDetailInfo.size());
        for (int i = 0; i < transactionDetailInfo.size(); i++) {
            JSONObject detailInfo = transactionDetailInfo.getJSONObject(i);
            if ("线下用车企业支付".equals(detailInfo.getString("type")) || "个人转企业支付扣款".equals(detailInfo.getString("type"))) {
                // The shared detailConvert fills the common fields first; the amounts and order
                // numbers it set are then overwritten below from the transaction's own fields.
                VehicleCheckingBillDetailModel checkingBillDetailModel = detailConvert(headerModel, detailInfo);
                if (detailInfo != null) {
                    //订单id为0或者空,则使用transaction_id
                    StringBuilder orderNum = new StringBuilder();
                    // An order_id that is empty or "0" marks a payment not tied to a trip order.
                    String orderId = detailInfo.getString("order_id");
                    // With a real order id, the order number follows the same prior-period rule as
                    // trip orders: a pay time before the period start appends "-" and the period's
                    // yyyyMM.
                    if(!StringUtils.isEmpty(orderId) && !orderId.equals("0")){
                        orderNum.append(orderId);
                        Date periodStartDate = headerModel.getPeriodStartDate();
                        Date payDate = TripCommonUtil.convertToDate(detailInfo.getString("pay_time"));
                        // 支付时间早于账期开始时间时,订单号追加账期标识
                        if (payDate != null && null != periodStartDate && payDate.before(periodStartDate)) {
                            DateFormat dateFormat = new SimpleDateFormat("yyyyMM");
                            orderNum = orderNum.append("-").append(dateFormat.format(periodStartDate));
                        }
                    }else {
                        // Without an order id, transaction_id serves as both the order number and
                        // the parent order number, and no period suffix is added.
                        orderId = detailInfo.getString("transaction_id");
                        orderNum = orderNum.append(orderId);
                    }
                    // out_money replaces the pay-minus-refund amount from detailConvert for both
                    // total and deal amount.
                    BigDecimal payAmount = detailInfo.getBigDecimal("out_money");
                    checkingBillDetailModel.setTotalAmount(payAmount);
                    checkingBillDetailModel.setDealAmount(payAmount);
                    checkingBillDetailModel.setParentordernum(orderId);
                    checkingBillDetailModel.setOrderNum(orderNum.toString());
                    billDetailModelList.add(checkingBillDetailModel);
                }
            }
        }
        return billDetailModelList;
    }

    /**
     * 车辆核对账单主体的封装 账单明细转模型
     */
    private VehicleCheckingBillDetailModel detailConvert(CheckingBillHeaderModel headerModel, JSONObject detailInfo) {
        // Maps one raw order or transaction record to a detail model sharing the header's bill
        // number (as batch number) and period start; both billDetailConvert and
        // transactionlDetailConvert depend on it.
        if (detailInfo == null) {
            return null;
        }
        String billId = headerModel.getBillNo();
        VehicleCheckingBillDetailModel detail = new VehicleCheckingBillDetailModel();
        detail.setBillPeriod(headerModel.getPeriodStartDate());
        // 账单产品类型
        String pay_type = detailInfo.getString("pay_type");
        // The product type is only set when pay_type is present; otherwise it stays null and the
        // order nature below stays unset.
        if (StringUtils.isNotEmpty(pay_type)) {
            detail.setProductType(DiDiTripPropMapping.getPayTypeByStr(pay_type));
        }
        String productType = detail.getProductType() == null ? "" : detail.getProductType().getKey();
        // A product type key of "1" gives order nature A, any other non-empty key gives B.
        if (org.apache.commons.lang.StringUtils.equals(productType, "1")) {
            detail.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        } else {
            if(StringUtils.isNotEmpty(productType)){
                detail.setOrderNatrue(AbstractOrderModel.OrderNatrue.B);
            }
        }
        detail.setBatchno(billId);
        // 审批单号
        detail.setOaBillNum(detailInfo.getString("out_approval_id"));
        // 下单时间 & 行程使用时间
        detail.setOrderDate(TripCommonUtil.convertToDate(detailInfo.getString("create_time")));
        // The happened date comes from pay_time, the same field the callers use to detect
        // prior-period refunds.
        detail.setHappendDate(TripCommonUtil.convertToDate(detailInfo.getString("pay_time")));
        // 员工（预定人）
        detail.setSourceBookedId(detailInfo.getString("employee_number"));
        detail.setBookedname(detailInfo.getString("member_name"));
        // 使用人(乘车人）
        detail.setPasseger(detailInfo.getString("passenger"));
        // "passenger" here is the user number written by batchPassenger; passenger_name is the
        // supplier's display name.
        detail.setPassegerName(detailInfo.getString("passenger_name"));
        String statusPram = detailInfo.getString("status");
        // The status is mapped only when present, and the raw value is kept for the order-type
        // check below.
        if (StringUtils.isNotEmpty(statusPram)) {
            // 行程单订单状态
            detail.setOrderstatus(DiDiTripPropMapping.setCheckingOrderStatus(statusPram).getKey());
        }

        // 核对金额（实际支付即结算金额）
        BigDecimal payAmount = detailInfo.getBigDecimal("company_real_pay").subtract(detailInfo.getBigDecimal("company_real_refund"));
        // The amount is company_real_pay minus company_real_refund, for example 50 paid and 10
        // refunded give 40, used as both total and deal amount.
        detail.setTotalAmount(payAmount);
        detail.setDealAmount(payAmount);
        // 企业服务费
        detail.setServiceFee(detailInfo.getBigDecimal("discount_after_price"));
        // 个人支付
        detail.setPersonalFee(detailInfo.getBigDecimal("personal_real_pay"));
        detail.setCityName(detailInfo.getString("city"));
        detail.setDepartAddress(detailInfo.getString("actual_start_name"));
        detail.setArriveAddress(detailInfo.getString("actual_end_name"));
        detail.setUseTime(detailInfo.getDate("begin_charge_time"));
        detail.setDistance(detailInfo.getString("normal_distance"));
        // 行程方式
        String traveWays = detailInfo.getString("rule_name");
        detail.setTravelWays(traveWays);
        // 申请单号
        String budgetId = detailInfo.getString("budget_id");
        // Order type defaults to O and becomes T only when the raw status is "3" or "7".
        detail.setServer(Supplier.DIDI.name());
        AbstractOrderModel.OrderType orderType = AbstractOrderModel.OrderType.O;
        // 状态为3或7时,订单类型设置为T
        if ("3".equals(statusPram) || "7".equals(statusPram)) {
            orderType = AbstractOrderModel.OrderType.T;
        }
        detail.setOrderType(orderType);
        detail.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
        // The vendor name is a localized resource string looked up by the key
        // DiDiTripCheckingInvoke_1.
        detail.setVendorname(ResManager.loadKDString("滴滴" ,"DiDiTripCheckingInvoke_1", "fi-er-business", new Object[0]));
        detail.setOperationType(AbstractOrderModel.OperationType.C);
        // extend_info is optional JSON; when present it supplies the settlement body
        // (costCompanyId), settlement department and org (both from dptId), company and cost
        // center.
        if (null != detailInfo.get("extend_info") && !detailInfo.getString("extend_info").trim().isEmpty()) {
            try {
                String invoiceInfo = detailInfo.getString("extend_info");
                JSONObject jsonObject = JSON.parseObject(invoiceInfo);


                // 结算主体取 costCompanyId
                detail.setSettlemain(jsonObject.getString("costCompanyId"));
                detail.setSettledept(jsonObject.getString("dptId"));
                detail.setOrg(jsonObject.getLong("dptId"));
                detail.setCompany(jsonObject.getLong("companyId"));
                detail.setStd_costcenter(jsonObject.getLong("stdCostcenterId"));

            } catch (Exception e) {
                // A parse or conversion failure is only logged, and fields set before the failure
                // remain on the detail.
                logger.info("didi extend_info error:{}", detailInfo.getString("extend_info"));
            }

        }
        //扩展字段值取值
        handleCarCheckingExtCovert(detail, detailInfo);
        // Extension fields are filled by handleCarCheckingExtCovert before the detail is returned.
        return detail;
    }

    /**
     * @param params
     * @return 滴滴结算单信息
     * 获取滴滴结算单信息
     */
    private List<DiDiCheckingBillInfo> getDiDiCheckingBillInfo(Map params, Map<String, String> billIdAndOutBudgetIdMap) {
        // Bill ids come from the bill-structure query, which also records each bill's settlement
        // body in billIdAndOutBudgetIdMap.
        List<String> billIdList = getStructrueBillId(params, billIdAndOutBudgetIdMap);
        List<DiDiCheckingBillInfo> resultList = new ArrayList<>(billIdList.size());
        for (int i = 0; i < billIdList.size(); i++) {
            String billId = billIdList.get(i);
            // Three remote lookups run per bill in sequence: summary, trip orders, then payment
            // transactions.
            JSONObject billSummmaryInfo = this.getBillSummaryInfoByBillId(billId);
            JSONArray billDetailInfo = this.getBillDetailInfoByBillId(billId);
            JSONArray transationDetailInfo = this.getTransactionDetailInfoByBillId(billId);
            resultList.add(new DiDiCheckingBillInfo(billSummmaryInfo, billDetailInfo, transationDetailInfo));
        }
        return resultList;
    }

    /**
     * 根据billId 从滴滴获取账单主体数据
     */
    private JSONObject getBillSummaryInfoByBillId(String billId) {
        // A log parameter is built per call from the current request trace id, the supplier and
        // the function; the fetch also receives the inherited tripSyncLogParamList.
        TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        JSONObject result = null;
        // An empty bill id returns null here, while the two detail fetchers return empty arrays
        // for the same input.
        if (StringUtils.isEmpty(billId)) {
            return result;
        }
        Map<String, Object> bizParam = new HashMap<>(16);
        bizParam.put("bill_id", billId);
        String url = ExternalConstants.DIDIURLMAP.get("billSummaryGetKey");
        JSONArray resultArr = new JSONArray();
        // Results are appended to resultArr by the helper; only the first element is used as the
        // summary.
        DiDiServiceUtil
            .getExternalDataByRecure(url, bizParam, resultArr, new TripJSONAnalysisConstruct("data", null, null, 0, 1, null), tripSyncLogParam, tripSyncLogParamList);
        // When nothing comes back, an empty JSONObject is returned so the header conversion still
        // has an object to read.
        if (resultArr.size() > 0) {
            result = resultArr.getJSONObject(0);
        } else {
            result = new JSONObject();
        }
        logger.info("当前billId{},返回Summary{}", billId, result.size());
        return result;
    }

    /**
     * 滴滴账单中，查询支付账单详情
     */
    private JSONArray getTransactionDetailInfoByBillId(String billId) {
        // Fetches the bill's payment transactions from the transaction_list array; an empty bill
        // id returns an empty array without a remote call.
        TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        JSONArray resultArr = new JSONArray();
        if (StringUtils.isEmpty(billId)) {
            return resultArr;
        }
        Map<String, Object> bizParam = new HashMap<>(16);
        bizParam.put("bill_id", billId);
        String url = ExternalConstants.DIDIURLMAP.get("transactionDetailKey");
        // 赋值offset
        IOffsetCaculateAble offsetCaculate = new IOffsetCaculateAble() {
            // The next page offset is the last_id value from the current response data, so paging
            // follows the supplier's cursor rather than a running count.
            @Override
            public Object caculateOffset(Object initOffset, int maxLength, JSONObject data) {
                return data.getLong("last_id");
            }
        };
        DiDiServiceUtil.getExternalDataByRecure(url, bizParam, resultArr,
            new TripJSONAnalysisConstruct("data", "transaction_list", "last_id", 0, 100, offsetCaculate), tripSyncLogParam, tripSyncLogParamList);
        return resultArr;
    }

    /**
     * 滴滴账单明细详情查询
     */
    private JSONArray getBillDetailInfoByBillId(String billId) {
        // Trip orders from all three detail types are appended into the single resultArr, so the
        // returned array mixes the types in query order.
        TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        JSONArray resultArr = new JSONArray();
        if (StringUtils.isEmpty(billId)) {
            return resultArr;
        }
        Map<String, Object> bizParam = new HashMap<>(16);
        bizParam.put("bill_id", billId);
        String url = ExternalConstants.DIDIURLMAP.get("billDetailGetKey");
        // 赋值offset
        IOffsetCaculateAble offsetCaculate = new IOffsetCaculateAble() {
            // As with transactions, paging continues from the last_id of each response.
            @Override
            public Object caculateOffset(Object initOffset, int maxLength, JSONObject data) {
                return data.getLong("last_id");
            }
        };
        // One paged request series runs per value in BILLDETAIL_TYPE, reusing the same bizParam
        // map with only the type changed.
        for (int type : BILLDETAIL_TYPE) {
            // Because the map is shared across the three requests, any sign entry present from the
            // previous request is dropped before the next type is set.
            bizParam.remove("sign");
            bizParam.put("type", type);
            // Each type gets its own clone of the log parameter.
            DiDiServiceUtil.getExternalDataByRecure(url, bizParam, resultArr, new TripJSONAnalysisConstruct("data", "orders", "last_id", 0, 100, offsetCaculate), tripSyncLogParam.clone(),
                tripSyncLogParamList);
        }
        logger.info("当前billId{},返回BillDetailInfo{}", billId, resultArr.size());
        return resultArr;
    }

    /**
     * @return
     * 查询滴滴系统待确认的账单信息
     */
    private List<String> getToBeConfirmedBillId() {
        // Lists bills with bill_status 1 and returns their non-empty bill_id values in result
        // order.
        List<String> toBeConfirmedIdList = new ArrayList<>();
        Map<String, Object> bizParam = new HashMap<>(16);
        bizParam.put("bill_status", 1); // 设置查询条件为待确认的
        JSONArray resultArr = new JSONArray();
        // Pages through data.records using the default offset calculation from
        // TripJSONAnalysisConstruct.
        TripJSONAnalysisConstruct construct = new TripJSONAnalysisConstruct("data", "records", "offset", 0, 100, new TripJSONAnalysisConstruct.DefaultOffsetCaculation());
        String url = ExternalConstants.DIDIURLMAP.get("billListGetKey");
        DiDiServiceUtil.getExternalDataByRecure(url, bizParam, resultArr, construct, tripSyncLogParam.clone(), tripSyncLogParamList);
        for (int i = 0; i < resultArr.size(); i++) {
            JSONObject didiBillInfo = (JSONObject) resultArr.get(i);
            String billId = didiBillInfo.getString("bill_id");
            if (StringUtils.isNotEmpty(billId)) {
                toBeConfirmedIdList.add(billId);
            }
        }
        return toBeConfirmedIdList;
    }

    /**
     * @return
     * 按账期查询滴滴账单结构，返回符合条件的账单id
     */
    private List<String> getStructrueBillId(Map<String, Object> params, Map<String, String> billIdAndOutBudgetIdMap) {
        // Lists bill-structure records, optionally limited to one month, and returns the bill ids
        // to sync while recording each id's settlement body in billIdAndOutBudgetIdMap.
        List<String> toBeConfirmedIdList = new ArrayList<>();
        Map<String, Object> bizParam = new HashMap<>(16);
        // Without perioddate no payment_period is sent and the query is not limited to a month.
        if (null != params && null != params.get("perioddate")) {
            // The period is the whole calendar month containing perioddate: for a date in a 30-day
            // month, the day is set to the 1st and then the 30th, both formatted yyyy-MM-dd and
            // joined by "~".
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) params.get("perioddate"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // 开始日期：这个月的第一天
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            String startDate = format.format(cal.getTime());
            // 结束日期：这个月的最后一天
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            String endDate = format.format(cal.getTime());
            bizParam.put("payment_period", (startDate + "~" + endDate));
        }
        JSONArray resultArr = new JSONArray();
        // Pages through data.list using the default offset calculation.
        TripJSONAnalysisConstruct construct = new TripJSONAnalysisConstruct("data", "list", "offset", 0, 100, new TripJSONAnalysisConstruct.DefaultOffsetCaculation());
        String url = ExternalConstants.DIDIURLMAP.get("getBillStructure");
        DiDiServiceUtil.getExternalDataByRecure(url, bizParam, resultArr, construct, tripSyncLogParam.clone(), tripSyncLogParamList);
        for (int i = 0; i < resultArr.size(); i++) {
            // Each result element is read as a LinkedHashMap, so a record of any other type would
            // fail this cast.
            LinkedHashMap didiBillMap = (LinkedHashMap) resultArr.get(i);
            Object billId = didiBillMap.get("bill_id");
            Object out_budget_id = didiBillMap.get("out_budget_id");
            // out_budget_id为空时,取out_bill_split_group_key作为结算体OutBudgetId
            if ((out_budget_id == null || StringUtils.isEmpty(out_budget_id.toString())) && didiBillMap.containsKey("out_bill_split_group_key")) {
                // When out_budget_id is null or empty and the record has out_bill_split_group_key,
                // that key's value is used as the settlement body instead.
                out_budget_id = didiBillMap.get("out_bill_split_group_key");
            }
            Object pid = didiBillMap.get("pid");
            // The Obtain_the_root_bill setting is read once per record, defaulting to 0, with 0
            // and 1 passed as its allowed values.
            int intValue = TripSyncConfigUtil.getIntValue("Obtain_the_root_bill", 0, Arrays.asList(0, 1));
            // pid为0的为根账单，配置为0时跳过根账单
            if (pid != null && "0".equals(pid.toString())) {
                // A record with pid "0" is a root bill and is skipped while the setting is 0; with
                // 1 it is processed like any other bill.
                if (intValue == 0) {
                    continue;
                }
            }
            // 传入组织时，只同步结算体与组织一致的账单
            if ((null == params || null == params.get("org") || out_budget_id == null || (params.get("org").toString()).equals(out_budget_id.toString()))) {
                // The org filter passes when no org is given, when the record has no settlement
                // body, or when the two match as strings; records without a bill id are still
                // skipped.
                if (billId != null && StringUtils.isNotEmpty(billId.toString())) {
                    String billIdStr = billId.toString();
                    // A bill without a settlement body is still returned but gets no idMap entry,
                    // so its header's settlement body is null.
                    if (out_budget_id != null) {
                        String outBudgetIdStr = out_budget_id.toString();
                        billIdAndOutBudgetIdMap.put(billIdStr, outBudgetIdStr);
                    }
                    toBeConfirmedIdList.add(billIdStr);
                }
            }
        }
        return toBeConfirmedIdList;
    }

    /**
     * 滴滴结算单信息
     */
    private static class DiDiCheckingBillInfo {
        /**
         * Raw summary object for one bill, read by convert to build the header.
         */
        private JSONObject billSummaryInfo;     //滴滴结算单账单详情
        private JSONArray billDetailInfo;    //滴滴结算单行程信息，其中包括了多个行程单
        private JSONArray transactionDetailInfo;  // 交易记录数据

        /**
         * Holds the three raw parts of one bill unchanged; batchPassenger later edits the two
         * arrays' records in place through the getters.
         */
        public DiDiCheckingBillInfo(JSONObject billSummaryInfo, JSONArray billDetailInfo, JSONArray transactionDetailInfo) {
            this.billDetailInfo = billDetailInfo;
            this.billSummaryInfo = billSummaryInfo;
            this.transactionDetailInfo = transactionDetailInfo;
        }

        public JSONObject getBillSummaryInfo() {
            return billSummaryInfo;
        }

        public void setBillSummaryInfo(JSONObject billSummaryInfo) {
            this.billSummaryInfo = billSummaryInfo;
        }

        public JSONArray getBillDetailInfo() {
            return billDetailInfo;
        }

        public void setBillDetailInfo(JSONArray billDetailInfo) {
            this.billDetailInfo = billDetailInfo;
        }

        public JSONArray getTransactionDetailInfo() {
            return transactionDetailInfo;
        }

        public void setTransactionDetailInfo(JSONArray transactionDetailInfo) {
            this.transactionDetailInfo = transactionDetailInfo;
        }
    }
}

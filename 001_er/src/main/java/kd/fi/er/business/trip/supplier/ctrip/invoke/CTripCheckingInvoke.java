/*
 * Fetches settlement statements for hotel, flight, car and train orders from the supplier's HTTP
 * API, or takes them from a JSON string in the parameters, and turns them into checking-bill
 * models. process builds the request, pages through results, merges the pages and flattens each
 * business type's nested settlement lists into one 'data' array tagged with 'businessType';
 * convert reads those two keys back. Depending on the billing-method setting, convert yields
 * either one bill for last month or one bill per batch number. Detail rows are converted per type,
 * renamed by batch tail and then summed per order number. Bill id, URL, request, response and
 * failure status are recorded on the inherited tripSyncLogParam.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripCarCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripHotelCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripPlaneCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripTrainCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 携程商旅 对账单查询
 *
 */
public class CTripCheckingInvoke extends AbstractCheckingInvoke<JSONObject> {

    private final static Log logger = LogFactory.getLog(CTripCheckingInvoke.class);

    /**
     * Key inside the response's Status object. Its Boolean value decides whether getCheckingOrder
     * returns the response or null.
     */
    private static final String SUCCESS = "Success";

    /**
     * Marked deprecated for SDK callers; it passes no parameters to the base class, unlike the
     * constructor below.
     */
    @SdkDeprecated
    public CTripCheckingInvoke() {
    }

    /**
     * process and getCheckingOrder read these keys from the parameters: businessType, jsondata,
     * ordernum, beginDate, endDate, checkingbillnum and BatchNo.
     */
    public CTripCheckingInvoke(Map<String, ? extends Object> params) {
        super(params);
    }

    /**
     * Returns the name of the supplier enum constant as this invoker's supplier key.
     * buildHeaderModel and completeHeaderData stamp the same name as the header's server.
     */
    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    /**
     * Turns the JSON produced by process into a list of CheckingBillModel. The billing-method
     * setting defaults to 1. With 1, all rows form one bill whose header covers last month, and
     * null is returned when no detail row comes out. Any other value groups rows by batch number
     * into one bill each, and the list may then be empty. A null input returns null.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Object convert(Object value) throws TripException {
        if (value == null) {
            return null;
        }
        // The cast relies on process having returned a JSONObject; any other type throws
        // ClassCastException.
        JSONObject t = (JSONObject) value;
        CheckingBillModel billModel = new CheckingBillModel();
        // 账单生成方式，1-按月份，其它按批次
        int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
        List<CheckingBillModel> checkingBillModelList = new ArrayList<>();
        if (paramValue == 1) {
            CheckingBillHeaderModel headerModel = buildHeaderModel(t);
            // 组装明细
            List<AbstractCheckingBillDetailModel> details = buildDetailModel(t);
            // Monthly mode returns null rather than a bill that has a header but no details. Batch
            // mode makes no such check.
            if (details.size() == 0) {
                return null;
            }
            billModel.setCheckingBillHeaderModel(headerModel);
            billModel.setCheckingBillDetailModels(details);
            checkingBillModelList.add(billModel);
        } else {
            // Value 3 uses the sub-account batch field; every other value besides 1 uses each
            // type's own batch field (see getBatchParam).
            buildDataByBatchNo(t, checkingBillModelList, paramValue);
        }
        return checkingBillModelList;
    }

    /**
     * Reads the flattened 'data' array that process wrote. A missing array yields an empty list,
     * which makes convert return null in monthly mode.
     */
    private List<AbstractCheckingBillDetailModel> buildDetailModel(JSONObject checkingBillJson) {
        JSONArray detailCheckingBill = checkingBillJson.getJSONArray("data");
        if (null == detailCheckingBill) {
            return new ArrayList<>(0);
        }
        // HOTEL 酒店 PLANE 机票 CAR 用车 TRAIN 火车票
        List<AbstractCheckingBillDetailModel> details = new ArrayList<>(detailCheckingBill.size());
        // A missing businessType becomes the empty string. It matches no case in
        // finalBuildDetailModel, so no details are produced.
        String businessType = checkingBillJson.getOrDefault("businessType", "").toString();
        // 组装明细
        finalBuildDetailModel(detailCheckingBill, businessType, details);
        return details;
    }

    /**
     * Converts each non-null settlement object with the converter for its business type and runs
     * the matching extension hook on every produced row together with its source object. It then
     * collapses the rows by order number and appends them to details. One source object may yield
     * several rows, and unknown business types add nothing. Both monthly mode and the per-batch
     * loop in getHeaderDataAndDetailData call this method.
     */
    private void finalBuildDetailModel(JSONArray detailCheckingBill, String businessType, List<AbstractCheckingBillDetailModel> details) {
        switch (businessType) {
            case "HOTEL": // 酒店
                List<HotelCheckingBillDetailModel> hotelDetails = Lists.newArrayListWithCapacity(detailCheckingBill.size());
                try {
                    // The hotel array is changed in place before any row is converted, so this
                    // step must stay ahead of the conversion loop.
                    boolean paramValue = TripSyncConfigUtil.getBoolean("Split_hotel_settlement");
                    if (!paramValue) {
                        // 不拆分时合并结算单
                        CTripHotelUtil.handleHotelJson(detailCheckingBill);
                    }
                    for (int hotelIndex = 0; hotelIndex < detailCheckingBill.size(); hotelIndex++) {
                        if (null != detailCheckingBill.get(hotelIndex)) {
                            JSONObject settlementInfoDetailObject = (JSONObject) detailCheckingBill.get(hotelIndex);
                            List<HotelCheckingBillDetailModel> datas = CTripHotelCheckingDetailConvert.convert(settlementInfoDetailObject);
                            if (!CollectionUtils.isEmpty(datas)) {
                                hotelDetails.addAll(datas);
                                // 携程的扩展处理
                                for(HotelCheckingBillDetailModel data : datas) {
                                    // The row is already in hotelDetails when the hook sees it, so
                                    // any change the hook makes to the row is kept in the result.
                                    handleHotelCheckingExtCovert(data , settlementInfoDetailObject);
                                }
                            }
                        }
                    }
                    // Grouping waits until every row is converted, because rows of one order can
                    // come from different source objects.
                    details.addAll(handleRepeatHotelTicketNo(hotelDetails));
                } catch (CloneNotSupportedException e1) {
                    logger.error("商旅集成,携程结算单,HotelCheckingDetailConvert_error:", e1);
                    throw new RuntimeException(e1);
                }
                break;

            case "PLANE": // 机票
                try {
                    List<PlaneCheckingBillDetailModel> planedetails = new ArrayList<>(detailCheckingBill.size());
                    for (int planeIndex = 0; planeIndex < detailCheckingBill.size(); planeIndex++) {
                        if (null != detailCheckingBill.get(planeIndex)) {
                            JSONObject settlementInfoDetailObject = (JSONObject) detailCheckingBill.get(planeIndex);
                            List<PlaneCheckingBillDetailModel> datas = CTripPlaneCheckingDetailConvert.convert(settlementInfoDetailObject);
                            if (null != datas && !datas.isEmpty()) {
                                planedetails.addAll(datas);
                                // 携程的扩展处理
                                for(PlaneCheckingBillDetailModel data : datas) {
                                    handlePlaneCheckingExtCovert(data , settlementInfoDetailObject);
                                }
                            }
                        }
                    }
                    // Renaming by batch and summing per order happen here, after all flight rows
                    // have been gathered and passed through the hook.
                    planedetails = handleRepeatTicketNo(planedetails);
                    details.addAll(planedetails);
                } catch (CloneNotSupportedException e) {
                    logger.error("商旅集成,携程结算单,PlaneCheckingDetailConvert_error:", e);
                    throw new RuntimeException(e);
                }
                break;

            case "CAR":  // 用车
                List<VehicleCheckingBillDetailModel> vehicleDetails = Lists.newArrayListWithCapacity(detailCheckingBill.size());
                for (int carIndex = 0; carIndex < detailCheckingBill.size(); carIndex++) {
                    if (null != detailCheckingBill.get(carIndex)) {
                        JSONObject settlementInfoDetailObject = (JSONObject) detailCheckingBill.get(carIndex);
                        List<VehicleCheckingBillDetailModel> datas = CTripCarCheckingDetailConvert.convert(settlementInfoDetailObject);
                        if (null != datas && !datas.isEmpty()) {
                            vehicleDetails.addAll(datas);
                            // 携程的扩展处理
                            for(VehicleCheckingBillDetailModel data : datas) {
                                handleCarCheckingExtCovert(data , settlementInfoDetailObject);
                            }
                        }
                    }
                }
                // Car rows are summed per order only after every hook has run, so the totals
                // include any hook changes.
                details.addAll(handleRepeatVehicleTicketNo(vehicleDetails));
                break;

            case "TRAIN": // 火车票
                List<TrainCheckingBillDetailModel> trainDetails = Lists.newArrayListWithCapacity(detailCheckingBill.size());
                for (int trainIndex = 0; trainIndex < detailCheckingBill.size(); trainIndex++) {
                    if (null != detailCheckingBill.get(trainIndex)) {
                        JSONObject settlementInfoDetailObject = (JSONObject) detailCheckingBill.get(trainIndex);
                        List<TrainCheckingBillDetailModel> datas = CTripTrainCheckingDetailConvert.convert(settlementInfoDetailObject);
                        if (null != datas && !datas.isEmpty()) {
                            trainDetails.addAll(datas);
                            // 携程的扩展处理
                            for(TrainCheckingBillDetailModel data : datas) {
                                handleTrainCheckingExtCovert(data , settlementInfoDetailObject);
                            }
                        }
                    }
                }
                // Train rows get the same per-order collapse after conversion and the hooks.
                details.addAll(handleRepeatTrainTicketNo(trainDetails));
                break;
            default:
                break;
        }
    }


    /**
     * Collapses flight rows that share an order number into the first such row.
     * splitOrderByBatchno first renames rows from other batches, so only rows of the same order
     * and the same batch tail stay grouped. For each group of more than one row, the first row's
     * nine amount fields become the sums across the group, with null counted as zero, and the
     * other rows are dropped. Example: rows of order 55 with totals 800 and -200 leave one row
     * with total 600. Rows keep the order of their first appearance.
     */
    private static List<PlaneCheckingBillDetailModel> handleRepeatTicketNo(List<PlaneCheckingBillDetailModel> details) {
        Multimap<String, PlaneCheckingBillDetailModel> detailsByOrderNum = ArrayListMultimap.create();
        List<PlaneCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
        splitOrderByBatchno(details);
        List<String> orderNums = new ArrayList<>(details.size());
        // The multimap is filled after renaming, so it groups rows by their new order numbers.
        details.forEach(e -> detailsByOrderNum.put(e.getOrderNum(), e));
        for (PlaneCheckingBillDetailModel detail : details) {
            // orderNums holds the orders already emitted. A later row of the same order is skipped
            // because its amounts are already summed into the first row.
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(detailsByOrderNum.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                // The cast holds because ArrayListMultimap returns a List view in insertion order.
                // The view includes the first row itself, so its own amounts are part of each sum.
                List<PlaneCheckingBillDetailModel> list = (List<PlaneCheckingBillDetailModel>) detailsByOrderNum.get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().map(e -> e.getTotalAmount() == null ? BigDecimal.ZERO : e.getTotalAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setAirportPrice(list.stream().map(e -> e.getAirportPrice() == null ? BigDecimal.ZERO : e.getAirportPrice()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setFuelPrice(list.stream().map(e -> e.getFuelPrice() == null ? BigDecimal.ZERO : e.getFuelPrice()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setRefundAmount(list.stream().map(e -> e.getRefundAmount() == null ? BigDecimal.ZERO : e.getRefundAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setAssuranceAmount(list.stream().map(e -> e.getAssuranceAmount() == null ? BigDecimal.ZERO : e.getAssuranceAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().map(e -> e.getServiceFee() == null ? BigDecimal.ZERO : e.getServiceFee()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setOtherAmount(list.stream().map(e -> e.getOtherAmount() == null ? BigDecimal.ZERO : e.getOtherAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setTicketPrice(list.stream().map(e -> e.getTicketPrice() == null ? BigDecimal.ZERO : e.getTicketPrice()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setEndorsementAmount(list.stream().map(e -> e.getEndorsementAmount() == null ? BigDecimal.ZERO : e.getEndorsementAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * Builds the single header used in monthly mode. The bill number is businessType followed by
     * the first day of last month as TripCommonUtil formats it, and the period spans last month.
     * The amount comes from getTotalAmount over the raw rows, not from the converted details. With
     * no rows the amount is zero, and the status name is fixed at '1'.
     */
    private CheckingBillHeaderModel buildHeaderModel(JSONObject checkingBillJson) {
        CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
        JSONArray CheckingBillArray = checkingBillJson.getJSONArray("data");
        if (null == CheckingBillArray) {
            CheckingBillArray = new JSONArray();
        }
        String businessType = checkingBillJson.getOrDefault("businessType", "").toString();
        BigDecimal totalAmount = BigDecimal.ZERO;
        totalAmount = getTotalAmount(CheckingBillArray, businessType, totalAmount);
        headerModel.setBillNo(businessType + TripCommonUtil.getLastMonthFirstDay());
        headerModel.setSettlementAmount(totalAmount);
        headerModel.setBillstatusname("1");
        headerModel.setPeriodStartDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthFirstDay(), "yyyy-MM-dd"));
        headerModel.setPeriodEndDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthLastDay(), "yyyy-MM-dd"));
        headerModel.setServer(Supplier.XIECHENG.name());
        return headerModel;
    }

    /**
     * Sums each business type's payable amount over the raw settlement objects. Header totals
     * therefore follow these rules no matter how detail rows were merged or renamed. Null entries
     * add nothing, and a missing sub-object counts as an empty one. An unknown type returns the
     * starting total unchanged.
     */
    private BigDecimal getTotalAmount(JSONArray CheckingBillArray, String businessType, BigDecimal totalAmount) {
        switch (businessType) {
            case "HOTEL": // 酒店
                // PayType 为 Y 时合计 Amount + Servicefee + ExtraCharge，否则只计服务费
                for (int i = 0; i < CheckingBillArray.size(); i++) {
                    JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
                    if (null != settlementInfoDetailObject) {
                        JSONObject settlementDetailObject = settlementInfoDetailObject.getJSONObject("SettlementDetail");
                        if (null != settlementDetailObject) {
                            BigDecimal amount = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("Amount"));
                            BigDecimal servicefee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("Servicefee"));
                            BigDecimal extraCharge = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("ExtraCharge"));
                            // Example: Amount 300, Servicefee 10 and ExtraCharge 5 give 315 when
                            // PayType is Y. With any other or missing PayType they give 10.
                            if (null != settlementDetailObject && "Y".equals(settlementDetailObject.getOrDefault("PayType", ""))) {
                                amount = amount.add(servicefee).add(extraCharge);
                            } else {
                                amount = servicefee;
                            }
                            totalAmount = totalAmount.add(amount);
                        }
                    }
                }
                break;
            case "PLANE": // 机票
                for (int i = 0; i < CheckingBillArray.size(); i++) {
                    JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
                    if (null != settlementInfoDetailObject) {
                        JSONObject orderSettlementBaseInfo = settlementInfoDetailObject.getJSONObject("OrderSettlementBaseInfo");
                        orderSettlementBaseInfo = orderSettlementBaseInfo == null ? new JSONObject() : orderSettlementBaseInfo;
                        // 金额 + 后续费用
                        BigDecimal amount = TripClassUtil.getDefaultBigDecimal(orderSettlementBaseInfo.getBigDecimal("Amount"));
                        // Flight rows always add PostServiceFee to Amount, whatever their pay
                        // type. Example: 500 plus 20 adds 520.
                        amount = amount.add(TripClassUtil.getDefaultBigDecimal(orderSettlementBaseInfo.getBigDecimal("PostServiceFee")));
                        totalAmount = totalAmount.add(amount);
                    }
                }
                break;
            case "CAR": // 用车
                for (int i = 0; i < CheckingBillArray.size(); i++) {
                    JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
                    if (null != settlementInfoDetailObject) {
                        JSONObject settlementBaseInfo = settlementInfoDetailObject.getJSONObject("SettlementBaseInfo");
                        settlementBaseInfo = settlementBaseInfo == null ? new JSONObject() : settlementBaseInfo;
                        BigDecimal amount;
                        // SelType defaults to M when absent, so such a row counts its
                        // RealAmountHasPost. Rows with any other SelType count only
                        // PostServiceFee. Example: an M row with RealAmountHasPost 42 adds 42.
                        if ("M".equals(settlementBaseInfo.getOrDefault("SelType", "M").toString())) {
                            amount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("RealAmountHasPost"));
                        } else {
                            amount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee"));
                        }
                        totalAmount = totalAmount.add(amount);
                    }
                }
                break;
            case "TRAIN": // 火车票
                for (int i = 0; i < CheckingBillArray.size(); i++) {
                    JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
                    if (null != settlementInfoDetailObject) {
                        JSONObject trainSettlementDetailInfo = settlementInfoDetailObject.getJSONObject("TrainSettlementDetail");
                        trainSettlementDetailInfo = trainSettlementDetailInfo == null ? new JSONObject() : trainSettlementDetailInfo;
                        // Train rows count only RealAmountHasPost from TrainSettlementDetail.
                        // There is no branch on settlement type here.
                        BigDecimal amount = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("RealAmountHasPost"));
                        totalAmount = totalAmount.add(amount);
                    }
                }
                break;
            default:
                break;
        }
        return totalAmount;
    }

    /**
     * Obtains the raw statement JSON, either from the 'jsondata' parameter or from the supplier
     * API, and adds two keys. 'data' is a flat array of every non-null detail object found under
     * the business type's nested lists, and 'businessType' is copied from the parameters. A null
     * result from a failed or unsuccessful call is returned unchanged, and convert then returns
     * null. An unknown business type gives an empty 'data' array.
     */
    @Override
    protected JSONObject process(Map params) throws TripException {
        JSONObject dataJsonObject = new JSONObject();
        JSONArray checkingArray = new JSONArray();
        String businessType = (String) params.get("businessType");
        // Supplied JSON skips the HTTP call entirely, so on this path nothing about a request is
        // written to tripSyncLogParam.
        if (params.get("jsondata") != null) {
            //后台开关
            boolean isDev = TripSyncConfigUtil.getBoolean("trip_isdev", Boolean.FALSE);
            // 非调试状态时，在缓存中标记使用传入的json数据
            if (!isDev) {
                // The isJsonData flag is put into ActionLocalCache only when trip_isdev is off.
                // When it is on, the supplied JSON is still parsed but the flag is not set.
                ActionLocalCache.get().put("isJsonData", true);
            }
            dataJsonObject = JSONObject.parseObject((String) params.get("jsondata"));
        } else {
            dataJsonObject = getCheckingOrder(params, businessType);
        }

        if (dataJsonObject == null) {
            return dataJsonObject;
        }

        JSONArray hotelsettlementArray;
        JSONArray planesettlementArray;
        JSONArray carOrderAccountSettlementList;
        JSONArray trainOrderAccountSettlementList;
        switch (businessType) {
            case "HOTEL": // 酒店
                // Hotel responses nest details two levels deep: each LstHtlSettlement entry holds
                // a LstHotelSettlementDetail array, and only the inner objects reach 'data'.
                hotelsettlementArray = dataJsonObject.getJSONArray("LstHtlSettlement");
                if (hotelsettlementArray != null) {
                    for (int i = 0; i < hotelsettlementArray.size(); i++) {
                        JSONObject hotelsettlementObjects = hotelsettlementArray.getJSONObject(i);
                        if (null != hotelsettlementObjects) {
                            JSONArray hotelSettlementDetail = hotelsettlementObjects.getJSONArray("LstHotelSettlementDetail") == null ? new JSONArray() : hotelsettlementObjects.getJSONArray("LstHotelSettlementDetail");
                            JSONObject hotelSettlementObject = new JSONObject();
                            for (int j = 0; j < hotelSettlementDetail.size(); j++) {
                                hotelSettlementObject = hotelSettlementDetail.getJSONObject(j);
                                if (null != hotelSettlementObject) {
                                    checkingArray.add(hotelSettlementObject);
                                }
                            }
                        }
                    }
                }
                break;
            case "PLANE": // 机票
                // Flight details sit under OrderSettlementList inside each
                // FlightOrderAccountSettlementList entry. A missing inner list counts as empty.
                planesettlementArray = dataJsonObject.getJSONArray("FlightOrderAccountSettlementList");
                if (planesettlementArray != null) {
                    for (int i = 0; i < planesettlementArray.size(); i++) {
                        JSONObject planeSettlementObjects = planesettlementArray.getJSONObject(i);
                        if (null != planeSettlementObjects) {
                            JSONArray planeSettlementDetail = planeSettlementObjects.getJSONArray("OrderSettlementList");
                            planeSettlementDetail = planeSettlementDetail == null ? new JSONArray() : planeSettlementDetail;
                            JSONObject planeSettlementObject = new JSONObject();
                            for (int j = 0; j < planeSettlementDetail.size(); j++) {
                                planeSettlementObject = planeSettlementDetail.getJSONObject(j);
                                if (null != planeSettlementObject) {
                                    checkingArray.add(planeSettlementObject);
                                }
                            }
                        }
                    }
                }
                break;
            case "CAR": // 用车
                // Car details sit under CarSettlementDetailList inside each
                // CarOrderAccountSettlementList entry.
                carOrderAccountSettlementList = dataJsonObject.getJSONArray("CarOrderAccountSettlementList");
                if (carOrderAccountSettlementList != null) {
                    for (int i = 0; i < carOrderAccountSettlementList.size(); i++) {
                        JSONObject carOrderSettlementObjects = carOrderAccountSettlementList.getJSONObject(i);
                        JSONArray carSettlementDetailList = carOrderSettlementObjects.getJSONArray("CarSettlementDetailList");
                        carSettlementDetailList = carSettlementDetailList == null ? new JSONArray() : carSettlementDetailList;
                        for (int j = 0; j < carSettlementDetailList.size(); j++) {
                            JSONObject carSettlementObject = carSettlementDetailList.getJSONObject(j);
                            if (null != carSettlementObject) {
                                checkingArray.add(carSettlementObject);
                            }
                        }
                    }
                }
                break;
            case "TRAIN": // 火车票
                // Train details sit under LstTrainSettlementDetail inside each LstTrainSettlement
                // entry.
                trainOrderAccountSettlementList = dataJsonObject.getJSONArray("LstTrainSettlement");
                if (trainOrderAccountSettlementList != null) {
                    for (int i = 0; i < trainOrderAccountSettlementList.size(); i++) {
                        JSONObject trainOrderSettlementObjects = trainOrderAccountSettlementList.getJSONObject(i);
                        if (null != trainOrderSettlementObjects) {
                            JSONArray trainSettlementDetailList = trainOrderSettlementObjects.getJSONArray("LstTrainSettlementDetail");
                            trainSettlementDetailList = trainSettlementDetailList == null ? new JSONArray() : trainSettlementDetailList;
                            for (int j = 0; j < trainSettlementDetailList.size(); j++) {
                                JSONObject trainSettlementObject = trainSettlementDetailList.getJSONObject(j);
                                if (null != trainSettlementObject) {
                                    checkingArray.add(trainSettlementObject);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        // These two keys are the contract with convert, buildDetailModel and getBatchNoMap. The
        // original response keys stay in the object alongside them.
        dataJsonObject.put("data", checkingArray);
        dataJsonObject.put("businessType", businessType);
        // Logs the number of top-level keys in the object, not the number of rows.
        logger.info("商旅集成,携程结算单,返回结果:" + dataJsonObject.size());
        return dataJsonObject;
    }

    /**
     * Builds the query body, posts it and returns the parsed response only when Status.Success is
     * true. Otherwise it sets the sync-log status to 'B' and returns null. A date range or a batch
     * number turns on paging with 500 rows per page. Later pages are fetched and merged into the
     * first response before the success check.
     */
    private JSONObject getCheckingOrder(Map<String, String> params, String businessType) {
        JSONObject postJson = new JSONObject();
        boolean isNeedPage = false;
        // Authentication comes from CorpSync's cache under this invoker's name. Later pages clone
        // this body, so every page request carries it.
        postJson.put("Auth", CorpSync.getCacheAuthentification("CTripCheckingInvoke"));
        // 订单链接Id
        if (null != params.get("ordernum")) {
            postJson.put("OrderID", params.get("ordernum"));
            tripSyncLogParam.setBillid(params.get("ordernum"));
            tripSyncLogParam.setBillno(params.get("ordernum"));
        }
        // 时间范围
        if (null != params.get("beginDate") && null != params.get("endDate")) {
            // The values are read through String.valueOf and parsed with the pattern of
            // java.util.Date's toString output in the US locale. They are then reformatted to
            // yyyy-MM-dd for DateFrom and DateTo. Both values must be present, or no date filter
            // is sent.
            String dateFromStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            String dateToStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            postJson.put("DateFrom", dateFromStr);
            postJson.put("DateTo", dateToStr);
            isNeedPage = true;
        }
        String billId = "";
        // 结算单流水号
        if (null != params.get("checkingbillnum") && !params.get("checkingbillnum").isEmpty()) {
            billId = String.valueOf(params.get("checkingbillnum"));
            postJson.put("BatchNo", params.get("checkingbillnum"));
            tripSyncLogParam.setBillid(billId);
            tripSyncLogParam.setBillno(billId);
            isNeedPage = true;
        }
        // 根据批次号查询
        if (null != params.get("BatchNo")) {
            billId = String.valueOf(params.get("BatchNo"));
            postJson.put("BatchNo", billId);
            tripSyncLogParam.setBillid(billId);
            tripSyncLogParam.setBillno(billId);
            isNeedPage = true;
        }
        String url = "";
        // scope_settlement_data is read with default 0 and the value list 1, 0. At 0 each type
        // narrows the query to one pay or settlement type. At 1 hotel, car and train send no
        // filter, while flights send PayType ALL.
        int scope_settlement_data = TripSyncConfigUtil.getIntValue("scope_settlement_data", 0, Arrays.asList(1, 0));
        switch (businessType) {
            case "HOTEL":
                url = "https://ct.ctrip.com/switchapi/SettlementHltOrder/SearchSettlementHltOrderDetail";
                if (scope_settlement_data == 0) {
                    postJson.put("PayType", "Y");
                }
                break;
            case "PLANE":
                url = "https://ct.ctrip.com/switchapi/FlightOrderSettlement/GetCorpAccountFlightOrderSettlements?type=jso";
                if (scope_settlement_data == 0) {
                    postJson.put("PayType", "Y"); // 只查 Y
                } else {
                    postJson.put("PayType", "ALL"); // ALL：查 Y、 N
                }
                break;
            case "CAR":
                url = "https://ct.ctrip.com/switchapi/CarOrderSettlement/SearchSettlementCarOrderDetail";
                if (scope_settlement_data == 0) {
                    postJson.put("SelType", "M"); // 只查 M
                }
                break;
            case "TRAIN":
                url = "https://ct.ctrip.com/switchapi/SettlementTrainOrder/SearchSettlementTrainOrderDetail";
                if (scope_settlement_data == 0) {
                    postJson.put("SettlementType", "M"); // 只查 M
                }
                break;
            default:
                break;
        }
        // Paging is requested only with a date range or a batch number. A query by order number
        // alone goes out as one unpaged request.
        int pageIndex = 1;
        if (isNeedPage) {
            postJson.put("PageIndex", pageIndex);
            postJson.put("PageSize", Integer.valueOf(500));
        }
        Map<String, Object> map = new HashMap<>(8);
        map.put("businessType", businessType);
        // Before every post, including each later page's cloned body, handleQueryParamsExt
        // receives the URL, the body and a map holding businessType.
        handleQueryParamsExt(url, postJson, map);
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(postJson);
        String result = HttpRetryServiceHelper.PostData(url, postJson.toJSONString());
        tripSyncLogParam.setResponsedata(result);
        JSONObject backJson = JSONObject.parseObject(result);
        if (backJson != null) {
            if (isNeedPage) {
                // TotalSize from the first response sets the loop bound, and pages 2 through
                // TotalSize are fetched. A TotalSize of 3 yields two more requests, and 0 or 1
                // yields none.
                int totalSize = backJson.getIntValue("TotalSize");
                logger.info("totalSize{}", totalSize);
                List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(totalSize);
                while (pageIndex < totalSize) {
                    // Each page clones the first request body and the log parameter, so setting
                    // PageIndex and the page's response leaves postJson and tripSyncLogParam
                    // unchanged.
                    JSONObject newPostJson = postJson.clone();
                    TripSyncLogParam syncLogParam = tripSyncLogParam.clone();
                    pageIndex += 1;
                    newPostJson.put("PageIndex", pageIndex);
                    handleQueryParamsExt(url, newPostJson, map);
                    String newResult = HttpRetryServiceHelper.PostData(url, newPostJson.toJSONString());
                    JSONObject newBackJson = JSONObject.parseObject(newResult);
                    syncLogParam.setResponsedata(newBackJson);
                    syncLogParam.setRequestdata(newPostJson);
                    syncLogParam.setRequesturl(url);
                    // Merges the page into the first response. Arrays such as the settlement lists
                    // are appended, so process later sees the rows of all pages together.
                    jsonMerge(newBackJson, backJson);
                    logLists.add(syncLogParam);
                }
                // The per-page log entries are handed to saveErrorLog together once the loop ends.
                // The first page is recorded only through tripSyncLogParam.
                TripSyncLogUtils.saveErrorLog(logLists);
            }
            // Success is read from the merged object. jsonMerge recurses into Status and lets the
            // page's scalar values replace earlier ones, so the last page's Success is what
            // counts. A missing Status counts as failure.
            JSONObject statusJson = backJson.getJSONObject("Status");
            statusJson = statusJson == null ? new JSONObject() : statusJson;
            Boolean sucess = (Boolean) statusJson.getOrDefault(SUCCESS, Boolean.FALSE);
            if (sucess) {
                return backJson;
            }
        }
        // Reached when the response does not parse to an object or Success is not true. This is
        // the only place the log status 'B' is set.
        tripSyncLogParam.setStatus("B");
        return null;
    }

    /**
     * Applies the same collapse as handleRepeatTicketNo to train rows. It sums total, refund,
     * assurance, service fee and ticket price into the first row of each order. Null amounts are
     * left out of each sum, and a field that is null in every row of a group becomes zero.
     */
    private List<TrainCheckingBillDetailModel> handleRepeatTrainTicketNo(List<TrainCheckingBillDetailModel> details) {
        Multimap<String, TrainCheckingBillDetailModel> detailsByOrderNum = ArrayListMultimap.create();
        List<TrainCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
        splitOrderByBatchno(details);
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> detailsByOrderNum.put(e.getOrderNum(), e));
        for (TrainCheckingBillDetailModel detail : details) {
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(detailsByOrderNum.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<TrainCheckingBillDetailModel> list = (List<TrainCheckingBillDetailModel>) detailsByOrderNum.get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().filter(e -> e.getTotalAmount() != null).map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setRefundamount(list.stream().filter(e -> e.getRefundamount() != null).map(e -> e.getRefundamount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setAssuranceAmount(list.stream().filter(e -> e.getAssuranceAmount() != null).map(e -> e.getAssuranceAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().filter(e -> e.getServiceFee() != null).map(e -> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setTicketPrice(list.stream().map(e -> e.getTicketPrice() == null ? BigDecimal.ZERO : e.getTicketPrice()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * Applies the same collapse to car rows over total, deal amount and service fee. Example: two
     * rows of order 7 in the same batch, with deal amounts 30 and null, leave one row with 30.
     */
    private Collection<? extends AbstractCheckingBillDetailModel> handleRepeatVehicleTicketNo(List<VehicleCheckingBillDetailModel> details) {
        Multimap<String, VehicleCheckingBillDetailModel> detailsByOrderNum = ArrayListMultimap.create();
        splitOrderByBatchno(details);
        List<VehicleCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> detailsByOrderNum.put(e.getOrderNum(), e));
        for (VehicleCheckingBillDetailModel detail : details) {
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(detailsByOrderNum.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<VehicleCheckingBillDetailModel> list = (List<VehicleCheckingBillDetailModel>) detailsByOrderNum.get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().filter(e -> e.getTotalAmount() != null).map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setDealAmount(list.stream().filter(e -> e.getDealAmount() != null).map(e -> e.getDealAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().filter(e -> e.getServiceFee() != null).map(e -> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * Renames rows so that rows of one order from different batches stop sharing an order number.
     * For every order with several rows, it finds the minimum batch tail, where a tail is the last
     * eight characters of the batch number with hyphens removed. Rows whose tail equals the
     * minimum keep their order number, and the others get '-' plus the last four characters of
     * their hyphen-free batch number. Example: order 88 with batches 'B-00012345' and 'B-00012399'
     * stays 88 for the first row and becomes 88-2399 for the second.
     */
    private static void splitOrderByBatchno(List<? extends AbstractCheckingBillDetailModel> details) {
        Multimap<String, AbstractCheckingBillDetailModel> detailsByOrderNum = ArrayListMultimap.create();
        // The groups are built once from the original numbers, so renaming a row inside the loop
        // does not change which rows are compared.
        details.forEach(e -> detailsByOrderNum.put(e.getOrderNum(), e));
        for (AbstractCheckingBillDetailModel detail : details) {
            Collection<AbstractCheckingBillDetailModel> checkingBillDetailModels = detailsByOrderNum.get(detail.getOrderNum());
            if (checkingBillDetailModels.size() > 1) {
                String minBatchNo = null;
                for (AbstractCheckingBillDetailModel checkingBillDetailModel : checkingBillDetailModels) {
                    String batchno = checkingBillDetailModel.getBatchno().replaceAll("-", "");
                    String fix = batchno.length() >= 8 ? batchno.substring(batchno.length() - 8) : batchno;
                    if (minBatchNo == null) {
                        minBatchNo = fix;
                        continue;
                    }
                    // Later candidates whose tail is not numeric are never chosen as the minimum.
                    // The first candidate is the starting minimum; a non-numeric one gives way to
                    // the first numeric tail.
                    if (NumberUtils.isCreatable(fix) && (!NumberUtils.isCreatable(minBatchNo) || new BigDecimal(minBatchNo).compareTo(new BigDecimal(fix)) > 0)) {
                        minBatchNo = fix;
                    }
                }
                String batchno = detail.getBatchno().replaceAll("-", "");
                String fix = batchno.length() >= 8 ? batchno.substring(batchno.length() - 8) : batchno;
                // Rows sharing the minimum tail keep the original number, so several rows from
                // that batch stay grouped and are summed later.
                if (null == minBatchNo || minBatchNo.equals(fix)) {
                    continue;
                }
                // The suffix uses four characters while the comparison uses eight. Two non-minimum
                // batches whose last four characters agree therefore get the same new number and
                // are summed together.
                fix = batchno.length() >= 4 ? batchno.substring(batchno.length() - 4) : batchno;
                detail.setOrderNum(detail.getOrderNum() + "-" + fix);
            }
        }

    }

    /**
     * Applies the same collapse to hotel rows over total, service fee, room amount and personal
     * fee. Null amounts are left out of each sum.
     */
    private Collection<? extends AbstractCheckingBillDetailModel> handleRepeatHotelTicketNo(List<HotelCheckingBillDetailModel> details) {
        Multimap<String, HotelCheckingBillDetailModel> detailsByOrderNum = ArrayListMultimap.create();
        List<HotelCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
        splitOrderByBatchno(details);
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> detailsByOrderNum.put(e.getOrderNum(), e));
        for (HotelCheckingBillDetailModel detail : details) {
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(detailsByOrderNum.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<HotelCheckingBillDetailModel> list = (List<HotelCheckingBillDetailModel>) detailsByOrderNum.get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().filter(e -> e.getTotalAmount() != null).map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().filter(e -> e.getServiceFee() != null).map(e -> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setRoomAmount(list.stream().filter(e -> e.getRoomAmount() != null).map(e -> e.getRoomAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setPersonalFee(list.stream().filter(e -> e.getPersonalFee() != null).map(e -> e.getPersonalFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * Batch mode groups the raw rows by batch number and appends one bill per batch to the list
     * that convert returns.
     */
    private void buildDataByBatchNo(JSONObject checkingBillJson, List<CheckingBillModel> checkingBillModelList, int paramValue) {
        Map<String, JSONArray> batchNoMap = getBatchNoMap(checkingBillJson, paramValue);
        String businessType = checkingBillJson.getString("businessType");
        getHeaderDataAndDetailData(batchNoMap, checkingBillModelList, businessType);
    }

    /**
     * Picks, for each business type, the sub-object of a raw row that holds the batch number. For
     * an unknown type the key is empty, the lookup finds no sub-object, and every row ends up in
     * the group keyed by the empty string.
     */
    private Map<String, JSONArray> getBatchNoMap(JSONObject checkingBillJson, int paramValue) {
        String businessType = checkingBillJson.getString("businessType");
        JSONArray checkingBillArray = checkingBillJson.getJSONArray("data");
        Map<String, JSONArray> batchNoMap = Maps.newHashMapWithExpectedSize(16);
        String batchParam = getBatchParam(paramValue, businessType);
        String detailKey = "";
        switch (businessType) {
            case "HOTEL": // 酒店
                detailKey = "SettlementDetail";
                break;
            case "PLANE": // 机票
                detailKey = "OrderSettlementBaseInfo";
                break;
            case "CAR": // 用车
                detailKey = "SettlementBaseInfo";
                break;
            case "TRAIN": // 火车票
                detailKey = "TrainSettlementDetail";
                break;
            default:
                break;
        }
        dealData(checkingBillArray, batchNoMap, batchParam, detailKey);
        return batchNoMap;
    }

    /**
     * Value 3 selects the sub-account batch field for every type. Any other value selects
     * AccCheckBatchNo for hotel and flight rows and BatchNo for car and train rows. An unknown
     * type gets an empty field name.
     */
    private String getBatchParam(int paramValue, String businessType) {
        String batchParam = "";
        if (paramValue == 3) {
            batchParam = "SubAccCheckBatchNo";
            return batchParam;
        }
        switch (businessType) {
            case "HOTEL": // 酒店
                batchParam = "AccCheckBatchNo";
                break;
            case "PLANE": // 机票
                batchParam = "AccCheckBatchNo";
                break;
            case "CAR": // 用车
            case "TRAIN": // 火车票
                batchParam = "BatchNo";
                break;
            default:
                break;
        }
        return batchParam;
    }

    /**
     * Rows whose batch field is missing are grouped under the empty string rather than dropped.
     * Batch values are compared as text, so '12' and '012' make separate bills. Within a group,
     * rows keep their order in the array.
     */
    private void dealData(JSONArray CheckingBillArray, Map<String, JSONArray> batchNoMap, String batchParam, String detailKey) {
        for (int i = 0; i < CheckingBillArray.size(); i++) {
            JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
            if (null != settlementInfoDetailObject) {
                JSONObject settlementDetailObject = settlementInfoDetailObject.getJSONObject(detailKey);
                settlementDetailObject = settlementDetailObject == null ? new JSONObject() : settlementDetailObject;
                String batchNo = settlementDetailObject.getOrDefault(batchParam, "").toString();
                if (batchNoMap.containsKey(batchNo)) {
                    JSONArray value = batchNoMap.get(batchNo);
                    value.add(settlementInfoDetailObject);
                } else {
                    JSONArray dataArray = new JSONArray();
                    dataArray.add(settlementInfoDetailObject);
                    batchNoMap.put(batchNo, dataArray);
                }
            }
        }
    }

    /**
     * Each batch becomes one bill, with the header from completeHeaderData and the details from
     * finalBuildDetailModel over that batch's rows only, so the per-order collapse never merges
     * across batches. A batch with no convertible rows still yields a bill with empty details.
     * HashMap iteration leaves the order of the bills unspecified.
     */
    private void getHeaderDataAndDetailData(Map<String, JSONArray> batchNoMap, List<CheckingBillModel> checkingBillModelList, String businessType) {
        if (batchNoMap.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, JSONArray>> entries = batchNoMap.entrySet();
        for (Map.Entry<String, JSONArray> entry : entries) {
            List<AbstractCheckingBillDetailModel> details = Lists.newArrayListWithCapacity(16);
            CheckingBillModel billModel = new CheckingBillModel();
            checkingBillModelList.add(billModel);
            JSONArray value = entry.getValue();
            CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
            String batchNo = entry.getKey();
            billModel.setCheckingBillHeaderModel(completeHeaderData(headerModel, value, batchNo, businessType));
            // 组装明细
            finalBuildDetailModel(value, businessType, details);
            billModel.setCheckingBillDetailModels(details);
        }
    }

    /**
     * Builds the header for one batch. The bill number is businessType plus the batch number, and
     * the amount comes from getTotalAmount over the batch's rows. When the text after the last
     * underscore is eight characters long, it is read as yyyyMMdd and the period runs a month from
     * that day. Otherwise the period is last month, as in monthly mode. An eight-character tail
     * that is not all digits makes Integer.parseInt throw NumberFormatException.
     */
    private CheckingBillHeaderModel completeHeaderData(CheckingBillHeaderModel headerModel, JSONArray value, String batchNo, String businessType) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        totalAmount = getTotalAmount(value, businessType, totalAmount);
        headerModel.setBillNo(businessType + batchNo);
        headerModel.setSettlementAmount(totalAmount);
        headerModel.setBillstatusname("1");
        if (batchNo.contains("_") && batchNo.substring(batchNo.lastIndexOf("_") + 1).length() == 8) { // 批次号末尾为 yyyyMMdd 日期时，以该日期起算一个月作为账期
            String date = batchNo.substring(batchNo.lastIndexOf("_") + 1);
            Calendar cal = Calendar.getInstance();
            // 此处是月减一
            cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)), 0, 0, 0);
            headerModel.setPeriodStartDate(TripCommonUtil.strToDate(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()), "yyyy-MM-dd"));
            int month = cal.get(Calendar.MONTH); // Calendar.MONTH 从 0 开始，增加一个月再减一天
            int day = cal.get(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.MONTH, month + 1);
            // The Calendar from getInstance is lenient, so day 1 minus one becomes day 0 and rolls
            // back to the last day of the previous month, and month 12 plus one rolls into the
            // next year's January. A tail with day 01 therefore ends on the last day of its own
            // month, and a tail with day 15 ends on the 14th of the next month.
            cal.set(Calendar.DAY_OF_MONTH, day - 1);
            headerModel.setPeriodEndDate(TripCommonUtil.strToDate(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()), "yyyy-MM-dd"));
        } else {
            headerModel.setPeriodStartDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthFirstDay(), "yyyy-MM-dd"));
            headerModel.setPeriodEndDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthLastDay(), "yyyy-MM-dd"));
        }
        headerModel.setServer(Supplier.XIECHENG.name());
        return headerModel;
    }

    /**
     * Merges source into target and returns target. Keys missing from target are copied, nested
     * objects are merged recursively, arrays are appended to target's array, and any other value
     * replaces target's. A null target returns source itself. Example: target {TotalSize:3, L:[a]}
     * merged with source {TotalSize:3, L:[b]} leaves L as [a, b].
     */
    private static JSONObject jsonMerge(JSONObject source, JSONObject target) {
        if (target == null) {
            return source;
        }
        for (String key : source.keySet()) {
            Object value = source.get(key);
            if (!target.containsKey(key)) {
                target.put(key, value);
            } else if (value instanceof JSONObject) {
                JSONObject valueJson = (JSONObject) value;
                // The recursion covers nested objects such as Status. Their scalar fields, such as
                // Success, end up with the source's value.
                JSONObject targetValue = jsonMerge(valueJson, target.getJSONObject(key));
                target.put(key, targetValue);
            } else if (value instanceof JSONArray) {
                JSONArray valueArray = (JSONArray) value;
                target.getJSONArray(key).addAll(valueArray);
            } else {
                target.put(key, value);
            }
        }
        return target;
    }

}

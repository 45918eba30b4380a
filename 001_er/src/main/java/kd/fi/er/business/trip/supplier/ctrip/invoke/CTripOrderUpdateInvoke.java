/*
 * Fetches settlement records for one business type (plane, train, car or hotel) from the
 * supplier's settlement endpoints and turns them into order models flagged as checking data.
 * process either parses JSON handed in under "jsondata" or builds and posts a request through
 * getOrderUpdateDatas, which writes URL, request, response and failure status to the inherited
 * tripSyncLogParam. convert picks the settlement arrays present in the response, runs the matching
 * per-type converter, and each converter ends by merging records that share an order number. The
 * order numbers found are then written into the inherited params map under "orderNums".
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.AbstractOrderModel.OperationType;
import kd.fi.er.business.trip.model.AbstractOrderModel.OrderNatrue;
import kd.fi.er.business.trip.model.AbstractOrderModel.OrderSort;
import kd.fi.er.business.trip.model.AbstractOrderModel.OrderType;
import kd.fi.er.business.trip.model.AbstractOrderModel.ProductType;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel.VehicleType;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripPlaneOrderConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CTripPropMapping;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang.StringUtils;

/**
 * Overrides the process and convert hooks of CTripOrderInvoke; the tripSyncLogParam and params
 * fields written below are not declared in this class and so come from that superclass.
 */
public class CTripOrderUpdateInvoke extends CTripOrderInvoke{

    /**
     * Used only in convert, to record the cause before it is replaced by a KDBizException.
     */
    private static final Log logger = LogFactory.getLog(CTripOrderUpdateInvoke.class);

    /**
     * A non-null "jsondata" entry skips the HTTP call entirely: the given text is parsed as the
     * response, so conversion can run on supplied data. Otherwise the map is passed on as
     * Map<String,String>; the raw type is unchecked, so a non-String value read there as a String
     * fails with ClassCastException.
     */
    @Override
    protected JSONObject process(Map p) throws TripException {

        String data = (String)p.get("jsondata");
        if(data != null){
            return JSONObject.parseObject(data);
        }
        return getOrderUpdateDatas(p);
    }

    /**
     * Builds the POST body in a fixed order: endpoint and settlement filter for the business type,
     * then order or batch filter, then date range, then Auth and extension fields. Only after that
     * is it logged and sent. The parsed response is returned only when Status.Success is true. In
     * every other case the log status becomes "B" and null is returned, which convert turns into
     * an empty list.
     */
    private JSONObject getOrderUpdateDatas(Map<String,String> params) {
        // businessType must be non-null, because a switch on a null String throws
        // NullPointerException. Values other than the four cases leave url and dayCountSign as
        // empty strings.
        String businessType = params.get("businessType");
        JSONObject postJson = new JSONObject();
        String dayCountSign = "";
        String url = "";
        // scope_settlement_data is limited to 0 or 1 and defaults to 0. With 0 each type adds its
        // own filter field: PayType Y for plane and hotel, SettlementType M for train, SelType M
        // for car. With 1 plane sends PayType ALL and the other three types send no filter field
        // at all.
        int scope_settlement_data = TripSyncConfigUtil.getIntValue("scope_settlement_data", 0,
                Arrays.asList(0,1));
        switch (businessType) {
            case "PLANE":
                dayCountSign = "ctrip_getPlaneOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/FlightOrderSettlement/GetCorpAccountFlightOrderSettlements?type=jso";
                if(scope_settlement_data == 0 ) {
                    postJson.put("PayType", "Y");
                } else {
                    postJson.put("PayType", "ALL");
                }
                break;
            case "TRAIN":
                dayCountSign = "ctrip_getTrainOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/SettlementTrainOrder/SearchSettlementTrainOrderDetail";
                if(scope_settlement_data == 0 ) {
                    postJson.put("SettlementType", "M");
                }
                break;
            case "CAR":
                dayCountSign = "ctrip_getCarOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/CarOrderSettlement/SearchSettlementCarOrderDetail";
                if(scope_settlement_data == 0 ) {
                    postJson.put("SelType", "M");
                }
                break;
            case "HOTEL":
                dayCountSign = "ctrip_getHotelOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/SettlementHltOrder/SearchSettlementHltOrderDetail";
                if(scope_settlement_data == 0 ) {
                    postJson.put("PayType", "Y");
                }
                break;
            default:
                break;
        }

        // ordernum also becomes the log bill id and number. checkingbillnum is applied afterwards,
        // so when both are present both filters go into the request but the batch number is what
        // the log records.
        if(null !=  params.get("ordernum")  ){
            postJson.put("OrderID", params.get("ordernum") );
            tripSyncLogParam.setBillid(params.get("ordernum"));
            tripSyncLogParam.setBillno(params.get("ordernum"));
        }
        // Unlike ordernum, an empty checkingbillnum is ignored rather than sent.
        if(null !=  params.get("checkingbillnum") && !params.get("checkingbillnum").isEmpty()  ){
            String billId = String.valueOf(params.get("checkingbillnum"));
            postJson.put("BatchNo", params.get("checkingbillnum") );
            tripSyncLogParam.setBillid(billId);
            tripSyncLogParam.setBillno(billId);
        }

        //时间范围
        String DateFrom = "";
        String DateTo = "";
        // An explicit range is used only when both beginDate and endDate are present. Both must be
        // in the text form that Date.toString() produces, "EEE MMM dd HH:mm:ss zzz yyyy" with
        // English names. They are cut down to yyyy-MM-dd, which drops the time of day. A single
        // bound falls through to the branches below.
        if( null != params.get("beginDate") && null != params.get("endDate") ) {
            DateFrom = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(
                            String.valueOf(params.get("beginDate")),"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US),"yyyy-MM-dd");
            DateTo = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("endDate")),
                    "EEE MMM dd HH:mm:ss zzz yyyy",Locale.US),"yyyy-MM-dd");
            // 按时间拉取
            postJson.put("DateFrom",DateFrom);
            postJson.put("DateTo",DateTo);
        }else if(null !=  params.get("ordernum")  ){
        }else {
            //从当前时间按配置天数往前推
            int dayCount = TripSyncConfigUtil.getIntValue(dayCountSign, 2);
            Calendar cal = Calendar.getInstance();
            Date dateTo = cal.getTime();
            cal.add(Calendar.DATE, -dayCount);
            Date dateFrom = cal.getTime();
            DateFrom = TripCommonUtil.date2TimeStamp(dateFrom,"yyyy-MM-dd");
            DateTo = TripCommonUtil.date2TimeStamp(dateTo,"yyyy-MM-dd");
        }
        // These puts run on every path. For an order-number-only request, DateFrom and DateTo are
        // still the empty strings they were initialised with and are sent as such. For an explicit
        // range they repeat the values already put.
        postJson.put("Auth", CorpSync.getAuthentification());
        postJson.put("DateFrom",DateFrom);
        postJson.put("DateTo",DateTo);

        //加入附加属性和各个业务的附加字段
        Map<String, Object> map = new HashMap<>(8);
        // The extension hook receives the endpoint, the body with every standard field already
        // set, and a map that here carries only businessType. It runs before the body is handed to
        // the log and serialised, so anything it puts into postJson is both logged and sent.
        map.put("businessType", businessType);
        handleQueryParamsExt(url, postJson, map);

        //记录日志用  request &  url
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(postJson);

        // The raw response text is logged before parsing, so it is kept for failed calls as well.
        String result = HttpRetryServiceHelper.PostData(url, postJson.toJSONString());
        tripSyncLogParam.setResponsedata(result);

        // A null parse result skips the status check and falls through to the failure path.
        JSONObject backJson = JSONObject.parseObject(result);
        if(backJson != null) {
            JSONObject statusJson = backJson.getJSONObject("Status");
            // A missing Status object is replaced by an empty one, so getBoolean returns null
            // instead of throwing. Null and false both count as failure.
            statusJson = statusJson == null ? new JSONObject() : statusJson;
            Boolean sucess = statusJson.getBoolean("Success");
            if(sucess != null && sucess) {
                return backJson;
            }
        }
        // Failure is recorded only as log status "B"; the caller sees nothing but the null return.
        tripSyncLogParam.setStatus("B");

        return null;

    }

    /**
     * A null value, as returned for a failed request, gives an empty list. Otherwise the four
     * settlement arrays are looked up by the key each endpoint uses, and missing ones become
     * empty. Each non-empty array is converted, and each result is assigned to orderModels rather
     * than appended, so the returned list comes from the last non-empty array in the order plane,
     * train, hotel, car.
     */
    @Override
    protected Object convert(Object value) throws TripException {
        if(value == null){
            return new ArrayList<>();
        }
        // value must be a JSONObject here, as produced by process. Any other type fails the cast
        // before the try block.
        JSONObject orderBillUpdateJson = (JSONObject) value;
        List<? extends AbstractOrderModel> orderModels = new ArrayList<>();
        try {
            JSONArray planeSettlementArray = orderBillUpdateJson.getJSONArray("FlightOrderAccountSettlementList");
            planeSettlementArray = planeSettlementArray == null ? new JSONArray() : planeSettlementArray;
            JSONArray trainSettlementArray = orderBillUpdateJson.getJSONArray("LstTrainSettlement");
            trainSettlementArray = trainSettlementArray == null ? new JSONArray() : trainSettlementArray;
            JSONArray hotelSettlementArray = orderBillUpdateJson.getJSONArray("LstHtlSettlement");
            hotelSettlementArray = hotelSettlementArray == null ? new JSONArray() : hotelSettlementArray;
            JSONArray carSettlementArray = orderBillUpdateJson.getJSONArray("CarOrderAccountSettlementList");
            carSettlementArray = carSettlementArray == null ? new JSONArray() : carSettlementArray;
            if(planeSettlementArray != null && !planeSettlementArray.isEmpty()){
                orderModels = planeOrderUpdateConvert(planeSettlementArray);
            }
            if(trainSettlementArray != null && !trainSettlementArray.isEmpty()){
                orderModels = trainOrderUpdateConvert(trainSettlementArray);
            }
            if(hotelSettlementArray != null && !hotelSettlementArray.isEmpty()){
                orderModels = hotelOrderUpdateConvert(hotelSettlementArray);
            }
            if(carSettlementArray != null && !carSettlementArray.isEmpty()){
                orderModels = carOrderUpdateConvert(carSettlementArray);
            }
            //用于订单查询  补缺环节 获取查询值的 订单号
            Set<String> orderNumSet = orderModels.stream()
                    .map(AbstractOrderModel::getOrderNum)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());
            // Blank order numbers are dropped. The set is stored only when params exists and the
            // set is non-empty, so an earlier "orderNums" entry stays as it was when there is no
            // result. Plane, train and split hotel numbers carry the suffixes their converters
            // add; car numbers are the plain order ID.
            if(params != null && CollectionUtils.isNotEmpty(orderNumSet)){
                params.put("orderNums",orderNumSet);
            }
            return orderModels;
        }catch (Exception e){
            logger.error("商旅集成,携程订单,补充数据失败:",e);
            throw new KDBizException(ResManager.loadKDString("携程订单数据更新失败。", "CTripOrderUpdateInvoke_0", "fi-er-business",new Object[0]));
        }

    }

    /**
     * Walks the CarSettlementDetailList of every settlement group and builds one VehicleOrderModel
     * per detail. Missing nested objects are replaced by empty ones, so absent fields fall back to
     * the getOrDefault defaults instead of throwing. The resulting list is merged by order number
     * before it is returned.
     */
    private List<VehicleOrderModel> carOrderUpdateConvert(JSONArray carSettlementArray) {
        List<VehicleOrderModel> orderModels = new ArrayList<>(carSettlementArray.size());
        for (int i = 0; i < carSettlementArray.size(); i++) {
            JSONObject carSettlementObject = carSettlementArray.getJSONObject(i);
            JSONArray carSettlementDetails = carSettlementObject.getJSONArray("CarSettlementDetailList");
            carSettlementDetails = carSettlementDetails == null ? new JSONArray() : carSettlementDetails;
            for (int j = 0; j < carSettlementDetails.size(); j++) {
                JSONObject carSettlementDetail = carSettlementDetails.getJSONObject(j);
                JSONObject settlementBaseInfo = carSettlementDetail.getJSONObject("SettlementBaseInfo");
                settlementBaseInfo = settlementBaseInfo == null ? new JSONObject() : settlementBaseInfo;
                // getIntValue returns 0 when ProductType is absent, so such details are skipped
                // along with every value other than 4 and 2.
                int ProductType1 = settlementBaseInfo.getIntValue("ProductType");
                if(ProductType1 != 4 && ProductType1 != 2){
                    continue;
                }
                VehicleOrderModel vehicleOrderModel = new VehicleOrderModel();
                vehicleOrderModel.setChecking(Boolean.TRUE);
                JSONObject orderDetail = carSettlementDetail.getJSONObject("OrderDetail");
                orderDetail = orderDetail == null ? new JSONObject() : orderDetail;
                //流水 + 明细
                JSONObject carOrderBaseInfo = orderDetail.getJSONObject("OrderBaseInfo");
                carOrderBaseInfo = carOrderBaseInfo == null ? new JSONObject() : carOrderBaseInfo;
                JSONObject carOrderCorpInfo = orderDetail.getJSONObject("CorpInfo");
                carOrderCorpInfo = carOrderCorpInfo == null ? new JSONObject() : carOrderCorpInfo;
                JSONObject carOrderQuickProductInfo = orderDetail.getJSONObject("QuickProductInfo");
                carOrderQuickProductInfo = carOrderQuickProductInfo == null ? new JSONObject() : carOrderQuickProductInfo;
                JSONObject chProductInfo = orderDetail.getJSONObject("CHProductInfo");
                chProductInfo = chProductInfo == null ? new JSONObject() : chProductInfo;
                vehicleOrderModel.setServer(Supplier.XIECHENG.name());
                vehicleOrderModel.setOaBillNum(carOrderBaseInfo.getOrDefault("CorpTravelEndorsementId","").toString());
                vehicleOrderModel.setOperationType(OperationType.C);
                vehicleOrderModel.setOrderStatus(ConvertUtil.getEnum(carOrderBaseInfo.getOrDefault("OrderStatus","").toString(), VehicleOrderModel.OrderStatus.class));
                // The happened date comes from the settlement's CreateTime and the order date from
                // the order; both are parsed to the second. The use time below is parsed with
                // milliseconds.
                String createTimeStr = settlementBaseInfo.getOrDefault("CreateTime","").toString();
                Date createTime = TripCommonUtil.strToDate(createTimeStr,"yyyy-MM-dd HH:mm:ss");
                String orderDateStr = carOrderBaseInfo.getOrDefault("OrderDate","").toString();
                Date orderDate = TripCommonUtil.strToDate(orderDateStr,"yyyy-MM-dd HH:mm:ss");
                vehicleOrderModel.setOaBillNum(carOrderCorpInfo.getOrDefault("JouneryId","").toString());
                vehicleOrderModel.setHappendDate(createTime);
                vehicleOrderModel.setOrderDate(orderDate);
                vehicleOrderModel.setOrderNatrue(OrderNatrue.A);
                vehicleOrderModel.setOrderSort(OrderSort.A);
                //订单号
                vehicleOrderModel.setOrderNum(carOrderBaseInfo.getOrDefault("OrderID","").toString());
                vehicleOrderModel.setParentOrderNum(carOrderBaseInfo.getOrDefault("OrderID","").toString());
                vehicleOrderModel.setOrderType(OrderType.O);
                vehicleOrderModel.setProductType(ProductType.A);
                vehicleOrderModel.setSourceBookedId(carOrderBaseInfo.getOrDefault("PreEmployeeID","").toString());
                vehicleOrderModel.setBookedname(carOrderBaseInfo.getOrDefault("UserName","").toString());
                // QuickProductInfo and CHProductInfo are applied in that order. If both are
                // present, CHProductInfo overwrites city, addresses, vehicle type, use time and
                // vendor, and sets distance to "0". Only the CHProductInfo path records the
                // vehicle product type, taken from the settlement ProductType.
                if (!carOrderQuickProductInfo.isEmpty()){
                    vehicleOrderModel.setCityName(carOrderQuickProductInfo.getOrDefault("DepartureCityName","").toString());
                    vehicleOrderModel.setDepartAddress(carOrderQuickProductInfo.getOrDefault("DepartureAddressDetail","").toString());
                    vehicleOrderModel.setArriveAddress(carOrderQuickProductInfo.getOrDefault("ArrivalAddressDetail","").toString());
                    String useTimeStr = carOrderQuickProductInfo.getOrDefault("UseTime","").toString();
                    vehicleOrderModel.setDistance(carOrderQuickProductInfo.getOrDefault("NormalDistance","").toString());
                    // A missing VehicleId defaults to "1" before the lookup. Ids 17 and 1900 map
                    // directly to A and C. Any other id goes through ConvertUtil.getEnum, and a
                    // null result is replaced with A after both blocks.
                    String vehicleId = carOrderQuickProductInfo.getOrDefault("VehicleId","1").toString();
                    if("17".equals(vehicleId)){//携程车型17映射为A
                        vehicleOrderModel.setVehicleType(VehicleType.A);
                    }else if("1900".equals(vehicleId)){
                        vehicleOrderModel.setVehicleType(VehicleType.C);
                    }else{
                        vehicleOrderModel.setVehicleType(ConvertUtil.getEnum(vehicleId, VehicleOrderModel.VehicleType.class));
                    }
                    Date useTime = TripCommonUtil.strToDate(useTimeStr,"yyyy-MM-dd HH:mm:ss.SSS");
                    vehicleOrderModel.setUseTime(useTime);
                    vehicleOrderModel.setVendorName(carOrderQuickProductInfo.getOrDefault("VendorName","").toString());
                }
                if (!chProductInfo.isEmpty()){
                    vehicleOrderModel.setCityName(chProductInfo.getOrDefault("DepartureCityName","").toString());
                    vehicleOrderModel.setDepartAddress(chProductInfo.getOrDefault("StartAddressDetail","").toString());
                    vehicleOrderModel.setArriveAddress(chProductInfo.getOrDefault("EndAddressDetail","").toString());
                    String useTimeStr = chProductInfo.getOrDefault("UseDate","").toString();
                    vehicleOrderModel.setDistance("0");
                    String vehicleId = chProductInfo.getOrDefault("VehicleGroupId","1").toString();
                    if("17".equals(vehicleId)){//携程车型17映射为A
                        vehicleOrderModel.setVehicleType(VehicleType.A);
                    }else if("1900".equals(vehicleId)){
                        vehicleOrderModel.setVehicleType(VehicleType.C);
                    }else{
                        vehicleOrderModel.setVehicleType(ConvertUtil.getEnum(vehicleId, VehicleOrderModel.VehicleType.class));
                    }
                    Date useTime = TripCommonUtil.strToDate(useTimeStr,"yyyy-MM-dd HH:mm:ss.SSS");
                    vehicleOrderModel.setUseTime(useTime);
                    vehicleOrderModel.setVehicleProductType(ProductType1+"");
                    vehicleOrderModel.setVendorName(chProductInfo.getOrDefault("VendorName","").toString());
                }
                //车型为空时设置默认值
                if(vehicleOrderModel.getVehicleType() == null){
                    vehicleOrderModel.setVehicleType(VehicleType.A);
                }
                // SelType M gives product type A; any other value, including the empty default,
                // gives B. The N branch sets B again.
                vehicleOrderModel.setProductType(setCarProductType(settlementBaseInfo.getOrDefault("SelType","").toString()));
                // This amount is used only in the M branch. SelType values other than M and N
                // leave total, deal amount, service fee and personal fee unset.
                BigDecimal amount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("RealAmountHasPost"));
                if ("M".equals(settlementBaseInfo.getOrDefault("SelType","").toString())){
                    vehicleOrderModel.setTotalAmount(amount.setScale(2, BigDecimal.ROUND_HALF_UP));//总计
                    // Service fee is ServerFee + PostServiceFee + ExpressFee and is not rescaled.
                    // Deal amount adds Amount, CarValueAddFee, CarAddTaxAmount and PenaltyFee to
                    // those same three fees. For example, Amount 40 with ServerFee 2 and
                    // everything else 0 gives a deal amount of 42.00 and a service fee of 2.
                    vehicleOrderModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ServerFee"))
                            .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")))
                            .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ExpressFee")))
                    ); //服务费

                    vehicleOrderModel.setDealAmount(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("Amount"))
                            .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarValueAddFee")))
                            .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarAddTaxAmount")))
                            .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PenaltyFee")))
                            .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ServerFee")))
                            .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ExpressFee")))
                            .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")))
                            .setScale(2, BigDecimal.ROUND_HALF_UP));  //订单金额

                    BigDecimal personAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PersonAmount"));
                    vehicleOrderModel.setPersonalFee(personAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
                }else if ("N".equals(settlementBaseInfo.getOrDefault("SelType","").toString())){

                    //总计 = 服务费 + 其他金额
                    BigDecimal personAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee"));
                    BigDecimal CarAddTaxAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarAddTaxAmount"));
                    BigDecimal totalAmount = personAmount.add(CarAddTaxAmount);//totalamount = 服务费 + 其他金额
                    vehicleOrderModel.setTotalAmount(totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));

                    //AmountHasPost = personfee + 服务费 + 其他金额 所以个人付款= AmountHasPost - totalamount
                    BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("RealAmountHasPost"));
                    // For example, PostServiceFee 5, CarAddTaxAmount 1 and RealAmountHasPost 50
                    // give a total of 6.00 and a personal fee of 44.00. Service fee and deal
                    // amount are both 5.00.
                    vehicleOrderModel.setPersonalFee(realAmountHasPost.subtract(totalAmount).setScale(2, BigDecimal.ROUND_HALF_UP));

                    //服务费金额
                    vehicleOrderModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")).setScale(2,BigDecimal.ROUND_HALF_UP));

                    //订单金额
                    vehicleOrderModel.setDealAmount(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")).setScale(2,BigDecimal.ROUND_HALF_UP));

                    vehicleOrderModel.setProductType(ProductType.B);

                }
                // Service fee pay type is fixed at "1", as in the plane, train and hotel
                // converters.
                vehicleOrderModel.setServiceFeePaytype("1");
                // Passenger id and name reuse the booker fields PreEmployeeID and UserName, the
                // same values stored as sourceBookedId and bookedname above.
                vehicleOrderModel.setPasseger(carOrderBaseInfo.getOrDefault("PreEmployeeID","").toString());
                vehicleOrderModel.setPassegername(carOrderBaseInfo.getOrDefault("UserName","").toString());
                vehicleOrderModel.setPaymentStatus(ConvertUtil.getEnum(carOrderBaseInfo.getOrDefault("PaymentStatus","").toString(), VehicleOrderModel.PaymentStatus.class));
                orderModels.add(vehicleOrderModel);
            }
        }
        //按订单编号聚合金额
        orderModels = handleRepeatVehicleTicketNo(orderModels);
        return orderModels;
    }

    /**
     * Maps SelType M to ProductType A and every other value, including the empty string, to B.
     */
    private static ProductType setCarProductType(String productType){
        if ("M".equals(productType)){
            return ProductType.A;
        }
        return ProductType.B;
    }

    /**
     * Each settlement detail becomes a template HotelOrderModel, which is cloned once per traveler
     * in ClientDetailList. Only clones are collected, so a detail without travelers adds nothing.
     * The Split_hotel_settlement setting decides whether a detail is shared out across all
     * travelers or given whole to the traveler whose name matches the settlement's ClientName.
     * Clone failures propagate as CloneNotSupportedException.
     */
    private List<HotelOrderModel> hotelOrderUpdateConvert(JSONArray hotelSettlementArray) throws CloneNotSupportedException {
        List<HotelOrderModel> orderModels = new ArrayList<>(hotelSettlementArray.size());
        for (int i = 0; i < hotelSettlementArray.size(); i++) {
            JSONObject hotelSettlementObjects = hotelSettlementArray.getJSONObject(i);
            JSONArray hotelSettlementDetails = hotelSettlementObjects.getJSONArray("LstHotelSettlementDetail");
            hotelSettlementDetails = hotelSettlementDetails == null ? new JSONArray() : hotelSettlementDetails;
            // Split_hotel_settlement defaults to true and is read through ActionLocalCache under a
            // fixed key, although the lookup sits inside the outer loop. When it is false, the
            // detail array is passed to CTripHotelUtil.handleHotelJson before any detail is read.
            boolean paramValue = (boolean)ActionLocalCache.get().get("Split_hotel_settlement", "Split_hotel_settlement",
                    () -> TripSyncConfigUtil.getBoolean("Split_hotel_settlement", Boolean.TRUE));
            if(!paramValue) {
                CTripHotelUtil.handleHotelJson(hotelSettlementDetails);
            }

            for (int j = 0; j < hotelSettlementDetails.size(); j++) {
                HotelOrderModel orderModel = new HotelOrderModel();
                orderModel.setChecking(Boolean.TRUE);
                JSONObject hotelSettlementDetail = hotelSettlementDetails.getJSONObject(j);
                JSONObject settlementDetailObject = hotelSettlementDetail.getJSONObject("SettlementDetail");
                settlementDetailObject = settlementDetailObject == null ? new JSONObject() : settlementDetailObject;
                JSONObject orderDetailObject = hotelSettlementDetail.getJSONObject("OrderDetail");
                orderDetailObject = orderDetailObject == null ? new JSONObject() : orderDetailObject;
                JSONObject hotelDetailObject = hotelSettlementDetail.getJSONObject("HotelDetail");
                hotelDetailObject = hotelDetailObject == null ? new JSONObject() : hotelDetailObject;
                orderModel.setOrderNum(settlementDetailObject.getOrDefault("OrderID","").toString());

                orderModel.setServer(Supplier.XIECHENG.name());
                BigDecimal amount = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("Amount"));
                BigDecimal servicefee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("Servicefee"));
                BigDecimal extraCharge = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("ExtraCharge"));
                BigDecimal frontendServiceFee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("FrontendServiceFee"));
                BigDecimal expressFee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("ExpressFee"));
                //房费 = 金额 - 前台服务费 - 快递费 + 个人支付
                BigDecimal settlementPersonAmt = TripClassUtil.getDefaultBigDecimal(orderDetailObject.getBigDecimal("SettlementPersonAmt"));
                // For example, Amount 500, FrontendServiceFee 20, ExpressFee 0 and
                // SettlementPersonAmt 30 give a room amount of 510.00.
                orderModel.setRoomAmount(amount.subtract(frontendServiceFee).subtract(expressFee).add(settlementPersonAmt).setScale(2,BigDecimal.ROUND_HALF_UP));

                // With PayType Y, the service fee is FrontendServiceFee + Servicefee and the total
                // is Amount + Servicefee + ExtraCharge. Any other PayType records Servicefee alone
                // as both service fee and total. Using the numbers above with Servicefee 10 and
                // ExtraCharge 0, Y gives a service fee of 30.00 and a total of 510.00; otherwise
                // both are 10.00.
                if (null != settlementDetailObject && "Y".equals(settlementDetailObject.getOrDefault("PayType",""
                ).toString())){
                    orderModel.setServiceFee(frontendServiceFee.add(servicefee).setScale(2, BigDecimal.ROUND_HALF_UP));
                    orderModel.setTotalAmount(amount.add(servicefee).add(extraCharge).setScale(2,BigDecimal.ROUND_HALF_UP));
                }else {
                    orderModel.setServiceFee(servicefee.setScale(2, BigDecimal.ROUND_HALF_UP));
                    orderModel.setTotalAmount(servicefee.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                // Personal fee is stored without rescaling, unlike the other amounts. The unbook
                // fee is always zero.
                orderModel.setPersonalFee(settlementPersonAmt);
                orderModel.setUnbookFee(BigDecimal.ZERO);

                // PayType Y gives ProductType A and anything else gives B, matching the amount
                // branch above.
                orderModel.setProductType(setProductType(settlementDetailObject.getOrDefault("PayType","").toString()));
                orderModel.setServer(Supplier.XIECHENG.name());
                orderModel.setParentOrderNum(settlementDetailObject.getOrDefault("OrderID","").toString());
                // This journey number is the default OA bill number. In non-split mode a
                // traveler's ClientPreApprovalNo can replace it.
                String journeyID = orderDetailObject.getOrDefault("HotelRelatedJourneyNo","").toString();
                orderModel.setOaBillNum(journeyID);
                orderModel.setServer(Supplier.XIECHENG.name());
                TripCommonUtil.strToDate(settlementDetailObject.getOrDefault("Createtime","").toString(),"yyyy-MM-dd HH:mm:ss.SSS");
                // The order date serves as both order date and happened date.
                Date orderDate = TripCommonUtil.strToDate(orderDetailObject.getOrDefault("OrderDate", "").toString(),"yyyy-MM-dd HH:mm:ss.SSS");
                orderModel.setOrderDate(orderDate);
                orderModel.setHappendDate(orderDate);
                orderModel.setOrderNatrue(OrderNatrue.A);
                orderModel.setOrderType(OrderType.O);
                orderModel.setOrderNum(settlementDetailObject.getOrDefault("OrderID","").toString());
                // A missing OrderStatus defaults to "Dealed", which maps to status G.
                String orderStatus = orderDetailObject.getOrDefault("OrderStatus","Dealed").toString();
                orderModel.setOrderStatus(setOrderStatus(orderStatus));
                orderModel.setSourceBookedId(orderDetailObject.getOrDefault("EmployeeID","").toString());
                orderModel.setBookedName(orderDetailObject.getOrDefault("EmployeeName","").toString());
                orderModel.setHotelName(hotelDetailObject.getOrDefault("HotelName","").toString());
                // IsDomestic true gives sort A with operation type A. False or missing gives sort
                // B with operation type E.
                if(null != hotelDetailObject.getBoolean("IsDomestic") && hotelDetailObject.getBoolean("IsDomestic")) {
                    orderModel.setOrderSort(OrderSort.A);
                    orderModel.setOperationType(OperationType.A);
                }else {
                    orderModel.setOrderSort(OrderSort.B);
                    orderModel.setOperationType(OperationType.E);
                }
                Date startTime = TripCommonUtil.strToDate(orderDetailObject.getOrDefault("StartTime","").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
                orderModel.setCheckinDate(startTime);
                Date endTime = TripCommonUtil.strToDate(orderDetailObject.getOrDefault("EndTime","").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
                orderModel.setCheckoutDate(endTime);
                orderModel.setRoomStyleName(orderDetailObject.getOrDefault("RoomName","").toString());
                orderModel.setRoomCount(orderDetailObject.getIntValue("RoomQuantity"));
                orderModel.setCityName(hotelDetailObject.getOrDefault("CityName","").toString());
                //对于每一个入住人逐条记录
                JSONArray travelers = orderDetailObject.getJSONArray("ClientDetailList");
                // Every traveler clone inherits the fields set above; only traveler id, name,
                // amounts, order number and possibly the OA bill number differ per clone.
                travelers = travelers == null ? new JSONArray() : travelers;

                String clientName = settlementDetailObject.getOrDefault("ClientName","").toString();
                orderModel.setPriceBillingType(CTripHotelUtil.dealInvoiceType(orderDetailObject));
                orderModel.setServiceFeePaytype("1");

                int size = travelers.size();
                // breakFlag marks a non-split traveler that matched ClientName and ends the loop
                // after this pass. orginBreak marks that the matched line is a refund, so only its
                // refund copy is added.
                for (int z = 0; z < size; z++) {
                    boolean breakFlag = false;
                    boolean orginBreak = false;
                    // Shares are always computed from the template orderModel's amounts, not from
                    // the clone's, so each traveler's share starts from the full detail amounts.
                    HotelOrderModel hotelTravelersOrderModel = (HotelOrderModel) orderModel.clone();
                    JSONObject traveler = travelers.getJSONObject(z);
                    hotelTravelersOrderModel.setSourceTravelerId(traveler.getOrDefault("EmployeeID","").toString());
                    String tmpClientName = traveler.getOrDefault("ClientName","").toString();
                    hotelTravelersOrderModel.setTravelerName(tmpClientName);

                    //按入住人拆分金额
                    if (paramValue){
                        if(size > 1) {
                            hotelTravelersOrderModel.setOrderNum(hotelTravelersOrderModel.getOrderNum() + "-" + (z + 1));
                            BigDecimal amount_down = orderModel.getTotalAmount().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                            BigDecimal service_down = orderModel.getServiceFee().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                            BigDecimal room_down = orderModel.getRoomAmount().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                            BigDecimal personal_down = orderModel.getPersonalFee().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                            if(z == 0) {
                                BigDecimal amount_rest = orderModel.getTotalAmount().subtract(amount_down.multiply(new BigDecimal(size - 1)));
                                BigDecimal service_rest = orderModel.getServiceFee().subtract(service_down.multiply(new BigDecimal(size - 1)));
                                BigDecimal room_rest = orderModel.getRoomAmount().subtract(room_down.multiply(new BigDecimal(size - 1)));
                                BigDecimal personal_rest = orderModel.getPersonalFee().subtract(personal_down.multiply(new BigDecimal(size - 1)));
                                hotelTravelersOrderModel.setTotalAmount(amount_rest);
                                hotelTravelersOrderModel.setServiceFee(service_rest);
                                hotelTravelersOrderModel.setRoomAmount(room_rest);
                                hotelTravelersOrderModel.setPersonalFee(personal_rest);
                            }else {
                                hotelTravelersOrderModel.setTotalAmount(amount_down);
                                hotelTravelersOrderModel.setServiceFee(service_down);
                                hotelTravelersOrderModel.setRoomAmount(room_down);
                                hotelTravelersOrderModel.setPersonalFee(personal_down);
                            }
                        }
                    }else {
                        //当一笔酒店订单有多个清单和多个入住人人时 通过对比清单上的入住人和最终入住人，判断逐条追加
                        if(tmpClientName.equals(clientName)){
                            breakFlag = true;
                            //如果是多入住人则变更订单号
                            if(size > 1) {
                                hotelTravelersOrderModel.setOrderNum(hotelTravelersOrderModel.getOrderNum() + "-" + (z + 1));
                            }

                            //每个入住人的 服务费/房费/个人支付
                            BigDecimal amount_down = orderModel.getTotalAmount();
                            BigDecimal service_down = orderModel.getServiceFee();
                            BigDecimal room_down = orderModel.getRoomAmount();
                            BigDecimal personal_down = orderModel.getPersonalFee();
                            hotelTravelersOrderModel.setTotalAmount(amount_down);
                            hotelTravelersOrderModel.setServiceFee(service_down);
                            hotelTravelersOrderModel.setRoomAmount(room_down);
                            hotelTravelersOrderModel.setPersonalFee(personal_down);
                            // A non-blank ClientPreApprovalNo replaces the journey number taken
                            // from the order.
                            if (StringUtils.isNotBlank(traveler.getString("ClientPreApprovalNo"))){
                                hotelTravelersOrderModel.setOaBillNum(traveler.getString("ClientPreApprovalNo"));
                            }
                            if ("R".equals(settlementDetailObject.getOrDefault("DetailType","").toString())){
                                // R表示退款
                                orginBreak = true;
                                // The refund copy gets "-T1" appended and order type T. When the
                                // traveler has a DepartureTime (yyyy-MM-dd), that becomes its
                                // check-in date; the value must be a String or the cast throws.
                                // Because orginBreak is set, the matched record itself is not
                                // added below.
                                HotelOrderModel hotelRefundOrderModel = (HotelOrderModel) hotelTravelersOrderModel.clone();
                                hotelRefundOrderModel.setOrderNum(hotelRefundOrderModel.getOrderNum() + "-T1");
                                hotelRefundOrderModel.setOrderStatus(setOrderStatus(orderStatus));
                                hotelRefundOrderModel.setOrderType(OrderType.T);
                                Object actualDepartureTime = traveler.get("DepartureTime");
                                if(null != actualDepartureTime && !((String)actualDepartureTime).isEmpty()) {
                                    Date checkOutDate = TripCommonUtil.strToDate((String) actualDepartureTime, "yyyy-MM-dd");//携程格式
                                    hotelRefundOrderModel.setCheckinDate(checkOutDate);
                                }
                                orderModels.add(hotelRefundOrderModel);
                            }
                        }//if

                    }//else

                    //明细为R退款时，添加T退款的数据（订单编号添加-T1）
                    if ("R".equals(settlementDetailObject.getOrDefault("DetailType","").toString()) && paramValue){
                        // In split mode a refund detail yields only this refund copy for each
                        // traveler, carrying that traveler's share and suffix plus "-T1". The
                        // plain traveler record is not added.
                        HotelOrderModel hotelRefundOrderModel = (HotelOrderModel) hotelTravelersOrderModel.clone();
                        hotelRefundOrderModel.setOrderNum(hotelRefundOrderModel.getOrderNum() + "-T1");
                        hotelRefundOrderModel.setOrderStatus(setOrderStatus(orderStatus));
                        hotelRefundOrderModel.setOrderType(OrderType.T);
                        Object actualDepartureTime = traveler.get("DepartureTime");
                        if(null != actualDepartureTime && !((String)actualDepartureTime).isEmpty()) {
                            Date checkOutDate = TripCommonUtil.strToDate((String) actualDepartureTime, "yyyy-MM-dd");//携程格式
                            hotelRefundOrderModel.setCheckinDate(checkOutDate);
                        }
                        orderModels.add(hotelRefundOrderModel);
                    }else {
                        // Non-split mode adds a record only for a matched, non-refund traveler.
                        // Split mode adds every non-refund traveler record.
                        if(!paramValue && breakFlag && !orginBreak){
                            orderModels.add(hotelTravelersOrderModel);
                        }
                        if(paramValue){
                            orderModels.add(hotelTravelersOrderModel);
                        }
                    }
                    //不拆分时只保留一条匹配的入住人记录
                    if(breakFlag){
                        break;
                    }
                }//for
            }
        }
        // Sums total, service fee, room amount and personal fee per order number. Split shares and
        // refund copies carry distinct suffixes and stay separate, so this merges separate
        // settlement details that end up with the same number.
        orderModels = handleRepeatHotelTicketNo(orderModels);
        return orderModels;
    }

    /**
     * Wait, Submitted and UnSubmit map to C. Dealed and any unlisted value map to G. Cancelled
     * maps to I, and Confirmed and Paid map to E. A null argument would throw NullPointerException
     * in the switch.
     */
    private static HotelOrderModel.OrderStatus setOrderStatus(String orderStatus){
        switch (orderStatus){
            case "Wait":
            case "Submitted":
            case "UnSubmit":
                return HotelOrderModel.OrderStatus.C;
            case "Dealed":
                return HotelOrderModel.OrderStatus.G;
            case "Cancelled":
                return HotelOrderModel.OrderStatus.I;//已取消
            case "Confirmed":
            case "Paid":
                return HotelOrderModel.OrderStatus.E;//已确认

            default:
                return HotelOrderModel.OrderStatus.G;
        }
    }

    /**
     * Hotel PayType Y gives ProductType A; anything else, including the empty default, gives B.
     */
    private static ProductType setProductType(String productType){
        if ("Y".equals(productType)){
            return ProductType.A;
        }
        return ProductType.B;
    }

    /**
     * Each entry of every OrderSettlementList becomes one PlaneOrderModel.
     * CTripPlaneOrderConvert.updateConvert fills it first. The values this method sets afterwards
     * take precedence for order type and status, order number, prices, fees and amounts. The list
     * is merged by order number at the end.
     */
    private List<PlaneOrderModel> planeOrderUpdateConvert(JSONArray planesettlementArray) {
        int coupons_tax_deduction = TripSyncConfigUtil.getIntValue("coupons_tax_deduction", 0,
                Arrays.asList(0,1));//1 优惠券计入服务费  0 计入其他费用
        List<PlaneOrderModel> orderModels = new ArrayList<>(planesettlementArray.size());
        for (int i = 0; i < planesettlementArray.size(); i++) {
            JSONObject planeSettlementObjects = planesettlementArray.getJSONObject(i);
            JSONArray planeSettlementDetail = planeSettlementObjects.getJSONArray("OrderSettlementList");
            planeSettlementDetail = planeSettlementDetail == null ? new JSONArray() : planeSettlementDetail;
            for (int j = 0; j < planeSettlementDetail.size(); j++) {
                PlaneOrderModel planeOrderModel = new PlaneOrderModel();
                planeOrderModel.setChecking(Boolean.TRUE);
                JSONObject OrderSettlementList = planeSettlementDetail.getJSONObject(j);
                JSONObject flightOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("OrderSettlementBaseInfo");
                flightOrderSettlementBaseInfo = flightOrderSettlementBaseInfo == null ? new JSONObject() : flightOrderSettlementBaseInfo;

                JSONObject flightOrderPassenger = OrderSettlementList.getJSONObject("OrderPassengerInfo");
                flightOrderPassenger = flightOrderPassenger == null ? new JSONObject():flightOrderPassenger;
                JSONObject orderFlightInfo = OrderSettlementList.getJSONObject("OrderFlightInfo");
                orderFlightInfo = orderFlightInfo == null ? new JSONObject() : orderFlightInfo;
                String orderID = flightOrderSettlementBaseInfo.getOrDefault("OrderID","").toString();
                String toCityName = orderFlightInfo.getOrDefault("ACityName","").toString();
                String passengerName = flightOrderPassenger.getOrDefault("PassengerName","").toString();
                String orderDetailType = flightOrderSettlementBaseInfo.getOrDefault("OrderDetailType","").toString();
                // 携程返回的订单流水里面可能存在一个订单里面有多个人，每个人流水号相同
                String orderNum = CorpSync.splicOrderNumNotype(orderID, passengerName, toCityName) + "-O";
                CTripPlaneOrderConvert.updateConvert(planeOrderModel, OrderSettlementList);
                planeOrderModel.setOrderType(OrderType.O);
                // The detail-type labels select order types G, T, Q, Z or O. A change also sets
                // status C and a refund sets status E. Any other label, including an empty one,
                // keeps O.
                switch (orderDetailType){
                    case "改签":planeOrderModel.setOrderType(OrderType.G);planeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.C); break;
                    case "退票":planeOrderModel.setOrderType(OrderType.T);planeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
                        planeOrderModel.setOrderType(OrderType.T);
                        break;
                    case "取消":planeOrderModel.setOrderType(OrderType.Q);break;
                    case "调整":planeOrderModel.setOrderType(OrderType.Z);break;
                    case "出票":planeOrderModel.setOrderType(OrderType.O);break;
                    default : planeOrderModel.setOrderType(OrderType.O);
                }
                orderNum = handelOrderNum(orderNum, planeOrderModel.getOrderType().getKey());
                planeOrderModel.setOrderNum(orderNum);
                planeOrderModel.setStandPrice(TripClassUtil.getDefaultBigDecimal(orderFlightInfo.getBigDecimal("StandardPrice")));
                // PriceRate is scaled by 100, so 0.75 becomes a discount of 75. Ticket price is
                // Price + PriceDifferential, and the same Tax value is stored as both airport
                // price and tax.
                planeOrderModel.setDiscount(TripClassUtil.getDefaultBigDecimal(orderFlightInfo.getBigDecimal("PriceRate")).multiply(new BigDecimal(100)));

                // 机票价格
                planeOrderModel.setTicketPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Price"))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PriceDifferential"))));

                // 机建费
                planeOrderModel.setAirportPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Tax")));
                // 税
                planeOrderModel.setTax(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Tax")));
                //  燃油费
                planeOrderModel.setFuelPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("OilFee")));
                // 应退款
                planeOrderModel.setRefundAmount(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Refund")));
                // 保险费
                planeOrderModel.setAssuranceAmount(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("InsuranceFee")));
                // 改签费
                planeOrderModel.setEndorsementAmount(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("DateChangeFee")));

                //服务费 = 服务费 + 退票服务费 + 改期服务费 + 行程单费 + 服务套餐金额 + 后付服务费 + 送票费
                planeOrderModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ServiceFee"))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RefundServiceFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ReBookingServiceFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ItineraryFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ServicePackagePrice")))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("SendTicketFee")))
                );

                //orderType 2 == 自主后付  1 == 企业支付
                Integer orderType =  flightOrderSettlementBaseInfo.getInteger("OrderType");
                // A missing OrderType is treated as 1. Any value other than 1 or 2 leaves total,
                // personal fee and product type as updateConvert left them.
                orderType = orderType == null ? 1: orderType;
                // For OrderType 2 the total is only the post service fee, and the personal fee is
                // the rest of RealAmountWithPostServiceFee. For example, 810 with a PostServiceFee
                // of 10 gives a total of 10.00 and a personal fee of 800.00.
                if (2 == orderType) {
                    BigDecimal postServiceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee"));

                    planeOrderModel.setTotalAmount(postServiceFee.setScale(2, BigDecimal.ROUND_HALF_UP));
                    // Total - PostServiceFee
                    BigDecimal personalfee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RealAmountWithPostServiceFee"));
                    planeOrderModel.setPersonalFee(personalfee.subtract(postServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
                    planeOrderModel.setProductType(ProductType.B);
                } else if (1 == orderType) {
                    // For OrderType 1 the total is Amount + PostServiceFee, and the personal fee
                    // is the sum of the eight personal parts read below.
                    BigDecimal amount = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Amount"))
                            .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee")));
                    planeOrderModel.setTotalAmount(amount.setScale(2, BigDecimal.ROUND_HALF_UP));
                    //个人支付金额
                    // 个人机票款	PersonalPayTicketFee
                    BigDecimal personalPayTicketFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayTicketFee"));
                    // 个人燃油费	PersonalPayOilFee
                    BigDecimal personalPayOilFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayOilFee"));
                    // 个人服务费  PersonalPayBaseServiceFee
                    BigDecimal personalPayBaseServiceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayBaseServiceFee"));
                    // 个人退票费 PersonalPayRefundServiceFee
                    BigDecimal personalPayRefundServiceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayRefundServiceFee"));
                    // 个人机建费 PersonalPayTax
                    BigDecimal personalPayTax = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayTax"));
                    // 个人保险费  RebookInsuranceFee
                    BigDecimal rebookInsuranceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RebookInsuranceFee"));
                    // 个人通信费  PersonalChannelFee
                    BigDecimal personalChannelFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalChannelFee"));
                    // 个人升舱费 PersonalRebookFee
                    BigDecimal personalRebookFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalRebookFee"));

                    BigDecimal personalfee = personalPayTicketFee.add(
                            personalPayOilFee).add(personalPayBaseServiceFee).add(
                            personalPayRefundServiceFee).add(personalPayTax).add(
                            rebookInsuranceFee).add(personalChannelFee).add(personalRebookFee);

                    planeOrderModel.setPersonalFee(personalfee.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                planeOrderModel.setServiceFeePaytype("1");

                //优惠券
                BigDecimal coupon = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Coupon"));
                // The coupon is applied after the service fee sum. With setting 1 it is added to
                // the service fee. Otherwise it replaces the other amount.
                if (coupons_tax_deduction == 1 ){
                    planeOrderModel.setServiceFee(planeOrderModel.getServiceFee().add(coupon));
                }else {
                    planeOrderModel.setOtherAmount(coupon);
                }
                planeOrderModel.setServer(Supplier.XIECHENG.name());
                // The extension hook runs after every standard field is set, so it sees the final
                // order number and amounts.
                handlePlaneOrderExtCovert(planeOrderModel, OrderSettlementList);
                orderModels.add(planeOrderModel);
            }
        }
        // Sums total, airport price, fuel, refund, insurance, service fee, other amount, ticket
        // price and endorsement fee. Tax, personal fee and discount stay as on the first record.
        orderModels = handleRepeatTicketNo(orderModels);
        return orderModels;
    }

    /**
     * 处理订单号重复问题
     *
     * @return the list
     */
    private static List<PlaneOrderModel> handleRepeatTicketNo(List<PlaneOrderModel> details) {
        // Groups records by order number in first-seen order. The first record of each group is
        // kept, and when the group has more than one member its amount fields are overwritten in
        // place with sums over all members, itself included, with null counted as zero. Later
        // members are dropped. For example, A(total 500), B(total 0), A(total -200) returns A with
        // 300, then B.
        Multimap<String, PlaneOrderModel> mapS = ArrayListMultimap.create();
        List<PlaneOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());

        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (PlaneOrderModel detail : details) {
            // orderNums holds the numbers already emitted, so later members of a group are skipped
            // here.
            if(orderNums.contains(detail.getOrderNum())){
                continue;
            }
            // The count includes the current record, so only numbers that occur at least twice are
            // re-summed.
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                // The cast holds because ArrayListMultimap returns its values as List views.
                List<PlaneOrderModel> list = (List<PlaneOrderModel>) mapS.get(detail.getOrderNum());
                // 总费用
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
     * 酒店排重的逻辑 为了满足一个订单号下多入住人情况
     *
     * @return the list
     */
    private static List<HotelOrderModel> handleRepeatHotelTicketNo(List<HotelOrderModel> details) {
        // Uses the same grouping and first-record-kept rule as the plane merge, with null amounts
        // counted as zero.
        Multimap<String, HotelOrderModel> mapS = ArrayListMultimap.create();
        List<HotelOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());

        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (HotelOrderModel detail : details) {
            if(orderNums.contains(detail.getOrderNum())){
                continue;
            }
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<HotelOrderModel> list = (List<HotelOrderModel>) mapS.get(detail.getOrderNum());
                // 总费用
                detail.setTotalAmount(list.stream().map(e -> e.getTotalAmount() == null ? BigDecimal.ZERO : e.getTotalAmount()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
                // 服务费
                detail.setServiceFee(list.stream().map(e -> e.getServiceFee() == null ? BigDecimal.ZERO : e.getServiceFee()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
                // 房费
                detail.setRoomAmount(list.stream().map(e -> e.getRoomAmount() == null ? BigDecimal.ZERO : e.getRoomAmount()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
                // 个人支付
                detail.setPersonalFee(list.stream().map(e -> e.getPersonalFee() == null ? BigDecimal.ZERO : e.getPersonalFee()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));

            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }

        return newDetails;
    }


    /**
     * Keeps everything up to and including the last '-' and appends orderType, so "ABC-O" with key
     * k becomes "ABC-k". A number without '-' is returned unchanged; plane numbers always have one
     * because "-O" is appended first.
     */
    private static String handelOrderNum(String orderNum, String orderType) {
        if (orderNum.contains("-")){
            orderNum = orderNum.substring(0, orderNum.lastIndexOf('-') + 1);
            orderNum = orderNum + orderType;
            return orderNum;
        }
        return orderNum;
    }

    /**
     * Builds one TrainOrderModel per non-null entry of every LstTrainSettlementDetail and merges
     * the list by order number at the end. Missing nested objects become empty ones, so absent
     * fields take the getOrDefault defaults.
     */
    private List<TrainOrderModel> trainOrderUpdateConvert(JSONArray trainSettelArray){
        List<TrainOrderModel> orderModels = new ArrayList<>(trainSettelArray.size());
        for (int i = 0; i < trainSettelArray.size(); i++) {
            JSONObject trainSettlementObjects = trainSettelArray.getJSONObject(i);
            JSONArray trainSettlementDetail = trainSettlementObjects.getJSONArray("LstTrainSettlementDetail");
            trainSettlementDetail = trainSettlementDetail == null ? new JSONArray() : trainSettlementDetail;
            for (int j = 0; j < trainSettlementDetail.size(); j++) {
                JSONObject OrderSettlementList = trainSettlementDetail.getJSONObject(j);
                if(null != OrderSettlementList){
                    JSONObject traintOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("TrainSettlementOrder");
                    traintOrderSettlementBaseInfo = traintOrderSettlementBaseInfo == null?new JSONObject():traintOrderSettlementBaseInfo;
                    JSONObject traintSettlementPassengerInfo = OrderSettlementList.getJSONObject("TrainSettlementPassenger");
                    traintSettlementPassengerInfo = traintSettlementPassengerInfo == null?new JSONObject():traintSettlementPassengerInfo;
                    JSONObject traintSettlementTicketInfo = OrderSettlementList.getJSONObject("TrainSettlementTicket");
                    traintSettlementTicketInfo = traintSettlementTicketInfo == null?new JSONObject():traintSettlementTicketInfo;
                    JSONObject trainSettlementDetailInfo = OrderSettlementList.getJSONObject("TrainSettlementDetail");
                    trainSettlementDetailInfo = trainSettlementDetailInfo == null?new JSONObject():trainSettlementDetailInfo;
                    TrainOrderModel trainOrderModel = new TrainOrderModel();
                    trainOrderModel.setChecking(Boolean.TRUE);
                    String orderID = traintOrderSettlementBaseInfo.getOrDefault("OrderId","").toString();
                    String passengerName = traintSettlementPassengerInfo.getOrDefault("PassengerName","").toString();
                    String arriveaddress = null;
                    if (traintSettlementTicketInfo != null) {
                        arriveaddress = traintSettlementTicketInfo.getOrDefault("ArrivalCityName","").toString();
                    }
                    String detailType = trainSettlementDetailInfo.getOrDefault("DetailType","").toString();
                    String subDetailType = trainSettlementDetailInfo.getOrDefault("SubDetailType","").toString();
                    String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, passengerName, arriveaddress);
                    // DetailType and SubDetailType become part of the number, so lines that differ
                    // in either stay apart while identical ones are merged. Missing types leave
                    // empty segments, for example "B--".
                    trainOrderModel.setOrderNum(orderNumNotype + "-" + detailType + "-" + subDetailType);
                    trainOrderModel.setBookedname(traintOrderSettlementBaseInfo.getOrDefault("UserName","").toString());
                    trainOrderModel.setSourceBookedId(traintOrderSettlementBaseInfo.getOrDefault("PreEmployeeID","").toString());
                    trainOrderModel.setPassegername(passengerName);
                    trainOrderModel.setPasseger(traintSettlementPassengerInfo.getOrDefault("EmployeeID","").toString());
                    trainOrderModel.setOaBillNum(traintOrderSettlementBaseInfo.getOrDefault("JouneryID","").toString());
                    Date orderDate = TripCommonUtil.strToDate(traintOrderSettlementBaseInfo.getOrDefault("TargetDate","").toString(),"yyyy-MM-dd HH:mm:ss.SSS");
                    trainOrderModel.setOrderDate(orderDate);
                    Date happendDate = TripCommonUtil.strToDate(trainSettlementDetailInfo.getOrDefault("Createtime","").toString(),"yyyy-MM-dd HH:mm:ss.SSS");
                    trainOrderModel.setHappendDate(happendDate);
                    trainOrderModel.setParentOrderNum(orderID);
                    trainOrderModel.setOrderSort(OrderSort.A);
                    trainOrderModel.setOrderNatrue(OrderNatrue.A);

                    // Product type starts from CTripPropMapping.setProductType(SettlementType);
                    // SettlementType N then sets B again below.
                    trainOrderModel.setProductType(CTripPropMapping.setProductType(trainSettlementDetailInfo.getOrDefault("SettlementType","").toString()));
                    OrderType orderType = CTripPropMapping.setOrderType(trainSettlementDetailInfo.getOrDefault("DetailType","").toString());
                    trainOrderModel.setOrderType(orderType);
                    trainOrderModel.setServer(Supplier.XIECHENG.name());
                    if (traintSettlementTicketInfo != null) {
                        trainOrderModel.setDepartAddress(traintSettlementTicketInfo.getOrDefault("DepartureStationName","").toString());
                        trainOrderModel.setArriveAddress(traintSettlementTicketInfo.getOrDefault("ArrivalStationName","").toString());
                        trainOrderModel.setDepartCity(traintSettlementTicketInfo.getOrDefault("DepartureCityName","").toString());//出发城市
                        trainOrderModel.setArriveCity(arriveaddress);
                        Date departureDate = TripCommonUtil.strToDate(traintSettlementTicketInfo.getOrDefault("DepartureDate","").toString(),"yyyy-MM-dd HH:mm:ss.SSS");
                        trainOrderModel.setDepartTime(departureDate);
                        Date arrivalDate = TripCommonUtil.strToDate(traintSettlementTicketInfo.getOrDefault("ArrivalDate","").toString(),"yyyy-MM-dd HH:mm:ss.SSS");
                        trainOrderModel.setArriveTime(arrivalDate);
                        trainOrderModel.setVendorName(traintSettlementTicketInfo.getOrDefault("TrainName","").toString());
                        // The seat is looked up in TTripPropMapping.trainSeatMap by
                        // FirstSeatTypeName.
                        trainOrderModel.setTrainseat(TTripPropMapping.trainSeatMap().get(traintSettlementTicketInfo.getOrDefault("FirstSeatTypeName","").toString()));
                    }
                    // For SettlementType N, the total is PostServiceFee and the personal fee is
                    // RealAmountHasPost − PostServiceFee, for example 210 − 5 = 205.00. Other
                    // values than N and M leave total and personal fee unset.
                    if ("N".equals(trainSettlementDetailInfo.getOrDefault("SettlementType","").toString())){
                        BigDecimal postServiceFee = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("PostServiceFee"));
                        trainOrderModel.setTotalAmount(postServiceFee.setScale(2, BigDecimal.ROUND_HALF_UP));
                        BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("RealAmountHasPost"));
                        trainOrderModel.setPersonalFee(realAmountHasPost.subtract(postServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
                        trainOrderModel.setProductType(ProductType.B);
                    }else if ("M".equals(trainSettlementDetailInfo.getOrDefault("SettlementType","").toString())){
                        // For SettlementType M, the total is the whole RealAmountHasPost, and the
                        // personal fee is the personal ticket, service and other fees added
                        // together.
                        BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("RealAmountHasPost"));
                        trainOrderModel.setTotalAmount(realAmountHasPost.setScale(2, BigDecimal.ROUND_HALF_UP));
                        BigDecimal PersonalPayTicketFee = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("PersonalPayTicketFee"));
                        BigDecimal PersonalPayServiceFee = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("PersonalPayServiceFee"));
                        BigDecimal PersonalPayOtherFee = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("PersonalPayOtherFee"));

                        BigDecimal personalfee = PersonalPayTicketFee.add(PersonalPayServiceFee).add(PersonalPayOtherFee);
                        trainOrderModel.setPersonalFee(personalfee.setScale(2, BigDecimal.ROUND_HALF_UP));
                    }
                    trainOrderModel.setServiceFeePaytype("1");

                    //服务费=车票服务费（ServerFee）+改签服务费（ReBookingServiceFee）+后付服务费（PostServiceFee）
                    trainOrderModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("ServerFee"))
                            .add(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("ReBookingServiceFee")))
                            .add(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("PostServiceFee")))
                    );


                    //其他费用 TrainOtherFee
                    trainOrderModel.setRefundamount(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("TrainOtherFee")));
                    //保险费
                    trainOrderModel.setDealAmount(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("InsuranceFee")));
                    // Ticket price takes TrainChangePrice alone.
                    trainOrderModel.setTicketPrice(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("TrainChangePrice")));
                    // The status is looked up by DetailType, using "O" when the field is absent.
                    String orderStatus = CTripPropMapping.ctripTrainOrderStatusMap().get(trainSettlementDetailInfo.getOrDefault("DetailType","O").toString());
                    trainOrderModel.setOrderStatus(orderStatus);
                    trainOrderModel.setOperationType(OperationType.F);
                    // The extension hook runs after every standard field is set, including the
                    // operation type F.
                    handleTrainOrderExtCovert(trainOrderModel, OrderSettlementList);
                    orderModels.add(trainOrderModel);
                }
            }
        }
        // Merging happens after all detail lines are built, so lines from different settlement
        // groups with the same number are combined too.
        orderModels = handleRepeatTrainTicketNo(orderModels);
        return orderModels;
    }

    /**
     * Sums total, refundamount (holding the other fee), dealAmount (holding insurance), service
     * fee and ticket price. Nulls are skipped, which gives the same sums as counting them as zero.
     * Personal fee stays as on the first record.
     */
    private List<TrainOrderModel> handleRepeatTrainTicketNo(List<TrainOrderModel> details) {
        Multimap<String, TrainOrderModel> mapS = ArrayListMultimap.create();
        List<TrainOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());

        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (TrainOrderModel detail : details) {
            if(orderNums.contains(detail.getOrderNum())){
                continue;
            }
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());


            if (size.longValue() > 1) {
                List<TrainOrderModel> list = (List<TrainOrderModel>) mapS.get(detail.getOrderNum());
                // 总费用
                detail.setTotalAmount(list.stream().filter(e-> e.getTotalAmount() != null).map(e -> e.getTotalAmount()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
                // 其他费用
                detail.setRefundamount(list.stream().filter(e-> e.getRefundamount() != null).map(e -> e.getRefundamount()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
                // 保险费
                detail.setDealAmount(list.stream().filter(e-> e.getDealAmount() != null).map(e -> e.getDealAmount()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
                // 服务费
                detail.setServiceFee(list.stream().filter(e-> e.getServiceFee() != null).map(e -> e.getServiceFee()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
                detail.setTicketPrice(list.stream().map(e -> e.getTicketPrice() == null ? BigDecimal.ZERO : e.getTicketPrice()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * Sums total, deal amount and service fee per order number. Because car numbers are plain
     * order IDs, all settlement lines of one order end up in a single record.
     */
    private List<VehicleOrderModel> handleRepeatVehicleTicketNo(List<VehicleOrderModel> details) {
        Multimap<String, VehicleOrderModel> mapS = ArrayListMultimap.create();
        List<VehicleOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());

        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (VehicleOrderModel detail : details) {
            if(orderNums.contains(detail.getOrderNum())){
                continue;
            }
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<VehicleOrderModel> list = (List<VehicleOrderModel>) mapS.get(detail.getOrderNum());
                // 总费用
                detail.setTotalAmount(list.stream().filter(e-> e.getTotalAmount() != null).map(e -> e.getTotalAmount()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
                // 订单金额
                detail.setDealAmount(list.stream().filter(e-> e.getDealAmount() != null).map(e -> e.getDealAmount()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
                // 服务费
                detail.setServiceFee(list.stream().filter(e-> e.getServiceFee() != null).map(e -> e.getServiceFee()).reduce((a,b)->a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }

        return newDetails;
    }
}

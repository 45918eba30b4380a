/*
 * Turns one Ctrip car-settlement detail JSON object into a vehicle checking-bill detail model,
 * returned in a list that holds at most one entry. convert reads SettlementBaseInfo and the
 * sub-objects of OrderDetail, and replaces any that are absent with empty objects so later lookups
 * fall back to their defaults. It then fills order identity, dates, trip details and amounts, with
 * setCarProductType mapping the settlement type code to a product type. A sync config flag decides
 * whether the happened date comes from the batch number, and the SelType code decides which
 * formulas fill the amount fields.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 用车结算明细转换
 **/
public class CTripCarCheckingDetailConvert {

    /**
     * Returns an empty list unless the model passes the product-type check below. Several fields
     * are written twice and the later write wins, so the order of the steps decides the final
     * values.
     */
    public static List<VehicleCheckingBillDetailModel> convert(JSONObject settlementInfoDetailObject) {
        List<VehicleCheckingBillDetailModel> detailsList = new ArrayList<>(4);
        VehicleCheckingBillDetailModel vehicleCheckingBillDetailModel = new VehicleCheckingBillDetailModel();
        JSONObject settlementBaseInfo = settlementInfoDetailObject.getJSONObject("SettlementBaseInfo");
        settlementBaseInfo = settlementBaseInfo == null ? new JSONObject():settlementBaseInfo;
        int productTypeCode = settlementBaseInfo.getIntValue("ProductType");
        // Only ProductType 4 or 2 is converted. A missing SettlementBaseInfo becomes an empty
        // object, for which getIntValue gives 0, so such input also returns an empty list.
        if (productTypeCode != 4 && productTypeCode != 2) {
            return detailsList;
        }
        JSONObject orderDetail = settlementInfoDetailObject.getJSONObject("OrderDetail");
        orderDetail = orderDetail == null? new JSONObject() : orderDetail;
        JSONObject carOrderBaseInfo = orderDetail.getJSONObject("OrderBaseInfo");
        carOrderBaseInfo = carOrderBaseInfo == null? new JSONObject() : carOrderBaseInfo;
        JSONObject carOrderCorpInfo = orderDetail.getJSONObject("CorpInfo");
        carOrderCorpInfo = carOrderCorpInfo == null? new JSONObject() : carOrderCorpInfo;
        JSONObject carOrderQuickProductInfo = orderDetail.getJSONObject("QuickProductInfo");
        carOrderQuickProductInfo = carOrderQuickProductInfo == null? new JSONObject() : carOrderQuickProductInfo;
        JSONObject chProductInfo = orderDetail.getJSONObject("CHProductInfo");
        chProductInfo = chProductInfo == null? new JSONObject() : chProductInfo;
        vehicleCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());
        vehicleCheckingBillDetailModel.setAccountID(carOrderCorpInfo.getIntValue("AccountId"));
        // This value does not last: it is always overwritten further down from CorpInfo.JouneryId,
        // so the endorsement id never reaches the returned model.
        vehicleCheckingBillDetailModel.setOaBillNum(carOrderBaseInfo.getOrDefault("CorpTravelEndorsementId", "").toString());
        vehicleCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.C);
        vehicleCheckingBillDetailModel.setOrderstatus(carOrderBaseInfo.getOrDefault("OrderStatus", "").toString());
        String createTimeStr = settlementBaseInfo.getOrDefault("CreateTime", "").toString();
        Date createTime = TripCommonUtil.strToDate(createTimeStr, "yyyy-MM-dd HH:mm:ss");
        String orderDateStr = carOrderBaseInfo.getOrDefault("OrderDate", "").toString();
        Date orderDate = TripCommonUtil.strToDate(orderDateStr, "yyyy-MM-dd HH:mm:ss");
        // CreateTime is the default happened date, and the batch-number branch below may replace
        // it.
        vehicleCheckingBillDetailModel.setHappendDate(createTime);
        // 发生日期批次号中取
        if (!TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE)) {
            String batchNo = settlementBaseInfo.getOrDefault("BatchNo", "").toString();
            if (batchNo.contains("_")) {
                String date = batchNo.substring(batchNo.lastIndexOf("_") + 1);
                if (date.length() == 8) {
                    Calendar cal = Calendar.getInstance();
                    // Calendar months are zero-based, so the two month digits are decremented; for
                    // example, month digits 03 become index 2. Integer.parseInt throws
                    // NumberFormatException if any of the eight characters is not a digit.
                    cal.set(Integer.parseInt(date.substring(0, 4)),Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
                    // Clearing the time fields removes the current time of day that
                    // Calendar.getInstance left behind. As a result, details with the same batch
                    // suffix get the same instant.
                    cal.set( Calendar.HOUR_OF_DAY, 0);
                    cal.set( Calendar.MINUTE, 0);
                    cal.set( Calendar.SECOND, 0);
                    cal.set( Calendar.MILLISECOND, 0);
                    vehicleCheckingBillDetailModel.setHappendDate(cal.getTime());
                }
            }
        }
        vehicleCheckingBillDetailModel.setOrderDate(orderDate);
        vehicleCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        vehicleCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
        vehicleCheckingBillDetailModel.setOrderNum(carOrderBaseInfo.getOrDefault("OrderID", "").toString());
        vehicleCheckingBillDetailModel.setParentordernum(carOrderBaseInfo.getOrDefault("OrderID", "").toString());
        vehicleCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.O);
        // A missing SelType defaults to "A", which setCarProductType maps to B; only "M" gives A.
        // The N branch further down sets B again.
        vehicleCheckingBillDetailModel.setProductType(setCarProductType(settlementBaseInfo.getOrDefault("SelType", "A").toString()));
        vehicleCheckingBillDetailModel.setBatchno(settlementBaseInfo.getOrDefault("BatchNo", "").toString());
        vehicleCheckingBillDetailModel.setSubBatchno(settlementBaseInfo.getOrDefault("SubAccCheckBatchNo", "").toString());
        // The booker id and the passenger id both come from PreEmployeeID.
        vehicleCheckingBillDetailModel.setSourceBookedId(carOrderBaseInfo.getOrDefault("PreEmployeeID", "").toString());
        vehicleCheckingBillDetailModel.setPasseger(carOrderBaseInfo.getOrDefault("PreEmployeeID", "").toString());
        //快车才有的字段
        if (!carOrderQuickProductInfo.isEmpty()) {
            vehicleCheckingBillDetailModel.setCityName(carOrderQuickProductInfo.getOrDefault("DepartureCityName", "").toString());
            vehicleCheckingBillDetailModel.setDepartAddress(carOrderQuickProductInfo.getOrDefault("DepartureAddressDetail", "").toString());
            vehicleCheckingBillDetailModel.setArriveAddress(carOrderQuickProductInfo.getOrDefault("ArrivalAddressDetail", "").toString());
            String serviceBeginTimeStr = carOrderQuickProductInfo.getOrDefault("ServiceBeginTime", "").toString();
            String serviceEndTimeStr = carOrderQuickProductInfo.getOrDefault("ServiceEndTime", "").toString();
            String useTimeStr = carOrderQuickProductInfo.getOrDefault("UseTime", "").toString();
            vehicleCheckingBillDetailModel.setDistance(carOrderQuickProductInfo.getOrDefault("NormalDistance", "").toString());
            // Product-info times are parsed with milliseconds, unlike the settlement and order
            // dates above, which are parsed to the second.
            Date useTime = TripCommonUtil.strToDate(useTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
            vehicleCheckingBillDetailModel.setUseTime(useTime);
            Date serviceBeginTime = TripCommonUtil.strToDate(serviceBeginTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
            Date serviceEndTime = TripCommonUtil.strToDate(serviceEndTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
            vehicleCheckingBillDetailModel.setServiceBeginTime(serviceBeginTime);
            vehicleCheckingBillDetailModel.setServiceEndTime(serviceEndTime);
            vehicleCheckingBillDetailModel.setVendorname(carOrderQuickProductInfo.getOrDefault("VendorName", "").toString());
        }
        //专车才有的字段
        if (!chProductInfo.isEmpty()) {
            vehicleCheckingBillDetailModel.setCityName(chProductInfo.getOrDefault("DepartureCityName", "").toString());
            vehicleCheckingBillDetailModel.setDepartAddress(chProductInfo.getOrDefault("StartAddressDetail", "").toString());
            vehicleCheckingBillDetailModel.setArriveAddress(chProductInfo.getOrDefault("EndAddressDetail", "").toString());
            String useTimeStr = chProductInfo.getOrDefault("UseDate", "").toString();
            // CHProductInfo supplies no distance, so it is fixed at "0". The raw ProductType code,
            // 2 or 4, is stored as the vehicle product type.
            vehicleCheckingBillDetailModel.setDistance("0");
            Date useTime = TripCommonUtil.strToDate(useTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
            vehicleCheckingBillDetailModel.setUseTime(useTime);
            vehicleCheckingBillDetailModel.setVehicleProductType(productTypeCode + "");
            vehicleCheckingBillDetailModel.setVendorname(chProductInfo.getOrDefault("VendorName", "").toString());
        }
        // This is the final OaBillNum value and replaces the endorsement id set earlier.
        vehicleCheckingBillDetailModel.setOaBillNum(carOrderCorpInfo.getOrDefault("JouneryId", "").toString());
        vehicleCheckingBillDetailModel.setBookedname(carOrderBaseInfo.getOrDefault("UserName", "").toString());
        vehicleCheckingBillDetailModel.setPassegerName(carOrderBaseInfo.getOrDefault("UserName", "").toString());
        //月结
        BigDecimal amount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("RealAmountHasPost"));
        // Only SelType M or N fills the amount fields; any other value leaves them all unset. In
        // the M branch the total is RealAmountHasPost, and the service fee sums ServerFee,
        // PostServiceFee and ExpressFee without rounding. The deal amount sums seven fields and
        // then rounds half-up to two places. For example, Amount 30, CarValueAddFee 1,
        // CarAddTaxAmount 2, PenaltyFee 0, ServerFee 5, ExpressFee 0 and PostServiceFee 1.005 sum
        // to 39.005, stored as 39.01.
        if ("M".equals(settlementBaseInfo.getOrDefault("SelType","").toString())) {
            //交易金额
            vehicleCheckingBillDetailModel.setTotalAmount(amount.setScale(2,BigDecimal.ROUND_HALF_UP));
            // 服务费
            vehicleCheckingBillDetailModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ServerFee"))
                .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")))
                .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ExpressFee")))
            );
            // 处理金额
            vehicleCheckingBillDetailModel.setDealAmount(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("Amount"))
                .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarValueAddFee")))
                .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarAddTaxAmount")))
                .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PenaltyFee")))
                .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ServerFee")))
                .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ExpressFee")))
                .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")))
                .setScale(2,BigDecimal.ROUND_HALF_UP));
            //个人承担费用
            BigDecimal personAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PersonAmount"));
            // In the M branch the personal fee comes straight from PersonAmount and does not
            // depend on the other amounts.
            vehicleCheckingBillDetailModel.setPersonalFee(personAmount.setScale(2,BigDecimal.ROUND_HALF_UP));
        } else if ("N".equals(settlementBaseInfo.getOrDefault("SelType","").toString())) {
        //个人代扣
            BigDecimal personAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee"));
            // In the N branch the total is PostServiceFee plus CarAddTaxAmount, and the personal
            // fee is what remains of RealAmountHasPost. For example, RealAmountHasPost 50,
            // PostServiceFee 3 and CarAddTaxAmount 2 give a total of 5 and a personal fee of 45,
            // while the service fee and deal amount are both 3.
            BigDecimal carAddTaxAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarAddTaxAmount"));
            BigDecimal totalAmount = personAmount.add(carAddTaxAmount);
            //交易金额
            vehicleCheckingBillDetailModel.setTotalAmount(totalAmount.setScale(2,BigDecimal.ROUND_HALF_UP));
            //个人承担费用
            BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("RealAmountHasPost"));
            // The personal fee is negative when RealAmountHasPost is smaller than the total.
            vehicleCheckingBillDetailModel.setPersonalFee(realAmountHasPost.subtract(totalAmount).setScale(2,BigDecimal.ROUND_HALF_UP));
            // 服务费
            vehicleCheckingBillDetailModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")).setScale(2,BigDecimal.ROUND_HALF_UP));
            // 处理金额
            vehicleCheckingBillDetailModel.setDealAmount(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")).setScale(2,BigDecimal.ROUND_HALF_UP));
            // This is the same B that setCarProductType already gave for N, set again explicitly.
            vehicleCheckingBillDetailModel.setProductType(AbstractOrderModel.ProductType.B);
        }
        // Every detail gets the fixed service-fee pay type "1".
        vehicleCheckingBillDetailModel.setServiceFeePaytype("1");
        detailsList.add(vehicleCheckingBillDetailModel);
        return detailsList;
    }

    /**
     * Maps settlement type M to product type A and every other value to B.
     */
    private static AbstractOrderModel.ProductType setCarProductType(String productType) {
        if ("M".equals(productType)) {
            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;
    }
}

/*
 * Fills the hotel-specific fields of a settlement statement line for the generic statement-detail
 * save flow. calcCheckingTaxAndRate sets the order input tax and deduction rate only for XIECHENG
 * or DIDI lines when every invoice setting uses operation type "1" and the supplier's
 * billingandtax is "1". handleIndividrualData resolves the source request form, the booker, the
 * traveler and the accounting organisation from the existing-data maps, then copies the order
 * status and sort keys.
 */
package kd.fi.er.business.trip.dao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * [商旅集成,结算单保存,酒店对账单]
 */
public class HotelCheckingDetailDao extends AbstractCheckingDetailDao {


    /**
     * Each exit before the switch leaves orderamounttax and orderdeductrate untouched; inside the
     * switch, price modes 1 and 9999 and a missing ticket invoice setting set both to zero.
     */
    @Override
    protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, List<Map<String, String>> invoiceSetByOperation) {
        if (checkingBillModel == null || checkingDynamic == null) {
            return;
        }
        //只有携程和滴滴才支持
        if (!Supplier.XIECHENG.name().equals(checkingBillModel.getServer()) && !Supplier.DIDI.name().equals(checkingBillModel.getServer())) {
            return;
        }
        //只有全部为最低价模式时才以订单抵扣率计算进项税额
        boolean anyNotLowestPrice = invoiceSetByOperation.stream().anyMatch(obj -> StringUtils.isEmpty(obj.get("operationtype"))
                || !obj.get("operationtype").equals("1")); //不是最低价模式
        if (anyNotLowestPrice) {
            return;
        }
        //查询是否含计算进项税额、抵扣率
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[]{new QFilter("number", "=", checkingBillModel.getServer())});
        String billingAndTax = dynamicObject.getString("billingandtax");//计算进项税额、抵扣率
        if (StringUtils.isEmpty(billingAndTax) || "0".equals(billingAndTax)) {//不计算、空值不处理
            return;
        }
        if ("1".equals(billingAndTax)) {//按规则
            int priceBillingType = checkingDynamic.getInt("pricebillingtype");//订单计价模式
            // Price modes other than 1, 2 and 9999 leave the tax fields as they were.
            switch (priceBillingType) {
                case 1:
                case 9999://按金额或者类型未匹配
                    checkingDynamic.set("orderamounttax", BigDecimal.ZERO);
                    checkingDynamic.set("orderdeductrate", BigDecimal.ZERO);
                    break;
                case 2://按抵扣率
                    //查找第一个抵扣率
                    List<Map<String, String>> specialInvoiceList = invoiceSetByOperation.stream()
                            .filter(invoiceSet -> StringUtils.equalsAny(invoiceSet.get("invoicetype"), "1", "6")
                                    && Serviceitem.TICKET.equals(Serviceitem.getItem(invoiceSet.get("serviceitem"))))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(specialInvoiceList)) {
                        checkingDynamic.set("orderamounttax", BigDecimal.ZERO);
                        checkingDynamic.set("orderdeductrate", BigDecimal.ZERO);
                        break;
                    }
                    Map<String, String> invoiceSet = specialInvoiceList.get(0);
                    // deductrate is a fraction; a missing value becomes 0, and zero or negative
                    // rates skip the calculation and leave the fields unchanged.
                    BigDecimal deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    if (BigDecimal.ZERO.compareTo(deductrate) < 0) {
                        BigDecimal totalAmount = checkingDynamic.getBigDecimal("totalamount");
                        totalAmount = totalAmount == null ? BigDecimal.ZERO : totalAmount;
                        BigDecimal serviceFee = checkingDynamic.getBigDecimal("servicefee");
                        serviceFee = serviceFee == null ? BigDecimal.ZERO : serviceFee;
                        BigDecimal assuranceamount = BigDecimal.ZERO;
                        // assuranceamount is read only when the entity type declares that
                        // property; otherwise it is treated as 0.
                        if (checkingDynamic.getDynamicObjectType().getProperties().containsKey("assuranceamount")) {
                            assuranceamount = checkingDynamic.getBigDecimal("assuranceamount");
                        }
                        //订单加计抵扣的基数 订单含税价
                        BigDecimal amount = totalAmount.subtract(serviceFee).subtract(assuranceamount);
                        checkingDynamic.set("orderamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
                        checkingDynamic.set("orderdeductrate", deductrate.multiply(new BigDecimal(100)));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        HotelCheckingBillDetailModel model = (HotelCheckingBillDetailModel) checkingModel;
        String oabillnum = model.getOaBillNum();
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        // If the number matches in both maps, er_dailyapplybill wins because it is set second.
        if (null != reqBillDynamicObject) {
            checkingDynamic.set("oabillformid", "er_tripreqbill");
        }
        if (null != dailyApplyBillDynamicObject) {
            checkingDynamic.set("oabillformid", "er_dailyapplybill");
        }
        //先设预定人,再设使用人
        DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
        if (sourceUser != null) {
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // Travelers are looked up in the traveler map first and then in the user map; if both
        // miss, the traveler and accounting organisation are not set.
        DynamicObject travelUser = existData.getTravelerMapping().get(model.getSourcetravelerid());
        if (travelUser == null) {
            travelUser = existData.getUserMapping().get(model.getSourcetravelerid());
        }

        if (travelUser != null) {
            checkingDynamic.set("sourcetravelerid", travelUser.getPkValue());
            handleAccountOrg(travelUser, checkingDynamic);
        }

        checkingDynamic.set("orderstatus", model.getOrderStatus().getKey());
        checkingDynamic.set("ordersort", model.getOrderSort().getKey());
    }

}

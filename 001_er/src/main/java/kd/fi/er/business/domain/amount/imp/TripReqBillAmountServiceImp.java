/*
 * Supplies amounts for trip request bills, taking both the requested pay amount and the approved
 * amount from the tripaccappamount field of the trip entries. The loan balance and the validator
 * prompt apply only when the bill is flagged as a loan.
 */
package kd.fi.er.business.domain.amount.imp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.domain.amount.IApplyBillAmountService;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.ILoanBillAmountService;
import kd.fi.er.business.utils.AmountUtils;

public class TripReqBillAmountServiceImp implements IBillAmountService, IApplyBillAmountService, ILoanBillAmountService {

    private Boolean isLoan(DynamicObject dataEntity) {
        // Checking first that the isloan property exists keeps getBoolean from reading a field
        // this bill type lacks; without the property, the bill counts as not a loan.
        return dataEntity.getDataEntityType().getProperties().get("isloan") != null && dataEntity.getBoolean("isloan");
    }

    @Override
    public BigDecimal calcPayAmount(DynamicObject dataEntity) {
        // 申请金额
        return AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("tripentry"), "tripaccappamount");
    }

    @Override
    public BigDecimal getPayAmountNow(DynamicObject dataEntity) {
        return dataEntity.getBigDecimal("approveamount");
    }

    @Override
    public BigDecimal calcCurrApproveAmount(DynamicObject dataEntity) {
        return AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("tripentry"), "tripaccappamount");
    }

    @Override
    public BigDecimal calcEntryLoanBalanceAmount(DynamicObject dataEntity) {
        if (isLoan(dataEntity)) {
            // This reads from the trip entries rather than from the expense entries used by the
            // inherited default.
            return AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("tripentry"), "accbalanceamount");
        } else {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public String encashedAmtValidatorMsg(DynamicObject dataEntity) {
        if (isLoan(dataEntity)) {
            return ResManager.loadKDString("请核对“申请金额”、“收款金额”。", "IBillAmountService_1", "fi-er-business");
        } else {
            // Trip requests that are not loans get no prompt text.
            return "";
        }
    }

}

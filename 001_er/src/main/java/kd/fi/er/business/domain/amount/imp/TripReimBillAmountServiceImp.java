/*
 * Supplies trip reimbursement amounts. The approved total is summed from the trip entries, the
 * payout is handed to AmountChangeUtil with the bill's write-off mode, and the current cash amount
 * is read from the header.
 */
package kd.fi.er.business.domain.amount.imp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.IReimurseBillAmountSevice;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.common.field.writeoffmoney.TripReimburseWriteOffFields;

/**
 * 差旅报销单（含卡片式）金额：核定金额在行程分录上，付现金额为行程核定金额减冲借款金额、月结金额，
 * 按单据的冲借款方式（loanchecktype）计算。
 */
public class TripReimBillAmountServiceImp implements IBillAmountService, IReimurseBillAmountSevice {

    @Override
    public BigDecimal calcCurrApproveAmount(DynamicObject dataEntity) {
        // Sums approveAmtKey over every row of the trip entry collection. The amount is taken from
        // the itinerary level, not from the header.
        return AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection(TripReimburseWriteOffFields.getInstance().entryKey),
                TripReimburseWriteOffFields.getInstance().approveAmtKey);
    }

    @Override
    public BigDecimal calcPayAmount(DynamicObject dataEntity) {
        // Bill types without a loanchecktype property pass null to AmountChangeUtil as the
        // write-off mode.
        String writeOffType = dataEntity.containsProperty("loanchecktype") ? dataEntity.getString("loanchecktype") : null;
        return AmountChangeUtil.calculatePayAmount(dataEntity, writeOffType);
    }

    @Override
    public BigDecimal getPayAmountNow(DynamicObject dataEntity) {
        // This returns the stored header value unchanged, so it may differ from what calcPayAmount
        // computes.
        return dataEntity.getBigDecimal(TripReimburseWriteOffFields.getInstance().encashAmtKey);
    }
}

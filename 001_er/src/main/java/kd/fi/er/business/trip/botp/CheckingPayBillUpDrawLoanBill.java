/*
 * Fills the loan write-off rows of each pushed custom payment bill by spreading the bill's total
 * reimbursed amount over the loans in row order, then refreshes the header amounts. Bills without
 * write-off rows only get the header refresh.
 */
package kd.fi.er.business.trip.botp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.fi.er.business.trip.util.CheckingPayBillWriteOffMoneyUtil;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 自定义支付单下推后按报销金额回填冲借款金额
 */
public class CheckingPayBillUpDrawLoanBill extends AbstractConvertPlugIn {

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();

            DynamicObjectCollection writeoffmoney = targetBill.getDynamicObjectCollection("writeoffmoney");

            if (writeoffmoney == null || writeoffmoney.size() <= 0) {	//数据包为空，即不需要回填冲借款
                CheckingPayBillWriteOffMoneyUtil.refreshCheckingPayHeadAmount(targetBill);
                continue;
            }

            //冲借款本位币金额精度
            int precision = AmountUtils.getAmountFieldPrecision(writeoffmoney.get(0), "curraccloanamount");

            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");

            BigDecimal actentryamount = AmountUtils.getEntryAmount(entryentity, "actentryamount");	//报销金额合计
            //按顺序将报销金额分摊到各笔借款
            for (int i = 0; i < writeoffmoney.size(); i++) {
                // Greedy allocation: for example, with 1500 reimbursed and loans of 1000 and 800,
                // the first row gets 1000, the second gets the remaining 500, and any later row
                // gets 0.
                DynamicObject entry = writeoffmoney.get(i);
                BigDecimal loanamount = entry.getBigDecimal("loanamount");

                // When the remainder equals the loan, the else branch runs and gives the same
                // result: the whole loan, leaving zero.
                if (actentryamount.compareTo(loanamount) > 0) {
                    entry.set("accloanamount", loanamount);

                    // The local-currency amount uses this row's exchange rate and quote type, with
                    // the precision taken from the first write-off row for every row.
                    BigDecimal currLoanAmount = AmountUtils.getCurrencyAmount(loanamount, entry.getBigDecimal("loanexchangerate"),
                            precision, entry.getString("writeoffquotetype"));
                    entry.set("curraccloanamount", currLoanAmount);
                    actentryamount = actentryamount.subtract(loanamount);
                } else {
                    entry.set("accloanamount", actentryamount);

                    BigDecimal currLoanAmount = AmountUtils.getCurrencyAmount(actentryamount, entry.getBigDecimal("loanexchangerate"),
                            precision, entry.getString("writeoffquotetype"));
                    entry.set("curraccloanamount", currLoanAmount);
                    actentryamount = BigDecimal.ZERO;
                }
            }
            // Called after the loop, so the refresh runs on the filled write-off rows.
            CheckingPayBillWriteOffMoneyUtil.refreshCheckingPayHeadAmount(targetBill);
        }
    }
}

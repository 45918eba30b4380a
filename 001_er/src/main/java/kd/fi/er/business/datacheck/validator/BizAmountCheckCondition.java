package kd.fi.er.business.datacheck.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.ILoanBillAmountService;
import kd.fi.er.business.domain.amount.IReimurseBillAmountSevice;
import kd.fi.er.business.utils.FieldNameHelper;
import kd.fi.er.common.field.head.BillHeadFields;

/**
 * Written for this project: the header-against-entries checks that CommonAmountCheckCondition's
 * sumOfEntryAndHeadAmtValidator hands to the loan and reimbursement amount services once the
 * approved amounts agree. Each check compares a header total with the sum the amount service
 * takes from the entries, and only when the bill type has both the header field and the entry.
 * Like the other validators it returns null when the bill passes, else the first failure's message.
 */
public class BizAmountCheckCondition {

    private BizAmountCheckCondition() {
    }

    /**
     * Checks shared by loans and reimbursements: the header unpaid amount against the account
     * entries' unpaid amounts, and the header paid amount against their paid amounts.
     */
    abstract static class PayAmountCheck<T extends IBillAmountService> {

        protected abstract BigDecimal entryNotPayAmount(DynamicObject dataEntity, T service);

        protected abstract BigDecimal entryPayAmount(DynamicObject dataEntity, T service);

        /** The further checks of the bill kind; null when they pass. */
        protected String otherValidator(DynamicObject dataEntity, T service) {
            return null;
        }

        public String sumOfEntryAndHeadValidator(DynamicObject dataEntity, T service) {
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            if (properties.get("accountentry") != null) {
                if (properties.get("notpayamount") != null) {
                    BigDecimal entryNotPay = entryNotPayAmount(dataEntity, service);
                    BigDecimal headNotPay = dataEntity.getBigDecimal("notpayamount");
                    if (compare(entryNotPay, headNotPay) != 0) {
                        return String.format(ResManager.loadKDString("收款信息分录未付金额汇总%1$s与单头未付金额%2$s不相等。",
                                "BizAmountCheckCondition_0", "fi-er-business"), plain(entryNotPay), plain(headNotPay));
                    }
                }
                BillHeadFields headFields = FieldNameHelper.getBillHeadInstance(dataEntity.getDataEntityType().getName());
                if (headFields != null && properties.get(headFields.payedAmtFiled) != null) {
                    BigDecimal entryPay = entryPayAmount(dataEntity, service);
                    BigDecimal headPay = dataEntity.getBigDecimal(headFields.payedAmtFiled);
                    if (compare(entryPay, headPay) != 0) {
                        return String.format(ResManager.loadKDString("收款信息分录已付金额汇总%1$s与单头已付金额%2$s不相等。",
                                "BizAmountCheckCondition_1", "fi-er-business"), plain(entryPay), plain(headPay));
                    }
                }
            }
            return otherValidator(dataEntity, service);
        }
    }

    /** Loan bills: the paid and unpaid checks, then the header loan balance against the entries' balances. */
    public static class LoanBizAmountCheck<T extends ILoanBillAmountService> extends PayAmountCheck<T> {

        @Override
        protected BigDecimal entryNotPayAmount(DynamicObject dataEntity, T service) {
            return service.calcEntryNotPayAmount(dataEntity);
        }

        @Override
        protected BigDecimal entryPayAmount(DynamicObject dataEntity, T service) {
            return service.calcEntryPayAmount(dataEntity);
        }

        @Override
        protected String otherValidator(DynamicObject dataEntity, T service) {
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            if (properties.get("balanceamount") == null || properties.get("expenseentryentity") == null) {
                return null;
            }
            BigDecimal entryBalance = service.calcEntryLoanBalanceAmount(dataEntity);
            BigDecimal headBalance = dataEntity.getBigDecimal("balanceamount");
            if (compare(entryBalance, headBalance) != 0) {
                return String.format(ResManager.loadKDString("借款明细分录借款余额汇总%1$s与单头借款余额%2$s不相等。",
                        "BizAmountCheckCondition_2", "fi-er-business"), plain(entryBalance), plain(headBalance));
            }
            return null;
        }
    }

    /** Reimbursement bills: the paid and unpaid checks. */
    public static class ReimBurseBizAmountCheck<T extends IReimurseBillAmountSevice> extends PayAmountCheck<T> {

        @Override
        protected BigDecimal entryNotPayAmount(DynamicObject dataEntity, T service) {
            return service.calcEntryNotPayAmount(dataEntity);
        }

        @Override
        protected BigDecimal entryPayAmount(DynamicObject dataEntity, T service) {
            return service.calcEntryPayAmount(dataEntity);
        }
    }

    /** A missing amount counts as zero, and scale is ignored, as in the other validators. */
    private static int compare(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).compareTo(b == null ? BigDecimal.ZERO : b);
    }

    private static String plain(BigDecimal decimal) {
        return decimal == null ? "null" : decimal.stripTrailingZeros().toPlainString();
    }
}

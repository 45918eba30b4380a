/*
 * Rejects a loan bill whose planned repayment date falls on an earlier day than its application
 * date (bizdate). Other bill types, bills without repaymentdate, and bills with either date empty
 * pass unchecked.
 */
package kd.fi.er.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 借款单提交校验：计划还款日期不能早于申请日期。
 * 其他单据（与借款单共用提交插件）不校验。
 */
public class DailyLoanBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The loan-bill test comes first, so other bill types that share this plugin never
            // have their dates read.
            if (!ErEntityTypeUtils.isDailyLoanBill(bill.getDynamicObjectType().getName())
                    || bill.getDynamicObjectType().getProperty("repaymentdate") == null) {
                continue;
            }
            Date repaymentDate = bill.getDate("repaymentdate");
            Date bizDate = bill.getDate("bizdate");
            // An empty date skips the bill rather than failing it.
            if (repaymentDate == null || bizDate == null) {
                continue;
            }
            // 按日比较，同一天可以
            if (DateUtils.truncate(repaymentDate, java.util.Calendar.DATE).before(DateUtils.truncate(bizDate, java.util.Calendar.DATE))) {
                // Reached only when the truncated repayment day is strictly before the application
                // day; e.g. repayment on the 9th against application on the 10th fails, while 10th
                // 09:00 against 10th 18:00 passes because both truncate to midnight.
                addErrorMessage(dataEntity, ResManager.loadKDString("“计划还款日期”不能早于“申请日期”。",
                        "DailyLoanBillSubmitValidator_0", "fi-er-opplugin"));
            }
        }
    }
}

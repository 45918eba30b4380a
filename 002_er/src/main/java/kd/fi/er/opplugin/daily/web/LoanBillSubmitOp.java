/*
 * Checks and prepares loan-type bills on submit. All bill fields are loaded and five validators
 * check the bills. Before the transaction, each bill gets its payer department and company filled
 * in and its non-paid amount recalculated.
 */
package kd.fi.er.opplugin.daily.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.DailyLoanBillSubmitValidator;
import kd.fi.er.validator.LoanBillSubmitValidator;
import kd.fi.er.validator.PayeraccountSubmitValidator;
import kd.fi.er.validator.PrepayBillSubmitValidator;
import kd.fi.er.validator.publicbiz.bill.reim.PublicReimContractEntryValidator;

/**
 * 借款单提交
 */
public class LoanBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 提交时校验
        e.addValidator(new LoanBillSubmitValidator());
        // The loan, prepay, daily loan, contract entry and payer account validators are all
        // registered on every submit, whichever bill type is being submitted.
        e.addValidator(new PrepayBillSubmitValidator());
        e.addValidator(new DailyLoanBillSubmitValidator());
        e.addValidator(new PublicReimContractEntryValidator());
        e.addValidator(new PayeraccountSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] objects = e.getDataEntities();

        // For each bill, department and company are completed first and the non-paid amount is
        // computed second. Both steps run after validation, so the validators see the values as
        // the user submitted them.
        for (DynamicObject d : objects) {
            // 补充部门和公司信息
            CommonServiceHelper.handlePayerDeptAndCompInfo(d);

            // 计算未付金额
            PublicBillUtil.calNonpayAmount(d);
        }
    }
}

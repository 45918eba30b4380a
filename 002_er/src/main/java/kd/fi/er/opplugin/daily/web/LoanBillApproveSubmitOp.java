/*
 * Prepares a loan bill submitted from approval. All bill fields are loaded,
 * LoanBillSubmitValidator checks the bills, and before the transaction each bill's non-paid amount
 * is recalculated by PublicBillUtil.calNonpayAmount.
 */
package kd.fi.er.opplugin.daily.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.LoanBillSubmitValidator;

/**
 * 借款单审批提交
 */
public class LoanBillApproveSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(LoanBillApproveSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        logger.info("LoanBillApproveSubmitOp.onAddValidators");

        e.addValidator(new LoanBillSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // The recalculation runs after the validators and before the operation writes the bills,
        // so each bill is stored with the amount computed from its submitted values.
        DynamicObject[] billList = e.getDataEntities();
        for (DynamicObject bill : billList) {
            PublicBillUtil.calNonpayAmount(bill);
        }
    }
}

/*
 * Un-audits trip request bills. It loads the entry status, bill number, applier and loan flag, and
 * appends UnAuditValidator to the event's validators. When the transaction begins, it sets each
 * bill's entry state to "D". When the transaction ends, it deletes the auto-create reimbursement
 * logs for the bills' ids, so a bill that is approved again is not blocked by an old log.
 */
package kd.fi.er.opplugin.web;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.AutoCreateTripReimUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.validator.UnAuditValidator;

/**
 * 出差申请单反审核
 *
 */
public class TripRequestUnAuditOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(TripRequestUnAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("tripentrystatus");
        fieldKeys.add("billno");
        fieldKeys.add("applier");
        fieldKeys.add("isloan");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Appends directly to the list held by the event instead of calling addValidator.
        List<AbstractValidator> validators =  e.getValidators();
        validators.add(new UnAuditValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every bill in the batch gets the same "D" entry state; there is no per-entry condition
        // in this plugin.
        for (DynamicObject dynamicObject : dataEntities) {
            // 反审核时更新单据行状态
            ErCommonUtils.updateBillEntryState(dynamicObject, "D");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 删除自动生成出差报销单日志
        Set<Long> idSet = new HashSet<>(e.getDataEntities().length);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            idSet.add(dataEntity.getLong("id"));
        }
        AutoCreateTripReimUtils.deleteAutoCreateLogs(idSet);
    }
}

/*
 * Handles closing trip request bills. It adds the form id, bill number, applier and loan flag to
 * the fields loaded for each bill, and registers TripRequestCloseBillValidator. When the operation
 * transaction ends, it deletes the auto-create reimbursement log records for the closed bills'
 * ids.
 */
package kd.fi.er.opplugin.web;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.AutoCreateTripReimUtils;
import kd.fi.er.validator.TripRequestCloseBillValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 出差申请单关闭验证
 *
 */
public class TripRequestCloseBillOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(TripRequestCloseBillOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Extends the list of fields loaded onto each bill before validation and the transaction
        // steps run.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("formid");
        fieldKeys.add("billno");
        fieldKeys.add("applier");
        fieldKeys.add("isloan");
    }

    @Override
    @SdkDeprecated
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TripRequestCloseBillValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Sized to the batch; a set collapses repeated ids, so bills with ids 5, 5 and 7 give {5,
        // 7} and the cleanup runs once for the whole batch.
        Set<Long> idSet = new HashSet<>(e.getDataEntities().length);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            idSet.add(dataEntity.getLong("id"));
        }
        AutoCreateTripReimUtils.deleteAutoCreateLogs(idSet);
    }
}

/*
 * Audit plugin for the trip request bill. It loads all of the bill's fields, then, as the
 * operation transaction ends, records a log of auto-created reimbursement bills for the audited
 * bills.
 */
package kd.fi.er.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.AutoCreateTripReimUtils;
import kd.fi.er.business.utils.OperateUtils;

/**
 * 出差申请单审核操作插件
 */
public class TripRequestAuditOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(TripRequestAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		OperateUtils.addAllFields(e, billEntityType, operateMeta);
	}

    /**
     * The superclass step runs first, then all audited bills are passed together to
     * AutoCreateTripReimUtils to log.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 记录自动生成报销单的日志
        AutoCreateTripReimUtils.insertAutoCreateReimLog(e.getDataEntities());
    }
	
}

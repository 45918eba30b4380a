/*
 * For trip request bills whose biztype matches "1", marks every trip row with tripcancel "1". It
 * then runs the "changed" operation once over those bills and throws KDBizException with the
 * result message if that fails. Bills of other biztypes are left untouched and are not passed on.
 */
package kd.fi.er.opplugin.trip.change;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.OperateUtils;

public class TripReqInterChangeCancelOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TripReqInterChangeCancelOpPlugin.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // All fields are loaded so that the bills handed to the changed operation carry their full
        // data, not just the trip rows edited here.
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) {
            return;
        }
        List<DynamicObject> list = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // 只处理业务类型为 1 的单据，将其行程全部标记为取消
            if (!TripReqInterUtil.matchTripReqBiztype(bill, "1")) {
                continue;
            }
            for (DynamicObject dyn : bill.getDynamicObjectCollection("tripentry")) {
                // The flag is set only in memory; no save happens here before the bills reach the
                // changed operation.
                dyn.set("tripcancel", "1");
            }
            list.add(bill);
        }
        // When no bill matches, the changed operation is not invoked at all.
        if (list.size() > 0) {
            OperateOption operateOption = OperateOption.create();
            OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("changed",
                    list.toArray(new DynamicObject[0]), operateOption);
            // A failure raises the result message as a KDBizException, aborting this operation.
            if (!operationResult.isSuccess()) {
                throw new KDBizException(operationResult.getMessage());
            }
        }
    }

}

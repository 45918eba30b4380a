/*
 * Links billing-pool rows to a saved bill and persists the result. The constructor wraps the
 * arguments in a SaveRelationInfo, and validate queries the billing rows once. doWriteBack runs
 * validate and lets BillingSaveStatusWriteBack act on the shared info. It then, in one
 * transaction, either saves the queried rows or deletes the pool rows that the info marks for
 * deletion.
 */
package kd.fi.er.business.billingpool.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;
import kd.fi.er.business.billingpool.writeback.BillingSaveStatusWriteBack;
import kd.fi.er.business.dao.billing.IBillingPoolDao;
import kd.fi.er.business.dao.billing.imp.BillingPoolDaoImpl;

import org.apache.commons.lang3.StringUtils;

public class BillingSaveRelationService {
    private static final Log log = LogFactory.getLog(BillingSaveRelationService.class);
    private static final String ENTITYNAME = "er_billingpool";
    private IBillingPoolDao billingDao;
    private BillingSaveRelationArgs args;
    /**
     * Shared with the write-back step, which reads the queried rows and the delete map from it.
     */
    private SaveRelationInfo saveRelationInfo;

    public BillingSaveRelationService(BillingSaveRelationArgs args) {
        this.args = args;
        initService();
    }

    private void initService() {
        saveRelationInfo = new SaveRelationInfo(args);
        billingDao = new BillingPoolDaoImpl(ENTITYNAME);
    }

    public void validate() {
        this.fillWriteOffInfo();
    }

    private void fillWriteOffInfo() {
        // Runs the query only while no rows are held, so repeated validate calls reuse the first
        // result.
        if (saveRelationInfo.getDataEntity() == null) {
            // Selects rows whose voucher entries reference the bill id, plus the rows listed by id
            // in the arguments.
            QFilter filter = new QFilter("voucherentity.relbillid", "=", args.gettId());
            filter.or("id", "in", args.getBillingIds());

            DynamicObject[] billing = billingDao.query("id,invoiceno,billstatus,invoicecurrency,oribalanceamount,oriusedamount,totalamount,isexpensesync,ismutilreimburse,reasonfortransferout,inoutamount,offsetamount,offsetexpense,ismutilreimburse,relbill,relbilltype,voucherentity.relentryid,voucherentity.relbillid,voucherentity.entityid,voucherentity.entityid,relbills,issmallreim", filter);
            saveRelationInfo.setDataEntity(billing);
        }
    }


    public void doWriteBack() {
        this.validate();
        this.executeWriteBack();

        TXHandle txHandle = TX.required();
        Throwable primaryException = null;

        try {
            try {
                Map<Long, Boolean> needDelete = saveRelationInfo.getNeedDelete();
                // Saving and deleting exclude each other: once any id is marked for deletion, only
                // the delete runs and the queried rows are not saved here.
                if (needDelete.isEmpty()) {
                    SaveServiceHelper.save((DynamicObject[]) saveRelationInfo.getDataEntity());
                } else {
                    Set<Long> deletePoolIdSet = needDelete.keySet();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("ishasright", String.valueOf(true));
                    operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                    operateOption.setVariableValue("er_skipCheckStatus", String.valueOf(true));
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "er_billingpool",
                            deletePoolIdSet.toArray(), operateOption);
                    // Messages are joined with no separator. An empty join falls back to the
                    // result's own message, and the throw rolls the transaction back.
                    if (!operationResult.isSuccess()) {
                        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                        String errorMsg = allErrorOrValidateInfo.stream().map((info) -> {
                            return info.getMessage();
                        }).collect(Collectors.joining());
                        if (StringUtils.isEmpty(errorMsg)) {
                            errorMsg = operationResult.getMessage();
                        }

                        throw new KDBizException(errorMsg);
                    }
                }
            } catch (Exception exception) {
                txHandle.markRollback();
                throw exception;
            }
        } catch (Throwable throwable) {
            primaryException = throwable;
            throw throwable;
        } finally {
            // A close failure after an earlier exception is added as suppressed, so the first
            // error reaches the caller.
            if (txHandle != null) {
                if (primaryException != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    txHandle.close();
                }
            }

        }
    }

    private void executeWriteBack() {
        (new BillingSaveStatusWriteBack(saveRelationInfo)).doWriteBack();
    }


}

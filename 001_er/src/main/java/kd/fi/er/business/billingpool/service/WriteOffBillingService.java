/*
 * Runs one write-off of a billing pool record for a single write-back argument. It reads the pool
 * record and the earlier write-off history, computes this call's execution amounts, validates, and
 * applies two write-back steps. It then saves a write-off record, together with either the updated
 * pool record or its deletion, in one transaction. The constructor builds the shared
 * WriteOffBillingInfo and the DAO. validate fills that info and checks it, and doWriteBack runs
 * validate, the write-back steps, record building and persistence in that fixed order, all on the
 * one info object tied to the constructor's argument.
 */
package kd.fi.er.business.billingpool.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.billingpool.validate.WriteOffValidate;
import kd.fi.er.business.billingpool.writeback.BillingStatusWriteBack;
import kd.fi.er.business.billingpool.writeback.WriteOffWriteBack;
import kd.fi.er.business.dao.billing.IBillingPoolDao;
import kd.fi.er.business.dao.billing.imp.BillingPoolDaoImpl;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public final class WriteOffBillingService {

    private static final String ENTITYNAME = "er_billingpool";

    private IBillingPoolDao billingDao;
    /**
     * 回写参数
     */
    private BillingWrtieBackArgs writeOffArgs;

    private WriteOffBillingInfo writeOffInfo;


    /**
     * Builds the info object immediately. A null argument therefore fails here, before any query.
     */
    public WriteOffBillingService(BillingWrtieBackArgs writeOffArgs) {
        this.writeOffArgs = writeOffArgs;
        initService();
    }


    /**
     * The DAO is bound to the billing pool entity. setBillingDao can replace it, but that only
     * affects queries made after the replacement.
     */
    private void initService() {
        writeOffInfo = new WriteOffBillingInfo(writeOffArgs);
        billingDao = new BillingPoolDaoImpl(ENTITYNAME);
    }

    /**
     * Safe to call before doWriteBack. The fill step is skipped once totalAmt is set, so the
     * second validate inside doWriteBack does not reload the data; it only runs the checks again.
     */
    public void validate() {
        fillWriteOffInfo();
        new WriteOffValidate(writeOffInfo).doValidate();
    }

    /**
     * Lessen subtracts this call's amount from the cancelled history, Add adds it, and Cover marks
     * the text fields.
     */
    enum WriteBackType {
        //操作类型
        Add(0), Lessen(1), Cover(2);

        int value;

        WriteBackType(int value) {
            this.value = value;
        }
    }

    /**
     * 获取本次回写之前的金额信息
     * 计算本次的的执行金额
     */
    private void fillWriteOffInfo() {
        // The fill runs only while totalAmt is null. If the pool record's totalamount is itself
        // null, a later call reloads and recomputes everything.
        if (writeOffInfo.getTotalAmt() == null) {
            // History is filtered by both billing id and entry id, so each entry accumulates its
            // own execution amounts.
            List<DynamicObject> histroyRecord = getHistroyRecord(writeOffArgs.getBillingid(), writeOffArgs.gettEntryid());
            // The reimburse amount is subtracted (Lessen), while the in/out and offset amounts
            // below are added (Add).
            writeOffInfo.setExecAmount(calcExecAmount(histroyRecord, writeOffArgs.getPoolreimburseamount(), "execAmount", WriteBackType.Lessen));
            writeOffInfo.setExecInOutAmount(calcExecAmount(histroyRecord, writeOffArgs.getInoutamount(), "execinOutAmount", WriteBackType.Add));
            writeOffInfo.setExecOffsetAmount(calcExecAmount(histroyRecord, writeOffArgs.getOffsetamount(), "execOffsetAmount", WriteBackType.Add));
            writeOffInfo.setReasonfortransferout(calcStr(writeOffArgs.getReasonfortransferout(), WriteBackType.Cover));
            writeOffInfo.setNodeductionreason(calcStr(writeOffArgs.getNodeductionreason(), WriteBackType.Cover));
            writeOffInfo.setOffsetexpense(writeOffArgs.isOffset_invoice());

            //加载发票池配置
            List<BillingPoolConfigModel> billingPoolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(writeOffArgs.getAccountOrg());
            // With no configuration, configModel stays null. With several configurations, only the
            // first is used.
            if (!billingPoolConfigModels.isEmpty()) {
                writeOffInfo.setConfigModel(billingPoolConfigModels.get(0));
            }

            AtomicReference<String> selectProperties = new AtomicReference<>("invoiceno,billstatus,invoicecurrency,oribalanceamount,oriusedamount,totalamount,isexpensesync,ismutilreimburse,reasonfortransferout,inoutamount,offsetamount,offsetexpense,ismutilreimburse,relbill,relbilltype,voucherentity.relentryid,voucherentity.relbillid,voucherentity.entityid,voucherentity.entityid,relbills,issmallreim,nodeductionreason");
            //查询使用字段
            DynamicObject billing = billingDao.queryOne(selectProperties.get(), writeOffArgs.getBillingid());
            // A missing pool record aborts with KDBizException before any write-back or save
            // happens.
            if (billing == null) {
                throw new KDBizException("billingid not found");
            }
            writeOffInfo.setDataEntity(billing);
            writeOffInfo.setExpensesync(billing.getBoolean("isexpensesync"));
            writeOffInfo.setTotalAmt(billing.getBigDecimal("totalamount"));
            writeOffInfo.setBalanceAmt(billing.getBigDecimal("oribalanceamount"));
            writeOffInfo.setCurrency(ErCommonUtils.getPk(billing.get("invoicecurrency")));
        }
    }

    /**
     * On a forward operation, the passed text is kept. On a reversal, it is cleared to an empty
     * string. The write-back type parameter is not consulted.
     */
    private String calcStr(String reasonfortransferout, WriteBackType cover) {
        if (writeOffInfo.isForward()) {
            return reasonfortransferout;
        } else {
            return "";
        }
    }

    /**
     * Sums the named field over the history, using zero when there is none, then negates the sum
     * so that earlier executions are cancelled. On a forward operation the new amount is then
     * applied. For example, with history values 30 and 20 and an amount of 10: Lessen gives -50 -
     * 10 = -60, Add gives -50 + 10 = -40, and a reversal gives -50. Any other type returns null.
     */
    private BigDecimal calcExecAmount(List<DynamicObject> histroyRecord, BigDecimal amount, String execAmountField, WriteBackType writeBackType) {
        BigDecimal execAmt = null;
        BigDecimal hasExcAmount = histroyRecord.stream().map(v -> v.getBigDecimal(execAmountField)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        if (WriteBackType.Lessen == writeBackType) {
            hasExcAmount = hasExcAmount.negate();
            if (writeOffInfo.isForward()) {
                execAmt = hasExcAmount.subtract(amount);
            } else {
                execAmt = hasExcAmount;
            }
        } else if (WriteBackType.Add == writeBackType) {
            hasExcAmount = hasExcAmount.negate();
            if (writeOffInfo.isForward()) {
                execAmt = hasExcAmount.add(amount);
            } else {
                execAmt = hasExcAmount;
            }
        }
        return execAmt;
    }

    /**
     * Validation must run first, because it fills the execution amounts and the data entity that
     * the write-back steps and buildRecord read.
     */
    public void doWriteBack() {
        //校验数据以及初始化执行金额
        validate();
        //执行回写
        executeWriteBack();
        //转换为回写record
        DynamicObject record = buildRecord();
        //操作数据库
        try (TXHandle h = TX.required()) {
            // The write-off record and the pool record change share one transaction. Any exception
            // marks it for rollback, undoing the record save as well, and is then rethrown.
            try {
                //save
                SaveServiceHelper.save(new DynamicObject[]{record});
                // When needDelete is set, the pool record is deleted instead of saved. The options
                // set ishasright and skip the permission and status checks for that delete
                // operation.
                if (writeOffInfo.isNeedDelete()) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("ishasright", String.valueOf(true));
                    operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                    operateOption.setVariableValue("er_skipCheckStatus", String.valueOf(true));
                    OperationResult operationResult = OperationServiceHelper
                            .executeOperate("delete", ENTITYNAME, new Object[]{writeOffInfo.getWriteOffArgs().getBillingid()},
                                    operateOption);
                    // The error text joins all error and validation messages. It falls back to the
                    // result's own message when that join is empty. The exception then triggers
                    // the rollback below.
                    if (!operationResult.isSuccess()) {
                        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                        String errorMsg = allErrorOrValidateInfo.stream().map(info -> info.getMessage())
                                .collect(Collectors.joining());
                        if (StringUtils.isEmpty(errorMsg)) {
                            errorMsg = operationResult.getMessage();
                        }
                        throw new KDBizException(errorMsg);
                    }
                } else {
                    // Otherwise, saves the pool record loaded during the fill, as it stands after
                    // the write-back steps.
                    SaveServiceHelper.save(new DynamicObject[]{(DynamicObject) writeOffInfo.getDataEntity()});
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }


    /**
     * Records this call's raw input amounts and reason alongside the execution amounts computed
     * during validation.
     */
    private DynamicObject buildRecord() {
        DynamicObject writeOffRecord = BusinessDataServiceHelper.newDynamicObject("er_billing_writeoff_rec");
        //填充回写记录
        writeOffRecord.set("billingid", writeOffInfo.getWriteOffArgs().getBillingid());
        writeOffRecord.set("tEntryid", writeOffInfo.getWriteOffArgs().gettEntryid());
        writeOffRecord.set("tid", writeOffInfo.getWriteOffArgs().getTid());
        writeOffRecord.set("entitytype", writeOffInfo.getWriteOffArgs().getEntityType());
        writeOffRecord.set("operateType", writeOffInfo.getWriteOffArgs().getOperateType());
        writeOffRecord.set("creator", writeOffInfo.getWriteOffArgs().getCreator());
        writeOffRecord.set("billno", writeOffInfo.getWriteOffArgs().getBillno());

        writeOffRecord.set("currency", writeOffInfo.getWriteOffArgs().getCurrency());
        writeOffRecord.set("poolReimburseAmount", writeOffInfo.getWriteOffArgs().getPoolreimburseamount());
        writeOffRecord.set("inoutAmount", writeOffInfo.getWriteOffArgs().getInoutamount());
        writeOffRecord.set("offsetAmount", writeOffInfo.getWriteOffArgs().getOffsetamount());
        writeOffRecord.set("reasonForTransferout", writeOffInfo.getWriteOffArgs().getReasonfortransferout());

        writeOffRecord.set("execAmount", writeOffInfo.getExecAmount());
        writeOffRecord.set("execinoutamount", writeOffInfo.getExecInOutAmount());
        writeOffRecord.set("execoffsetamount", writeOffInfo.getExecOffsetAmount());
        return writeOffRecord;
    }

    private List<DynamicObject> getHistroyRecord(Long billingid, Long tentryid) {
        return billingDao.queryHistoryWriteOffRecord(billingid, tentryid);
    }

    /**
     * Lets a different DAO be supplied after construction. It must be set before validate for the
     * history and pool-record queries to use it.
     */
    protected void setBillingDao(IBillingPoolDao billingDao) {
        this.billingDao = billingDao;
    }

    /**
     * WriteOffWriteBack runs before BillingStatusWriteBack. Both receive the same info object.
     */
    private void executeWriteBack() {
        //执行回写
        new WriteOffWriteBack(writeOffInfo).doWriteBack();
        new BillingStatusWriteBack(writeOffInfo).doWriteBack();
    }
}

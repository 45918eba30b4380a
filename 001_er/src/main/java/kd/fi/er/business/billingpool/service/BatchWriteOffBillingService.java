/*
 * Applies a batch of write-off arguments to billing-pool rows and records each one. The
 * constructor groups the arguments by billing id into WriteOffBillingInfo holders. validate loads,
 * once, the billing rows, the prior write-off records and the pool config, computes executed
 * amounts per holder and runs WriteOffValidate on each. doWriteBack runs validate, lets
 * WriteOffWriteBack and BillingStatusWriteBack update each holder, then saves new write-off
 * records and deletes or saves the billing rows in one transaction. The forward flag, read from
 * the first argument's operate type, decides whether new amounts and reasons are applied or only
 * the history is reversed.
 */
package kd.fi.er.business.billingpool.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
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
import kd.sdk.fi.er.extpoint.invoicecloud.IBeforeHandleBillPoolParamPrepare;

import org.apache.commons.lang3.StringUtils;

public final class BatchWriteOffBillingService {
    private static final String ENTITYNAME = "er_billingpool";
    private IBillingPoolDao billingDao;
    /**
     * Arguments as passed in. The history query and the plugin call read this list directly; every
     * other step reads the arguments through the holders in writeOffInfoMap.
     */
    private final List<BillingWrtieBackArgs> writeOffArgs;
    /**
     * One holder per distinct billing id, built in initService; each holder's argument list keeps
     * the input order.
     */
    private Map<Long, WriteOffBillingInfo> writeOffInfoMap;
    /**
     * Set by the first fillWriteOffInfo call, so calling validate before doWriteBack loads the
     * data only once.
     */
    private boolean hasInit = false;
    /**
     * Stays false when the argument list is empty.
     */
    private boolean isForward = false;
    /**
     * Extension point that may add properties to the billing select list in fillWriteOffInfo.
     */
    private final PluginProxy<IBeforeHandleBillPoolParamPrepare> beforeParamPreparePluginProxy = PluginProxy.create(null, IBeforeHandleBillPoolParamPrepare.class, "FI_ER_INVOICE_BEFOREHANLEBILLINGPOOL", null);

    public BatchWriteOffBillingService(List<BillingWrtieBackArgs> writeOffArgs) {
        this.writeOffArgs = writeOffArgs;
        this.initService();
        if (!writeOffArgs.isEmpty()) {
            // Only the first argument's operate type is read, and the resulting flag then governs
            // every holder.
            this.isForward = WriteOffBillingInfo.forwardOperateType(writeOffArgs.get(0).getOperateType());
        }
    }

    private void initService() {
        this.writeOffInfoMap = Maps.newHashMapWithExpectedSize(this.writeOffArgs.size());
        Iterator argIterator = this.writeOffArgs.iterator();

        while(argIterator.hasNext()) {
            BillingWrtieBackArgs writeOffArg = (BillingWrtieBackArgs)argIterator.next();
            // Arguments that share a billing id are appended to one holder, so three arguments for
            // billing 7 give one map entry with a list of three.
            WriteOffBillingInfo writeOffBillingInfo = this.writeOffInfoMap.get(writeOffArg.getBillingid());
            if (writeOffBillingInfo != null) {
                writeOffBillingInfo.getWriteOffArgList().add(writeOffArg);
            } else {
                this.writeOffInfoMap.put(writeOffArg.getBillingid(), new WriteOffBillingInfo(writeOffArg));
            }
        }

        this.billingDao = new BillingPoolDaoImpl("er_billingpool");
    }

    public void validate() {
        // Fills the holders first because WriteOffValidate checks their loaded data.
        this.fillWriteOffInfo();
        Iterator entryIterator = this.writeOffInfoMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Long, WriteOffBillingInfo> entry = (Map.Entry)entryIterator.next();
            (new WriteOffValidate(entry.getValue())).doValidate();
        }

    }

    private void fillWriteOffInfo() {
        if (!this.hasInit) {
            this.hasInit = true;
            Set<Long> billingIds = this.writeOffInfoMap.keySet();
            // The entry ids of all arguments go into one history query together with all billing
            // ids; rows are matched to holders later, in memory.
            Collection<Long> tEntryIds = (Collection)this.writeOffArgs.stream().map(BillingWrtieBackArgs::gettEntryid).collect(Collectors.toList());
            List<DynamicObject> allHistoryRecord = this.getHistroyRecord(billingIds, tEntryIds);
            AtomicReference<String> selectProperties = new AtomicReference("invoiceno,billstatus,invoicecurrency,oribalanceamount,oriusedamount,totalamount,isexpensesync,ismutilreimburse,reasonfortransferout,inoutamount,offsetamount,offsetexpense,ismutilreimburse,relbill,relbilltype,voucherentity.relentryid,voucherentity.relbillid,voucherentity.entityid,voucherentity.entityid,relbills,issmallreim,nodeductionreason");
            // extension plugins may append extra properties to select
            this.beforeParamPreparePluginProxy.callReplace((plugin) -> {
                // Each plugin sees only the first argument's ext map; with no arguments the select
                // list stays unchanged.
                if (this.writeOffArgs.size() > 0) {
                    Map<String, Object> extMap = this.writeOffArgs.get(0).getExtMap();
                    selectProperties.set(selectProperties.get() + plugin.prepareSelectPropertiesBeforeAmountBack(extMap));
                }

                return null;
            });
            // One query fetches the billing rows of the whole batch by id.
            DynamicObject[] billingDyns = this.billingDao.query(selectProperties.get(), new QFilter[]{new QFilter("id", "in", billingIds)});
            Iterator entryIterator = this.writeOffInfoMap.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<Long, WriteOffBillingInfo> entry = (Map.Entry)entryIterator.next();
                WriteOffBillingInfo writeOffInfo = entry.getValue();
                List<BillingWrtieBackArgs> writeOffArgs = writeOffInfo.getWriteOffArgList();
                if (!writeOffArgs.isEmpty()) {
                    // Narrows the history to rows whose billing id and entry id match an argument
                    // of this holder.
                    List<DynamicObject> curHistoryRecord = this.matchHistoryRecordInMemory(allHistoryRecord, writeOffArgs);
                    // The pool reimburse amount is computed with Lessen and the in-out and offset
                    // amounts with Add; calcExecAmount holds the sign rules.
                    writeOffInfo.setExecAmount(this.calcExecAmount(curHistoryRecord, writeOffArgs, BillingWrtieBackArgs::getPoolreimburseamount, "execAmount", WriteBackType.Lessen));
                    writeOffInfo.setExecInOutAmount(this.calcExecAmount(curHistoryRecord, writeOffArgs, BillingWrtieBackArgs::getInoutamount, "execinOutAmount", WriteBackType.Add));
                    writeOffInfo.setExecOffsetAmount(this.calcExecAmount(curHistoryRecord, writeOffArgs, BillingWrtieBackArgs::getOffsetamount, "execOffsetAmount", WriteBackType.Add));
                    // Both reasons and the offset flag come from the first argument only, and the
                    // reasons become empty on non-forward operations.
                    writeOffInfo.setReasonfortransferout(this.calcStr(writeOffArgs.get(0).getReasonfortransferout()));
                    writeOffInfo.setNodeductionreason(this.calcStr(writeOffArgs.get(0).getNodeductionreason()));
                    writeOffInfo.setOffsetexpense(writeOffArgs.get(0).isOffset_invoice());
                    // Only the first config found for the first argument's accounting org is kept;
                    // when none is found, setConfigModel is not called.
                    List<BillingPoolConfigModel> billingPoolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(writeOffArgs.get(0).getAccountOrg());
                    if (!billingPoolConfigModels.isEmpty()) {
                        writeOffInfo.setConfigModel(billingPoolConfigModels.get(0));
                    }

                    // A billing id with no fetched row stops the whole batch with an error that
                    // names that id.
                    DynamicObject billing = this.matchBillingInMemory(billingDyns, writeOffArgs.get(0).getBillingid());
                    if (billing != null) {
                        writeOffInfo.setDataEntity(billing);
                        writeOffInfo.setExpensesync(billing.getBoolean("isexpensesync"));
                        writeOffInfo.setTotalAmt(billing.getBigDecimal("totalamount"));
                        writeOffInfo.setBalanceAmt(billing.getBigDecimal("oribalanceamount"));
                        writeOffInfo.setCurrency(ErCommonUtils.getPk(billing.get("invoicecurrency")));
                    } else {
                        throw new KDBizException(new ErrorCode("500", "billingid {%s} not found"), new Object[]{writeOffArgs.get(0).getBillingid()});
                    }
                }
            }

        }
    }

    /**
     * Scans the rows linearly, comparing the id with each row's primary key, and returns null when
     * none matches.
     */
    private DynamicObject matchBillingInMemory(DynamicObject[] billingDyns, Long billingid) {
        DynamicObject[] billings = billingDyns;
        int length = billingDyns.length;

        for(int i = 0; i < length; ++i) {
            DynamicObject billing = billings[i];
            if (billingid.equals(billing.getPkValue())) {
                return billing;
            }
        }

        return null;
    }

    /**
     * Nested loop over history rows and this holder's arguments; a row is added for each argument
     * whose billing id and entry id both equal the row's billingid and tentryid.
     */
    private List<DynamicObject> matchHistoryRecordInMemory(List<DynamicObject> allHistoryRecord, List<BillingWrtieBackArgs> writeOffArgs) {
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(8);
        Iterator recordIterator = allHistoryRecord.iterator();

        while(recordIterator.hasNext()) {
            DynamicObject record = (DynamicObject)recordIterator.next();
            Iterator argIterator = writeOffArgs.iterator();

            while(argIterator.hasNext()) {
                BillingWrtieBackArgs writeBackArg = (BillingWrtieBackArgs)argIterator.next();
                if (writeBackArg.getBillingid().equals(record.get("billingid")) && writeBackArg.gettEntryid().equals(record.get("tentryid"))) {
                    result.add(record);
                }
            }
        }

        return result;
    }

    /**
     * Keeps the given reason on forward operations and replaces it with an empty string otherwise.
     */
    private String calcStr(String reasonfortransferout) {
        return this.isForward ? reasonfortransferout : "";
    }

    /**
     * Combines the new argument amounts with the amounts already executed in prior records; each
     * sum is zero when its list is empty. Example with history execAmount 30 and arguments 20 and
     * 30: Lessen forward gives -30 - 50 = -80, Add forward gives -30 + 50 = 20, and any
     * non-forward call gives -30. A type other than Lessen or Add, such as Cover, returns null.
     */
    private BigDecimal calcExecAmount(List<DynamicObject> histroyRecord, List<BillingWrtieBackArgs> writeOffArgs, Function<BillingWrtieBackArgs, BigDecimal> mapper, String execAmountField, WriteBackType writeBackType) {
        BigDecimal amount = writeOffArgs.stream().map(mapper).reduce((a, b) -> {
            return a.add(b);
        }).orElse(BigDecimal.ZERO);
        BigDecimal execAmt = null;
        BigDecimal hasExcAmount = histroyRecord.stream().map((v) -> {
            return v.getBigDecimal(execAmountField);
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        if (WriteBackType.Lessen == writeBackType) {
            // The history sum is negated in both branches; only the treatment of the new amount
            // differs.
            hasExcAmount = hasExcAmount.negate();
            if (this.isForward) {
                execAmt = hasExcAmount.subtract(amount);
            } else {
                execAmt = hasExcAmount;
            }
        } else if (WriteBackType.Add == writeBackType) {
            hasExcAmount = hasExcAmount.negate();
            if (this.isForward) {
                execAmt = hasExcAmount.add(amount);
            } else {
                execAmt = hasExcAmount;
            }
        }

        return execAmt;
    }

    public void doWriteBack() {
        // Order matters: validate fills the holders, the write-backs change them, and saveInfo
        // persists what they leave behind.
        this.validate();
        this.executeWriteBack();
        this.saveInfo();
    }

    private void saveInfo() {
        List<DynamicObject> records = this.buildRecords();
        // Each holder goes into exactly one list, its billing id for deletion or its row for
        // saving.
        List<Long> needDeleteBillingPKs = Lists.newArrayListWithExpectedSize(this.writeOffInfoMap.size() / 2);
        List<Object> needUpdateBillings = Lists.newArrayListWithExpectedSize(this.writeOffInfoMap.size() / 2);
        Iterator entryIterator = this.writeOffInfoMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Long, WriteOffBillingInfo> entry = (Map.Entry)entryIterator.next();
            WriteOffBillingInfo writeOffInfo = entry.getValue();
            if (writeOffInfo.isNeedDelete()) {
                // The billing id comes from the first argument, which is the key the holder was
                // grouped under.
                needDeleteBillingPKs.add(writeOffInfo.getWriteOffArgList().get(0).getBillingid());
            } else {
                needUpdateBillings.add(writeOffInfo.getDataEntity());
            }
        }

        // The record save, the delete and the billing save share one required transaction; any
        // exception marks it for rollback before it propagates.
        TXHandle txHandle = TX.required();
        Throwable primaryException = null;

        try {
            try {
                // Write-off records are saved before any billing is deleted or updated.
                SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
                if (!needDeleteBillingPKs.isEmpty()) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("ishasright", String.valueOf(true));
                    operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                    operateOption.setVariableValue("er_skipCheckStatus", String.valueOf(true));
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "er_billingpool", needDeleteBillingPKs.toArray(), operateOption);
                    // A failed delete joins all error and validation messages with no separator,
                    // falls back to the result's own message when that is empty, and then throws,
                    // which rolls back the records saved above.
                    if (!operationResult.isSuccess()) {
                        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                        String errorMsg = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.joining());
                        if (StringUtils.isEmpty(errorMsg)) {
                            errorMsg = operationResult.getMessage();
                        }

                        throw new KDBizException(errorMsg);
                    }
                }

                if (!needUpdateBillings.isEmpty()) {
                    SaveServiceHelper.save(needUpdateBillings.toArray(new DynamicObject[0]));
                }
            } catch (Exception exception) {
                txHandle.markRollback();
                throw exception;
            }
        } catch (Throwable throwable) {
            primaryException = throwable;
            throw throwable;
        } finally {
            // When an earlier exception exists, a failure in close is attached to it as
            // suppressed, so the original error is the one thrown.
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

    /**
     * Builds one er_billing_writeoff_rec row per argument. Every row of a holder carries that
     * holder's three executed amounts, so two arguments on one billing both store the same
     * execAmount.
     */
    private List<DynamicObject> buildRecords() {
        List<DynamicObject> records = Lists.newArrayListWithExpectedSize(this.writeOffInfoMap.size());
        Iterator entryIterator = this.writeOffInfoMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Long, WriteOffBillingInfo> entry = (Map.Entry)entryIterator.next();
            WriteOffBillingInfo writeOffInfo = entry.getValue();
            List<BillingWrtieBackArgs> writeOffArgList = writeOffInfo.getWriteOffArgList();
            Iterator argIterator = writeOffArgList.iterator();

            while(argIterator.hasNext()) {
                BillingWrtieBackArgs writeBackArg = (BillingWrtieBackArgs)argIterator.next();
                DynamicObject writeOffRecord = BusinessDataServiceHelper.newDynamicObject("er_billing_writeoff_rec");
                writeOffRecord.set("billingid", writeBackArg.getBillingid());
                writeOffRecord.set("tEntryid", writeBackArg.gettEntryid());
                writeOffRecord.set("tid", writeBackArg.getTid());
                writeOffRecord.set("entitytype", writeBackArg.getEntityType());
                writeOffRecord.set("operateType", writeBackArg.getOperateType());
                writeOffRecord.set("creator", writeBackArg.getCreator());
                writeOffRecord.set("billno", writeBackArg.getBillno());
                writeOffRecord.set("currency", writeBackArg.getCurrency());
                writeOffRecord.set("poolReimburseAmount", writeBackArg.getPoolreimburseamount());
                writeOffRecord.set("inoutAmount", writeBackArg.getInoutamount());
                writeOffRecord.set("offsetAmount", writeBackArg.getOffsetamount());
                writeOffRecord.set("reasonForTransferout", writeBackArg.getReasonfortransferout());
                writeOffRecord.set("execAmount", writeOffInfo.getExecAmount());
                writeOffRecord.set("execinoutamount", writeOffInfo.getExecInOutAmount());
                writeOffRecord.set("execoffsetamount", writeOffInfo.getExecOffsetAmount());
                records.add(writeOffRecord);
            }
        }

        return records;
    }

    /**
     * Asks the DAO for the prior write-off records of these billing and entry ids;
     * fillWriteOffInfo then matches them to holders.
     */
    private List<DynamicObject> getHistroyRecord(Collection<Long> billingIds, Collection<Long> tEntryIds) {
        return this.billingDao.queryHistoryWriteOffRecord(billingIds, tEntryIds);
    }

    /**
     * For each holder, the write-off write-back runs before the status write-back, and both work
     * on the same holder object.
     */
    private void executeWriteBack() {
        Iterator entryIterator = this.writeOffInfoMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Long, WriteOffBillingInfo> entry = (Map.Entry)entryIterator.next();
            (new WriteOffWriteBack(entry.getValue())).doWriteBack();
            (new BillingStatusWriteBack(entry.getValue())).doWriteBack();
        }

    }

    /**
     * Selects the sign rule in calcExecAmount; Cover has no branch there.
     */
    static enum WriteBackType {
        Add(0),
        Lessen(1),
        Cover(2);

        final int value;

        private WriteBackType(int value) {
            this.value = value;
        }
    }
}

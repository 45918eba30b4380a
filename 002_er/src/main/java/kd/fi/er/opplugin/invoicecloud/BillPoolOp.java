/*
 * Adds billing-pool handling to an expense bill's operations. On submit it sets the
 * small-reimbursement flag, builds pool rows for invoice entries not yet in the pool, and stores
 * each new pool id back on its entry. On audit it only sets the flag again. After the transaction
 * body of every operation, it sends write-back arguments to BillingPoolAPI.execWriteOff.
 * beforeRollBackRecordMap carries the operation key and the created pool relations to
 * rollbackOperation, which removes invoice links for those pool rows and resets invoice status.
 * Both rollback and the operations other than submit and audit clear entry links to pool rows that
 * no longer exist.
 */
package kd.fi.er.opplugin.invoicecloud;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.api.BillingPoolAPI;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.model.PoolSyncRange;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolRelation;
import kd.fi.er.common.model.invoice.pool.PoolRelationModel;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;
import kd.fi.er.validator.invoicecloud.billingpool.BillingPoolControlValidator;
import kd.sdk.fi.er.extpoint.invoicecloud.IBeforeHandleBillPoolParamPrepare;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 单据提交时生成账单池数据，并在各操作后回写账单池
 */
public class BillPoolOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(BillPoolOp.class);
    /**
     * State shared across the operation's callbacks. "operationKey" is set in
     * beforeExecuteOperationTransaction. "poolRelation" is a List<PoolRelation> that addNewBilling
     * adds to for every bill that creates pool rows. rollbackOperation reads both keys, and it
     * acts on the relations only when both are present.
     */
    private Map<Object, Object> beforeRollBackRecordMap = new HashMap<>();
    /**
     * Invoice type models grouped by number. It stays null until addNewBilling loads it, so
     * buildPoolModels, which reads it without a null check, must only run after that load.
     */
    private Map<String, List<InvoiceTypeModel>> invoiceMap = null;
    // 单据池类型ID
    private Long poolTypeId = 0L;
    /**
     * Extension point found by the given key. It is used twice: to fill the extension map of each
     * write-back argument in endOperationTransaction, and of each pool generation model in
     * buildPoolModels.
     */
    private final PluginProxy<IBeforeHandleBillPoolParamPrepare> beforeParamPreparePluginProxy =
            PluginProxy.create(null, IBeforeHandleBillPoolParamPrepare.class, "FI_ER_INVOICE_BEFOREHANLEBILLINGPOOL", null);
    // 单据类型ID
    private Long billTypeId = 0L;
    /**
     * Asks for every field of the bill to be loaded, because later steps read many header and
     * invoice-entry fields (costcompany, invoiceentry amounts, tripentry, etc.).
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        OperateUtils.addAllFields(e,billEntityType,operateMeta);
    }

    /**
     * 校验器
     * @param e 校验器注册参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The pool control validator is registered only for the submit operation type; other
        // operations run with no pool validation.
        if("submit".equals(getOperateType())) {
            // 账单池控制校验
            Function<ExtendedDataEntity, List<BillingPoolControlValidator.BillingPoolControlValidatorArgs>>
                    controlValidatorFunc = (extendedDataEntity) -> {
                // Builds one validator argument per invoice entry, so a bill with no invoice
                // entries yields an empty list.
                List<BillingPoolControlValidator.BillingPoolControlValidatorArgs> list = Lists.<BillingPoolControlValidator.BillingPoolControlValidatorArgs>newArrayListWithExpectedSize(8);
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // The accounting org is the cost company's primary key, shared by all of the
                // bill's entries; costcompany is dereferenced directly.
                Long accountOrg = (Long)dataEntity.getDynamicObject("costcompany").getPkValue();
                DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                for(DynamicObject invoiceentry :invoiceEntries){
                    Date invoiceDate = invoiceentry.getDate("invoicedate");
                    String invoiceNo = invoiceentry.getString("invoiceno");
                    Long billingId = invoiceentry.getLong("billingpoolid");
                    boolean ismutilreimburse = invoiceentry.getBoolean("ismutilreimburse");
                    String invoiceFrom = invoiceentry.getString("invoicefrom");
                    BillingPoolControlValidator.BillingPoolControlValidatorArgs args = new BillingPoolControlValidator.BillingPoolControlValidatorArgs(accountOrg, invoiceDate, invoiceNo,billingId,ismutilreimburse,invoiceFrom);
                    list.add(args);
                }
                return list;
            };
            // The validator is given the function rather than ready-made arguments, and applies it
            // to the data entities it checks.
            e.addValidator(new BillingPoolControlValidator(controlValidatorFunc));
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Keeps the operation key (not the metadata type) so rollbackOperation can tell whether
        // the failed operation was a submit.
        beforeRollBackRecordMap.put("operationKey",e.getOperationKey());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        // Values set on the entities here (issmallreim, ispool, billingpoolid) are the ones
        // endOperationTransaction later reads to build write-back arguments.
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("submit".equals(getOperateType())) {
            // 自动识别为小额报销单，根据提交操作回写数据
            updateBillData(dataEntities);
            // Marks each newly pooled entry with ispool=true. That mark is what makes
            // endOperationTransaction include the entry in the write-back.
            addNewBilling(dataEntities);
        }else if ("audit".equals(getOperateType())) { // 审核时更新小额报销标识
            // Audit only recomputes issmallreim. updateBilling has no body, so no pool rows are
            // created on audit.
            updateBillData(dataEntities);
            updateBilling(dataEntities);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Undoes the effects that submit had outside this transaction, then clears links to pool
        // rows that no longer exist.
        super.rollbackOperation(e);
        DynamicObject[] dataEntitys = e.getDataEntitys();
        // Runs only when the recorded operation key is "submit" and addNewBilling stored at least
        // one relation batch; a submit that failed before creating pool rows skips this block.
        if ("submit".equals(beforeRollBackRecordMap.get("operationKey")) && (beforeRollBackRecordMap.containsKey("poolRelation"))){
            List<PoolRelation> poolRelation = (List<PoolRelation>) beforeRollBackRecordMap.get("poolRelation");
            try {
                // Removes invoice-to-pool links held by the invoice service for the pool rows
                // created in this submit, subject to the ownership check in
                // delInvCloudBillingInvRel.
                delInvCloudBillingInvRel(poolRelation);
                // Maps primary key to entity. Collectors.toMap throws IllegalStateException on a
                // duplicate key, and the catch below would log it.
                Map<Object, DynamicObject> collect = Arrays.stream(dataEntitys).collect(Collectors.toMap(entity -> entity.getPkValue(), entity -> entity));
                for(PoolRelation relation  : poolRelation){
                    Long billId = relation.getBillId();
                    // The bill id (a Long) is looked up in a map keyed by the primary key object.
                    // When no entity matches, null is passed on to the status update as-is.
                    DynamicObject dynamicObject = collect.get(billId);
                    UpdateInvoiceStatusParam updateInvoiceStatusParam = buildUpdateInvoiceStatusParam(relation);
                    // Sends one status update per pool relation, built from the pool row's id and
                    // number (see buildUpdateInvoiceStatusParam).
                    InvoiceService.getInstanceService().updateInvoiceStatus(dynamicObject,updateInvoiceStatusParam);
                }
            }catch (Exception exception){
                log.error("回滚失败。",exception);
            }
        }
        // Clears dangling pool links in a new transaction, apart from the one being rolled back,
        // so the clearing is committed on its own. A failure marks only this new transaction for
        // rollback and is rethrown wrapped.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                clearBillingInfo(dataEntitys);
            } catch (Throwable ex) {
                txHandle.markRollback();
                throw new RuntimeException(ex);
            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Submit and audit keep their pool links. Every other operation type (save, unsubmit,
        // delete, etc.) drops entry links whose pool rows are gone.
        if(!"submit".equals(getOperateType()) && !"audit".equals(getOperateType())){
            clearBillingInfo(e.getDataEntities());
        }
    }


    /**
     * 在执行 beginOperationTransaction 操作后，执行此方法。
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs for every operation type and always ends in one execWriteOff call, even when the
        // list of arguments is empty.
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The current user is recorded as creator on every write-back argument.
        long currUserId = RequestContext.get().getCurrUserId();
        // The initial capacity is only an estimate (two per bill); the list grows as needed.
        List<BillingWrtieBackArgs> args = Lists.newArrayListWithExpectedSize(dataEntities.length *2);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
            //保存时按单据或每张发票回写；其他操作只回写已进入单据池的发票
            if ("save".equals(getOperateType())){
                // A save on a bill with no invoice entries still sends one bill-level argument
                // (bill number, entity, operation, id) with no billing id.
                if (CollectionUtils.isEmpty(invoiceEntries)){
                    BillingWrtieBackArgs arg = new BillingWrtieBackArgs();
                    arg.setBillno(dataEntity.getString("billno"))
                            .setEntityType(dataEntity.getDataEntityType().getName())
                            .setOperateType(getOperateType())
                            .setTid(ErCommonUtils.getPk(dataEntity.getPkValue()))
                            .setCreator(currUserId);
                    args.add(arg);
                }else{
                    // A save sends one argument per invoice entry, pooled or not. Unpooled entries
                    // carry whatever billingpoolid they hold, which clearBillingInfo resets to 0.
                    for (DynamicObject invoiceEntry : invoiceEntries) {
                        BillingWrtieBackArgs arg = new BillingWrtieBackArgs();
                        arg.setBillno(dataEntity.getString("billno"))
                                .setEntityType(dataEntity.getDataEntityType().getName())
                                .setOperateType(getOperateType())
                                .setTid(ErCommonUtils.getPk(dataEntity.getPkValue()))
                                .setBillingid(invoiceEntry.getLong("billingpoolid"))
                                .setCreator(currUserId);
                        args.add(arg);
                    }
                }
            }else {
                // Any other operation sends only pooled entries, with their amounts and flags.
                // Unpooled entries are skipped, and a bill with no invoice entries adds nothing.
                for (DynamicObject invoiceEntry : invoiceEntries) {
                    if (!invoiceEntry.getBoolean("ispool")){
                        continue;
                    }
                    BillingWrtieBackArgs arg = new BillingWrtieBackArgs();
                    arg.setBillingid(invoiceEntry.getLong("billingpoolid"))
                            .setCurrency(ErCommonUtils.getPk(invoiceEntry.get("invoicecurrency")))
                            .setPoolreimburseamount(invoiceEntry.getBigDecimal("poolreimburseamount"))
                            .setOffsetamount(invoiceEntry.getBigDecimal("offsetamount"))
                            .setInoutamount(invoiceEntry.getBigDecimal("inoutamount"))
                            .setBillno(dataEntity.getString("billno"))
                            .setEntityType(dataEntity.getDataEntityType().getName())
                            .setOperateType(getOperateType())
                            .setTid(ErCommonUtils.getPk(dataEntity.getPkValue()))
                            .settEntryid(ErCommonUtils.getPk(invoiceEntry.getPkValue()))
                            .setCreator(currUserId)
                            .setOffset_invoice(invoiceEntry.getBoolean("offset_invoice"))
                            .setMutilreimburse(invoiceEntry.getBoolean("ismutilreimburse"))
                            .setSmallReimburse(dataEntity.getBoolean("issmallreim"))
                            .setExcessreim(invoiceEntry.getBoolean("isexcessreim"))
                            .setAccountOrg((Long) dataEntity.getDynamicObject("costcompany").getPkValue())
                            .setReasonfortransferout(invoiceEntry.getString("reasonfortransferout"))
                            .setNodeductionreason(invoiceEntry.getString("nodeductionreason"));
                    // 处理扩展参数
                    beforeParamPreparePluginProxy.callReplace(plugin ->{
                        // Creates the extension map on first use, so the plugin always receives a
                        // non-null map that is attached to the argument.
                        Map<String, Object> extMap = arg.getExtMap();
                        if(null == extMap) {
                            extMap = new HashMap<>();
                            arg.setExtMap(extMap);
                        }
                        // Extensions may add entries to the map; the plugin's return value is
                        // ignored (null is returned).
                        plugin.prepareExtParamBeforeAmountBack(dataEntity, extMap);
                        return null;
                    });
                    args.add(arg);
                }
            }
        }
        // All bills' arguments go to the pool API in one batch.
        BillingPoolAPI.execWriteOff(args);
    }

    private String getOperateType(){
        // Reads the operation type from the operation metadata. This can differ from the operation
        // key that beforeExecuteOperationTransaction records.
        return (String)operateMeta.get("type");
    }

    private void updateBillData(DynamicObject[] dataEntities) {
        // Only the small-reimbursement flag is computed here.
        updateSmallReim(dataEntities);
    }

    /**
     * 识别是否为小额报销单
     * @param dataEntities 单据数据
     */
    private void updateSmallReim(DynamicObject[] dataEntities) {
        // Each bill is checked on its own. Bills skipped by the continues below keep their current
        // issmallreim value.
        for (DynamicObject dataEntity : dataEntities){
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            if(CollectionUtils.isEmpty(invoiceEntry)){
                continue;
            }
            // Multi-reimbursement invoices are left out; if none remain, the flag is not touched.
            List<DynamicObject> invoiceList = invoiceEntry.stream()
                    .filter(invoice -> !invoice.getBoolean("ismutilreimburse"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(invoiceList)){
                continue;
            }
            // Held as Object because it becomes either a fresh ArrayList or the bill's
            // DynamicObjectCollection, and it is later cast to List in both cases.
            Object expenseEntries = new ArrayList<>(10);
            // Card-grid trip bills keep expense rows inside each trip, so the rows of every trip's
            // entryentity are flattened into one list. Other bills use expenseentryentity
            // directly.
            if(ErEntityTypeUtils.isCardGridTripReimburseBill(dataEntity.getDynamicObjectType().getName())) {
                DynamicObjectCollection trips = dataEntity.getDynamicObjectCollection("tripentry");
                for(DynamicObject trip : trips){
                    ((List)expenseEntries).addAll(trip.getDynamicObjectCollection("entryentity"));
                }
            }else{
                expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
            }
            //1. 获取发票与单据关系
            InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(dataEntity.getDataEntityType().getName());
            // Relations viewed from the invoice side, keyed by invoice entry id, each listing the
            // ids of its related expense rows.
            Map<Long, InvoiceRelation> invoiceViewRelationGroup =
                    InvoiceUtils2.getAllInvoiceRelationGroup(dataEntity, RelationMainView.VIEW_INVOICE, invoiceMappingType);
            boolean smallReim = checkInvoiceSmallReim(dataEntity, invoiceList, (List<DynamicObject>)expenseEntries, invoiceViewRelationGroup);
            // The flag is overwritten with the computed result, which may be false.
            dataEntity.set("issmallreim",smallReim);
        }
    }

    /**
     * 审核时的账单池处理，当前无需处理
     * @param dataEntities 单据数据
     */
    private void updateBilling(DynamicObject[] dataEntities) {
    }

    private void addNewBilling(DynamicObject[] dataEntities){
        // Loads all invoice type models and groups them by number for the type lookup in
        // buildPoolModels.
        List<InvoiceTypeModel> allInvoiceTypeModels = InvoiceTypeUtils.loadInvoiceModels();
        invoiceMap = allInvoiceTypeModels.stream().collect(Collectors.groupingBy(InvoiceTypeModel::getNumber));
        // 单据池类型
        QFilter poolTypeFilter = new QFilter("number", "=", "01");
        poolTypeFilter.and("enable", "=", "1");
        // Loads the enabled pool type numbered "01" from cache. If none is found, poolTypeId keeps
        // its previous value (0 at first).
        DynamicObject billPoolType = BusinessDataServiceHelper.loadSingleFromCache("er_bd_billingpool_type", new QFilter[]{poolTypeFilter});
        if (billPoolType != null) {
            poolTypeId = (Long) billPoolType.getPkValue();
        }
        // 单据类型
        QFilter billTypeFilter = new QFilter("number", "=", "er_billingpool_BT_GENERIC");
        billTypeFilter.and("enable", "=", "1");
        // Same lookup for the generic pool bill type. A missing type leaves billTypeId unchanged.
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]{billTypeFilter});
        if (billType != null) {
            billTypeId = (Long) billType.getPkValue();
        }
        // Pool rows are created one bill at a time; a failure on a later bill leaves earlier
        // bills' relations in beforeRollBackRecordMap for rollback.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
            // 生成单据池的规则
            List<BillingPoolConfigModel> poolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(ErCommonUtils.getPk(costCompany));
            // A cost company with no pool config generates no pool rows for that bill.
            if (poolConfigModels.isEmpty()) {
                continue;
            }
            // Only the first config returned is used.
            BillingPoolConfigModel configModel = poolConfigModels.get(0);
            // 获取单据池的同步范围
            String range = configModel.getRangOfSync();
            // 单据头中发票信息
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            // 按同步范围过滤出尚未进入单据池的发票
            List<DynamicObject> poolInvoice = new ArrayList<>();
            // Range ALL takes every unpooled entry. MutilAndManual takes unpooled entries that
            // were added by hand or are multi-reimbursement. Any other range leaves the list
            // empty, so the bill is skipped.
            if (PoolSyncRange.ALL.equalRange(range)) { // 所有
                poolInvoice = invoiceEntry.stream().filter(invoice -> !invoice.getBoolean("ispool")).collect(Collectors.toList());
            } else if (PoolSyncRange.MutilAndManual.equalRange(range)) { // 所有多报+手动添加
                poolInvoice = invoiceEntry.stream().filter(invoice -> (InvoiceFrom.ManualAdd.equalsFrom(invoice.getString("invoicefrom"))
                        || invoice.getBoolean("ismutilreimburse")) && !invoice.getBoolean("ispool")).collect(Collectors.toList());
            }
            // 生成单据池数据
            if (poolInvoice.isEmpty()) {
                continue;
            }
            // Builds one generation model per selected invoice entry.
            List<PoolGenerateModel> poolGenerateModels = buildPoolModels(dataEntity, poolInvoice);
            log.info("【账单池】生成账单池模型：" + poolGenerateModels);
            // Creates the pool rows; success and the resulting relations come back in the result
            // model.
            PoolResultModel resultModel = BillingPoolUtils.createPoolDynamicOb(poolGenerateModels);
            // 账单池生成是否成功
            if (!resultModel.getSuccess()) {
                String errorMsg = resultModel.getErrorMsg();
                throw new KDBizException(errorMsg);
            }
            // 更新单据关联账单池数据
            List<PoolRelation> poolRelationList = resultModel.getPoolRelation();
            // The relations of every bill that creates pool rows are collected, so rollback acts
            // on all of them.
            ((List<PoolRelation>) beforeRollBackRecordMap.computeIfAbsent("poolRelation", k -> new ArrayList<>())).addAll(poolRelationList);
            // Keys relations by invoice entry id; a duplicate entry id would make Collectors.toMap
            // throw IllegalStateException.
            Map<Long, PoolRelation> collect = poolRelationList.stream().collect(Collectors.toMap(relation -> relation.getEntryId(), relation -> relation));
            DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
            // Matches entries by primary key. For example, with entries 101 and 102 and a relation
            // only for 101, entry 101 gets that pool id and ispool=true, and 102 is left as it
            // was.
            for(DynamicObject dynamicObject : invoiceEntries){
                Long invoiceHeadId = (Long)dynamicObject.getPkValue();
                PoolRelation poolRelation = collect.get(invoiceHeadId);
                if(poolRelation != null){
                    dynamicObject.set("billingpoolid", poolRelation.getPoolId());
                    dynamicObject.set("ispool", true);
                }
            }
        }
    }

    private void delInvCloudBillingInvRel(List<PoolRelation> poolRelation) {
        // Keyed by pool id; duplicate pool ids make toMap throw, which rollbackOperation catches
        // and logs.
        Map<Long, PoolRelation> billingMap =  poolRelation.stream().collect(Collectors.toMap(PoolRelation::getPoolId, relation -> relation));
        if(!billingMap.isEmpty()){
            // Reads every relation row (related bill id and entity id) of the candidate pool rows,
            // so the code can check which bills each pool row is linked to.
            try (DataSet ds = QueryServiceHelper.queryDataSet("BillPoolOp.delete", "er_billingpool", "id,voucherentity.relbillid,voucherentity.entityid", new QFilter[]{new QFilter("id", "in", billingMap.keySet())}, "id")){
                Map<Long, String> poolIdBillMap = new HashMap<>();
                // Builds one string per pool id from relbillid + entityid, appending each value
                // that differs from the current string. For example, pool 5 with rows (100, er_x)
                // and (200, er_x) gives "100er_x200er_x".
                for (Row row : ds) {
                    String billId = row.getString("voucherentity.relbillid");
                    String billType = row.getString("voucherentity.entityid");
                    Long fid = row.getLong("id");
                    if(!poolIdBillMap.containsKey(fid)){
                        poolIdBillMap.put(fid, String.format("%s%s",billId,billType));
                    }else{
                        String currentValue = poolIdBillMap.get(fid);
                        String newValue = String.format("%s%s",billId,billType);
                        if(!StringUtils.equals(currentValue, newValue)){
                            poolIdBillMap.put(fid,currentValue+newValue);
                        }
                    }
                }
                // A pool id stays a candidate only if its string equals, ignoring case, this
                // relation's bill id plus this bill's entity name. A pool row also linked to
                // another bill gives a longer string and is dropped. Pool ids the query did not
                // return are never visited and stay in the map.
                poolIdBillMap.forEach((key,value)->{
                    PoolRelation poolRel = billingMap.get(key);
                    // 关联对象为空或关联单据与回滚单据不一致时，不删除其发票关联关系
                    if(null == poolRel || StringUtils.isBlank(value) || !StringUtils.equalsIgnoreCase(value, poolRel.getBillId()+billEntityType.getName())){
                        billingMap.remove(key);
                    }
                });
            }
        }
        if(!billingMap.isEmpty()){
            billingMap.forEach((key,relation) -> {
                if(relation.getPoolId() != null){
                    // A bare pool object with only id and billno is enough for the invoice
                    // service's delete call.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("er_billingpool");
                    dynamicObject.set("id",relation.getPoolId());
                    dynamicObject.set("billno",relation.getPoolBillNo());
                    try{
                        // The relation's cost company is passed as the org; the third argument is
                        // null.
                        DeleteInvoiceRespParam response = InvoiceService.getInstanceService().deleteRelationBetweenInvoiceAndBill(dynamicObject, relation.getCostCompanyId(), null);
                        // An unsuccessful response is only logged; the loop goes on to the next
                        // relation.
                        if(!response.isSuccess()){
                            log.info("【账单池】删除发票关联关系失败："+response.getDescription());
                        }
                    }catch (InvoiceCloudException e){
                        log.error("【账单池】删除发票关联关系失败exception",e);
                    }
                }
            });
        }
    }

    private void clearBillingInfo(DynamicObject[] dataEntities){
        // Collects the pool ids of all pooled entries across the given bills; duplicates collapse
        // in the set.
        Set<Object> billingPks = Sets.newHashSetWithExpectedSize(0);
        for(DynamicObject dataEntity : dataEntities){
            DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
            Set<Object> billingPoolIds = invoiceEntries.stream().filter(invoice -> invoice.getBoolean("ispool"))
                    .map(invoice -> invoice.get("billingpoolid")).collect(Collectors.toSet());
            billingPks.addAll(billingPoolIds);
        }
        if(!billingPks.isEmpty()){
            // Removes every id that still exists in er_billingpool, so only dangling links remain.
            // For example, ids {7, 8} with only row 7 found leaves {8}.
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("BillPoolOp.clear", "er_billingpool", "id", new QFilter[]{new QFilter("id", "in", billingPks)}, "id")){
                while (queryDataSet.hasNext()){
                    Object id = queryDataSet.next().get("id");
                    billingPks.remove(id);
                }
            }
        }
        if(!billingPks.isEmpty()){
            // Ids of all the given bills, used to reload their stored versions.
            List<Long> ids = new ArrayList<>(dataEntities.length);
            for(DynamicObject dataEntity : dataEntities){
                ids.add(Long.valueOf(dataEntity.getLong("id")));
            }
            // 去除单据池的数据
            DynamicObject[] reloadDataEntites = BusinessDataServiceHelper.load(billEntityType.getName(),"invoiceentry.ispool,invoiceentry.billingpoolid",new QFilter[]{new QFilter("id","in", ids)});
            for(DynamicObject dataEntity_dataBase : reloadDataEntites){
                DynamicObjectCollection invoiceEntries_dataBase = dataEntity_dataBase.getDynamicObjectCollection("invoiceentry");
                for(DynamicObject invoiceEntry : invoiceEntries_dataBase){
                    // Resets only entries whose stored pool id is dangling; entries linked to
                    // existing pool rows keep their values.
                    if(invoiceEntry.getBoolean("ispool") && billingPks.contains(invoiceEntry.get("billingpoolid"))){
                        invoiceEntry.set("ispool", false);
                        invoiceEntry.set("billingpoolid",  0L);
                    }
                }
            }
            // Applies the same reset to the in-memory entities so code that runs later sees the
            // same state that is stored.
            for(DynamicObject dataEntity : dataEntities){
                DynamicObjectCollection invoiceEntries_view = dataEntity.getDynamicObjectCollection("invoiceentry");
                for(DynamicObject invoiceEntry : invoiceEntries_view){
                    if(invoiceEntry.getBoolean("ispool") && billingPks.contains(invoiceEntry.get("billingpoolid"))){
                        invoiceEntry.set("ispool", false);
                        invoiceEntry.set("billingpoolid",  0L);
                    }
                }
            }
            // TX.required joins the current transaction if one exists. A save failure marks it for
            // rollback and is rethrown; the outer catch wraps anything else, including that
            // rethrow.
            try (TXHandle txHandle = TX.required()) {
                try {
                    //保存清除后的单据池关联信息
                    SaveServiceHelper.save(reloadDataEntites);
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw new RuntimeException(ex);
                }
            }catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * 组装单据池生成对象
     * @param dataEntity 单据数据
     * @param poolInvoice 需要进入单据池的发票
     * @return 单据池生成对象
     */
    private List<PoolGenerateModel> buildPoolModels(DynamicObject dataEntity, List<DynamicObject> poolInvoice) {
        // Header values are read once per bill and copied into each invoice's model.
        String billNo = dataEntity.getString("billno");
        // 申请人ID
        DynamicObject applier = dataEntity.getDynamicObject("applier");
        Long applierId = ErCommonUtils.getPk(applier);
        // 报销人公司ID
        DynamicObject company = dataEntity.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);
        // 成本部门ID
        DynamicObject costDept = dataEntity.getDynamicObject("costdept");
        Long costDeptId = ErCommonUtils.getPk(costDept);
        // 成本公司ID
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        // 归属组织ID
        DynamicObject org = dataEntity.getDynamicObject("org");
        Long orgId = ErCommonUtils.getPk(org);
        // 项目类型ID
        DynamicObject projectType = dataEntity.getDynamicObject("projecttype");
        Long projectTypeId = ErCommonUtils.getPk(projectType);
        // 币别Id
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        Long currencyId = ErCommonUtils.getPk(currency);
        // 单据类型
        String billTypeName = dataEntity.getDataEntityType().getName();
        // 项目负责人
        List<Long> projectwer = new ArrayList<>(1);
        // The applier is dereferenced directly, unlike the getPk calls above; the project owner
        // list holds only the applier's id.
        projectwer.add((Long) applier.getPkValue());

        // One model per invoice entry, each with head, seller/purchaser, travel, amount, other and
        // relation parts.
        List<PoolGenerateModel> poolModels = new ArrayList<>(poolInvoice.size());
        for(DynamicObject invoiceDynamicObj : poolInvoice){
            PoolGenerateModel poolGenerateModel = new PoolGenerateModel();
            PoolHeadModel headModel = new PoolHeadModel();
            headModel.setApplierId(applierId);
            headModel.setGatherId(applierId);
            headModel.setCompanyId(companyId);
            headModel.setCostDeptId(costDeptId);
            headModel.setCostCompanyId(costCompanyId);
            headModel.setValidateOrgId(costCompanyId);
            headModel.setOrgId(orgId);
            poolGenerateModel.setPoolHeadModel(headModel);
            // 设置发票类型id 销售清单发票类型转换
            Object invoiceTypeNumber = invoiceDynamicObj.get("invoicetype");
            // An invoicetype value that is a known number takes the id of the first model in its
            // group. A DynamicObject value gives its own primary key. Any other value leaves the
            // invoice type id unset.
            if(invoiceMap.containsKey(invoiceTypeNumber)){
                headModel.setInvoiceTypeId(invoiceMap.get(invoiceTypeNumber).get(0).getId());
            }else if(invoiceTypeNumber instanceof DynamicObject){
                headModel.setInvoiceTypeId(ErCommonUtils.getPk(invoiceTypeNumber));
            }
            // 设置单据池类型
            headModel.setBillPoolTypeId(poolTypeId);
            // 设置单据类型
            headModel.setBillTypeId(billTypeId);
            // 设置项目负责人
            headModel.setProjectower(projectwer);
            // 发票数据
            DynamicObject country = invoiceDynamicObj.getDynamicObject("country");
            // Country id and country text are both copied; getPk receives the referenced object as
            // loaded.
            headModel.setCountryId(ErCommonUtils.getPk(country));
            headModel.setCountryStr(invoiceDynamicObj.getString("countrystr"));
            headModel.setInvoiceDate(invoiceDynamicObj.getDate("invoiceDate"));
            headModel.setExpiryPayDate(invoiceDynamicObj.getDate("expirypaydate"));
            headModel.setInvoiceNo(invoiceDynamicObj.getString("invoiceno"));
            headModel.setInvoiceCode(invoiceDynamicObj.getString("invoicecode"));
            headModel.setProjectTypeId(projectTypeId);
            DynamicObject invoiceCurrency = invoiceDynamicObj.getDynamicObject("invoicecurrency");
            headModel.setInvoiceCurrencyId(ErCommonUtils.getPk(invoiceCurrency));
            headModel.setCurrencyId(currencyId);
            //头部是否为红票（1:是，0:否）
            String isRed = invoiceDynamicObj.getString("isred");
            headModel.setIsRed(isRed);
            // 是否可抵账
            headModel.setOffset_invoice(invoiceDynamicObj.getBoolean("offset_invoice"));
            // offset_invoice feeds both the deductible flag and the offset-expense flag.
            headModel.setOffsetExpense(invoiceDynamicObj.getBoolean("offset_invoice"));
            headModel.setMutilReimburse(invoiceDynamicObj.getBoolean("ismutilreimburse"));

            // Used amount starts as the entry's pool reimburse amount; balance starts as the
            // invoice's total amount.
            headModel.setOriUsedAmount(invoiceDynamicObj.getBigDecimal("poolreimburseamount"));
            headModel.setOriBalanceAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
            headModel.setRelBillType(billTypeName);
            headModel.setRelBill(billNo);
            headModel.setSerialNo(invoiceDynamicObj.getString("serialno"));
            headModel.setInvoiceFrom(invoiceDynamicObj.getString("invoicefrom"));
            // Falls back to the current time when the entry has no bill creation time.
            headModel.setBillCreateTime(invoiceDynamicObj.getDate("billcreatetime") == null ? new Date() : invoiceDynamicObj.getDate("billcreatetime"));

            poolGenerateModel.setPoolHeadModel(headModel);
            // 发票状态
            if("1".equals(isRed)){
                // A red invoice ("1") is marked redInvoice whatever its ticket-change value.
                headModel.setInvoiceStatus("redInvoice");
            }else {
                // Ticket-change codes map as "2" to rescheduled, "3" to ticketSale and "4" to
                // ticketRefund; any other value, including null, gives normal.
                String ticketChanges = invoiceDynamicObj.getString("ticketchanges");
                if("2".equals(ticketChanges)){
                    headModel.setInvoiceStatus("rescheduled");
                }else if("3".equals(ticketChanges)){
                    headModel.setInvoiceStatus("ticketSale");
                }else if("4".equals(ticketChanges)){
                    headModel.setInvoiceStatus("ticketRefund");
                }else {
                    headModel.setInvoiceStatus("normal");
                }
            }
            // Buyer and seller org ids, names and tax numbers are copied from the invoice entry.
            PoolSellerPurchaserModel sellerPurchaserModel = new PoolSellerPurchaserModel();
            DynamicObject buyerOrg = invoiceDynamicObj.getDynamicObject("buyerorg");
            sellerPurchaserModel.setBuyerOrgId(ErCommonUtils.getPk(buyerOrg));
            sellerPurchaserModel.setBuyerOrgName(invoiceDynamicObj.getString("buyerorgname"));
            sellerPurchaserModel.setBuyerTaxNo(invoiceDynamicObj.getString("buyertaxno"));
            DynamicObject sellerOrg = invoiceDynamicObj.getDynamicObject("sellerorg");
            sellerPurchaserModel.setSellerOrgId(ErCommonUtils.getPk(sellerOrg));
            sellerPurchaserModel.setMakeOutCompName(invoiceDynamicObj.getString("makeoutcompname"));
            sellerPurchaserModel.setSalerTaxNo_h(invoiceDynamicObj.getString("salertaxno_h"));
            poolGenerateModel.setPoolSellerPurchaserModel(sellerPurchaserModel);
            //机票and火车票
            PoolTravelModel travelModel = new PoolTravelModel();
            // Flight/train, seat, times, cities, provinces and passenger data are copied for
            // travel invoices; for other invoices these fields are simply empty.
            travelModel.setFlightTrainNums(invoiceDynamicObj.getString("flighttrainnums"));
            travelModel.setSeatGrade(invoiceDynamicObj.getString("seatgrade"));
            travelModel.setTimeGetOn(invoiceDynamicObj.getDate("timegeton"));
            travelModel.setTimeGetOff(invoiceDynamicObj.getDate("timegetoff"));
            travelModel.setInvoiceFromCity(invoiceDynamicObj.getString("invoicefromcity"));
            travelModel.setInvoiceToCity(invoiceDynamicObj.getString("invoicetocity"));
            travelModel.setiStartProvince(invoiceDynamicObj.getString("istartprovince"));
            travelModel.setiDestProvince(invoiceDynamicObj.getString("idestprovince"));
            travelModel.setiStartCity(invoiceDynamicObj.getString("istartcity"));
            travelModel.setiDestCity(invoiceDynamicObj.getString("idestcity"));
            travelModel.setPassengerName(invoiceDynamicObj.getString("passengername"));
            travelModel.setCustomerIdNumber(invoiceDynamicObj.getString("customeridnumber"));
            poolGenerateModel.setPoolTravelModel(travelModel);

            //金额相关
            PoolAmountModel amountModel = new PoolAmountModel();
            amountModel.setTotalAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
            amountModel.setAllTaxRate(invoiceDynamicObj.getString("alltaxrate"));
            amountModel.setTaxDetails(invoiceDynamicObj.getString("taxdetails"));
            amountModel.setTaxAmount_invoice(invoiceDynamicObj.getBigDecimal("taxamount_invoice"));
            amountModel.setInvoiceNoTaxAmount(invoiceDynamicObj.getBigDecimal("invoicenotaxamount"));
            amountModel.setWithholdingTaxrate(invoiceDynamicObj.getBigDecimal("invwithholdingtaxrate"));
            amountModel.setWithholdingTaxAmount(invoiceDynamicObj.getBigDecimal("invwithholdingtax"));
            amountModel.setCurWithholdingTaxAmount(invoiceDynamicObj.getBigDecimal("invcurwithholdingtax"));
            // Offset and transfer-in/out amounts start at zero for a new pool row.
            amountModel.setOffsetAmount(BigDecimal.ZERO);
            amountModel.setInOutAmount(BigDecimal.ZERO);

            // Gathered totals start equal to the invoice's own total and tax amounts.
            amountModel.setGatherTotalAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
            amountModel.setGatherTaxAmount(invoiceDynamicObj.getBigDecimal("taxamount_invoice"));
            amountModel.setInsurancePremium(invoiceDynamicObj.getBigDecimal("insurancepremium"));
            amountModel.setAirConstFee(invoiceDynamicObj.getBigDecimal("airconstfee"));
            amountModel.setOtherTotalTaxAmount(invoiceDynamicObj.getBigDecimal("othertotaltaxamount"));

            poolGenerateModel.setPoolAmountModel(amountModel);
            //其他相关
            PoolOtherModel otherModel = new PoolOtherModel();
            otherModel.setIe_validaTest(invoiceDynamicObj.getString("ie_validatest"));
            String isChangeStr = invoiceDynamicObj.getString("invoiceischange");
            // An invoiceischange value of "1" sets invoiceIsChange to false; any other value,
            // including null, sets it to true.
            if("1".equals(isChangeStr)){
                otherModel.setInvoiceIsChange(false);
            }else {
                otherModel.setInvoiceIsChange(true);
            }
            otherModel.setSequenceNum(invoiceDynamicObj.getString("sequencenum"));
            otherModel.setSequenceNumInfo(invoiceDynamicObj.getString("sequencenuminfo"));
            otherModel.setValidateMessage(invoiceDynamicObj.getString("validatemessage"));
            // 转出转入原因
            otherModel.setReasonForTransferOut(invoiceDynamicObj.getString("reasonfortransferout"));
            otherModel.setNodeductionreason(invoiceDynamicObj.getString("nodeductionreason"));
            otherModel.setRemark_invoice(invoiceDynamicObj.getString("remark_invoice"));
            poolGenerateModel.setPoolOtherModel(otherModel);
            // A single relation links the pool row to this bill (id, number, entity name) and to
            // the invoice entry's primary key.
            List<PoolRelationModel> relationModels = new ArrayList<>(1);
            PoolRelationModel relationModel = new PoolRelationModel();
            relationModel.setRelBillId(dataEntity.getPkValue().toString());
            relationModel.setRelbills(dataEntity.getString("billno"));
            relationModel.setEntityId(dataEntity.getDataEntityType().getName());
            relationModel.setRelEntryId((Long)(invoiceDynamicObj.getPkValue()));
            relationModels.add(relationModel);
            poolGenerateModel.setPoolRelationModels(relationModels);
            // 处理扩展属性
            beforeParamPreparePluginProxy.callReplace(plugin ->{
                // Creates the model's extension map on first use so extensions receive a non-null
                // map attached to the model.
                Map<String, Object> extMap = poolGenerateModel.getExtMap();
                if(null == extMap) {
                    extMap = new HashMap<>();
                    poolGenerateModel.setExtMap(extMap);
                }
                plugin.prepareExtParamBeforeGenBillPool(dataEntity, extMap);
                return null;
            });
            // Models are returned in the same order as poolInvoice.
            poolModels.add(poolGenerateModel);
        }
        return poolModels;
    }

    /**
     * 校验是否为小额报销单
     * 找出与发票关联的费用明细，当费用明细币别与发票币别各自唯一且相同，
     * 且费用明细的审批金额之和小于发票价税合计之和时，视为小额报销单；其余情况均不是。
     * @param bill 单据数据
     * @param invoiceObjs 需要过滤的发票list
     * @param entryEntity 费用明细数据
     * @param invoiceViewRelationGroup 发票与费用明细的关联关系
     *
     * @return 是否为小额报销单
     */
    private boolean checkInvoiceSmallReim(DynamicObject bill,List<DynamicObject> invoiceObjs,List<DynamicObject> entryEntity, Map<Long, InvoiceRelation> invoiceViewRelationGroup) {
        // Only invoices that have a relation entry are checked; unrelated invoices do not count
        // toward the totals.
        Set<Long> invoiceHeadIdSet = invoiceViewRelationGroup.keySet();
        List<DynamicObject> needCheckInvoiceList = invoiceObjs.stream().filter(invoiceObj -> invoiceHeadIdSet.contains(invoiceObj.getPkValue())).collect(Collectors.toList());
        // Union of expense row ids related to those invoices; rows shared by several invoices are
        // counted once.
        Set<Long> expenseIdSet = needCheckInvoiceList.stream()
                .map(invoiceObj -> invoiceViewRelationGroup.get(invoiceObj.getPkValue())).flatMap(relation -> relation.getOtherViewIds().stream())
                .collect(Collectors.toSet());
        List<DynamicObject> needCheckExpenseList = entryEntity.stream().filter(entity -> expenseIdSet.contains(entity.getPkValue())).collect(Collectors.toList());
        // With no related expense rows the bill is not a small reimbursement. This also ensures
        // both reductions below work on non-empty streams.
        if (CollectionUtils.isEmpty(needCheckExpenseList)){
            return false;
        }
        // 费用明细与发票的币别都必须唯一
        Set<Long> entryCurrencySet = needCheckExpenseList.stream().map(entity -> ErCommonUtils.getPk(entity.getDynamicObject("entrycurrency"))).collect(Collectors.toSet());
        Set<Long> invoiceCurrencySet = needCheckInvoiceList.stream().map(entity -> ErCommonUtils.getPk(entity.getDynamicObject("invoicecurrency"))).collect(Collectors.toSet());
        if(entryCurrencySet.size() != 1 || invoiceCurrencySet.size() != 1){
            return false;
        }
        // With single-element sets this is true only when the two currencies are the same.
        boolean allSame = entryCurrencySet.containsAll(invoiceCurrencySet);
        if(allSame){ //币别相同，直接比较发票金额是否大于审批金额总和
            InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(bill.getDataEntityType().getName());
            // Sums the approved amount field named by the bill type's mapping. get() cannot fail
            // here because the list is non-empty.
            BigDecimal totalApproveAmount = needCheckExpenseList.stream().map(entity -> entity.getBigDecimal(invoiceMappingType.approveAmountKey)).reduce(BigDecimal::add).get();
            BigDecimal invoiceTotalAmount = needCheckInvoiceList.stream().map(entity -> entity.getBigDecimal("totalamount")).reduce(BigDecimal::add).get();
            // True only when approved is strictly below the invoice total. For example, approved
            // 80 + 10 = 90 against invoice total 100 gives true, while 100 against 100 gives
            // false.
            return totalApproveAmount.compareTo(invoiceTotalAmount) < 0;
        }else {
            return false;
        }

    }

    /**
     * 组装发票状态更新对象
     * @param relation  账单池关联发票
     * @return 发票状态更新对象
     */
    private UpdateInvoiceStatusParam buildUpdateInvoiceStatusParam(PoolRelation relation) {
        // Addresses the pool row itself, with the pool entity as bill type, entity and view page.
        // The verify flag is "1" and the invoice data list is empty.
        UpdateInvoiceStatusParam param = new UpdateInvoiceStatusParam();
        String entityId = "er_billingpool";
        param.setBillType(entityId);
        param.setBillId(relation.getPoolId().toString());
        param.setBillNo(relation.getPoolBillNo());
        param.setEntityId(entityId);
        param.setViewPage(entityId);
        param.setVerifyFlag("1");
        param.setInvoiceData(new ArrayList<>(0));
        return param;
    }

}

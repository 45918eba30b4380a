/*
 * Reports a bill's invoices to the invoice cloud when an operation runs on one or more bills, and
 * reports them again with their pre-operation data if the operation is rolled back. Before the
 * transaction it records whether a workflow called the operation and loads the stored invoice
 * entries of bills that already exist. At transaction start it decides, per bill, whether the
 * cloud must be called. A batch is then reported at once and failed bills are dropped, while a
 * single bill is reported at transaction end. Subclasses supply the target and rollback statuses
 * and the operation description used in messages and logs.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.RepeatScope;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.bo.ReasonForTransferOut;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class BillOpPlugin extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(BillOpPlugin.class);
    /**
     * Per-bill decision keyed by primary key, filled by analyzeInvokeInvoiceCloud and read by
     * invoiceOperation; a bill with no entry here is skipped.
     */
    private Map<Object, Boolean> invokeInvoiceCloudCache = new HashMap<>();
    /**
     * Id of the er_operation row whose plugin column equals this class name; it stays null when no
     * row matches, and then no BillOperationInfo is sent.
     */
    protected Object operationId = null;
    /**
     * True when a workflow called the operation or the matching er_operation row is not marked
     * sync.
     */
    protected boolean isAsyncOperation = false;
    /**
     * Id of an enabled invoice cloud provider row, or null when none is enabled.
     */
    protected Object icpId;
    /**
     * Entity name of the first bill in the last non-rollback batch, sent as the bill metadata
     * number.
     */
    protected String billEntityName;
    /**
     * Set in beforeExecuteOperationTransaction and also passed on in BillOperationInfo.
     */
    private boolean isWorkflow = false;
    /**
     * Bills as stored before the operation, keyed by primary key; rollback reports their invoice
     * entries instead of the modified ones.
     */
    protected Map<Object, DynamicObject> oldBillMap = Maps.newHashMapWithExpectedSize(0);

    /**
     * Runs before the transaction, so the loaded rows still hold the pre-operation invoice data
     * needed if the transaction later rolls back.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        isWorkflow = isWorkflowInvoke();
        // Only entities that came from the database are kept, so new bills have no old state;
        // Collectors.toMap throws if two entities share a primary key.
        Map<Object, DynamicObject> oldEntitiesMap = Stream.of(e.getDataEntities()).filter(o -> o.getDataEntityState().getFromDatabase()).collect(Collectors.toMap(DataEntityBase::getPkValue, a -> a));
        Set<Object> pkSet = oldEntitiesMap.keySet();
        // When every bill is new, oldBillMap stays empty and rollback reports an empty invoice
        // list.
        if (!pkSet.isEmpty()) {
            // 加载操作前数据库中的单据发票数据，回滚时使用
            DynamicObject[] oldBills = BusinessDataServiceHelper.load(
                    this.billEntityType.getName(),
                    "id,invoiceentry.serialno,invoiceentry.offset_invoice,invoiceentry.offsetamount,invoiceentry.nodeductionreason,invoiceentry.inoutamount,invoiceentry.reasonfortransferout," + this.getInvoiceOrgName(),
                    new QFilter[]{new QFilter("id", "in", pkSet)});

            // Replaces the whole map, so a second call drops the first call's bills.
            this.oldBillMap = Arrays.stream(oldBills).collect(Collectors.toMap(DataEntityBase::getPkValue, b -> b));
        }
    }

    /**
     * Adds every field that later steps read, so the platform loads them for the operation;
     * getInvoiceOrgName decides which organisation field is added.
     */
    @Override
    @SdkDeprecated
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keeps the field keys added by the base class before appending these.
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        // 单据号
        list.add("billno");
        // 发票序列号
        list.add("serialno");
        // 拉发票的组织
        list.add(this.getInvoiceOrgName());
        // 合并发票序列号
        list.add("invoicemerge.serialno_merge");
        // 申请公司
        list.add("company");
        // 是否发票抵账
        list.add("invoiceentry.offset_invoice");
        // 发票可用金额
        list.add("invoiceentry.offsetamount");
        // 发票总金额
        list.add("invoiceentry.taxamount_invoice");
        // 转出原因
        list.add("invoiceentry.reasonfortransferout");
        // 转出金额
        list.add("invoiceentry.inoutamount");
        // 发票来源
        list.add("invoiceentry.invoicefrom");
        // 发票类型
        list.add("invoiceentry.invoicetype");
        // 不可抵扣原因
        list.add("invoiceentry.nodeductionreason");
        // 单据状态
        list.add("billstatus");
        // 单据创建人/单据创建人员
        list.add("creator");
        // 申请人
        list.add("applier");
        // 是否调用发票云
        list.add("invokeinvoicecloud");
        // 影像业务码
        list.add("invoiceattachinfo");
        // 影像业务码 单号
        list.add("invoiceattachinfo.attachno");
    }

    private boolean isWorkflowInvoke() {
        // A missing WF option falls back to FALSE; any case of TRUE counts, for example "true".
        String wfVariableValue = this.getOption().getVariableValue("WF", "FALSE"); // 是否由工作流调用
        if (wfVariableValue != null && wfVariableValue.equalsIgnoreCase("TRUE")) {
            return true;
        }
        return false;
    }

    /**
     * Decides per bill whether the cloud is called, then reports batches here so failed bills can
     * be removed before they are saved.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 分析是否调用发票云
        this.analyzeInvokeInvoiceCloud(dataEntities);
        // 多张单据在事务开始时处理，单张单据在事务结束时处理
        if (dataEntities.length > 1) {
            // The false flag means the current invoice data is reported; failures are shown in the
            // operation result instead of thrown.
            List<DynamicObject> successList = this.batchInvoiceOperation(dataEntities, false);
            // With three bills and one failure the operation continues with the two successful
            // bills only.
            if (successList.size() < dataEntities.length) {
                // 只保留处理成功的单据
                e.setDataEntities(successList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * A single bill is reported here, after its data is written in the transaction, and a failure
     * surfaces as a KDBizException from this event.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 只对单张单据处理
        if (e.getDataEntities().length == 1) {
            // The returned list is not needed here because a single bill either succeeds or
            // throws.
            this.batchInvoiceOperation(e.getDataEntities(), false);
        }
    }

    /**
     * Reports every bill again with its rollback status and the invoice entries loaded before the
     * operation.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        DynamicObject[] dataEntities = e.getDataEntitys();
        // Operation id, async flag and provider id are not reloaded on rollback; the values from
        // the earlier run are reused.
        this.batchInvoiceOperation(dataEntities, true);
    }

    /**
     * Fills invokeInvoiceCloudCache and updates each bill's invokeinvoicecloud field.
     */
    private void analyzeInvokeInvoiceCloud(DynamicObject[] dataEntities) {
        // 分析是否要调用发票云
        for (DynamicObject dataEntity : dataEntities) {
            // 未设置开票组织或未启用发票云
            if (this.getInvoiceOrgDO(dataEntity) == null || !KingdeeInvoiceCloudConfig.isEnabled((Long) this.getInvoiceOrgDO(dataEntity).getPkValue())) {
                // Without an organisation or with the cloud disabled for it, the bill is never
                // reported.
                this.invokeInvoiceCloudCache.put(dataEntity.getPkValue(), false);
            } else {
                // 是否映射发票云影像
                long applyCompanyId = this.getApplyCompany(dataEntity).getLong("id");
                // Image mapping counts only when the applying company also has paperless
                // reimbursement turned on.
                boolean mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
                // 还需开启无纸化报销
                mapInvoiceCloudImage = mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId);
                // Stays false for bill types without an invoiceentry entry.
                boolean containInvoiceFromCloud = false;
                // Checks the type for the entry so bill types without invoice rows do not fail on
                // getDynamicObjectCollection.
                if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
                    DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                    containInvoiceFromCloud = invoiceEntries.stream().anyMatch((v) -> InvoiceFrom.InvoiceCloud.getValue().equals(v.getString("invoicefrom")));
                }

                // Any invoice attachment on the bill also requires a call.
                boolean containAttachFromCloud = AttachmentCountUtils.getInvoiceAttachmentCount(dataEntity) > 0L;
                // The previous value of the flag, as stored before this operation.
                boolean invokeInvoiceCloudOld = dataEntity.getBoolean("invokeInvoiceCloud");
                // True when image mapping is on, any invoice row came from the cloud, or the bill
                // has invoice attachments.
                boolean invokeInvoiceCloud = mapInvoiceCloudImage || containInvoiceFromCloud || containAttachFromCloud;
                // The cached decision also keeps a flag that was already set, for example when a
                // bill had a cloud invoice that has now been removed, so the cloud still gets the
                // update.
                this.invokeInvoiceCloudCache.put(dataEntity.getPkValue(), invokeInvoiceCloudOld || invokeInvoiceCloud);
                // The stored field only reflects the current contents, so in the removed-invoice
                // case it becomes false while this run still calls the cloud.
                dataEntity.set("invokeinvoicecloud", invokeInvoiceCloud);
            }
        }
    }

    /**
     * Adds an error-level entry keyed by the bill's primary key to the operation result, used in
     * batches instead of throwing.
     */
    protected void showInView(DynamicObject dataEntity, String errorInfoStr, String title) {
        OperationResult operationResult = this.getOperationResult();
        OperateErrorInfo errorInfo = new OperateErrorInfo(title, ErrorLevel.Error, dataEntity.getPkValue());
        errorInfo.setMessage(errorInfoStr);
        errorInfo.setTitle(title);
        operationResult.addErrorInfo(errorInfo);
    }

    /**
     * Reports one bill and throws a RuntimeException on any failure; callers turn that into a
     * shown error or a KDBizException.
     */
    private void invoiceOperation(DynamicObject dataEntity, boolean isRollback) throws RuntimeException {
        // 未设置开票组织时不处理
        if (this.getInvoiceOrgDO(dataEntity) == null) {
            return;
        }
        // 未启用发票云时不处理
        if (!KingdeeInvoiceCloudConfig.isEnabled((Long) this.getInvoiceOrgDO(dataEntity).getPkValue())) {
            return;
        }
        logger.info("费用承担公司id: {}", this.getInvoiceOrgDO(dataEntity).getPkValue());
        // 单据预先判断是否调用发票云
        Boolean invokeInvoiceCloud = this.invokeInvoiceCloudCache.get(dataEntity.getPkValue());
        // A null entry means the bill was not analysed in this run, and it is then skipped like a
        // false one.
        if (invokeInvoiceCloud != null && invokeInvoiceCloud) {
            String billno = dataEntity.getString("billno");
            logger.info(String.format("单据 %s 执行 %s", billno, this.getOpDesc()));
            // 企业税号
            String taxRegNum = this.getTaxRegNum(dataEntity);
            // Without a tax registration number for the organisation the bill cannot be reported,
            // so the operation fails for it.
            if (taxRegNum == null) {
                throw new RuntimeException(ResManager.loadKDString("更新发票状态失败, 失败原因：企业税号为空。", "BillOpPlugin_9", "fi-er-opplugin", new Object[0]));
            } else {
                try {
                    // Rollback uses the private method directly, while the normal path goes
                    // through the protected overload that subclasses may override.
                    UpdateInvoiceStatusRespParam updateInvoiceStatus = isRollback ? this.updateInvoiceStatus(dataEntity, isRollback) : this.updateInvoiceStatus(dataEntity, taxRegNum);
                    // The default path already throws on an unsuccessful response, so this check
                    // takes effect for overrides that return a failed response.
                    if (!updateInvoiceStatus.isSuccess()) {
                        String tipsInfo = updateInvoiceStatus.getDescription();
                        // A description containing DEAL_FAIL is replaced by a message saying the
                        // invoice cloud cannot be reached.
                        if (tipsInfo != null && tipsInfo.contains("DEAL_FAIL")) {
                            tipsInfo = ResManager.loadKDString("发票云系统无法访问。", "BillOpPlugin_10", "fi-er-opplugin", new Object[0]);
                        }
                        logger.info(String.format(ResManager.loadKDString("更新发票状态失败，失败原因：%s。", "BillOpPlugin_13", "fi-er-opplugin", new Object[0]), tipsInfo));
                        // Marks the current thread with invoiceCloudCustomTip so other code can
                        // show the cloud's reason.
                        ThreadCache.put("invoiceCloudCustomTip", "1");
                        throw new RuntimeException(String.format(ResManager.loadKDString("更新发票状态失败，发票云反馈失败原因。%1$s", "BillOpPlugin_11", "fi-er-opplugin", new Object[0]), tipsInfo));
                    }
                } catch (Exception ex) {
                    // The throw above is also caught here, so its message is wrapped a second time
                    // in the same failure text.
                    logger.info("更新发票状态失败:" + ex.getMessage());
                    ThreadCache.put("invoiceCloudCustomTip", "1");
                    // Keeps the original exception as the cause.
                    throw new RuntimeException(String.format(ResManager.loadKDString("更新发票状态失败，失败原因：%s。", "BillOpPlugin_13", "fi-er-opplugin", new Object[0]), ex.getMessage()), ex);
                }
            }
        }
    }

    /**
     * Reports every bill in the array, returns the successful bills only when there is more than
     * one, and either throws or records errors depending on the batch size.
     */
    private List<DynamicObject> batchInvoiceOperation(DynamicObject[] dataEntities, boolean isRollback) {
        logger.info(String.format("isRollback: %s", isRollback));
        boolean isBatch = dataEntities.length > 1;
        // Operation context is read only on the normal path; rollback keeps the values from that
        // run.
        if (!isRollback) {
            // 非回滚时初始化操作信息
            String plugin = this.getClass().getName();
            // The operation record is found by this plugin's fully qualified class name.
            DynamicObject operation = QueryServiceHelper.queryOne("er_operation", "id,sync", new QFilter[]{new QFilter("plugin", "=", plugin)});
            if (operation != null) {
                // A workflow call is always treated as async, whatever the sync setting says.
                isAsyncOperation = this.isWorkflow || !operation.getBoolean("sync");
                operationId = operation.get("id");
            }

            // Reads index 0, so the array must not be empty; all bills in one call are taken to
            // share this entity name.
            billEntityName = dataEntities[0].getDataEntityType().getName();

            // 查询已启用的发票云服务商
            DynamicObject icp = QueryServiceHelper.queryOne("er_invoicecloudprovider", "id", new QFilter("enable", "=", true).toArray());
            // queryOne returns a single row, so with several enabled providers only one id is
            // used.
            icpId = icp == null ? null : icp.get("id");
        }

        // For a single bill this list stays empty, because success there is shown by not throwing.
        List<DynamicObject> successList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // 错误提示格式
        String errorInfoFormat = ResManager.loadKDString("单据%1$s执行%2$s失败。原因：%3$s。", "BillOpPlugin_4",
                "fi-er-opplugin", new Object[0]);
        // Each bill is handled on its own, so one failure in a batch does not stop the others.
        for (DynamicObject dataEntity : dataEntities) {
            String billNo = dataEntity.getString("billno");
            // A blank bill number fails the bill before any call to the cloud.
            if (StringUtils.isBlank(billNo)) {
                String errorInfo = String.format(errorInfoFormat, billNo, this.getOpDesc(),
                        ResManager.loadKDString("单据编号不能为空。", "BillOpPlugin_5", "fi-er-opplugin", new Object[0]));
                // A single bill throws; in a batch the error is shown and the bill is left out of
                // the successful list.
                if (!isBatch) {
                    throw new KDBizException(errorInfo);
                }
                this.showInView(dataEntity, errorInfo, ResManager.loadKDString("单据编号", "BillOpPlugin_6", "fi-er-opplugin", new Object[0]));
            } else {
                // Covers every error from invoiceOperation, including the tax number check.
                try {
                    this.invoiceOperation(dataEntity, isRollback);
                    // Only batch runs collect successes, since beginOperationTransaction keeps
                    // just those bills.
                    if (isBatch) {
                        successList.add(dataEntity);
                    }
                } catch (Exception ex) {
                    logger.error(ex);
                    String errorInfo = String.format(errorInfoFormat, billNo, this.getOpDesc(), ex.getMessage());
                    // For a single bill the formatted message is kept in the ErrorCode and the
                    // original exception becomes the cause.
                    if (!isBatch) {
                        throw new KDBizException(ex, new ErrorCode("BillOpPlugin,afterExecuteOperationTransaction", errorInfo), new Object[0]);
                    }
                    this.showInView(dataEntity, errorInfo, ResManager.loadKDString("发票云", "BillOpPlugin_7", "fi-er-opplugin", new Object[0]));
                }
            }
        }
        // A bill reaches this list only when its report succeeded or it was skipped as not needing
        // the cloud.
        return successList;
    }

    /**
     * Returns the tax registration number configured for the bill's organisation, or null when the
     * organisation or the number is missing.
     */
    protected String getTaxRegNum(DynamicObject dataEntity) {
        // Reads the id through the organisation field named by getInvoiceOrgName, for example
        // costcompany.id by default.
        Object orgPk = dataEntity.get(this.getInvoiceOrgName() + ".id");
        if (orgPk == null) {
            return null;
        } else {
            // The id is cast to Long, so the organisation key must be a Long.
            String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum((Long)orgPk);
            if (taxRegNum == null) {
                logger.info(String.format("%s单据%s，企业税号为空", this.getOpDesc(), dataEntity.getString("billno")));
                return null;
            } else {
                return taxRegNum;
            }
        }
    }

    /**
     * Extension point for the normal path; by default the tax number is not used and the call goes
     * on with the current invoice data.
     */
    protected UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, String taxRegNum) throws Exception {
        return this.updateInvoiceStatus(dataEntity, false);
    }

    /**
     * Builds the request for one bill, attaches the operation context when known, sends it through
     * InvoiceService and throws KDBizException when the cloud reports failure.
     */
    private UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, boolean isRollback) throws Exception {
        long billId = dataEntity.getLong("id");
        String billNo = dataEntity.getString("billno");
        DynamicObject invoiceOrgDO = this.getInvoiceOrgDO(dataEntity);
        Long invoiceOrgId = ErCommonUtils.getPk(invoiceOrgDO);
        // Starts empty, so a bill type without invoice rows, or a rollback without loaded old
        // data, sends no invoices.
        DynamicObjectCollection invoiceEntryDOs = new DynamicObjectCollection();
        // On rollback the entries come from oldBillMap, filled before the transaction.
        if (isRollback) {
            // 回滚时使用操作前的数据
            DynamicObject oldBill = this.oldBillMap.get(dataEntity.getLong("id"));
            // Old bills are looked up by the bill's id; a bill created in this operation has none.
            if (oldBill != null && oldBill.getDynamicObjectType().getProperty("invoiceentry") != null) {
                invoiceEntryDOs = oldBill.getDynamicObjectCollection("invoiceentry");
            }
        } else if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
            invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        }

        // 指定的操作需校验并附带封面数据
        String type = (String)this.operateMeta.get("type");
        String operationNo = (String)this.operateMeta.get("key");
        // Operations with these keys, or of these types, send a cover document and ask for
        // verification.
        Set<String> operationNos = Sets.newHashSet(new String[]{"saveinvoice", "checking", "converttoc", "audit", "fixcoverdata"});
        Set<String> operationTypes = Sets.newHashSet(new String[]{"submit", "audit"});
        // Rollback status may depend on the bill, so it is passed in; the target status does not.
        InvoiceStatusEnum invoiceStatus = isRollback ? this.getRollbackStatus(dataEntity) : this.getTargetStatus();
        UpdateInvoiceStatusParam param;
        // For example a save operation whose key and type are not in either set gets no cover and
        // no verification flag.
        if (!operationNos.contains(operationNo) && !operationTypes.contains(type)) {
            param = this.buildUpdateInvoiceStatusParam(dataEntity, invoiceOrgId, invoiceStatus, false, invoiceEntryDOs);
        } else {
            param = this.buildUpdateInvoiceStatusParamWithCovertData(dataEntity, invoiceOrgId, invoiceStatus, true, invoiceEntryDOs);
        }

        // Operation context is added only when an er_operation row matched this plugin.
        if (this.operationId != null) {
            BillOperationInfo billOperationInfo = new BillOperationInfo();
            billOperationInfo.setBillId(billId);
            billOperationInfo.setBillNumber(billNo);
            billOperationInfo.setBillMetadataNumber(this.billEntityName);
            billOperationInfo.setIcpId(this.icpId);
            billOperationInfo.setOperationId(this.operationId);
            billOperationInfo.setAsync(this.isAsyncOperation);
            billOperationInfo.setWorkflow(this.isWorkflow);
            billOperationInfo.setOrgId(invoiceOrgId);
            param.setBillOperation(billOperationInfo);
        }

        // The response is checked here, so callers only get a successful response back.
        UpdateInvoiceStatusRespParam response = InvoiceService.getInstanceService().updateInvoiceStatus(dataEntity, param);
        if (!response.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("更新发票状态失败，失败原因：%s。", "BillOpPlugin_13", "fi-er-opplugin", new Object[0]), response.getDescription()));
        } else {
            return response;
        }
    }

    /**
     * Status the invoices are set to when the operation succeeds.
     */
    protected abstract InvoiceStatusEnum getTargetStatus();

    /**
     * Status the invoices are set back to when the operation rolls back, chosen per bill.
     */
    protected abstract InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity);

    /**
     * Operation name put into logs and error messages.
     */
    protected abstract String getOpDesc();

    /**
     * Returns the organisation referenced by the field named in getInvoiceOrgName, or null when it
     * is not set.
     */
    protected DynamicObject getInvoiceOrgDO(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject(this.getInvoiceOrgName());
    }

    /**
     * Default organisation field; changing it also changes which field onPreparePropertys adds and
     * which field is loaded before the transaction.
     */
    protected String getInvoiceOrgName() {
        return "costcompany";
    }

    /**
     * Returns null when the bill type has no company field, so callers must handle a missing
     * applying company.
     */
    protected DynamicObject getApplyCompany(DynamicObject dataEntity) {
        if (dataEntity.getDataEntityType().getProperties().containsKey("company")) {
            return dataEntity.getDynamicObject("company");
        } else {
            return null;
        }
    }

    /**
     * Builds the base request: company pairs from the organisation's configuration, bill identity,
     * status, user, app id, invoice rows and remaining attachment numbers.
     */
    protected UpdateInvoiceStatusParam buildUpdateInvoiceStatusParam(DynamicObject dataEntity, Long invoiceOrgId, InvoiceStatusEnum status, boolean isVerify, DynamicObjectCollection invoiceEntrys) {
        UpdateInvoiceStatusParam param = new UpdateInvoiceStatusParam();
        // Tax number and firm name are read from this configuration without null checks, so an
        // enabled organisation is expected to have both.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        // 对应组织的企业税号
        String taxRegnum = config.getTaxRegnum();
        // 对应组织的企业名称
        String companyName = config.getFirmname();
        // 多个值以=分割
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        // Both values may hold several entries joined by =; they are paired by position.
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        // 取长度小的保证数据完整
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        // With "A=B=C" as tax numbers and "X=Y" as names only A with X and B with Y are sent,
        // because the shorter list sets the count.
        List<UpdateInvoiceStatusParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            companyInfos.add(new UpdateInvoiceStatusParam.CompanyInfo(taxNoList.get(i), companyNameList.get(i)));
        }
        param.setCompanyInfo(companyInfos);

        // The entity name is used as bill type, entity id and view page alike.
        String entityId = dataEntity.getDataEntityType().getName();
        param.setBillType(entityId);
        param.setBillNo(dataEntity.getString("billno"));
        param.setBillId(dataEntity.getPkValue().toString());
        param.setEntityId(entityId);
        param.setViewPage(entityId);
        param.setOrgId(invoiceOrgId.toString());
        // The cloud receives the status as the text of the enum's value.
        param.setStatus(String.valueOf(status.getValue()));
        // 优先取applier，取不到取操作人
        Long applierId = null;
        // Bill types without an applier field leave applierId null and fall back to the current
        // user.
        if (dataEntity.getDataEntityType().getProperties().containsKey("applier")) {
            applierId = ErCommonUtils.getPk(dataEntity.get("applier"));
        }
        logger.info("applierId: {}", applierId);
        // An applier id of 0 or below also falls back to the current user.
        if (applierId != null && applierId.compareTo(0L) > 0) {
            param.setBillUser(String.valueOf(applierId));
        } else {
            param.setBillUser(String.valueOf(RequestContext.get().getCurrUserId()));
        }

        param.setAppId(this.getAppId(entityId));
        // Without verification the flag is left unset, not set to another value.
        if (isVerify) {
            param.setVerifyFlag("1");
        }

        // An empty or null entry collection sends an empty invoice list rather than none.
        List<InvoiceData> invoiceDataList = new ArrayList<>();
        if (invoiceEntrys != null && !invoiceEntrys.isEmpty()) {
            invoiceDataList = new ArrayList<>(invoiceEntrys.size());
            // 判断发票分录是否有发票池标识
            DynamicProperty isPool = invoiceEntrys.getDynamicObjectType().getProperty("ispool");
            // When entries have no ispool property, all of them are handled as normal invoices and
            // the pool list stays null.
            List<DynamicObject> normalInvoiceDyObjs = null;
            List<DynamicObject> poolInvoiceDyObjs = null;
            if (isPool == null) {
                normalInvoiceDyObjs = invoiceEntrys;
            } else {
                // 按是否来自发票池拆分发票行
                normalInvoiceDyObjs = invoiceEntrys.stream().filter(inv -> !inv.getBoolean("ispool")).collect(Collectors.toList());
                // Each row goes to exactly one of the two lists, based on its ispool value.
                poolInvoiceDyObjs = invoiceEntrys.stream().filter(inv -> inv.getBoolean("ispool")).collect(Collectors.toList());
            }

            //////// 构建要回传的数据包 start ////////
            // --------------- 普通发票 -----------------
            List<InvoiceData> normalInvoiceDataList = this.buildDefaultInvoiceData(invoiceOrgId, normalInvoiceDyObjs);
            // Normal invoices come first in the request and pool invoices after them.
            invoiceDataList.addAll(normalInvoiceDataList);
            // --------------- 发票池 -------------------
            List<InvoiceData> poolInvoiceDataList = this.buildPoolInvoiceData(invoiceOrgId, poolInvoiceDyObjs);
            // Passing a null pool list returns an empty list, so nothing is added in that case.
            invoiceDataList.addAll(poolInvoiceDataList);
            //////// 构建要回传的数据包 end ////////
        }

        param.setInvoiceData(invoiceDataList);

        // 已删除的影像副本号
        String delAttachment = this.getOption().getVariableValue("cache_attachno_bydelete_invoice", "");
        // Holds attachment numbers removed in this operation, read from the option as JSON; with
        // no option value the set is empty.
        Set removeSet = new HashSet(0);
        if(StringUtils.isNotEmpty(delAttachment)){
            removeSet = SerializationUtils.fromJsonString(delAttachment, HashSet.class);
        }
        // 回传发票云 移除了删除的影像副本号
        Set<String> attachmentSerialNos = AttachmentCountUtils.getInvoiceAttachmentSerialNos(dataEntity, removeSet);
        // Numbers are joined with commas; with no remaining attachments an empty string is sent.
        param.setAttachmentFids(attachmentSerialNos.stream().collect(Collectors.joining(",")));

        return param;
    }

    /**
     * Builds the base request, then adds the bill's image as a PDF cover when a print template and
     * an image number are both found.
     */
    protected UpdateInvoiceStatusParam buildUpdateInvoiceStatusParamWithCovertData(DynamicObject dataEntity, Long invoiceOrgId, InvoiceStatusEnum status, boolean isVerify, DynamicObjectCollection invoiceEntrys) {
        UpdateInvoiceStatusParam param = this.buildUpdateInvoiceStatusParam(dataEntity, invoiceOrgId, status, isVerify, invoiceEntrys);
        UpdateInvoiceStatusParam.CoverData coverData = new UpdateInvoiceStatusParam.CoverData();
        String mainEntityId = dataEntity.getDataEntityType().getName();
        DynamicObject applyCompanyDO = null;
        // Stays 0 when the bill has no applying company or its id is null, and is used to find the
        // configured print template.
        Long orgId = 0L;
        if ((applyCompanyDO = this.getApplyCompany(dataEntity)) != null) {
            orgId = ObjectUtils.defaultIfNull(ErCommonUtils.getPk(applyCompanyDO), 0L);
        }

        // A blank template form number means no cover is sent, but the request still goes out.
        String configedPrintTemplateFormId = ImageServiceHelper.getConfigedPrintTplFormNumber(dataEntity, mainEntityId, orgId);
        logger.info("updateInvoiceStatus: mainEntityId=" + mainEntityId + ", orgId=" + orgId + ", configedPrintTemplateFormId=" + configedPrintTemplateFormId + ", pkId=" + dataEntity.getPkValue());
        if (StringUtils.isNotBlank(configedPrintTemplateFormId)) {
            // The primary key is cast to Long, so the bill key must be a Long.
            String imageNumber = ImageServiceHelper.getImageNumber(dataEntity.getDataEntityType().getName(), (Long)dataEntity.getPkValue());
            if (StringUtils.isNotBlank(imageNumber)) {
                // A random page id of the form fake- followed by 32 hex characters, since the PDF
                // is made outside any open page.
                String fakePageId = "fake-" + UUID.randomUUID().toString().replace("-", "");
                byte[] imagePdf = ImageServiceHelper.createSinglePdf(fakePageId, mainEntityId, configedPrintTemplateFormId, dataEntity.getPkValue());
                // A null or empty PDF leaves the cover off and only logs a warning.
                if (imagePdf != null && imagePdf.length > 0) {
                    String base64Str = ImageServiceHelper.convertBase64Str(imagePdf);
                    coverData.setBase64(base64Str);
                    coverData.setCoveType("pdf");
                    coverData.setCoveNo(imageNumber);
                    param.setCoverData(coverData);
                    // The request is serialised through CoverData.valueFilter before it is logged.
                    logger.info("request Param: " + JSON.toJSONString(param, UpdateInvoiceStatusParam.CoverData.valueFilter, new SerializerFeature[0]));
                } else {
                    logger.warn("未获取到pdf文件流");
                }
            } else {
                logger.info("影像编码为空，不传封面。");
            }
        } else {
            logger.info("未找到对应配置的打印模板");
        }

        return param;
    }

    /**
     * Maps the entity name to the app id sent to the cloud.
     */
    private String getAppId(String entityId) {
        String appId = "kdem";
        // Public reimbursement, daily reimbursement and expense record bills use exp; every other
        // type keeps kdem unless it is a trip bill.
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isExpenseRecordBill(entityId)) {
            appId = "exp";
        }
        // Checked last, so tra wins if an entity also matches the earlier checks.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            appId = "tra";
        }
        return appId;
    }

    /**
     * 构建默认的发票数据，非发票池的发票
     * @param invoiceOrgId 业务组织
     * @param normalInvoiceDyObjs 要回传的发票
     * @return 构建好的回传数据
     */
    private List<InvoiceData> buildDefaultInvoiceData(Long invoiceOrgId, Collection<DynamicObject> normalInvoiceDyObjs)
    {
        // A null or empty input returns a new empty list, never null.
        if (normalInvoiceDyObjs == null || normalInvoiceDyObjs.isEmpty()) {
            return new ArrayList<>();
        }
        // One InvoiceData is built per entry, in the entries' order.
        List<InvoiceData> invoiceDataList = new ArrayList<>(normalInvoiceDyObjs.size());
        for (DynamicObject invoiceObj : normalInvoiceDyObjs) {
            // 发票数据
            InvoiceData invoiceData = new InvoiceData();
            String serialNo = invoiceObj.getString("serialno");
            invoiceData.setSerialNo(serialNo);
            DataEntityPropertyCollection invoiceEntityProperty = invoiceObj.getDataEntityType().getProperties();
            // Each optional field is copied only when the entry type has the property, so bill
            // types with fewer invoice fields still work.
            if (invoiceEntityProperty.get("offset_invoice") != null) {
                invoiceData.setIsOffset(invoiceObj.getBoolean("offset_invoice"));
            }

            // 回传参数设置
            if (ErStdConfig.getPostBackTeype() == 2) {
                // For example offsetamount 80 and inoutamount 20 send 100; when either property is
                // missing no amount is set, with no fallback to the other branches.
                if (invoiceEntityProperty.get("offsetamount") != null && invoiceEntityProperty.get("inoutamount") != null) {
                    // 反馈的金额等于剩余额度 + 转出金额
                    invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("offsetamount").add(invoiceObj.getBigDecimal("inoutamount")));
                }
            } else if (ErStdConfig.getPostBackTeype() == 3) {
                // Sends the invoice's full tax-included amount rather than the remaining usable
                // amount.
                if (invoiceEntityProperty.get("taxamount_invoice") != null) {
                    invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("taxamount_invoice"));
                }
            } else if (invoiceEntityProperty.get("offsetamount") != null) {
                // Any other setting sends the remaining usable amount alone.
                invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("offsetamount"));
            }

            // The stored transfer-out code is mapped through ReasonForTransferOut before it is
            // sent.
            if (invoiceEntityProperty.get("reasonfortransferout") != null) {
                invoiceData.setInOutReson(ReasonForTransferOut.getReason(invoiceObj.getString("reasonfortransferout")));
            }
            if (invoiceEntityProperty.get("nodeductionreason") != null) {
                invoiceData.setNoDeductionReason(invoiceObj.getString("nodeductionreason"));
            }
            if (invoiceEntityProperty.get("inoutamount") != null) {
                invoiceData.setOutAount(invoiceObj.getBigDecimal("inoutamount"));
            }
            if (invoiceEntityProperty.get("invoicefrom") != null) {
                invoiceData.setInvoiceFrom(invoiceObj.getString("invoicefrom"));
            }
            if (invoiceEntityProperty.get("invoicetype") != null) {
                invoiceData.setInvoiceType(invoiceObj.getString("invoicetype"));
            }
            // 普通发票不允许重复使用
            invoiceData.setAllowRepeat(false);
            // Normal invoices carry the bill's organisation, unlike pool invoices, which carry
            // their pool record's own.
            invoiceData.setInvoiceOrgId(invoiceOrgId);

            invoiceDataList.add(invoiceData);

        }
        return invoiceDataList;
    }

    /**
     * 构建共享发票数据
     * @param invoiceOrgId 业务组织
     * @param poolInvoiceDyObjs 要回传的发票
     * @return 构建好的回传数据
     */
    private List<InvoiceData> buildPoolInvoiceData(Long invoiceOrgId, Collection<DynamicObject> poolInvoiceDyObjs)
    {
        // A null or empty input returns a new empty list, never null.
        if (poolInvoiceDyObjs == null || poolInvoiceDyObjs.isEmpty()) {
            return new ArrayList<>();
        }
        // 发票池数据列表
        List<InvoiceData> invoiceDataList = new ArrayList<>(poolInvoiceDyObjs.size());
        // 根据发票池数据构建
        List<Long> billingPoolIds = poolInvoiceDyObjs.stream().map(inv -> inv.getLong("billingpoolid")).collect(Collectors.toList());
        // Pool ids come from each entry's billingpoolid field.
        logger.info("billingPoolIds:" + billingPoolIds);
        // The pool records, not the bill's entries, supply the data sent for pool invoices.
        DynamicObject[] billingPoolCollection = BillingPoolConfigUtils.queryBillingPoolByIds(billingPoolIds);
        List<Long> existsPoolIds;
        // When no pool record is found, every entry is sent as a normal invoice.
        if (billingPoolCollection == null || billingPoolCollection.length == 0) {
            existsPoolIds = new ArrayList<>();
        } else {
            existsPoolIds = Arrays.stream(billingPoolCollection).map(pool -> (Long)pool.getPkValue()).collect(Collectors.toList());
        }
        logger.info("existsPoolIds:"+existsPoolIds);
        // Entries whose pool id has no matching record are found here.
        List<DynamicObject> notPoolInvoices = poolInvoiceDyObjs.stream().filter(invoice -> !existsPoolIds.contains(invoice.getLong("billingpoolid"))).collect(Collectors.toList());

        // These entries keep the normal rules: the bill's organisation and no repeat use allowed.
        if (notPoolInvoices != null && !notPoolInvoices.isEmpty()) {
            // 传了共享标志，但是没有传过池信息的，作为普通发票处理
            invoiceDataList.addAll(this.buildDefaultInvoiceData(invoiceOrgId, notPoolInvoices));
        }
        // Without pool records there is nothing more to add beyond the normal-invoice fallback.
        if (billingPoolCollection == null || billingPoolCollection.length == 0) {
            return invoiceDataList;
        }
        // One InvoiceData is built per returned pool record, not per bill entry.
        for (DynamicObject billingPool : billingPoolCollection) {
            // 发票数据
            InvoiceData invoiceData = new InvoiceData();
            // The cast requires pool keys to be Long, the same as existsPoolIds.
            Long poolId = (Long)billingPool.getPkValue();
            String serialNo = billingPool.getString("serialno");
            invoiceData.setSerialNo(serialNo);
            DataEntityPropertyCollection billingPoolProperties = billingPool.getDataEntityType().getProperties();
            if (billingPoolProperties.get("offset_invoice") != null) {
                invoiceData.setIsOffset(billingPool.getBoolean("offset_invoice"));
            }

            // 回传参数设置
            if (ErStdConfig.getPostBackTeype() == 2) {
                // Same amount rules as for normal invoices, read from the pool record; type 2 with
                // a missing property sets no amount.
                if (billingPoolProperties.get("offsetamount") != null && billingPoolProperties.get("inoutamount") != null) {
                    // 反馈的金额等于剩余额度 + 转出金额
                    invoiceData.setOffsetAmount(billingPool.getBigDecimal("offsetamount").add(billingPool.getBigDecimal("inoutamount")));
                }
            } else if (ErStdConfig.getPostBackTeype() == 3) {
                if (billingPoolProperties.get("taxamount_invoice") != null) {
                    invoiceData.setOffsetAmount(billingPool.getBigDecimal("taxamount_invoice"));
                }
            } else if (billingPoolProperties.get("offsetamount") != null) {
                invoiceData.setOffsetAmount(billingPool.getBigDecimal("offsetamount"));
            }

            if (billingPoolProperties.get("reasonfortransferout") != null) {
                invoiceData.setInOutReson(ReasonForTransferOut.getReason(billingPool.getString("reasonfortransferout")));
            }
            if (billingPoolProperties.get("nodeductionreason") != null) {
                invoiceData.setNoDeductionReason(billingPool.getString("nodeductionreason"));
            }
            if (billingPoolProperties.get("inoutamount") != null) {
                invoiceData.setOutAount(billingPool.getBigDecimal("inoutamount"));
            }
            if (billingPoolProperties.get("invoicefrom") != null) {
                invoiceData.setInvoiceFrom(billingPool.getString("invoicefrom"));
            }
            if (billingPoolProperties.get("invoicetype") != null) {
                // On the pool record the invoice type is a reference, so its number is sent; a
                // null reference leaves the type unset.
                DynamicObject invoicetype = billingPool.getDynamicObject("invoicetype");
                if (invoicetype != null) {
                    invoiceData.setInvoiceType(invoicetype.getString("number"));
                }
            }
            // The organisation comes from the pool record's costcompany, not from the bill.
            if (billingPoolProperties.get("costcompany") != null) {
                invoiceData.setInvoiceOrgId(ErCommonUtils.getPk(billingPool.get("costcompany")));
            }
            // 发票池发票允许在下面的范围内重复使用
            invoiceData.setAllowRepeat(true);

            // Lists the bills that use this pool invoice, each with its relbillid and entityid.
            DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
            // 范围是本池+使用的单据
            List<RepeatScope> scopes = new ArrayList<>(voucherEntity.size() + 1);
            // The first scope is the pool record itself, keyed by its id and entity name.
            RepeatScope poolScope = new RepeatScope();
            poolScope.setExpenseId(String.valueOf(poolId));
            poolScope.setEntityId(billingPool.getDataEntityType().getName());
            scopes.add(poolScope);
            // A pool with two related bills yields three scopes: the pool plus both bills.
            for (DynamicObject relation : voucherEntity) {
                long relBillId = relation.getLong("relbillid");
                String entityId = relation.getString("entityid");
                RepeatScope repeatScope = new RepeatScope();
                repeatScope.setExpenseId(String.valueOf(relBillId));
                repeatScope.setEntityId(entityId);

                scopes.add(repeatScope);
            }
            // The cloud accepts repeat use of this invoice only within these scopes.
            invoiceData.setRepeatBillsScope(scopes);

            invoiceDataList.add(invoiceData);
        }
        // Holds the normal-invoice fallback entries first, then one entry per pool record.
        return invoiceDataList;
    }
}

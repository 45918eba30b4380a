/*
 * Assigns image numbers from the platform image service to bills on submit, confirm-change-invoice
 * and submit-red-offset, and on save when ErStdConfig enables image creation on save. It deletes
 * the image again when a save or submit rolls back. Submit-type operations call getImageNo inside
 * the transaction. Save calls it after the transaction, on bills reloaded from the database, and
 * then saves them again. getImageNo builds one ImageInfo per bill that has a company, requests all
 * numbers in one batch, and writes each returned number into that bill's imageno.
 * rollbackOperation finds the number recorded in task_billimagemap for the bill id and deletes
 * that image.
 */
package kd.fi.er.opplugin.daily.web;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.service.ImageExtServiceI;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.util.HeadInvoiceStatusUtil;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 单据保存或提交时，调用影像服务生成影像编号
 */
public class CreateImageOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CreateImageOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These are the fields getImageNo and rollbackOperation read or write, plus the entry
        // fields. addAllFields below extends the list from the bill entity type and the operation
        // metadata.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("imageno");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("company");
        fieldKeys.add("billno");
        fieldKeys.add("is_all_einvoice");
        fieldKeys.add("noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("expenseentryentity");
        fieldKeys.add("tripentry");
        fieldKeys.add("entryentity");
        fieldKeys.add("invoiceentry");
        fieldKeys.add("invoicetype");
        fieldKeys.add("expenseitem");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("itemfrom");
        fieldKeys.add("invoicefrom");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("settlementtype");

        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 提交、确认换票、红冲提交时生成影像编号
        if ("submit".equals(e.getOperationKey())
                || "confirmchangeinvoice".equals(e.getOperationKey())
                || "submitredoffset".equals(e.getOperationKey())) {
            // This runs inside the operation transaction, so a KDBizException thrown by getImageNo
            // propagates out of the operation. Unlike the save path, no extra save follows here.
            DynamicObject[] dataEntities = e.getDataEntities();
            getImageNo(dataEntities);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if ("save".equals(e.getOperationKey())) {
            // When this switch is off, the first submit creates the image number instead, and
            // rollbackOperation's firstSubmit check depends on that.
            boolean saveInvokeImage = ErStdConfig.isSaveInvokeImage();
            if (!saveInvokeImage) {
                return;
            }
            // Reloads the saved bills by id with the full bill entity type, so getImageNo sees
            // every field it reads, not only the ones prepared for this operation.
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Long> ids = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                ids.add(dataEntity.getLong("id"));
            }
            dataEntities = BusinessDataServiceHelper.load(ids.toArray(),
                    (DynamicObjectType) this.billEntityType);

            // The transaction is already over at this point, so the imageno values set by
            // getImageNo are written with a separate save. getImageNo either returns true or
            // throws.
            if (getImageNo(dataEntities)) {
                SaveServiceHelper.save(dataEntities);
            }
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);

        logger.info("Bill Operation exception, ImageNo rollback.");

        // Cleanup is decided by the operation type in the metadata, not by the operation key, so
        // any operation typed save or submit is covered.
        String type = (String) operateMeta.get("type");
        Set<String> operationTypes = Sets.newHashSet("submit", "save");
        if (operationTypes.contains(type)) {
            for (DynamicObject dataEntity : e.getDataEntitys()) {
                // A bill not loaded from the database is new in this operation, so any image
                // created for it belongs to this failed attempt.
                boolean isAddNew = !dataEntity.getDataEntityState().getFromDatabase();
                Long fid = dataEntity.getLong("id");
                String billNo = dataEntity.getString("billno");

                logger.info(String.format("Bill Operation exception, ImageNo rollback billNo: %s, isAddNew: %s", billNo, isAddNew));

                // When save does not create images, the image was first created by submit, so it
                // is deleted even for an existing bill. Example: with the switch off, type is
                // submit and the bill is loaded from the database. isAddNew is false and
                // firstSubmit is true, so the image is removed.
                boolean firstSubmit = !ErStdConfig.isSaveInvokeImage() && type.equals("submit");

                if (isAddNew || firstSubmit) {
                    // The image number comes from the task_billimagemap row for the bill id, not
                    // from the bill's imageno field. If no row exists, nothing is deleted.
                    QFilter filter = new QFilter("billid", "=", String.valueOf(fid));
                    DynamicObject billImageMap = QueryServiceHelper.queryOne("task_billimagemap", "imagenumber", filter.toArray());
                    if (billImageMap != null) {
                        String imageNo = billImageMap.getString("imagenumber");
                        ImageServiceHelper.deleteImage(imageNo, RequestContext.get().getUserName(), null);
                    }
                }
            }
        }

    }

    /**
     * 调用影像服务 生成 影像编号
     *
     * @param dataEntities 需要生成影像编号的单据
     * @return 影像编号生成成功返回 true，失败时抛出异常
     */
    private boolean getImageNo(DynamicObject[] dataEntities) {
        // flag becomes true only after the batch call and the logging succeed. Every failure
        // throws instead, so callers never receive false.
        boolean flag = false;
        List<ImageInfo> imageInfoList = new ArrayList<>(dataEntities.length);
        // A bill without a company produces no ImageInfo, so it gets no image number and keeps its
        // current imageno.
        for (DynamicObject dataEntity : dataEntities) {
            // 根据配置查询影像需要的信息:公司、单据编号、申请人
            DynamicObject applyCompany = dataEntity.getDynamicObject("company");
            // 没有公司，不需要传给影像中心
            if (applyCompany == null) {
                continue;
            }
            // imageinfo creator 创建人
            DynamicObject creator = dataEntity.getDynamicObject("creator");

            ImageInfo imageInfo = new ImageInfo();

            // The bill id, bill number and creator identify the bill to the image service.
            // setExtField may then replace the creator with the applier.
            imageInfo.setBillId(dataEntity.getPkValue().toString());
            imageInfo.setBillNo(dataEntity.getString("billno"));
            imageInfo.setCreator(creator.getPkValue().toString());
            imageInfo.setBilltype(APIHelper.getEntityNameSSc(dataEntity.getDynamicObjectType().getName()));
            setExtField(dataEntity, imageInfo);
            // needuploadinvoice is optional on the bill type. When the property is absent it
            // counts as false, and electric auto commit stays unset.
            boolean needUploadInvoice = false;
            if (dataEntity.containsProperty("needuploadinvoice")) {
                needUploadInvoice = dataEntity.getBoolean("needuploadinvoice");
            }
            if (needUploadInvoice) {
                imageInfo.setElectricAutoCommit(1);
            }
            // The configured company field is used when the bill type has it and it holds a value;
            // otherwise the bill's company is used. Example: the configured field exists but is
            // empty, so com is null and the org id falls back to the company id.
            String companyField = ErStdConfig.get("imageInfo.company");
            boolean fieldExist = dataEntity.getDynamicObjectType().getProperty(companyField) != null;
            DynamicObject com = fieldExist ? dataEntity.getDynamicObject(companyField) : applyCompany;
            Long applyCompanyId = (Long) applyCompany.getPkValue();
            Long companyId = com != null ? (Long) com.getPkValue() : applyCompanyId;
            imageInfo.setOrgId(companyId.toString());

            String entityName = dataEntity.getDataEntityType().getName();
            // For these reimbursement types, HeadInvoiceStatusUtil sets needimagescan. The bill
            // types listed in isBillShouldCheckTemplate get it from the company's parameters
            // below. Other types send whatever needimagescan already holds.
            if (ErEntityTypeUtils.isTripReimburseBill(entityName)
                    || ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)
                    || ErEntityTypeUtils.isDailyReimburseBill(entityName)
                    || ErEntityTypeUtils.isPublicReimburseBill(entityName)) {

                HeadInvoiceStatusUtil.needScanSetting(dataEntity);
                imageInfo.setImageScan(dataEntity.getString("needimagescan"));
            } else if (isBillShouldCheckTemplate(entityName)) {
                // Both system parameters are read for the bill's own company, not for the org id
                // sent to the image service.
                boolean mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
                if (mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId)) {
                    // 关联发票云且开启无纸化，需要依据电票是否自动上报设置 needimagescan
                    dataEntity.set("needimagescan", needUploadInvoice ? '1' : '2');
                } else {
                    dataEntity.set("needimagescan", '1');
                }
                imageInfo.setImageScan(dataEntity.getString("needimagescan"));

                // 影像模板校验
                String type = (String) operateMeta.get("type");
                // The template check applies only to submit-type operations, and only when the
                // company maps to invoice cloud images and requires images for this bill. A
                // missing template throws and stops the whole batch before any image number is
                // created.
                boolean isSubmit = "submit".equalsIgnoreCase(type);
                boolean isNeedImage = SystemParamterUtil.isApplyBillNeedImage(applyCompanyId);// 单据是否需要影像
                if (mapInvoiceCloudImage && isNeedImage && isSubmit) {
                    // 校验提交时是否配置了影像模板,未配置提示
                    String mainEntityId = dataEntity.getDataEntityType().getName();
                    String configedPrintTplFormNumber = kd.fi.er.business.image.ImageServiceHelper.getConfigedPrintTplFormNumber(dataEntity, mainEntityId, applyCompanyId);
                    if (StringUtils.isEmpty(configedPrintTplFormNumber)) {
                        throw new KDBizException(ResManager.loadKDString("请联系管理员配置单据影像模板。", "CreateImageOp_1", "fi-er-opplugin", new Object[0]));
                    }
                }
            }

            logger.info("【发票云】费用通知共享影像状态，二开前置服务参数：" + SerializationUtils.toJsonString(imageInfo));

            // 二开前置服务
            ImageExtServiceI beforeCreateExpenseService = InvoiceServiceFactory.getSingletonService(ImageExtServiceI.class);
            // A registered extension service may change imageInfo before it is added to the batch.
            // The log line above shows the values as they were before that change.
            if (beforeCreateExpenseService != null) {
                beforeCreateExpenseService.beforeNotifyImage(new InvoiceServiceProxyDynamicObject(dataEntity), imageInfo);
            }

            imageInfoList.add(imageInfo);
        }

        try {
            // One batch call creates the numbers for every collected bill. Each returned ImageInfo
            // carries both the bill number and the image number.
            Map<String, ImageInfo> imageNums = ImageServiceHelper.createImageInfoBatch(imageInfoList);

            logger.info("推送发票影像数据前创建影像编号成功："
                    + imageNums.values().stream().map(i -> i.getImageNo()).collect(Collectors.toSet()));

            // Results are matched back to bills by bill number. If two results share a bill
            // number, toMap throws, and the catch below reports that as the generic creation
            // failure.
            Map<String, String> billNo2ImageNums = imageNums.entrySet()
                    .stream()
                    .collect(Collectors.toMap(entry -> entry.getValue().getBillNo(), entry -> entry.getValue().getImageNo()));

            for (DynamicObject dataEntity : dataEntities) {
                String imageNum = billNo2ImageNums.get(dataEntity.getString("billno"));
                // A bill missing from the results keeps its existing imageno.
                if (imageNum != null) {
                    dataEntity.set("imageno", imageNum);
                }
            }

            String desc = ResManager.loadKDString("【发票云】费用通知共享影像状态", "CreateImageOp_2", "fi-er-opplugin", new Object[]{});
            Map<String, String> logInfos = imageNums.entrySet()
                    .stream()
                    .collect(Collectors.toMap(entry -> entry.getValue().getBillNo(), entry -> SerializationUtils.toJsonString(entry.getValue())));
            // Writes one log record per bill number, holding the returned ImageInfo as JSON.
            InvoiceLogUtils.insertLogBatch(InvoiceLogUtils.InvoiceOpType.NOTIFY_SHARE, desc, logInfos);
            flag = true;
        } catch (Exception e) {
            // Any exception from the batch call, the mapping or the logging is logged with its
            // cause and replaced by one message about the image system configuration. The template
            // check above sits outside this try, so its own message reaches the user unchanged.
            logger.error("推送发票影像数据前创建影像编号失败,异常类型:", e);
            throw new KDBizException(ResManager.loadKDString("创建影像编号失败，请检查影像系统配置。", "CreateImageOp_0", "fi-er-opplugin", new Object[0]));
        }

        return flag;
    }

    /**
     * Replaces the creator sent to the image service with the applier from the field named by
     * imageInfo.applier. This happens only when that setting is non-empty, the bill type has the
     * field and the field holds a value; otherwise the bill's creator stays.
     */
    private void setExtField(DynamicObject dataEntity, ImageInfo imageInfo) {
        // 设置申请人信息
        String applierField = ErStdConfig.get("imageInfo.applier");

        if (StringUtils.isNotEmpty(applierField)) {
            boolean fieldExist = dataEntity.getDynamicObjectType().getProperty(applierField) != null;
            DynamicObject applier = fieldExist ? dataEntity.getDynamicObject(applierField) : null;
            if (null != applier) {
                imageInfo.setCreator(applier.getPkValue().toString());
            }
        }
    }

    /**
     * Lists the non-reimbursement bill types whose needimagescan is derived from company
     * parameters and which are checked for a configured image template on submit.
     */
    private boolean isBillShouldCheckTemplate(String entityName) {
        return ErEntityTypeUtils.isDailyLoanBill(entityName)
                || ErEntityTypeUtils.isDailyApplyBill(entityName)
                || ErEntityTypeUtils.isPrePayBill(entityName)
                || ErEntityTypeUtils.isApplyProjectBill(entityName)
                || ErEntityTypeUtils.isCostEstimateBill(entityName)
                || ErEntityTypeUtils.isWithholdingBill(entityName)
                || ErEntityTypeUtils.isContractBill(entityName)
                || ErEntityTypeUtils.isTripReqBill(entityName)
                || ErEntityTypeUtils.isDailyVehicleBill(entityName)
                || ErEntityTypeUtils.isApplyPayBill(entityName)
                || ErEntityTypeUtils.isShareBill(entityName)
                || ErEntityTypeUtils.isRepaymentBill(entityName);
    }
}

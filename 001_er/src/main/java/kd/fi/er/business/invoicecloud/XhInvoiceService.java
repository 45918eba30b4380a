/*
 * Connects expense bills to the Xh invoice cloud. It opens the cloud's import, invoice-list, edit
 * and attachment pages on PC or mobile, and passes status updates, validations, voucher saves and
 * deletes, detail queries and invoice edits to XhInvoiceServiceHelper. Entry points that take a
 * form plugin hand its view to the matching base method, so the PC and mobile paths share one way
 * of building parameters. Voucher calls log the request first and turn any exception into a "500"
 * response. Query calls log failures, show an error notification and return an empty list. Callers
 * share one lazily created instance through getInvoiceService.
 */
package kd.fi.er.business.invoicecloud;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.EditInvoiceTask;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.model.XHInvoiceData;
import kd.fi.er.business.invoicecloud.model.XHShowDelAttachmentParam;
import kd.fi.er.business.invoicecloud.model.XHShowInvoiceParam;
import kd.fi.er.business.invoicecloud.model.XHUpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class has no instance fields, so one instance can serve every caller. The private
 * constructor makes getInvoiceService the only way to obtain it.
 */
public class XhInvoiceService implements InvoiceService {

    private static Log logger = LogFactory.getLog(XhInvoiceService.class);

    /**
     * The field is volatile so that a thread reading it outside the lock in getInvoiceService sees
     * a fully constructed object, not a partly published reference.
     */
    private static volatile XhInvoiceService xhInvoiceService;

    private XhInvoiceService() {
    }

    /**
     * Uses double-checked locking. The first null test skips the lock once the instance exists.
     * The second test, inside the lock, stops two threads that both saw null from each creating an
     * instance.
     */
    public static XhInvoiceService getInvoiceService() {
        if (xhInvoiceService == null) {
            synchronized (XhInvoiceService.class) {
                if (xhInvoiceService == null) {
                    xhInvoiceService = new XhInvoiceService();
                }
            }
        }
        return xhInvoiceService;
    }

    @Override
    public void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        // Uses the plugin's view as the bill view. The shared base method then does all the work.
        baseShowDeleteAttachmentInPc(callBack, importRequestParam, formPlugin.getView());
    }

    @Override
    public void baseShowDeleteAttachmentInPc(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView billview) {
        DynamicObject dataEntity = billview.getModel().getDataEntity();
        // The bill id is the text form of the primary key, so the emptiness check below only
        // catches a key whose string form is empty.
        String billId = dataEntity.getPkValue().toString();
        String entityId = dataEntity.getDataEntityType().getName();

        if (StringUtils.isEmpty(billId)) {
            billview.showErrorNotification(ResManager.loadKDString("单据ID不存在。", "ExpenseEntryHyperlinkEdit_2", "fi-er-formplugin"));
            return;
        }

        // The PC page opens modal and in view status, under the same parent form as the bill. It
        // receives billId and entityId so it can find this bill's attachments.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rim_fpzs_attach_delete");
        parameter.setParentFormId(billview.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billId", billId);
        parameter.setCustomParam("entityId", entityId);

        // 已临时删除的发票流水号，排除仍在附件分录【invoiceattachinfo】中的流水号后传给删除附件页面
        String serialno = billview.getPageCache().get("cache_serialno_bydelete_invoice");
        // Example: the cache holds serial numbers S1 and S2, and an entry row still carries S2;
        // delSerialNos then becomes {S1}. When the cache entry is blank, delSerialNos is not set
        // at all.
        if (StringUtils.isNotBlank(serialno)) {
            Set<String> tempDeleteInvoice = (Set<String>) SerializationUtils.fromJsonString(serialno, Set.class);

            // Only entities that define the invoiceattachinfo entry are filtered. For other bill
            // types the whole cached set is passed on.
            if (dataEntity.getDataEntityType().getProperties().containsKey("invoiceattachinfo")) {
                DynamicObjectCollection attachEntries = dataEntity.getDynamicObjectCollection("invoiceattachinfo");
                Set<String> serialNosFromEntry = attachEntries.stream().map(e -> e.getString("attachserialno")).collect(Collectors.toSet());
                tempDeleteInvoice.removeAll(serialNosFromEntry);
            }
            logger.info("打开删除附件页面已临时删除的附件对应的发票流水号：" + tempDeleteInvoice);
            parameter.setCustomParam("delSerialNos", tempDeleteInvoice);
        }

        // The callback is set before showForm so the caller is notified when the page closes.
        parameter.setCloseCallBack(callBack);
        billview.showForm(parameter);
    }

    @Override
    public void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        baseShowDeleteAttachmentInMob(callBack, importRequestParam, formPlugin.getView());
    }

    @Override
    public void baseShowDeleteAttachmentInMob(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = view.getModel().getDataEntity();

        String billId = dataEntity.getPkValue().toString();
        String entityId = dataEntity.getDataEntityType().getName();

        if (StringUtils.isEmpty(billId)) {
            view.showErrorNotification(ResManager.loadKDString("单据ID不存在。", "ExpenseEntryHyperlinkEdit_2", "fi-er-formplugin"));
            return;
        }

        // Chooses the mobile page from the bill status. "A" or "D", in any case, opens the delete
        // page. Any other value, including null, opens the view-only page, because
        // StringUtils.equalsIgnoreCase returns false for null.
        String billStatus = (String) model.getValue("billstatus");

        String formId = "";
        if (StringUtils.equalsIgnoreCase(billStatus, "A") || StringUtils.equalsIgnoreCase(billStatus, "D")) {
            formId = "rim_h5_attach_delete";
        } else {
            formId = "rim_h5_attach_view";
        }

        // Unlike the PC path, no temporarily deleted serial numbers are sent here. The values are
        // packed into an XHShowDelAttachmentParam, and XhInvoiceServiceHelper opens the floating
        // form.
        XHShowDelAttachmentParam showDelAttachmentParam = new XHShowDelAttachmentParam();
        showDelAttachmentParam.setFormView(view);
        showDelAttachmentParam.setFormId(formId);
        showDelAttachmentParam.setParentFormId(view.getFormShowParameter().getParentFormId());
        showDelAttachmentParam.setStatus(OperationStatus.VIEW);
        showDelAttachmentParam.setShowType(ShowType.Floating);
        Map customParam = new HashMap();
        customParam.put("billId", billId);
        customParam.put("entityId", entityId);
        showDelAttachmentParam.setCustomParam(customParam);
        showDelAttachmentParam.setCallBack(callBack);
        showDelAttachmentParam.setCaption(ResManager.loadKDString("查看发票云附件", "InvoiceService_3", "fi-er-business"));
        XhInvoiceServiceHelper.showDeleteAttachmentInMob(showDelAttachmentParam);
    }

    @Override
    public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        // The PC import opens rim_fpzs_main as a modal. Because this form id is not
        // rim_mobile_index, showImportInvoice checks the PC test hook first.
        showImportInvoice(formPlugin, model, callBack, importRequestParam, "rim_fpzs_main", ShowType.Modal);
    }

    private void showImportInvoice(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, String formId, ShowType showType) {

        // The form id decides which test hook runs. When the hook returns true, the request counts
        // as handled and no import page is built or shown here.
        if (formId.equals("rim_mobile_index")) {
            if (showImportInvoicePageInMobTest(formPlugin, model, callBack, importRequestParam))
                return;

        } else {
            if (showImportInvoicePageInPCTest(formPlugin, model, callBack, importRequestParam))
                return;
        }
        logger.info("【发票云】星瀚发票云导入发票，importRequestParam: {}", JSON.toJSONString(importRequestParam));
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);

        String entityId = importRequestParam.getEntityName();
        // An entity name in the request takes priority. When it is blank, the id of the plugin
        // view's entity is used, and this value fills billType's fallback, entityId and viewPage.
        if (StringUtils.isBlank(entityId)) {
            entityId = formPlugin.getView().getEntityId();
        }

        // 1. 参数：billType，优先取扩展服务返回的单据类型，否则使用实体标识
        String billType = "";
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.getBillTypeCode", "extendHandle", new Object[]{model}, new Class[]{IDataModel.class});
        // An extension result of null or "-1" means no override. Any other result is cast to
        // String and used as the bill type.
        if (!(invokeExtService == null || "-1".equals(invokeExtService))) {
            billType = (String) invokeExtService;
        }
        // The bill type falls back to the entity id when the extension gave nothing, an empty
        // string or "-1". Example: with no extension registered, billType equals entityId.
        if ("".equals(billType) || "-1".equals(billType)) {
            billType = entityId;
        }
        customParam.put("billType", billType);
        // 2. 参数：billNo
        customParam.put("billNo", model.getValue("billno"));
        // 3. 参数：billId
        customParam.put("billId", model.getDataEntity().getPkValue().toString());
        // 4. 参数：entityId
        customParam.put("entityId", entityId);
        // 5. 参数：viewPage
        customParam.put("viewPage", entityId);
        // 6. 参数：orgId（费用承担公司）
        customParam.put("orgId", importRequestParam.getInvoiceCompanyId());
        // The resource value is the fixed string "4", the same value the edit page receives.
        customParam.put("resource", "4");
        // 7. 参数：companyInfo（由发票云配置中的税号与企业名称组成）
        Long invoiceCompanyId = importRequestParam.getInvoiceCompanyId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceCompanyId);
        // Without an invoice cloud config for the cost-bearing company, the user sees a tip and no
        // form opens. The parameters gathered so far are discarded.
        if (config == null) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "InvoiceService_0", "fi-er-business"));
            return;
        }

        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // Tax numbers and company names are stored as "="-joined lists and paired by position, up
        // to the shorter list. Example: "T1=T2" with "A=B=C" yields {taxNo T1, name A} and {taxNo
        // T2, name B}, and C is dropped.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<Map<String, String>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            Map<String, String> companyInfo = Maps.newHashMapWithExpectedSize(2);
            companyInfo.put("taxNo", taxNoList.get(i));
            companyInfo.put("name", companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        customParam.put("companyInfo", companyInfos);

        FormShowParameter param = new FormShowParameter();
        logger.info("【发票云】星瀚发票云导入发票，customParam: {}", JSON.toJSONString(customParam));
        // The whole custom map is set at once. The caller's show type decides whether the page
        // opens modal (PC) or floating (mobile).
        param.setCustomParams(customParam);
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        param.setCloseCallBack(callBack);
        formPlugin.getView().showForm(param);
    }

    @Override
    public void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        baseShowInvoiceListInPc(formPlugin.getView(), model, serialNos, config, otherParam);
    }

    @Override
    public void baseShowInvoiceListInPc(IFormView view, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        // With no config, nothing is shown and only an info log is written. Callers get no error
        // back.
        if (config == null) {
            logger.info("【发票云】组织未配置发票云");
            return;
        }
        // 参数 MAP：customParams
        Map<String, Object> customParams = InvoiceServiceHelper.buildXhShowInvoiceParameter(model, model.getDataEntity(), serialNos, config, otherParam);
        XHShowInvoiceParam showInvoiceParam = new XHShowInvoiceParam();

        showInvoiceParam.setFormId("rim_view_invoice");
        showInvoiceParam.setFormView(view);
        showInvoiceParam.setShowType(ShowType.NewWindow);
        showInvoiceParam.setCustomParams(customParams);
        XhInvoiceServiceHelper.showInvoiceList(showInvoiceParam);
    }

    @Override
    public void baseShowInvoiceListInMob(IFormView view, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        if (config == null) {
            logger.info("【发票云】组织未配置发票云");
            return;
        }
        // 参数 MAP：customParams
        Map<String, Object> customParams = InvoiceServiceHelper.buildXhShowInvoiceParameter(model, model.getDataEntity(), serialNos, config, otherParam);
        XHShowInvoiceParam showInvoiceParam = new XHShowInvoiceParam();

        showInvoiceParam.setFormId("rim_invoice_list_mobile");
        showInvoiceParam.setFormView(view);
        showInvoiceParam.setShowType(ShowType.Floating);
        showInvoiceParam.setCustomParams(customParams);
        XhInvoiceServiceHelper.showInvoiceList(showInvoiceParam);
    }

    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, UpdateInvoiceStatusParam param) throws Exception {
        String status = param.getStatus();
        // A request for the save status returns at once with errcode "0000" and never calls the
        // invoice cloud.
        if (StringUtils.equals(status, String.valueOf(InvoiceStatusEnum.save.getValue()))) {
            UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
            result.setErrcode("0000");
            return result;
        }

        // The trip-reimbursement check is done once, outside the loop, and then applied to each
        // invoice.
        boolean isTripReimburseBill = ErEntityTypeUtils.isTripReimburseBill(param.getEntityId());
        XHUpdateInvoiceStatusParam xhUpdateInvoiceStatusParam = new XHUpdateInvoiceStatusParam();
        xhUpdateInvoiceStatusParam.setAppId(param.getAppId());
        xhUpdateInvoiceStatusParam.setBillId(param.getBillId());
        xhUpdateInvoiceStatusParam.setBillNo(param.getBillNo());
        xhUpdateInvoiceStatusParam.setBillType(param.getBillType());
        xhUpdateInvoiceStatusParam.setBillUser(param.getBillUser());
        xhUpdateInvoiceStatusParam.setCompanyInfo(param.getCompanyInfo());
        xhUpdateInvoiceStatusParam.setCoverData(param.getCoverData());
        // The entity id is mapped through APIHelper.getEntityNameSSc rather than copied unchanged
        // like the other bill fields.
        xhUpdateInvoiceStatusParam.setEntityId(APIHelper.getEntityNameSSc(param.getEntityId()));
        List<XHInvoiceData> xhInvoiceDatas = Lists.newArrayListWithExpectedSize(param.getInvoiceData().size());
        // The flag stays true for every bill type except checking pay bills. For those it comes
        // from the trip sync setting Paper_invoice_matching, which defaults to true.
        boolean paramValue = Boolean.TRUE;
        if (ErEntityTypeUtils.isCheckingpayBill(param.getEntityId())) {
            paramValue = TripSyncConfigUtil.getBoolean("Paper_invoice_matching", Boolean.TRUE);
        }
        List<String> invoiceType = Arrays.asList("9", "10");
        for (InvoiceData invoiceData : param.getInvoiceData()) {
            XHInvoiceData xhInvoiceData = new XHInvoiceData();
            // Null inputs get defaults: an empty serial number and remark, zero amounts, and
            // deduction flag "1" only when isOffset is TRUE, otherwise "0".
            xhInvoiceData.setSerialNo(ObjectUtils.defaultIfNull(invoiceData.getSerialNo(), ""));
            xhInvoiceData.setDeductionFlag(ObjectUtils.defaultIfNull(invoiceData.getIsOffset(), Boolean.FALSE).booleanValue() ? "1" : "0");
            xhInvoiceData.setOutputAmount(ObjectUtils.defaultIfNull(invoiceData.getOutAount(), BigDecimal.ZERO));
            xhInvoiceData.setDeductionTaxAmount(ObjectUtils.defaultIfNull(invoiceData.getOffsetAmount(), BigDecimal.ZERO));
            xhInvoiceData.setRemark(ObjectUtils.defaultIfNull(invoiceData.getInOutReson(), ""));
            // 发票归属组织
            xhInvoiceData.setInvoiceOrgId(invoiceData.getInvoiceOrgId());
            xhInvoiceData.setNotDeductibleType(invoiceData.getNoDeductionReason());
            // 来源出差业务且单据为差旅报销单时，发票来源设为“1”
            if (isTripReimburseBill && InvoiceFrom.TripBusiness.getValue().equals(invoiceData.getInvoiceFrom())) {
                xhInvoiceData.setInvoiceResource("1");
            }
            // Either condition alone sets invoice resource "1". An invoice that meets neither
            // leaves the resource unset. Types "9" and "10" are only affected when the setting
            // read above is false.
            if (!paramValue && invoiceType.contains(invoiceData.getInvoiceType())) {
                xhInvoiceData.setInvoiceResource("1");
            }

            // 标注允许重复单据信息
            xhInvoiceData.setAllowRepeat(invoiceData.isAllowRepeat());
            xhInvoiceData.setRepeatBillsScope(invoiceData.getRepeatBillsScope());

            xhInvoiceDatas.add(xhInvoiceData);
        }
        xhUpdateInvoiceStatusParam.setInvoiceData(xhInvoiceDatas);
        xhUpdateInvoiceStatusParam.setOrgId(param.getOrgId());
        xhUpdateInvoiceStatusParam.setResource(param.getResource());
        xhUpdateInvoiceStatusParam.setStatus(param.getStatus());
        xhUpdateInvoiceStatusParam.setVerifyFlag(param.getVerifyFlag());
        xhUpdateInvoiceStatusParam.setViewPage(param.getViewPage());

        String attachmentFids = param.getAttachmentFids();
        List<AttachData> attachDataList = new ArrayList<>();
        if (StringUtils.isNotEmpty(attachmentFids)) {
            // Splits on commas and drops blank pieces. Example: "a,,b, " becomes attachment
            // numbers a and b. A null or empty string leaves the list empty, and the empty list is
            // still sent.
            List<String> attachmentNos = Arrays.stream(attachmentFids.split(",")).filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.toList());
            for (String attachNo : attachmentNos) {
                AttachData attachData = new AttachData();
                attachData.setAttachNo(attachNo);
                attachDataList.add(attachData);
            }
        }

        xhUpdateInvoiceStatusParam.setAttachData(attachDataList);
        // The attachment relation flag is always "1", so the attachment list above goes with every
        // status update.
        xhUpdateInvoiceStatusParam.setUpdateAttachRelation("1");
        // 是否允许发票多次报销
        xhUpdateInvoiceStatusParam.setIsAllowRepeat(BillingPoolUtils.isMultReim(dataEntity));
        // Extension parameters are merged into the map the target object already holds, so entries
        // already in that map survive unless a key matches.
        xhUpdateInvoiceStatusParam.getExtParamMap().putAll(param.getExtParamMap());

        // The helper's response is returned as is. Exceptions from the helper propagate to the
        // caller, as the throws clause allows.
        return XhInvoiceServiceHelper.updateInvoiceStatus(xhUpdateInvoiceStatusParam);
    }

    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException {
        // The bill is identified only by its entity name and primary key. The key is cast to Long,
        // so a bill whose key is not a Long fails with a ClassCastException.
        return XhInvoiceServiceHelper.deleteInvoice(dataEntity.getDataEntityType().getName(), (Long) dataEntity.getPkValue(), null);
    }

    @Override
    @Deprecated
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam request, DynamicObject dataEntity, Long invoiceOrgId, Map<String, Object> option) throws InvoiceCloudException {
        // The deprecated overload passes its data entity, org id and option to the three-argument
        // version.
        return deleteRelationBetweenInvoiceAndBill(dataEntity, invoiceOrgId, option);
    }

    @Override
    public ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) throws InvoiceCloudException {
        return XhInvoiceServiceHelper.validateInvoice(request, option);
    }

    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request, Map<String, Object> option) {
        SaveVoucherRequestParam.VoucherInfo voucherInfo = request.getVoucherInfo();
        // The log key is the voucher number followed by its id in full-width parentheses, for
        // example "V001（123）".
        String voucherNo = voucherInfo.getVouchNo() + "（" + voucherInfo.getVouchId() + "）";
        try {
            //发票云出入参日志记录
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                    ResManager.loadKDString("通知发票云保存凭证", "ImportInvoice_5", "fi-er-formplugin"),
                    JSON.toJSONString(request));
            return XhInvoiceServiceHelper.saveVoucherToInvoiceCloud(request, option);
        } catch (Exception e) {
            // Only the stack frames are logged, as the list's bracketed text form. The exception
            // message itself is not written to this log.
            List<StackTraceElement> exceptionTraceList = Arrays.asList(e.getStackTrace())
                    .stream()
                    .collect(Collectors.toList());

            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                    ResManager.loadKDString("发票云：保存凭证异常。", "ImportInvoice_6", "fi-er-formplugin"),
                    exceptionTraceList.toString());

            // Failures never propagate. The caller receives a response with code "500" and the
            // localized error text, so it must check the code.
            return new SaveVoucherResp("500",
                    ResManager.loadKDString("发票云：保存凭证异常。", "ImportInvoice_6", "fi-er-formplugin"));
        }

    }

    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request, Map<String, Object> option) {
        // Builds the same "number（id）" log key as the save path, here from the request's voucher
        // number and id.
        String voucherNo = request.getVoucherNo() + "（" + request.getVouchId() + "）";
        try {
            //发票云出入参日志记录
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                    ResManager.loadKDString("通知发票云删除凭证", "ImportInvoice_7", "fi-er-formplugin"),
                    JSON.toJSONString(request));
            // Any exception in the helper is caught below, logged as stack frames under the same
            // voucher key, and turned into a "500" response.
            return XhInvoiceServiceHelper.deleteVoucherInInvoiceCloud(request, option);
        } catch (Exception e) {
            List<StackTraceElement> exceptionTraceList = Arrays.asList(e.getStackTrace())
                    .stream()
                    .collect(Collectors.toList());

            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                    ResManager.loadKDString("发票云：删除凭证异常。", "ImportInvoice_8", "fi-er-formplugin"),
                    exceptionTraceList.toString());

            return new DeleteVoucherResp("500",
                    ResManager.loadKDString("发票云：删除凭证异常。", "ImportInvoice_8", "fi-er-formplugin"));
        }
    }

    @Override
    public void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, String serialNo, CloseCallBack callBack, Map<String, Object> option) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        // The serial number being edited is saved in this view's page cache under oldSerialNo
        // before the edit page opens.
        formPlugin.getView().getPageCache().put("oldSerialNo", serialNo);
        customParams.put("serialNo", serialNo);
        // The edit page receives only the serial number and the fixed resource "4". The model and
        // option arguments do not reach it.
        customParams.put("resource", "4");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_edit");
        logger.info("【发票云】打开编辑发票的界面，参数为：{}", JSON.toJSONString(customParams));
        param.setCloseCallBack(callBack);
        formPlugin.getView().showForm(param);
    }

    @Override
    public void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        // The mobile import opens rim_mobile_index floating. That form id also makes
        // showImportInvoice check the mobile test hook.
        showImportInvoice(formPlugin, model, callBack, importRequestParam, "rim_mobile_index", ShowType.Floating);
    }

    @Override
    public void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        baseShowInvoiceListInMob(formPlugin.getView(), model, serialNos, config, otherParam);
    }

    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(AbstractFormPlugin abstractImportInvoicePlugin, Collection<String> serialNos, DynamicObject costCompany) {
        // Starts as an immutable empty list. It is returned unchanged when no query parameter
        // could be built or the query throws, so callers must not add to the result.
        List<InvoiceVO> invoiceVOs = Collections.emptyList();
        QueryInvoiceDetailParam param = InvoiceUtils.buildQueryInvoiceDetailParam(abstractImportInvoicePlugin, costCompany, serialNos);
        try {
            if (param != null) {
                // The query runs only when InvoiceUtils built a parameter from the plugin, cost
                // company and serial numbers.
                invoiceVOs = XhInvoiceServiceHelper.queryInvoiceDetail(param, null);
            }
        } catch (Exception e) {
            // Errors are logged with an empty message and the full exception. The user then sees a
            // generic data-structure error instead of an exception.
            writeErrorLog("", e);
            abstractImportInvoicePlugin.getView().showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
        }
        return invoiceVOs;
    }

    @Override
    public List<AttachVo> queryAttachments(AbstractFormPlugin abstractImportInvoicePlugin) {
        // The query is identified only by the current bill's entity name and primary key as text.
        // No serial numbers are passed.
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        DynamicObject dataEntity = abstractImportInvoicePlugin.getView().getModel().getDataEntity();
        String entityName = dataEntity.getDataEntityType().getName();
        param.setEntityId(entityName);
        param.setBillId(String.valueOf(dataEntity.getPkValue()));

        // The list stays empty when the cloud returns no attachment list or the call fails. A null
        // return value also throws inside the try and ends in the catch.
        List<AttachVo> attachVos = new ArrayList<>(1);
        try {
            InvoiceDetailRetrunVO returnVo = XhInvoiceServiceHelper.queryInvoiceAndFile(param, null);
            if (returnVo.getAttachment() != null) {
                // Each returned attachment is converted with toAttachVo_1, keeping the cloud's
                // order.
                attachVos = returnVo.getAttachment().stream().map(e -> e.toAttachVo_1()).collect(Collectors.toList());
            }
        } catch (Exception e) {
            writeErrorLog("", e);
            abstractImportInvoicePlugin.getView().showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin"));
        }
        return attachVos;
    }

    /**
     * 发票识别查验
     *
     * @param reqParam 识别查验参数
     * @return 查验结果
     */
    @Override
    public ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam){
        return XhInvoiceServiceHelper.recognitionCheckInvoice(reqParam);
    }

    /**
     * 异步编辑发票，每条参数提交一个任务
     *
     * @param reqParams 发票信息参数
     * @return 发票编辑结果
     */
    @Override
    public EditInvoiceResp editInvoice(List<EditInvoiceReqParam> reqParams) {
        // Each task runs under the ER_INVOICE_TASK type with the caller's RequestContext. The
        // method returns right away with a new, empty EditInvoiceResp, so that response carries no
        // task results. An empty list submits nothing.
        for (EditInvoiceReqParam reqParam : reqParams) {
            EditInvoiceTask editInvoiceTask = new EditInvoiceTask(reqParam);
            ThreadService.execute(editInvoiceTask, TaskType.ER_INVOICE_TASK, RequestContext.get());
        }
        return new EditInvoiceResp();
    }

    /**
     * Logs at error level with the exception attached, so the stack trace is kept even when the
     * message is empty.
     */
    private static void writeErrorLog(String msg, Exception e) {
        logger.error(msg, e);
    }
}

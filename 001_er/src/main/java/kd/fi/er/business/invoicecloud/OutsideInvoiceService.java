/*
 * Connects expense bills to an external invoice cloud: it opens the cloud's pages on PC and
 * mobile, pushes invoice status and voucher changes, removes bill–invoice links, and queries or
 * validates invoices. PC pages open as the "er_invoicecloudpage_pc" form. Its custom parameters
 * carry an actionType and a JSON-serialized request, and ShowPageUtils shows the form. On mobile,
 * a request is built from the org's InvoiceCloudCfgBO (tax number, invoice org id) and passed to
 * the InvoiceServiceForMob singleton from InvoiceServiceFactory. The IframeParam that comes back
 * is either posted to the "htmlap" control or opened in the floating "er_invoicecloudpage_m" form.
 * Server-side calls go through APIHelper or CommonInvoiceService; the only state shared between
 * calls is the lazily created singleton instance.
 */
package kd.fi.er.business.invoicecloud;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ImportInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 外部发票云服务。
 */
public class OutsideInvoiceService implements InvoiceService {

    /**
     * One static logger shared by all calls; writeErrorLog at the end of the class routes
     * error-level entries through it.
     */
    private static Log logger = LogFactory.getLog(OutsideInvoiceService.class);

    /**
     * Holds the single instance. It is volatile so the double-checked locking in getInvoiceService
     * never hands another thread a reference to a half-built object.
     */
    private static volatile OutsideInvoiceService outsideInvoiceService = null;

    /**
     * Private so that instances come only from getInvoiceService.
     */
    private OutsideInvoiceService() {

    }

    /**
     * Lazily creates the singleton with double-checked locking. The first null check skips the
     * lock once the instance exists. The second check, made inside the class lock, stops two
     * threads that both saw null from each building an instance.
     */
    public static OutsideInvoiceService getInvoiceService() {
        if (outsideInvoiceService == null) {
            synchronized (OutsideInvoiceService.class) {
                if (outsideInvoiceService == null) {
                    outsideInvoiceService = new OutsideInvoiceService();
                }
            }
        }
        return outsideInvoiceService;
    }

    /**
     * Delegates to APIHelper, passing the current form's data entity. The attachment list
     * therefore reflects the bill as it is loaded in the view, including unsaved edits.
     */
    @Override
    public List<AttachVo> queryAttachments(AbstractFormPlugin formPlugin) {
        //查询发票云发票
        return APIHelper.queryInvoiceAttach(formPlugin.getView().getModel().getDataEntity());
    }

    /**
     * Only fills in a default callback when the caller passes none. The default targets this
     * plugin by name with the key "er_invoicecloudpage_pc", so the plugin's close handler can
     * recognise that page closing.
     */
    @Override
    public void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        // ObjectUtils.defaultIfNull builds the default CloseCallBack eagerly, even when the caller
        // supplied one; only the chosen one is used.
        callBack = ObjectUtils.defaultIfNull(callBack, new CloseCallBack(formPlugin.getPluginName(), "er_invoicecloudpage_pc"));
        baseShowDeleteAttachmentInPc(callBack, importRequestParam, formPlugin.getView());
    }

    /**
     * Opens the PC invoice cloud page in "deleteattach" mode. The whole import request travels as
     * a JSON string in the custom parameters, and the page is expected to read it back under the
     * same key.
     */
    @Override
    public void baseShowDeleteAttachmentInPc(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView billview) {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "deleteattach");
        customParam.put("importInvoiceIframeUrlReqParam", JSON.toJSONString(importRequestParam));
        // The FormModel arguments give the form id, an empty caption, show type "14" and a boolean
        // flag; the same values are used by the other PC page openers in this class.
        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        // Width and height come from the shared import-page size setting, so this dialog matches
        // the import page.
        ErStdConfig.PageSize importInvoicePageSize = ErStdConfig.getImportInvoicePageSize();
        formModel.setWidth(importInvoicePageSize.getWidth());
        formModel.setHeight(importInvoicePageSize.getHeight());
        formModel.setShowTitle(false);
        logger.info("【发票云】其他外部发票云服务 自定义传递参数:" + customParam);
        ShowPageUtils.showPage(formModel, billview, callBack);
    }


    @Override
    public void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        baseShowDeleteAttachmentInMob(callBack, importRequestParam, formPlugin.getView());
    }

    /**
     * Mobile delete-attachment flow. It needs an invoice cloud configuration for the request's
     * invoice company, and it ends silently, with only an info log, when there is none.
     */
    @Override
    public void baseShowDeleteAttachmentInMob(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView billview) {
        IDataModel model = billview.getModel();
        // Bill status is read before the config check and decides which mobile page opens.
        String billStatus = (String) model.getValue("billstatus");
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(importRequestParam.getInvoiceCompanyId());
        if (config == null) {
            logger.info(importRequestParam.getInvoiceCompanyId() + "组织未启用发票云。");
            return;
        }
        billview.getModel().getDataEntity(true);
        // Only when the status is "A" or "D" (case-insensitive) does the delete-attachment iframe
        // open. For any other status, including null, the user gets the read-only list of all
        // invoices and attachments with an empty serial-number filter, and the method stops there.
        if (!StringUtils.equalsIgnoreCase(billStatus, "A") && !StringUtils.equalsIgnoreCase(billStatus, "D")) {
            showAllInvoiceAndAttachmentListInMobH5(config, Collections.emptySet(), billview, model);
            return;
        }
        H5ImportInvoiceIframReqParam request = new H5ImportInvoiceIframReqParam();
        // Here the bill id is passed on unchanged, unlike the import flow, which prefixes it with
        // the entity name.
        String bxdKey = importRequestParam.getBillId();
        request.setBillId(bxdKey);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setCompanyId(config.getInvoiceOrgId());
        logger.info(String.format("【发票云】外部 移动端打开发票云界面,importRequestParam:%1$s;构造参数request:%2$s", JSON.toJSONString(importRequestParam), request));

        // Starts as an empty IframeParam; it is replaced by the mobile service's result or left
        // behind when the method returns early.
        IframeParam iframParam = new IframeParam();
        try {
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
            // The mobile service may be absent. In that case the method only logs and returns, so
            // the user sees no page and no error.
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
                return;
            }
            iframParam = invoiceServiceForMob.getShowDeleteAttachIframeParam(request, billview);
        } catch (Exception e1) {
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business", new Object[0]), e1);
            billview.showErrorNotification(e1.getMessage());
            return;
        }
        // The page is opened client-side: an "openInvoiceCloudPage" message carrying the URL and
        // the JSON content is posted to the "htmlap" control. This needs a control with that key
        // on the current form.
        IClientViewProxy proxy = billview.getService(IClientViewProxy.class);
        IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframParam.getUrl(), Er.objToJson(iframParam.getContent()));
        proxy.invokeControlMethod("htmlap", "postMessage", new Object[]{msg});
    }

    /**
     * Opens the PC invoice selection page in "selectInvoice" mode.
     */
    @Override
    public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        // When the test hook reports that it has already handled the request, the normal cloud
        // page is not opened.
        if (showImportInvoicePageInPCTest(formPlugin, model, callBack, importRequestParam)) {
            return;
        }
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "selectInvoice");
        customParam.put("importInvoiceIframeUrlReqParam", JSON.toJSONString(importRequestParam));
        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        ErStdConfig.PageSize importInvoicePageSize = ErStdConfig.getImportInvoicePageSize();
        formModel.setWidth(importInvoicePageSize.getWidth());
        formModel.setHeight(importInvoicePageSize.getHeight());
        formModel.setShowTitle(false);
        // Unlike the delete page, the default callback here is bound to the plugin instance, with
        // the form id as its action key, i.e. "er_invoicecloudpage_pc".
        callBack = ObjectUtils.defaultIfNull(callBack, new CloseCallBack(formPlugin, formModel.getFormId()));
        logger.info("【发票云】其他外部发票云服务 自定义传递参数:" + customParam);
        ShowPageUtils.showPage(formModel, formPlugin, callBack);
    }

    @Override
    public void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        baseShowInvoiceListInPc(formPlugin.getView(), model, serialNos, config, otherParam);
    }

    /**
     * Builds the show parameter from the bill's data entity, the serial numbers, the config and
     * the extra parameters. Only KDBizException is caught: it is logged, shown as an error
     * notification, and no form opens. Other exceptions propagate to the caller.
     */
    @Override
    public void baseShowInvoiceListInPc(IFormView view, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        FormShowParameter formShowParameter = null;
        try {
            formShowParameter = InvoiceServiceHelper.buildOutShowInvoiceParameter(model.getDataEntity(), serialNos, config, otherParam);
        } catch (KDBizException e) {
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business", new Object[0]), e);
            view.showErrorNotification(e.getMessage());
            return;
        }
        view.showForm(formShowParameter);
    }

    /**
     * 更新发票云发票的状态信息
     *
     * @param dataEntity
     * @param param
     * @return
     */
    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, UpdateInvoiceStatusParam param) throws Exception {

        // The bill key the invoice cloud has cached for this bill is used as the request's bill
        // id, while the visible bill number goes into billNumber.
        String billnoForCache = APIHelper.getBillNoCachedInCloud(dataEntity);
        // param.getOrgId() must be a numeric string. The config is not null-checked, so an org
        // without invoice cloud configuration fails at the first config access below.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(param.getOrgId()));
        // Serial numbers are collected in the order of the invoice data, and null serials are kept
        // as null here. They become "" only in the per-invoice data further down.
        List<String> serialNos = param.getInvoiceData().stream().map(inv -> inv.getSerialNo()).collect(Collectors.toList());

        // Whether the entity is a trip reimbursement bill decides the trip-invoice marking inside
        // the loop.
        boolean isTripReimburseBill = ErEntityTypeUtils.isTripReimburseBill(param.getEntityId());

        UpdateInvoiceStatusReqParam request = new UpdateInvoiceStatusReqParam();
        request.setBillId(billnoForCache);
        request.setBillNumber(param.getBillNo());
        // The status string is parsed as an int and mapped through InvoiceStatusEnum.of. A
        // non-numeric status throws NumberFormatException before any request is sent.
        request.setInvoiceStatus(InvoiceStatusEnum.of(Integer.parseInt(param.getStatus())));
        request.setSerialNos(serialNos);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setTicketParam(config.genTicketParam());
        request.setReimbursingId(param.getBillId());
        request.setOrgId(Long.valueOf(param.getOrgId()));
        // The bill must have a creator. Its id, localized name, email and phone are all copied
        // into the request.
        DynamicObject creator = dataEntity.getDynamicObject("creator");
        request.setCreatorId(creator.getPkValue().toString());
        request.setCreatorName(creator.getLocaleString("name").toString());
        request.setCreatorEmail(creator.getString("email"));
        request.setCreatorPhone(creator.getString("phone"));
        request.setAppId(param.getAppId());
        // 纸电勾稽参数，仅对账单读取配置
        boolean paramValue = true;
        if (ErEntityTypeUtils.isCheckingpayBill(param.getEntityId())) {
            paramValue = TripSyncConfigUtil.getBoolean("Paper_invoice_matching", Boolean.TRUE);
        }
        // 发票类型
        List<String> invoiceType = Arrays.asList("9", "10");

        // Pre-sized to the number of incoming invoices, because exactly one AWSInvoiceData is
        // added per InvoiceData.
        List<AWSInvoiceData> invoiceDatas = Lists.newArrayListWithExpectedSize(param.getInvoiceData().size());

        // Copies each invoice into the request format, replacing nulls with neutral defaults:
        // empty strings for the serial number and reason, FALSE for deductibility, and ZERO for
        // both amounts.
        for (InvoiceData invoiceBo : param.getInvoiceData()) {
            AWSInvoiceData invoiceData = new AWSInvoiceData();
            invoiceData.setSerialNo(ObjectUtils.defaultIfNull(invoiceBo.getSerialNo(), ""));
            invoiceData.setCanBeDeduction(ObjectUtils.defaultIfNull(invoiceBo.getIsOffset(), Boolean.FALSE));
            invoiceData.setEntryAmount(ObjectUtils.defaultIfNull(invoiceBo.getOffsetAmount(), BigDecimal.ZERO));
            invoiceData.setOutputReason(ObjectUtils.defaultIfNull(invoiceBo.getInOutReson(), ""));
            invoiceData.setOutputAmount(ObjectUtils.defaultIfNull(invoiceBo.getOutAount(), BigDecimal.ZERO));

            // Marks an invoice with resource "1" when the bill is a trip reimbursement bill and
            // the invoice came from the trip business source.
            if (isTripReimburseBill && InvoiceFrom.TripBusiness.getValue().equals(invoiceBo.getInvoiceFrom())) {
                // 标记为差旅发票
                invoiceData.setInvoiceResource("1");
            }
            // 纸电勾稽参数关闭且为上述发票类型时 同样标记
            if (!paramValue && invoiceType.contains(invoiceBo.getInvoiceType())) {
                // Both rules set the same value, so an invoice that meets both is still just "1".
                // An invoice that meets neither keeps the AWSInvoiceData default.
                invoiceData.setInvoiceResource("1");
            }
            invoiceDatas.add(invoiceData);
        }
        request.setInvoiceData(invoiceDatas);

        // Cover data is optional. The base64 content, number and file type are sent only when the
        // caller supplied a cover.
        UpdateInvoiceStatusParam.CoverData coverData = param.getCoverData();
        if (coverData != null) {
            request.setCoverBase64(coverData.getBase64());
            request.setCoverNumber(coverData.getCoveNo());
            request.setCoverFileType(coverData.getCoveType());
        }
        // 维护操作信息
        request.setBillOperationInfo(param.getBillOperation());
        // 维护附件的fid
        request.setAttachmentFids(param.getAttachmentFids());
        // The assembled request goes through APIHelper, and its response is returned unchanged.
        // Exceptions from the call or from the steps above reach the caller, as the throws clause
        // allows.
        return APIHelper.updateInvoiceStatus(request);
    }


    /**
     * 删除单据与发票的关联
     *
     * @param dataEntity
     * @param invoiceOrgId  组织信息
     * @param option        扩展信息
     * @return
     * @throws InvoiceCloudException
     */
    @Deprecated
    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Long invoiceOrgId, Map<String,Object> option) throws InvoiceCloudException {
        // Kept for older callers. It forwards with a fresh, empty DeleteInvoiceReqParam to the
        // overload that takes an explicit request.
        return deleteRelationBetweenInvoiceAndBill(new DeleteInvoiceReqParam(), dataEntity, invoiceOrgId, option);
    }

    /**
     * Removes the invoice links for the bill using the cached bill key, not the visible bill
     * number; both are logged so mismatches can be traced.
     */
    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam request, DynamicObject dataEntity, Long invoiceOrgId, Map<String,Object> option) throws InvoiceCloudException {
        String billno_forCache = APIHelper.getBillNoCachedInCloud(dataEntity);
        String billno = dataEntity.getString("billno");
        logger.info(String.format("【发票云】删除单据关联发票，billno_forCache:%1$s, billno:%2$s", billno_forCache, billno));
        // ErCommonUtils.getPk converts the invoice org id into the key type APIHelper.del expects.
        return APIHelper.del(request, ErCommonUtils.getPk(invoiceOrgId), billno_forCache);
    }

    @Override
    public ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) throws InvoiceCloudException {
        // In development mode no cloud call is made. A fixed sample response is parsed, and the
        // result carries only the pass flag, the description and the sample serial number.
        if (ErStdConfig.isDev()) {
            // 开发环境返回示例查验结果
            String validateResultDemo = "{\"errcode\":\"1000\" ,\"description\": \"操作成功\",\"data\":{\"serialNo\":\"发票流水号\",\"invoiceCode\":\"发票代码\",\"invoiceNo\":\"发票号码\",\"invoiceDate\":\"发票日期\",\"invoiceAmount\":\"不含税金额\",\"checkCode\":\"校验码\",\"totalTaxAmount\":\"税额\",\"totalAmount\":\"价税合计\",\"buyerName\":\"购方名称\",\"buyerTaxNo\":\"购方税号\",\"salerName\":\"销方名称\",\"salerTaxNo\":\"销方名称\"}}";
            ValidateInvoiceRespParam validateResult = JSON.parseObject(validateResultDemo, ValidateInvoiceRespParam.class);
            ValidateInvocieRespParam result = new ValidateInvocieRespParam();
            // pass is true only when errcode equals "0000".
            result.setPass(validateResult.getErrcode().equals("0000"));
            result.setMsg(validateResult.getDescription());

            InvoiceVO invoiceVO = new InvoiceVO();
            invoiceVO.setSerialNo(validateResult.getData().getSerialNo());

            result.setInvoiceVO(invoiceVO);
            return result;
        }

        // Outside development mode, validation is by serial number through CommonInvoiceService.
        // When that service is absent, an empty response object with default values is returned
        // instead of an error.
        CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        if (commonInvoiceService != null) {
            return commonInvoiceService.validateInvocieBySerialNo(request);
        }
        return new ValidateInvocieRespParam();
    }

    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request, Map<String, Object> option) {
        // The voucher info must be present; its number and id form the key for the interaction
        // log.
        SaveVoucherRequestParam.VoucherInfo voucherInfo = request.getVoucherInfo();
        // The log key has the form "number（id）" with full-width parentheses, e.g. voucher "V01"
        // with id "77" gives "V01（77）".
        String voucherNo = voucherInfo.getVouchNo() + "（" + voucherInfo.getVouchId() + "）";

        try {
            CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
            if (commonInvoiceService != null) {
                // 写入交互日志
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("通知发票云保存凭证", "ImportInvoice_5", "fi-er-formplugin", new Object[0]), JSON.toJSONString(request));
                return commonInvoiceService.saveVoucher(request);
            }
        } catch (Exception e) {
            // 获取异常堆栈的stackTrace
            StackTraceElement[] ste = e.getStackTrace();
            // The stack frames are copied into a list only so that its toString produces the
            // bracketed, comma-separated text kept in the log.
            List<StackTraceElement> exceptionTraceList = Arrays.asList(ste).stream().collect(Collectors.toList());
            // 写入日志
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("发票云：保存凭证异常。", "ImportInvoice_6", "fi-er-formplugin", new Object[0]), exceptionTraceList.toString());
            return new SaveVoucherResp("500", ResManager.loadKDString("发票云：保存凭证异常。", "ImportInvoice_6", "fi-er-formplugin", new Object[0]));
        }
        // Reached only when no CommonInvoiceService is available. It also answers "500", with a
        // "no service loaded" message, so callers must check the code instead of relying on an
        // exception.
        return new SaveVoucherResp("500", ResManager.loadKDString("发票云：未加载到可用服务。", "ImportInvoice_13", "fi-er-formplugin", new Object[0]));
    }

    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request, Map<String, Object> option) {
        // Uses the same "number（id）" log key format as saving, here taken straight from the delete
        // request.
        String voucherNo = request.getVoucherNo() + "（" + request.getVouchId() + "）";
        try {
            CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
            // Same pattern as saving: log the JSON request, call the service, and turn any
            // exception or a missing service into a "500" DeleteVoucherResp.
            if (commonInvoiceService != null) {
                // 写入交互日志
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("通知发票云删除凭证", "ImportInvoice_7", "fi-er-formplugin", new Object[0]), JSON.toJSONString(request));
                return commonInvoiceService.deleteVoucher(request);
            }
        } catch (Exception e) {
            // 获取异常堆栈的stackTrace
            StackTraceElement[] ste = e.getStackTrace();
            List<StackTraceElement> exceptionTraceList = Arrays.asList(ste).stream().collect(Collectors.toList());
            // 写入日志
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("发票云：删除凭证异常。", "ImportInvoice_8", "fi-er-formplugin", new Object[0]), exceptionTraceList.toString());
            return new DeleteVoucherResp("500", ResManager.loadKDString("发票云：删除凭证异常。", "ImportInvoice_8", "fi-er-formplugin", new Object[0]));
        }
        return new DeleteVoucherResp("500", ResManager.loadKDString("发票云：未加载到可用服务。", "ImportInvoice_13", "fi-er-formplugin", new Object[0]));
    }


    /**
     * Opens the PC edit page for a single invoice. The org comes from the bill, and nothing opens
     * when that org has no invoice cloud configuration.
     */
    @Override
    public void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, String serialNo, CloseCallBack callBack, Map<String, Object> option) {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "editInvoice");
        customParam.put("onPC", true);
        // Can be null when the bill has no cost-bearing company; in that case getInvoiceOrgId has
        // already shown the user an error.
        Long invoiceOrgId = getInvoiceOrgId(formPlugin, model);
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            logger.info("【发票云】该公司无发票云配置, 无法编辑发票..");
            return;
        }
        String taxRegNum = config.getTaxRegnum();
        logger.info(String.format("【发票云】调用发票云api修改发票信息:%1$s,企业税号为:%2$s", serialNo, taxRegNum));
        // The edit request carries the serial number, tax number, ticket parameters and org. It is
        // passed to the page as JSON, next to the plain org id and serial number.
        EditInvoiceIframeReqParam editRequestParam = new EditInvoiceIframeReqParam();
        editRequestParam.setSerialNo(serialNo);
        editRequestParam.setTaxRegNum(taxRegNum);
        editRequestParam.setTicketParam(config.genTicketParam());
        editRequestParam.setOrgId(invoiceOrgId);

        customParam.put("invoiceOrgId", invoiceOrgId);
        customParam.put("serialNo", serialNo);
        customParam.put("editInvoiceIframeReqParam", JSON.toJSONString(editRequestParam));
        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        // Fixed size of 800 by 530, instead of the configurable import page size used by the other
        // PC pages.
        formModel.setWidth(800);
        formModel.setHeight(530);
        formModel.setShowTitle(false);
        // The callback is used as given, with no default, unlike the import and delete pages.
        ShowPageUtils.showPage(formModel, formPlugin, callBack);
    }

    /**
     * 获取组织ID
     *
     * @param formPlugin
     * @param model
     * @return
     */
    private Long getInvoiceOrgId(AbstractFormPlugin formPlugin, IDataModel model) {
        // Finds the company whose invoice cloud setup applies to the bill.
        DynamicObject costCompanyDO = null;
        // When the bill has an "invoiceorgname" property, that field's value is read as the name
        // of another field, and the company is taken from that field. Bills without the property
        // use "costcompany" directly.
        IDataEntityProperty invoiceOrgProp = model.getProperty("invoiceorgname");
        if (invoiceOrgProp != null) {
            costCompanyDO = (DynamicObject) model.getValue((String) model.getValue("invoiceorgname"));
        } else {
            costCompanyDO = (DynamicObject) model.getValue("costcompany");
        }

        // A missing company shows the "fill in the cost-bearing company first" error and yields
        // null. Callers must treat null as "stop".
        if (costCompanyDO == null) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("费用承担公司为空，请先填写费用承担公司。", "InvoiceService_1", "fi-er-business", new Object[0]));
            return null;
        }
        // The result is the company's primary key as a Long.
        return ErCommonUtils.getPk(costCompanyDO);
    }

    @Override
    public void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        // The configuration check runs before the test hook, so the hook is never reached for an
        // org without invoice cloud.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(importRequestParam.getInvoiceCompanyId());
        if (config == null) {
            logger.info(importRequestParam.getInvoiceCompanyId() + "组织未启用发票云。");
            return;
        }
        if (showImportInvoicePageInMobTest(formPlugin, model, callBack, importRequestParam)) {
            return;
        }
        H5ImportInvoiceIframReqParam request = new H5ImportInvoiceIframReqParam();
        // The mobile import key joins the entity name and bill id with an underscore. For example,
        // entity "X" with bill id "42" gives "X_42", which differs from the bare id used by the
        // delete-attachment flow.
        String bxdKey = importRequestParam.getEntityName() + "_" + importRequestParam.getBillId();
        request.setBillId(bxdKey);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setCompanyId(config.getInvoiceOrgId());
        logger.info(String.format("【发票云】外部 移动端打开发票云界面,importRequestParam:%1$s,参数request%2$s", JSON.toJSONString(importRequestParam), request));

        IframeParam iframParam = new IframeParam();
        try {
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
                return;
            }
            // A failure to build the iframe parameters is logged and shown as a notification, and
            // nothing is posted.
            iframParam = invoiceServiceForMob.getImportInvoiceIframParam(request, formPlugin.getView());
        } catch (Exception e1) {
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business", new Object[0]), e1);
            formPlugin.getView().showErrorNotification(e1.getMessage());
            return;
        }
        // The client proxy is taken from the view that owns the "htmlap" control, and the message
        // is posted to that control under the same key.
        IFormView view = formPlugin.getControl("htmlap").getView();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframParam.getUrl(), Er.objToJson(iframParam.getContent()));
        proxy.invokeControlMethod("htmlap", "postMessage", new Object[]{msg});
    }


    @Override
    public void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        baseShowInvoiceListInMob(formPlugin.getView(), model, serialNos, config, otherParam);
    }

    /**
     * Chooses how the mobile client shows invoices: an H5 page listing everything, an H5 page for
     * specific invoices, or the mini-program view.
     */
    @Override
    public void baseShowInvoiceListInMob(IFormView billview, IDataModel model, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        // A null serial collection is treated as empty, so the filtering below always has a
        // collection to work on.
        if (serialNos == null) {
            serialNos = Sets.newHashSet();
        }
        // With no configuration the method only logs and returns; the user sees nothing.
        if (config == null) {
            logger.info("【发票云】组织未配置发票云");
            return;
        }
        // Blank and duplicate serial numbers are dropped. For example, ["S1", "", "S1", "S2"]
        // becomes {S1, S2}.
        Set<String> serialNosWithoutEmpty = serialNos.stream().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toSet());
        DynamicObject bill = model.getDataEntity(true);
        if (ErStdConfig.isShowInvoiceInH5()) {
            String entityName = bill.getDataEntityType().getName();
            boolean showAllInvoice = false;
            // Bills without an invoice entry keep showAllInvoice false.
            if (model.getDataEntityType().getProperty("invoiceentry") != null) {
                DynamicObjectCollection invoiceentry = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
                Set<String> allSerial = invoiceentry.stream().map(v -> v.getString("serialno")).filter(v -> StringUtils.isNotBlank(v)).collect(Collectors.toSet());
                // Only the counts are compared, not the values. With entries S1 and S2 on the
                // bill, a request for {S1, S2} gives true and a request for {S1} gives false.
                showAllInvoice = allSerial.size() == serialNosWithoutEmpty.size();
            }
            boolean isSaveDatabase;
            try {
                // Checks whether the bill already exists in the database. Any failure of the check
                // counts as "not saved", which steers the flow towards the specific-invoice page.
                isSaveDatabase = QueryServiceHelper.exists(entityName, model.getDataEntity().getPkValue());
            } catch (Exception e) {
                isSaveDatabase = false;
            }
            //无发票分录的单据只查看附件
            boolean onlyAttach = model.getDataEntityType().getProperty("invoiceentry") == null;
            logger.info("【发票云】外部发票云移动端查看发票 serialNos:" + serialNos + ", showAllInvoice:" + showAllInvoice + ", isSaveDatabase:" + isSaveDatabase + ", onlyAttach:" + onlyAttach);
            // && binds tighter than ||, so onlyAttach on its own selects the full list. Otherwise
            // all four conditions are needed: every invoice requested, not a trip record or
            // expense record bill, and the bill saved.
            if (showAllInvoice && !ErEntityTypeUtils.isTripRecordBill(entityName) && !ErEntityTypeUtils.isExpenseRecordBill(entityName) && isSaveDatabase || onlyAttach) {
                //查看所有发票和附件
                showAllInvoiceAndAttachmentListInMobH5(config, serialNosWithoutEmpty, billview, model);
            } else {
                //查看指定发票
                showAllInvoiceListInMobH5(config, serialNosWithoutEmpty, billview, bill);
            }
        } else {
            //小程序查看发票
            showAllInvoiceListInMiniProgram(config, serialNosWithoutEmpty, billview, bill);
        }
    }

    /**
     * Builds the all-invoices-and-attachments request and opens the URL in a floating mobile form;
     * the content part of IframeParam is not used here.
     */
    private void showAllInvoiceAndAttachmentListInMobH5(InvoiceCloudCfgBO config, Set<String> serialNos, IFormView view, IDataModel model) {
        H5ShowAllInvoiceIframParam request = new H5ShowAllInvoiceIframParam();
        DynamicObject dataEntity = model.getDataEntity(true);
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        // "empty" is sent as the bill number when the entity has no "billno" property.
        String billNo = "empty";
        if (dataEntity.getDataEntityType().getProperties().get("billno") != null) {
            billNo = dataEntity.getString("billno");
        }
        request.setBillNumber(billNo);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setSerialNos(Lists.newArrayList(serialNos));
        request.setOrgId(config.getInvoiceOrgId());

        // Left null until the mobile service answers. Each early return happens before it would be
        // used.
        IframeParam iframParam = null;
        try {
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云发票列表界面，未找到构造iframParam的服务。");
                return;
            }

            iframParam = invoiceServiceForMob.getH5ShowAllInvoiceIframParam(request, view);
        } catch (Exception e) {
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business", new Object[0]), e);
            view.showErrorNotification(e.getMessage());
            return;
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("er_invoicecloudpage_m");
        // Floating display, with the URL passed under the "url" custom parameter that the mobile
        // page reads.
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("url", iframParam.getUrl());
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    /**
     * Same as the all-invoices page, but it asks the mobile service for an iframe limited to the
     * given serial numbers.
     */
    private void showAllInvoiceListInMobH5(InvoiceCloudCfgBO config, Set<String> serialNos, IFormView view, DynamicObject dataEntity) {
        H5ShowInvoiceIframReqParam request = new H5ShowInvoiceIframReqParam();
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        String billNo = "empty";
        if (dataEntity.getDataEntityType().getProperties().get("billno") != null) {
            billNo = dataEntity.getString("billno");
        }
        request.setBillNumber(billNo);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setSerialNos(Lists.newArrayList(serialNos));
        request.setOrgId(config.getInvoiceOrgId());

        IframeParam iframParam;
        try {
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
                return;
            }
            iframParam = invoiceServiceForMob.getH5ShowInvoiceIframParam(request, view);
        } catch (Exception e) {
            // This path shows the notification before writing the log, the reverse of the other
            // catch blocks; the result is the same either way.
            view.showErrorNotification(e.getMessage());
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business", new Object[0]), e);
            return;
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("er_invoicecloudpage_m");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("url", iframParam.getUrl());
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    /**
     * The mini-program variant posts an iframe message to the "htmlap" control instead of opening
     * a mobile form, like the delete and import flows.
     */
    private void showAllInvoiceListInMiniProgram(InvoiceCloudCfgBO config, Set<String> serialNos, IFormView view, DynamicObject bill) {
        WeChatMiniProgramShowInvoiceIframeReqParam request = new WeChatMiniProgramShowInvoiceIframeReqParam();
        request.setSerialNos(Lists.newArrayList(serialNos));
        request.setTaxRegNum(config.getTaxRegnum());
        request.setOrgId(config.getInvoiceOrgId());
        request.setBillId(APIHelper.getBillNoCachedInCloud(bill));
        // The fallback bill number here is "no", not the "empty" used by the two H5 methods.
        request.setBillNumber(bill.getDataEntityType().getProperties().get("billno") != null ? bill.getString("billno") : "no");

        IframeParam iframParam;
        try {
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
                return;
            }
            iframParam = invoiceServiceForMob.getWeChatMiniProgramShowInvoiceIframeParam(request, view);
        } catch (Exception e) {
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business", new Object[0]), e);
            view.showErrorNotification(e.getMessage());
            return;
        }
        // The message is posted through the given view's client proxy, so that view must contain
        // an "htmlap" control.
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframParam.getUrl(), Er.objToJson(iframParam.getContent()));
        proxy.invokeControlMethod("htmlap", "postMessage", new Object[]{msg});
    }

    /**
     * Looks up invoice details for several serial numbers in one call, scoped to the cost-bearing
     * company.
     */
    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(AbstractFormPlugin formPlugin, Collection<String> serialNos, DynamicObject costCompany) {

        // Starts as an immutable empty list, which is what the caller gets when the cloud reports
        // an InvoiceCloudException.
        List<InvoiceVO> invoiceVOs = Collections.emptyList();
        // Serials are joined with commas, e.g. ["S1", "S2"] becomes "S1,S2". An empty collection
        // produces an empty string.
        String serialNoString = String.join(",", serialNos);
        QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(costCompany, serialNoString);
        try {
            invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
        } catch (InvoiceCloudException e) {
            //查询发票信息时异常
            formPlugin.getView().showErrorNotification(e.getMessage());
            writeErrorLog("", e);
        } catch (Exception e) {
            writeErrorLog("", e);
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        return invoiceVOs;
    }

    @Override
    public ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam) {
        return null;
    }

    @Override
    public EditInvoiceResp editInvoice(List<EditInvoiceReqParam> reqParams) {
        return null;
    }

    /**
     * Writes the message and the full stack trace at error level. Callers pass either the
     * localized "invoice cloud" label or an empty string.
     */
    private static void writeErrorLog(String msg, Exception e) {
        logger.error(msg, e);
    }
}

/*
 * Defines the expense module's contract with the invoice cloud: opening import, list, edit and
 * delete-attachment pages on PC and mobile, linking and unlinking invoices and bills, validating
 * invoices, saving and deleting vouchers, querying invoices and attachments, and editing invoices.
 * getInstanceService chooses XhInvoiceService or OutsideInvoiceService by whether Xh invoice cloud
 * is enabled, then can wrap that choice in a configured extension proxy that receives it. Two
 * default methods open developer simulator pages instead of the real import page. They return true
 * only when dev mode and the matching simulator switch are both on and a page was shown.
 */
package kd.fi.er.business.invoicecloud;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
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
import kd.fi.er.business.invoicecloud.service.InvoiceServiceExtProxy;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票资源服务接口
 *
 */
public interface InvoiceService {
    /**
     * Interface fields are implicitly public static final, so this single logger is shared by all
     * implementations; here it records extension-loading failures before they are rethrown.
     */
    Log logger = LogFactory.getLog(InvoiceService.class);

    /**
     * 获取发票服务实例，配置了二开实现类时使用二开代理包装
     */
    @SdkDeprecated
    static InvoiceService getInstanceService() {
        // Read on every call, so a configuration change applies to the next instance; an empty
        // name skips wrapping and returns the base service.
        String extInvoiceServiceClass = ErStdConfig.getExtInvoiceServiceClass();
        try {
            // The base service is picked first so that it can be handed to the extension's
            // constructor, letting the proxy delegate to it.
            InvoiceService invoiceService = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()
                    ? XhInvoiceService.getInvoiceService() : OutsideInvoiceService.getInvoiceService();
            // A class that loads but is not assignable to InvoiceServiceExtProxy is ignored and
            // the base service is returned with no error.
            if (StringUtils.isNotEmpty(extInvoiceServiceClass)) {
                Class extClass = Class.forName(extInvoiceServiceClass);
                if (InvoiceServiceExtProxy.class.isAssignableFrom(extClass)) {
                    // getConstructor needs a public constructor taking exactly InvoiceService; if
                    // there is none it throws NoSuchMethodException, which lands in the generic
                    // catch below.
                    Constructor constructor = extClass.getConstructor(InvoiceService.class);
                    if (constructor != null) {
                        InvoiceService extInvoiceService = (InvoiceService) constructor.newInstance(invoiceService);
                        if (extInvoiceService != null) {
                            invoiceService = extInvoiceService;
                        }
                    }
                }
            }
            return invoiceService;
        } catch (ClassNotFoundException e) {
            String errorMsg = String.format(ResManager.loadKDString("未加载到发票云接口服务二开实现类%s，请检查。","InvoiceService_5", "fi-er-business", new Object[0]), extInvoiceServiceClass);
            logger.error(e);
            throw new KDBizException(errorMsg);
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("加载发票云接口服务二开实现类异常%s，请检查。","InvoiceService_6", "fi-er-business", new Object[0]), extInvoiceServiceClass);
            logger.error(e);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * PC端导入发票，执行导入页面打开接口
     */
    void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack closeCallBack, ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * PC端导入发票，执行导入页面打开测试接口
     * 仅研发配置下生效，方便开发调试导入
     */
    default boolean showImportInvoicePageInPCTest(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack closeCallBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        // Both the dev flag and the PC simulator switch must be on; otherwise nothing is shown and
        // false is returned.
        if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
            Map<String, Object> customParam = new HashMap<>();
            // The test form is opened with an empty custom parameter map and its title hidden.
            FormModel formModel = new FormModel("er_invoicecloudtest_pc", "", "14", true, customParam);
            formModel.setShowTitle(false);
            // A callback supplied by the caller is kept; when it is null, a callback keyed by the
            // test form's id is created so the plugin still receives the close event.
            closeCallBack = ObjectUtils.defaultIfNull(closeCallBack, new CloseCallBack(formPlugin, formModel.getFormId()));
            ShowPageUtils.showPage(formModel, formPlugin, closeCallBack);
            return true;
        }
        return false;
    }

    /**
     * 打开发票集合列表界面
     */
    void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialnos, InvoiceCloudCfgBO invoiceCloudCfg, Map<String, Object> customParam);

    /**
     * 更新发票状态，关联发票到单据
     */
    UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject bill, UpdateInvoiceStatusParam linkInvoiceParam) throws Exception;

    /**
     * 单据校验对接发票云
     */
    ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam paramQueryReq, Map<String, Object> parameter) throws InvoiceCloudException;

    SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam param, Map<String, Object> parameter);

    DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam param, Map<String, Object> parameter);

    /**
     * 删除发票和单据的关联关系
     */
    @Deprecated
    DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject bill, Long invoiceId, Map<String, Object> customParam) throws InvoiceCloudException;

    /**
     * Takes an explicit request parameter object in addition to the bill, invoice id and custom
     * parameters that the deprecated overload above accepts.
     */
    DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam reqParam, DynamicObject bill, Long invoiceId, Map<String, Object> customParam) throws InvoiceCloudException;

    void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, String invoicefileid, CloseCallBack closeCallBack, Map<String, Object> customParam);

    /**
     * 移动端导入发票
     */
    @SdkDeprecated
    void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack closeCallBack, ImportInvoiceIframeUrlReqParam importRequestParam);


    /**
     * 移动端导入发票，测试模式打开模拟界面
     */
    default boolean showImportInvoicePageInMobTest(final AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack closeCallBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        // Unlike the PC variant, the closeCallBack argument is not used; the callback is always
        // bound to the action id IMPORT_INVOICE_IN_MOB on the given plugin.
        if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
            MobileListShowParameter parameter = new MobileListShowParameter();
            parameter.setBillFormId("er_invoicedata_pre");
            parameter.setFormId("bos_moblisttabf7");
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formType", "6");
            paramMap.put("needCallBack", Boolean.TRUE);
            paramMap.put("formName", ResManager.loadKDString("费用明细", "InvoiceService_2", "fi-er-business", new Object[0]));
            parameter.setCustomParams(paramMap);
            // Shown as a floating lookup with rights granted, so the picked rows are returned to
            // the opener through that callback.
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setLookUp(true);
            parameter.setCloseCallBack(new CloseCallBack(formPlugin, "IMPORT_INVOICE_IN_MOB"));
            parameter.setAppId("18XD+/5EDN8X");
            parameter.setHasRight(true);
            formPlugin.getView().showForm(parameter);
            return true;
        }
        return false;
    }

    void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialnos, InvoiceCloudCfgBO invoiceCloudCfg, Map<String, Object> customParam);

    List<InvoiceVO> queryInvoicesBySerialNos(AbstractFormPlugin formPlugin, Collection<String> serialnos, DynamicObject bill);

    List<AttachVo> queryAttachments(AbstractFormPlugin formPlugin);

    void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack closeCallBack, ImportInvoiceIframeUrlReqParam importRequestParam);

    void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack closeCallBack, ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * The base variants take the target IFormView directly instead of a form plugin.
     */
    void baseShowDeleteAttachmentInPc(CloseCallBack closeCallBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView formView);

    void baseShowDeleteAttachmentInMob(CloseCallBack closeCallBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView formView);

    void baseShowInvoiceListInPc(IFormView view, IDataModel model, Collection<String> serialnos, InvoiceCloudCfgBO invoiceCloudCfg, Map<String, Object> customParam);

    void baseShowInvoiceListInMob(IFormView view, IDataModel model, Collection<String> serialnos, InvoiceCloudCfgBO invoiceCloudCfg, Map<String, Object> customParam);

    /**
     * 发票收集识别后校验
     */
    ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam) throws Exception;

    EditInvoiceResp editInvoice(List<EditInvoiceReqParam> editInvoiceParams);
}

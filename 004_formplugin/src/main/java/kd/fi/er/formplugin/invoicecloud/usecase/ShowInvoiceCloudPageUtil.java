/*
 * Opens invoice cloud pages for expense bills from form plugins, on PC and on mobile, as PC form
 * windows, as mobile forms, or as messages posted to the Html control keyed htmlap. Most methods
 * first get the invoice cloud configuration or tax number for an organization taken from the bill
 * model. They then build a request object or custom parameter map with bill id, bill number, tax
 * number and serial numbers. That goes either to the InvoiceService instance or to an
 * InvoiceServiceForMob singleton, whose returned iframe URL is then shown. Failures become view
 * notifications and end the call without throwing. registCheckback loads a hidden iframe into
 * htmlap from the same checkback URL that invokeClient posts with, and invokeClient writes the
 * page id into every map it sends, including the shared static mapForDev.
 */
package kd.fi.er.formplugin.invoicecloud.usecase;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.utils.Er;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ShowInvoiceCloudPageUtil {

    private static Log logger = LogFactory.getLog(ShowInvoiceCloudPageUtil.class);

    /**
     * Fixed payload posted instead of a real request when ErStdConfig.isDev() is true. It is one
     * shared mutable map, and invokeClient adds a pageId entry to it on each such call,
     * overwriting the previous value.
     */
    protected static final Map<String, Object> mapForDev = new HashMap<>();

    static {
        mapForDev.put("dev", "true");
    }

    /**
     * 打开发票夹 流程中心
     */
    @Deprecated
    public static void selectInvoice_pc(AbstractFormPlugin formPlugin, IDataModel model){
        // Passing null lets the end of this chain fall back to a CloseCallBack keyed by the page
        // form id.
        selectInvoice_pc(formPlugin, model, null);
    }

    /**
     * 打开发票夹 流程中心
     */
    @Deprecated
    public static void selectInvoice_pc(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack) {
        // The org id comes from getInvoiceOrgId, which shows an error and yields null when no
        // company is set. When the resulting tax number is null, the next overload returns without
        // opening anything.
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum(getInvoiceOrgId(formPlugin, model));
        selectInvoice_pc(formPlugin, model, callBack, taxRegNum);
    }
    /**
     * 打开PC端发票导入删除附件页面
     */
    public static void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                                ImportInvoiceIframeUrlReqParam importRequestParam) {
        // Delegates straight to the current InvoiceService instance without any checks of its own.
        InvoiceService.getInstanceService().showDeleteAttachPageInPC(formPlugin, model,callBack,importRequestParam);
    }

    /**
     * 打开移动端发票导入删除附件页面
     */
    public static void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                                 ImportInvoiceIframeUrlReqParam importRequestParam) {
        // Mobile counterpart of showDeleteAttachPageInPC with the same arguments, delegated in the
        // same way.
        InvoiceService.getInstanceService().showDeleteAttachPageInMob(formPlugin, model,callBack,importRequestParam);
    }


    /**
     * PC端打开发票导入页面
     *
     * @param formPlugin 当前插件
     * @param model
     * @param importRequestParam 导入发票页面请求参数
     */
    @Deprecated
    @SdkDeprecated
    public static void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                                 ImportInvoiceIframeUrlReqParam importRequestParam) {
        // Still called by showSelectInvoicePage at the end of this class, which builds
        // importRequestParam and a callback from the page cache.
        InvoiceService.getInstanceService().showImportInvoicePageInPC(formPlugin, model,callBack,importRequestParam);
    }

    /**
     * 打开发票夹 流程中心
     */
    @Deprecated
    public static void selectInvoice_pc(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                        String taxRegNum) {
        // A null tax number ends the call silently; an empty string is not caught here and still
        // opens the page.
        if (null == taxRegNum) {
            return;
        }
        logger.info("【调用前端】选择发票, 企业税号为:" + taxRegNum);
        //把参数传到前端构建url
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "selectInvoice");
        customParam.put("taxRegNum", taxRegNum);
        customParam.put("onPC", true);
        //由于支持同一个附件关联多个报销单，需要把billId传给前端，来实现打开字段更新不可改等功能。
        Long billId = (Long)model.getDataEntity().getPkValue();
        // A new bill has no primary key yet (null or 0). A generated id is written into the
        // model's id field, so the front end receives a real bill id to tie attachments to.
        if(null == billId || Objects.equals(billId, 0L)) {
            billId = ORM.create().genLongId(model.getDataEntityType());
            model.setValue("id", billId);
        }
        // The cached bill number is sent both as bxd_key, which is put even when null because
        // HashMap allows null values, and as billNumber, which is added only when non-null.
        String billno = APIHelper.getBillNoCachedInCloud(model.getDataEntity());
        String bxdKey = billno;
        customParam.put("bxd_key", bxdKey);
        if (null != billno){
            customParam.put("billNumber",billno);
        }

        // Modal page er_invoicecloudpage_pc, sized 800 by 530 without a title; the other
        // constructor arguments are passed through unchanged.
        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        formModel.setWidth(800);
        formModel.setHeight(530);
        formModel.setShowTitle(false);

        // ObjectUtils.defaultIfNull evaluates its second argument first, so a default
        // CloseCallBack is always built but used only when the caller passed none. Its action id
        // is the page form id, so closing reports back to formPlugin under that key.
        callBack = ObjectUtils.defaultIfNull(callBack, new CloseCallBack(formPlugin, formModel.getFormId()));
        ShowPageUtils.showPage(formModel, formPlugin, callBack);
    }

    /**
     * PC端编辑发票
     * @param formPlugin
     * @param model
     * @param serialNo
     * @param callBack
     */
    public static void showEditInvoicePC(AbstractFormPlugin formPlugin, IDataModel model, String serialNo, CloseCallBack callBack) {
        // A blank or null serial number is only logged; the user sees nothing.
        if (StringUtils.isBlank(serialNo)){
            logger.info("发票流水号为空，无法编辑发票");
            return;
        }
        // Only the non-blank check is done here; the last null argument goes to
        // showEditInvoicePageInPC unchanged.
        InvoiceService.getInstanceService().showEditInvoicePageInPC(formPlugin,model,serialNo, callBack, null);
    }

    /**
     * Finds the org whose invoice cloud settings apply. When the model defines invoiceorgname, the
     * string stored in that field is itself used as a property name: a stored "xyz" makes the
     * lookup model.getValue("xyz"). Otherwise costcompany is read. A missing object shows an error
     * notification and returns null, which callers pass on to config or tax number lookups.
     */
    private static Long getInvoiceOrgId(AbstractFormPlugin formPlugin, IDataModel model) {
        DynamicObject costCompanyDO = null;
        IDataEntityProperty invoiceOrgProp = model.getProperty("invoiceorgname");
        if (invoiceOrgProp != null) {
            costCompanyDO = (DynamicObject) model.getValue((String) model.getValue("invoiceorgname"));
        } else {
            costCompanyDO = (DynamicObject) model.getValue("costcompany");
        }
        if (costCompanyDO == null) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("费用承担公司为空，请先填写费用承担公司。",
                                                                               "ShowInvoiceCloudPageUtil_0", "fi-er-formplugin", new Object[0]));
            return null;
        }
        return ErCommonUtils.getPk(costCompanyDO);
    }

    /**
     * 打开发票列表 流程中心
     */
    @Deprecated
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model) {
        // getInvoiceOrgId returns Long, so this call binds to the Long overload, which applies
        // optMode "0". It does not bind to the deprecated overload with the same arity that takes
        // a String taxRegNum.
        viewInvoiceLst_pc(formPlugin, model, getSerialNosFrom(model), getInvoiceOrgId(formPlugin, model));
    }

    @Deprecated
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos) {
        // Same overload choice as above: the Long org id routes through the config-based path with
        // optMode "0".
        viewInvoiceLst_pc(formPlugin, model, serialNos, getInvoiceOrgId(formPlugin, model));
    }

    /**
     * 采用模态框显示pc端发票列表
     * @param formPlugin
     * @param showInvoiceParam
     */
    public static void viewPcInvocieListInModal(AbstractFormPlugin formPlugin, ShowInvoiceUrlReqParam showInvoiceParam) {
        // A null or empty serial list and a null tax number both return silently, before any page
        // is built.
        if (showInvoiceParam.getSerialNos() == null || showInvoiceParam.getSerialNos().isEmpty()) {
            return;
        }
        if (null == showInvoiceParam.getTaxRegNum()) {
            return;
        }
        //把参数传到前端构建url
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "viewInvoiceList");
        // The whole request is serialized with fastjson into one string parameter instead of
        // separate keys.
        customParam.put("showInvoiceUrlReqParam", JSON.toJSONString(showInvoiceParam));
        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        formModel.setWidth(1225);
        formModel.setHeight(600);
        formModel.setShowTitle(false);
        ShowPageUtils.showPage(formModel, formPlugin);
    }


    /**
     * 以新窗口形式显示PC端发票列表
     * @param formPlugin
     * @param model
     * @param serialNos
     * @param taxRegNum
     */
    @Deprecated
    @SdkDeprecated
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,
                                         String taxRegNum) {
        if (null == taxRegNum) {
            return;
        }
        // The cloud-cached bill number is the key under which the serial numbers are stored, and
        // the same value is also sent as billNumber.
        String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(model.getDataEntity());
        // If caching fails, the exception message is shown and the method returns, so no window
        // opens unless the list has been stored.
        try {
            APIHelper.putSerialNosToInvoiceCloudCache(taxRegNum, billNoCachedInCloud, serialNos);
        } catch (Exception e) {
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return;
        }
        logger.info("调用前端查看发票列表界面>>> serialNosKey:" + billNoCachedInCloud + ", serialNos:" + serialNos);

        //把参数传到前端构建url
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "viewInvoiceList");
        customParam.put("taxRegNum", taxRegNum);
        customParam.put("onPC", true);
        customParam.put("billNumber", billNoCachedInCloud);
        // The serial numbers are copied into a list and sent as a JSON array string: {"S1","S2"}
        // becomes ["S1","S2"].
        customParam.put("serialNo", JSON.toJSONString(Lists.newArrayList(serialNos)));

        // Unlike the modal overloads, this opens the page in a new window through
        // FormShowParameter, with an empty caption and no title.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("er_invoicecloudpage_pc");
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        formShowParameter.setCaption("");
        formShowParameter.setShowTitle(false);
        formShowParameter.getCustomParams().putAll(customParam);

        formPlugin.getView().showForm(formShowParameter);
    }

    /**
     * 获取发票列表上的所有流水号（含合并开具的流水号）
     * @param model
     * @return
     */
    private static List<String> getSerialNosFrom(IDataModel model) {
        return InvoiceServiceHelper.getAllSerialNos(model);
    }

    /**
     * 唤起发票云页面
     */
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,
                                         Long invoiceOrgId, String optMode) {
        // Main PC list path. A missing invoice cloud config for the org shows a tip, logs a
        // warning and stops before any service call.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            formPlugin.getView().showTipNotification(
                    ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2", "fi-er-formplugin", new Object[0]));
            logger.warn(invoiceOrgId + "组织的发票云配置为空");
            return;
        }
        // The options map is sized for one entry. optMode is added only when non-blank; otherwise
        // an empty map is handed to showInvoiceListInPC.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
        if(StringUtils.isNotBlank(optMode)) {
            param.put("optMode", optMode);
        }
        InvoiceService.getInstanceService().showInvoiceListInPC(formPlugin, model, serialNos,config,param);
    }

    /**
     * 唤起发票云页面
     */
    @SdkDeprecated
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,
                                         Long invoiceOrgId) {
        // Supplies optMode "0", which is non-blank and so always reaches the service as an option.
        viewInvoiceLst_pc(formPlugin,model,serialNos,invoiceOrgId,"0");
    }



    /**
     * 查看发票超链接
     *
     * @param formPlugin
     * @param model
     * @param invoiceKeys key1,key2, ...
     */
    @Deprecated
    public static void viewInvoice_pc(AbstractFormPlugin formPlugin, IDataModel model, String invoiceKeys) {
        // Splits on commas into a set, so duplicate keys collapse: "A&1,B&2,A&1" yields
        // {"A&1","B&2"}. A null argument throws here.
        Set<String> invoiceKeySet = new HashSet<>(Arrays.asList(invoiceKeys.split(",")));
        viewInvoice_pc(formPlugin, model, invoiceKeySet);
    }

    /**
     * 查看发票超链接
     *
     * @param formPlugin
     * @param model
     * @param invoiceKeySet invoicecode&invoiceno
     */
    @Deprecated
    public static void viewInvoice_pc(AbstractFormPlugin formPlugin, IDataModel model, Set<String> invoiceKeySet) {
        // fetchMergeSerialnos removes a placeholder key from invoiceKeySet, so the caller's set is
        // changed; its result is logged.
        String serialnos = fetchMergeSerialnos(model, invoiceKeySet);
        logger.info("点击发票超链接，serialno: " + serialnos);
        Long invoiceOrgId = getInvoiceOrgId(formPlugin, model);
        // The list opened holds every serial number of the bill from getSerialNosFrom, via the
        // Long overload with optMode "0".
        viewInvoiceLst_pc(formPlugin, model, getSerialNosFrom(model), invoiceOrgId);
    }

    /**
     * 唤起发票云页面查看发票
     */
    @Deprecated
    public static void viewInvoice_pc(AbstractFormPlugin formPlugin, Collection<String> serialNos, String taxRegNum) {
        // An empty or null tax number, or a null or empty serial collection, returns silently.
        if (StringUtils.isEmpty(taxRegNum)) {
            return;
        }
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        String serialNosStr = StringUtils.join(serialNos, ",");
        logger.info("点击发票超链接，serialno: " + serialNosStr);

        //把参数传到前端构建url
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "viewInvoice");
        customParam.put("taxRegNum", taxRegNum);
        customParam.put("onPC", true);
        // The serial numbers are joined first and then wrapped, so the JSON sent is a one-element
        // array: {"S1","S2"} becomes ["S1,S2"]. viewInvoiceLst_pc sends each number as its own
        // element.
        customParam.put("serialNo", JSON.toJSONString(Lists.newArrayList(serialNosStr)));

        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        formModel.setWidth(1225);
        formModel.setHeight(600);
        formModel.setShowTitle(false);
        ShowPageUtils.showPage(formModel, formPlugin);
    }

    /**
     * 费用报销单openBody的点击事件
     */
    public static void clickInvoiceLink_m(EventObject evt, AbstractFormPlugin formPlugin, IDataModel model) {
        // Acts only when the source control key is lbl_invoicecount. Other keys, and a missing
        // config, end without any message. The event source must be a Control, or the cast throws.
        Control eventSource = ((Control)evt.getSource());
        String key = eventSource.getKey();
        if ("lbl_invoicecount".equals(key)) {
            Long invoiceOrgId = getInvoiceOrgId(formPlugin, model);
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
            if (config == null) {
                return;
            }
            // With a cached bill number, the mini program list is opened by bill number; otherwise
            // serial numbers are gathered from the merge entries.
            String billno = APIHelper.getBillNoCachedInCloud(model.getDataEntity());
            if (null != billno) {
                showViewInvoiceLst_m(formPlugin, config, billno);
            } else {
                DynamicObjectCollection invoiceEntries = model.getEntryEntity("invoiceentry");
                // The invoice entry serial numbers become one comma string, and the merge filter
                // calls contains on that string, which is a substring match: keyserialno "S1"
                // matches the joined "S1,S2". Each matching row contributes its serialno_merge,
                // and the set removes duplicates.
                String keySerialNos = invoiceEntries.stream()
                        .map(v -> v.getString("serialno"))
                        .collect(Collectors.joining(","));

                DynamicObjectCollection invoicemerge = model.getEntryEntity("invoicemerge");
                Set<String> serialnoSet = invoicemerge.stream().filter(v -> keySerialNos.contains(v.getString("keyserialno")))
                        .map(v -> v.getString("serialno_merge")).collect(Collectors.toSet());
                String serialnos = Er.join(serialnoSet, ",");
                showViewInvoicePage_m(formPlugin, config, serialnos);
            }
        }
    }


    /**
     * 生成当前时间戳
     * @return
     */
    public static String genTimestamp(){
        // Milliseconds since the epoch, as a decimal string.
        return String.valueOf(new Date().getTime());
    }
    /**
     * 生成随机数
     * @return
     */
    public static String genRandom(){
        // A new SecureRandom is made on each call. nextDouble lies in [0, 1), so the result is a
        // decimal string such as "0.5", not an integer.
        SecureRandom secRandom =  new SecureRandom();
        return String.valueOf(secRandom.nextDouble());
    }

    /**
     * 根据发票key获取合并开具的流水号，逗号分隔
     */
    public static String fetchMergeSerialnos(IDataModel model, Set<String> invoiceKeySet) {
        // Returns "" when nothing matches, otherwise the merge serial numbers joined by commas in
        // set order. Example: an entry with invoicecode "A,B", invoiceno "1,2" and serialno "S"
        // maps "A&1" and "B&2" to "S". invoiceKeySet {"A&1"} then gives key serials {"S"}, and
        // every invoicemerge row whose keyserialno is "S" adds its serialno_merge.
        String ret = "";
        // The literal key " ...& ..." is removed from the caller's own set, so the caller sees the
        // change.
        invoiceKeySet.remove(" ...& ...");
        DynamicObjectCollection invoiceEntries = model.getEntryEntity("invoiceentry");
        // 发票key - 发票流水号
        Map<String, String> serialNoByInvoiceKey = new HashMap<>();
        for (DynamicObject invoiceEntry : invoiceEntries) {
            // The ", ..." text is stripped from both fields before splitting, so keys are built
            // only from the listed values.
            String invoiceCodes = invoiceEntry.getString("invoicecode").replace(", ...","");
            String invoiceNos = invoiceEntry.getString("invoiceno").replace(", ...","");
            String serialNo = invoiceEntry.getString("serialno");
            String[] invoiceCodeArr = invoiceCodes.split(",");
            String[] invoiceNoArr = invoiceNos.split(",");
            // Codes and numbers are paired by position. invoiceno must have at least as many parts
            // as invoicecode, or the index lookup throws ArrayIndexOutOfBoundsException. A later
            // entry with the same key overwrites an earlier one.
            int i = -1;
            for(String invoiceCode : invoiceCodeArr){
                i++;
                serialNoByInvoiceKey.put(String.format("%s&%s", invoiceCode, invoiceNoArr[i]), serialNo);
            }
        }
        // Keys absent from the map turn into null, and the set keeps a single null entry.
        Set<String> keySerialNos = invoiceKeySet.stream().map(v -> serialNoByInvoiceKey.get(v)).collect(Collectors.toSet());
        DynamicObjectCollection invoicemerge = model.getEntryEntity("invoicemerge");
        Set<String> serialnoSet = invoicemerge.stream().filter(v -> keySerialNos.contains(v.getString("keyserialno")))
                .map(v -> v.getString("serialno_merge")).collect(Collectors.toSet());
        if(!serialnoSet.isEmpty()){
            ret = Er.join(serialnoSet, ",");
        }
        return ret;

    }

    @Deprecated
    public static void showSelectInvoicePage_m(AbstractFormPlugin formPlugin, String taxRegNum, String bxdKey) {
        // costcompany must be set, since a null value throws on getPkValue, and its primary key
        // must be a Long for the cast.
        DynamicObject costCompanyDO = (DynamicObject)formPlugin.getView().getModel().getValue("costcompany");
        showSelectInvoicePage_m(formPlugin,taxRegNum,bxdKey,(Long) costCompanyDO.getPkValue());
    }

    /**
     * 移动端：发票选择
     * @param formPlugin
     * @param taxRegNum
     * @param bxdKey
     * @param costCompanyId
     */
    public static void showSelectInvoicePage_m(AbstractFormPlugin formPlugin, String taxRegNum, String bxdKey,Long costCompanyId) {
        // In development mode the fixed mapForDev payload is posted, and the import page is not
        // opened.
        if (ErStdConfig.isDev()) {
            invokeClient(formPlugin, "openInvoiceCloudPage", mapForDev);
            return;
        }

        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        // bxdKey is split at its last underscore into entity name and bill id: "abc_def_42" gives
        // entity "abc_def" and bill id "42". With no underscore the index is -1, the bill id
        // becomes the whole key, and substring(0, -1) then throws.
        int lastUnderline = bxdKey.lastIndexOf('_');
        importRequestParam.setBillId(bxdKey.substring(lastUnderline + 1));
        importRequestParam.setTaxRegNum(taxRegNum);
        importRequestParam.setInvoiceCompanyId(costCompanyId);
        importRequestParam.setEntityName(bxdKey.substring(0,lastUnderline));
        // The null argument is the close callback passed to showImportInvoicePageInMob.
        InvoiceService.getInstanceService().showImportInvoicePageInMob(formPlugin,formPlugin.getView().getModel(),null,importRequestParam);
    }

    /**
     * 移动端：发票云
     * @param formPlugin
     * @param costCompanyId 费用承担公司内码
     * @param option 选项
     */
    public static void importInvoiceFromInvoicePackageInMob(AbstractFormPlugin formPlugin, Long costCompanyId,Map<String,Object> option) {
        if (ErStdConfig.isDev()) {
            invokeClient(formPlugin, "openInvoiceCloudPage", mapForDev);
            return;
        }
        // The config is looked up by the cost company id; an absent config shows a tip and stops.
        InvoiceCloudCfgBO config =  KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (config == null){
            formPlugin.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        ImportInvoiceFromInvoicePackageParam request = new ImportInvoiceFromInvoicePackageParam();
        request.setOrgInvoiceId(costCompanyId);
        IframeParam iframeParam;
        try {
            // A missing mobile service is turned into an Exception with a localized message, so
            // the same catch logs it and shows it to the user.
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
            if (invoiceServiceForMob == null ){
                throw new Exception(
                        ResManager.loadKDString("发票云：未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin", new Object[0]));
            }
            iframeParam = invoiceServiceForMob.getImportInvoiceFromInvoicePackageIframeParam(request,formPlugin.getView());
        } catch (Exception e) {
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return;
        }

        // A null iframe parameter ends the call without a message. Otherwise the URL and JSON
        // content are posted to htmlap as an openInvoiceCloudPage message through the client
        // proxy.
        if (iframeParam != null){
            logger.info("【发票夹】iframeParam" + JSON.toJSONString(iframeParam));
            IFormView view = formPlugin.getControl("htmlap").getView();
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframeParam.getUrl(), Er.objToJson( iframeParam.getContent()));
            proxy.invokeControlMethod("htmlap", "postMessage", new Object[]{msg});
        }

    }

    /**
     * 费用申请单的移动端点击发票超链接
     *
     * @param formPlugin
     * @param serialnos
     */
    @Deprecated
    public static void showViewInvoicePage_m(AbstractFormPlugin formPlugin, String taxRegNum, String serialnos) {
        // serialnos must not be null; an empty string becomes the one-element list [""].
        WeChatMiniProgramShowInvoiceIframeReqParam request = new WeChatMiniProgramShowInvoiceIframeReqParam();
        request.setSerialNos(Arrays.asList(serialnos.split(",")));
        request.setTaxRegNum(taxRegNum);
        DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        // billNumber falls back to "no" when the bill's entity type has no billno property, so
        // entity types without bill numbers still build a request.
        request.setBillNumber(dataEntity.getDataEntityType().getProperties().contains("billno") ? dataEntity.getString("billno") : "no");
        IframeParam iframParam;
        try {
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory
                    .getSingletonService(InvoiceServiceForMob.class);
            if (invoiceServiceForMob == null) {
                throw new Exception(
                        ResManager.loadKDString("发票云：未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin", new Object[0]));
            }
            iframParam = invoiceServiceForMob.getWeChatMiniProgramShowInvoiceIframeParam(request,formPlugin.getView());
        } catch (Exception e) {
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return;
        }

        // Posts the returned URL and JSON content to htmlap as an openInvoiceCloudPage message,
        // the same way as the invoice package import.
        IFormView view = formPlugin.getControl("htmlap").getView();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframParam.getUrl(), Er.objToJson( iframParam.getContent()));
        proxy.invokeControlMethod("htmlap", "postMessage", new Object[]{msg});
    }


    @SdkDeprecated
    public static void showViewInvoicePage_m(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, String serialnos) {
        // Same flow as the taxRegNum overload, but the tax number and org id both come from
        // config, and the org id is also sent.
        WeChatMiniProgramShowInvoiceIframeReqParam request = new WeChatMiniProgramShowInvoiceIframeReqParam();
        request.setSerialNos(Arrays.asList(serialnos.split(",")));
        request.setTaxRegNum(config.getTaxRegnum());
        request.setOrgId(config.getInvoiceOrgId());
        DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        request.setBillNumber(dataEntity.getDataEntityType().getProperties().contains("billno") ? dataEntity.getString("billno") : "no");
        IframeParam iframParam;
        try {
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory
                    .getSingletonService(InvoiceServiceForMob.class);
            if (invoiceServiceForMob == null) {
                throw new Exception(
                        ResManager.loadKDString("发票云：未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin", new Object[0]));
            }
            iframParam = invoiceServiceForMob.getWeChatMiniProgramShowInvoiceIframeParam(request,formPlugin.getView());
        } catch (Exception e) {
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return;
        }

        IFormView view = formPlugin.getControl("htmlap").getView();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframParam.getUrl(), Er.objToJson( iframParam.getContent()));
        proxy.invokeControlMethod("htmlap", "postMessage", new Object[]{msg});
    }
    /**
     * 在移动端（外部包含手机端、小程序端）显示发票列表
     * @param formPlugin
     * @param taxRegNum
     * @param serialNos 发票流水号集合
     */
    @Deprecated
    @SdkDeprecated
    public static void showInvoiceListInMiniProgram(AbstractFormPlugin formPlugin, String taxRegNum, Set<String> serialNos) {
        // A null set returns. Blank entries are then filtered out, and an empty result also
        // returns: {"S1"," ",""} leaves {"S1"}.
        if (serialNos == null) {
            return;
        }
        Set<String> serialNosWithoutEmpty = serialNos.stream().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toSet());
        if (serialNosWithoutEmpty.isEmpty()) {
            return;
        }
        // ErStdConfig.isShowInvoiceInH5 chooses the H5 mobile form path; otherwise the remaining
        // numbers are joined by commas for the mini program iframe.
        if (ErStdConfig.isShowInvoiceInH5()) {
            showInvoiceListInMobH5(formPlugin, taxRegNum, serialNosWithoutEmpty);
        } else {
            showViewInvoicePage_m(formPlugin, taxRegNum, StringUtils.join(serialNosWithoutEmpty, ","));
        }
    }

    /**
     * 在移动端（外部包含手机端、小程序端）显示发票列表
     * @param formPlugin
     * @param config
     * @param serialNos 发票流水号集合
     */
    @Deprecated
    public static void showInvoiceListInMiniProgram(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> serialNos) {
        // This and showAllInvoiceListInMiniProgram forward to showAllInvoiceList unchanged. The
        // headModel overload goes to showInvoiceList, so a model other than the view's can be
        // used.
        showAllInvoiceList(formPlugin,config,serialNos);
    }
    public static void showAllInvoiceListInMiniProgram(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> serialNos) {
        showAllInvoiceList(formPlugin,config,serialNos);
    }
    public static void showInvoiceListInMiniProgram(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> serialNos,IDataModel headModel) {
        showInvoiceList(formPlugin,config,serialNos,headModel);
    }



    /**
     * 打开小程序的发票列表
     * 调用参数：
     * userName：小程序原始id
     * miniprogramType：小程序版本类型
     * path：要打开的路径
     * openType：值为viewInvoice时，为查看发票
     * @param formPlugin
     * @param billno
     */
    @Deprecated
    public static void showViewInvoiceLst_m(AbstractFormPlugin formPlugin, String taxRegNum, String billno) {

        // The parameters ask the client to launch the configured mini program with openType
        // viewInvoice; the client id is looked up by tax number.
        Map<String, Object> params = new HashMap<>();
        params.put("invoketype", "invokeMiniProgram");
        params.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
        params.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
        params.put("openType", "viewInvoice");
        String path = ErStdConfig.get("invoicecloud.miniProg.path_of_viewlst");
        String client_id = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);
        String fmt = "%s&billNumber=%s&client_id=%s";
        // Bill number and client id are appended with "&": configured "p?x=1", billno "B1" and
        // client id "C" give "p?x=1&billNumber=B1&client_id=C". Values go in as they are, and a
        // null becomes "null".
        path = String.format(fmt, path, billno, client_id);
        params.put("path", path);
        invokeClient(formPlugin, "openInvoiceCloudPage", params);
    }

    public static void showViewInvoiceLst_m(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, String billno) {

        Map<String, Object> params = new HashMap<>();
        params.put("invoketype", "invokeMiniProgram");
        params.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
        params.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
        params.put("openType", "viewInvoice");
        String path = ErStdConfig.get("invoicecloud.miniProg.path_of_viewlst");
        // The only difference from the deprecated overload: the client id comes from the config
        // object instead of a lookup by tax number.
        String client_id = config.getClientId();
        String fmt = "%s&billNumber=%s&client_id=%s";
        path = String.format(fmt, path, billno, client_id);
        params.put("path", path);
        invokeClient(formPlugin, "openInvoiceCloudPage", params);
    }



    /**
     * Sends a message of the given type to the Html control htmlap through the client view proxy.
     * The target is the configured checkback URL, or invoicecloud/checkback.html under the client
     * context path when that is blank, with ?pageId= appended. The same page id is also put into
     * content, which changes the caller's map.
     */
    public static void invokeClient(AbstractFormPlugin formPlugin, String type, Map<String, Object> content){
        IFormView view = formPlugin.getControl("htmlap").getView();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        String url = ErStdConfig.get("invoicecloud.checkback.html.url");
        if (StringUtils.isBlank(url)) {
            url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
        }
        String pageId = formPlugin.getView().getPageId();
        url += "?pageId=" + pageId;
        content.put("pageId", pageId);
        IFrameMessage msg = new IFrameMessage(type, url, Er.objToJson( content ));
        proxy.invokeControlMethod("htmlap", "postMessage", new Object[]{msg});
    }

    @SdkDeprecated
    public static void registCheckback(AbstractFormPlugin formPlugin) {
        // Does nothing when the form has no htmlap control. Otherwise it replaces the control's
        // content with a hidden iframe built from the same checkback URL and pageId that
        // invokeClient uses.
        Html htmlap = (Html)formPlugin.getControl("htmlap");
        if (htmlap != null) {
            String url = ErStdConfig.get("invoicecloud.checkback.html.url");
            if(StringUtils.isBlank(url)){
                url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
            }
            String pageId = formPlugin.getView().getPageId();
            url += "?pageId=" + pageId;
            String htmlContent = "<iframe id='checkback' name='checkback' style='display:none' src='" + url + "' ></iframe>";
            htmlap.setConent(htmlContent);
        }
    }

    /**
     * 通过移动端H5打开发票列表界面
     */
    @Deprecated
    public static void showInvoiceListInMobH5(AbstractFormPlugin formPlugin, String taxRegNum, Set<String> serialNos) {
        // Builds the H5 request from the view's bill; billNumber defaults to "empty" when there is
        // no billno property, where the mini program path uses "no".
        DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();

        H5ShowInvoiceIframReqParam request = new H5ShowInvoiceIframReqParam();
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        String billNo = "empty";
        if (dataEntity.getDataEntityType().getProperties().contains("billno")) {
            billNo = dataEntity.getString("billno");
        }
        request.setBillNumber(billNo);
        request.setTaxRegNum(taxRegNum);
        request.setSerialNos(Lists.newArrayList(serialNos));

        IframeParam iframParam;
        try {
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory
                    .getSingletonService(InvoiceServiceForMob.class);
            if (invoiceServiceForMob == null) {
                throw new Exception(
                        ResManager.loadKDString("发票云：未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin", new Object[0]));
            }
            iframParam = invoiceServiceForMob.getH5ShowInvoiceIframParam(request,formPlugin.getView());
        } catch (Exception e) {
            formPlugin.getView().showErrorNotification(e.getMessage());
            logger.error(e);
            return;
        }

        // Only the returned URL is forwarded, as customParam url of the mobile form
        // er_invoicecloudpage_m; the iframe content is not passed.
        Map<String, Object> params = new HashMap<>();
        params.put("formId","er_invoicecloudpage_m");
        Map<String, Object> customMap = new HashMap<>();

        customMap.put("url", iframParam.getUrl());
        
        params.put("customParam", customMap);
        ShowPageUtils.showMobileForm(params, formPlugin);
    }

    /**
     * Config overload: the tax number comes from config, and the org id is sent as well.
     */
    public static void showInvoiceListInMobH5(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Set<String> serialNos) {
        DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity();

        H5ShowInvoiceIframReqParam request = new H5ShowInvoiceIframReqParam();
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        String billNo = "empty";
        if (dataEntity.getDataEntityType().getProperties().contains("billno")) {
            billNo = dataEntity.getString("billno");
        }
        request.setBillNumber(billNo);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setSerialNos(Lists.newArrayList(serialNos));
        request.setOrgId(config.getInvoiceOrgId());

        IframeParam iframParam;
        try {
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory
                    .getSingletonService(InvoiceServiceForMob.class);
            if (invoiceServiceForMob == null) {
                throw new Exception(
                        ResManager.loadKDString("发票云：未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin", new Object[0]));
            }
            iframParam = invoiceServiceForMob.getH5ShowInvoiceIframParam(request,formPlugin.getView());
        } catch (Exception e) {
            formPlugin.getView().showErrorNotification(e.getMessage());
            logger.error(e);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("formId","er_invoicecloudpage_m");
        Map<String, Object> customMap = new HashMap<>();

        customMap.put("url", iframParam.getUrl());
        
        params.put("customParam", customMap);
        ShowPageUtils.showMobileForm(params, formPlugin);
    }

    /**
     * 通过移动端H5打开发票列表界面
     * @param formPlugin
     * @param taxRegNum
     * @param serialNos 发票流水号集合
     */
    @Deprecated
    public static void showAllInvoiceList(AbstractFormPlugin formPlugin, String taxRegNum, Set<String> serialNos) {
        // A null serial set is treated as an empty one.
        if (serialNos == null) {
            serialNos = Sets.newHashSet();
        }
        Set<String> serialNosWithoutEmpty = serialNos.stream().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toSet());
        // The H5 branch looks up the config by tax number and passes the set as a list. The mini
        // program branch sends the non-blank numbers joined by commas.
        if (ErStdConfig.isShowInvoiceInH5()) {
            showAllInvoiceListInMobH5(formPlugin,KingdeeInvoiceCloudConfig.getConfig(taxRegNum),Lists.newArrayList(serialNos));
        } else {
            // 小程序打开
            showViewInvoicePage_m(formPlugin, taxRegNum, StringUtils.join(serialNosWithoutEmpty, ","));
        }
    }

    /**
     * Uses the view's own model. showInvoiceList below lets the caller supply headModel instead;
     * the last null argument is the options map.
     */
    public static void showAllInvoiceList(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> serialNos) {
        InvoiceService.getInstanceService().showInvoiceListInMob(formPlugin,formPlugin.getView().getModel(),serialNos,config,null);
    }

    public static void showInvoiceList(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> serialNos,IDataModel headModel) {
        InvoiceService.getInstanceService().showInvoiceListInMob(formPlugin,headModel,serialNos,config,null);
    }


    /**
     * Builds an H5ShowAllInvoiceIframParam from the view's bill and config, then opens the
     * returned URL in er_invoicecloudpage_m.
     */
    private static void showAllInvoiceListInMobH5(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, List<String> serialNos) {

        H5ShowAllInvoiceIframParam request = new H5ShowAllInvoiceIframParam();
        // Reads the entity with getDataEntity(true) and reads billno directly, so the entity type
        // must define that property.
        DynamicObject dataEntity = formPlugin.getView().getModel().getDataEntity(true);
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        request.setBillNumber(dataEntity.getString("billno"));
        request.setTaxRegNum(config.getTaxRegnum());
        request.setSerialNos(serialNos);
        request.setOrgId(config.getInvoiceOrgId());

        IframeParam iframParam;
        try {
            InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory
                    .getSingletonService(InvoiceServiceForMob.class);
            if (invoiceServiceForMob == null) {
                throw new Exception(
                        ResManager.loadKDString("发票云：未找到构造invoiceServiceForMob的服务。", "ImportInvoice_15", "fi-er-formplugin", new Object[0]));
            }
            iframParam = invoiceServiceForMob.getH5ShowAllInvoiceIframParam(request,formPlugin.getView());
        } catch (Exception e) {
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("formId","er_invoicecloudpage_m");
        Map<String, Object> customMap = new HashMap<>();

        customMap.put("url", iframParam.getUrl());
        
        params.put("customParam", customMap);
        ShowPageUtils.showMobileForm(params, formPlugin);
    }

    /**
     * 发起快速报销 移动端
     *
     * @param formPlugin 当前插件
     * @param formId     目标表单
     * @param actionId   action标识
     * @param showType   显示类型
     */
    public static void showCosmicInvoiceListOnMob(AbstractFormPlugin formPlugin, String formId, String actionId, ShowType showType, Long costCompanyId) {
        // Opens the quick reimbursement invoice box; without a config for the cost company a tip
        // is shown and nothing opens.
        IFormView view = formPlugin.getView();
        InvoiceCloudCfgBO config =  KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (config == null){
            view.showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2", "fi-er-formplugin", new Object[0]));
            return;
        }

        FormShowParameter param;
        param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // Closing the form reports back to formPlugin under the caller's actionId.
        param.setCloseCallBack(new CloseCallBack(formPlugin, actionId));
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("entityId", "quickReim");
        customParams.put("billType", "quickReim");
        // Each call makes a new placeholder bill: the number is "QR-" plus a random UUID, and the
        // id is "QucikReimId-" plus the current milliseconds. Two calls in the same millisecond
        // therefore share a billId but not a billNo.
        String billno = "QR-" + UUID.randomUUID();
        String billId = "QucikReimId-" + System.currentTimeMillis();
        customParams.put("billNo", billno);
        customParams.put("billId", billId);
        customParams.put("orgId", costCompanyId);

        // The company list holds one map with the tax number and firm name from config.
        List<Map> companyInfo = new ArrayList<>(16);
        Map<String, Object> companyInfoMap = new HashMap<>();
        companyInfoMap.put("taxNo", config.getTaxRegnum());
        companyInfoMap.put("name", config.getFirmname());
        companyInfo.add(companyInfoMap);
        customParams.put("companyInfo ", companyInfo);
        customParams.put("needUpload", true);
        customParams.put("invoiceBox", "1");
        param.setCustomParams(customParams);
        logger.info("【一键报销】打开票夹，参数customParams为：{}", customParams);
        view.showForm(param);
    }

    /**
     * 打开一键报销列表
     * @param invoiceVos
     * @param attachmentVos InvoiceAttachmentVo或AttachData集合
     * @param mscanType
     * @param plugin
     */
    public static void openQuickReimList(List<InvoiceVO> invoiceVos, List attachmentVos, String mscanType, AbstractFormPlugin plugin) {
        // Returns silently when no cost company can be found or its org has no invoice cloud
        // config.
        Long costCompanyId = ErOrgUtils.getCostCompanyId(plugin, plugin.getView().getService(ErMainPageDailyService.class));
        if (costCompanyId == null) {
            return;
        }
        InvoiceCloudCfgBO config =  KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (config == null){
            return;
        }
        SelectedInvoiceInfoBO selectedInvoiceInfoBO = new SelectedInvoiceInfoBO();
        selectedInvoiceInfoBO.setInvoiceVOs(invoiceVos);
        // Only the first element decides the attachment kind. InvoiceAttachmentVo goes to
        // attachment VOs and AttachData to attach data; any other type is dropped. Mixed lists
        // follow the first element's type.
        if (attachmentVos != null && !CollectionUtils.isEmpty(attachmentVos)) {
            if (attachmentVos.get(0) instanceof InvoiceAttachmentVo) {
                selectedInvoiceInfoBO.setAttachmentVOs(attachmentVos);
            } else if (attachmentVos.get(0) instanceof AttachData) {
                selectedInvoiceInfoBO.setAttachData(attachmentVos);
            }
        }
        // Selected invoices and attachments travel to the page as one fastjson string.
        String invoiceJson = JSON.toJSONString(selectedInvoiceInfoBO);
        showQuickReimburseListOnMob(plugin, costCompanyId, invoiceJson, mscanType);
    }

    /**
     * 移动端打开一键报销页面
     * @param formPlugin
     * @param costCompanyId
     * @param invoiceJson 已选发票信息
     */
    public static void showQuickReimburseListOnMob(AbstractFormPlugin formPlugin,  Long costCompanyId, String invoiceJson, String mscanType) {
        // Floating mobile form er_quickreimmob in app exp. Closing it reports to formPlugin under
        // action IMPORT_INVOICE_IN_MOB, the key its close handler receives.
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        // 设置动态表单标识
        formShowParameter.setFormId("er_quickreimmob");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("selectedInvoiceInfoBo", invoiceJson);
        paramMap.put("costcompany", costCompanyId);
        paramMap.put("mscantype", mscanType);
        formShowParameter.setCustomParams(paramMap);
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.setCaption(ResManager.loadKDString("一键报销", "ShowInvoiceCloudPageUtil_1", "fi-er-formplugin", new Object[0]));
        // 设置关闭回调
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "IMPORT_INVOICE_IN_MOB"));
        formShowParameter.setAppId("exp");
        formPlugin.getView().showForm(formShowParameter);
    }

    public static void showSelectInvoicePage(AbstractImportInvoicePlugin plugin){
        // An empty serial number and optMode "0" are the defaults of this overload chain.
        showSelectInvoicePage(plugin, "");
    }

    public static void showSelectInvoicePage(AbstractImportInvoicePlugin plugin, String serialNo) {
        showSelectInvoicePage(plugin, serialNo, "0");
    }

    /**
     * Checks run in order: cost company, invoice cloud config, firm name. Each failure shows its
     * own tip and stops before any request is built.
     */
    public static void showSelectInvoicePage(AbstractImportInvoicePlugin plugin, String serialNo, String optMode) {
        IFormView view = plugin.getExtView();
        IDataModel model = view.getModel();
        logger.info(String.format("showSelectedInvoicePage method input parameter serialNo is : %s", serialNo));
        DynamicObject costCompany = plugin.getCostCompanyDO();
        if (costCompany == null) {
            view.showTipNotification(
                    ResManager.loadKDString("费用承担公司为空，请先填写费用承担公司。",
                            "ShowInvoiceCloudPageUtil_0", "fi-er-formplugin", new Object[0]));
            return;
        }

        InvoiceCloudCfgBO config =  KingdeeInvoiceCloudConfig.getConfig((Long)costCompany.getPkValue());
        if (config == null){
            view.showTipNotification(
                    ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2",
                            "fi-er-formplugin", new Object[0]));
            return;
        }

        String firmName = config.getFirmname();
        if (StringUtils.isBlank(firmName)){
            view.showTipNotification(
                    ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。",
                            "ShowInvoiceCloudPageUtil_7",
                            "fi-er-formplugin", new Object[0]));
            return;
        }

        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        importRequestParam.setBillId(APIHelper.getBillNoCachedInCloud(model.getDataEntity()));
        importRequestParam.setTaxRegNum(config.getTaxRegnum());
        importRequestParam.setInvoiceCompanyId((Long)costCompany.getPkValue());
        importRequestParam.setEntityName(view.getEntityId());
        importRequestParam.setSerialNo(serialNo);
        // The optMode "0" supplied by the shorter overloads always gets through; a blank value
        // leaves it unset here.
        if (StringUtils.isNotBlank(optMode)){
            importRequestParam.setOptMode(optMode);
        }
        // The callback action id is read from page cache key invoice.ClickKey, so the close event
        // carries whatever the plugin stored there, or null if nothing was stored.
        String clickKey = view.getPageCache().get("invoice.ClickKey");
        showImportInvoicePageInPC(plugin, model, new CloseCallBack(plugin, clickKey), importRequestParam);
    }
}

/*
 * Static helpers that connect a chat assistant to expense bills. They open form views for web-API
 * use, build invoice-cloud request maps and bill URLs, clean model output into JSON, and resolve
 * cities and field values. They also call remote AI services for extraction, classification and
 * prompts, polling wherever the remote task runs asynchronously. Chat history is shared state
 * keyed by session id: an er_chat_history header whose number is the session id, with message rows
 * that saveFile and chatHistory insert by SQL into t_er_chat_content and that updateChatJsonObject
 * reads back. Those rows need the header's primary key, so the header is saved before messages are
 * added, and each write also moves foperatetime on t_er_chat_history, which queryHistory sorts by.
 * Session ids also key identify types in app cache er under ErAI plus the id, and a lock-guarded
 * counter in er_stdconfig tracks license assignments.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.ais.model.ShowBillFormData;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.FormService;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.common.WeatherEnum;
import kd.fi.er.business.common.MapEnum;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.MD5;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ErAIUtils {

    private static final Log logger = LogFactory.getLog(ErAIUtils.class);
    /**
     * Entity with one record per bill created through the assistant (session id, bill id, bill
     * type, bill number). generateAILog builds such records, and getSessionAndIdentifytype reads
     * them back by bill type and bill id.
     */
    private static final String ER_INTEL_AGENT_RECORD = "er_intel_agent_record";
    /**
     * Chat history header entity; its number field holds the session id. Direct SQL in saveFile,
     * chatHistory and feedback writes t_er_chat_content and t_er_chat_history rows keyed by this
     * entity's primary key.
     */
    private static final String CHATHISTORY = "er_chat_history";
    /**
     * getGroupID chooses one of these two license group ids depending on
     * ErCommonUtils.isXkModeType. The chosen id becomes both the er_stdconfig key suffix and the
     * group id sent to the license service.
     */
    private static final Long XK_GROUPID = 2234910290271546368L;
    private static final Long XH_GROUPID = 2239349556380863488L;

    /**
     * Upper bound on the attempts writebackLicGroupAssign makes; it stops at the first attempt
     * that returns true.
     */
    private static final Integer MAX_TRY_TIMES = 3;

    /**
     * Delegates to createView with null params, so the view gets no customParams and no
     * fromAiReimburse flag.
     */
    @SdkDeprecated
    public static IFormView getView(String formId) {
        return ErAIUtils.createView(formId, null);
    }

    /**
     * 构造View
     */
    public static IFormView createView(String formId, Map<String, Object> params) {
        // The show parameter is built from a map, and the created view must be initialized with
        // that same parameter before its model can be used.
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("formId", formId);

        if (params != null) {
            // The caller's map is changed in place: the string "true" is stored under
            // fromAiReimburse before the map is passed on as customParams, so the caller sees the
            // extra key afterwards.
            params.put("fromAiReimburse", String.valueOf(true));
            mapParam.put("customParams", params);
        }
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
        IFormView personView = parameter.createViewForWebApi();
        personView.initialize(parameter);
        return personView;
    }

    /**
     * 创建新增页面View
     */
    public static IFormView getAddView(String formId) {
        // Opens the form in ADDNEW status for web-API use.
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("formId", formId);
        mapParam.put("Status", OperationStatus.ADDNEW);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
        IFormView personView = parameter.createViewForWebApi();
        personView.initialize(parameter);
        // loadData through the form controller fills the model with a new bill's data, so callers
        // can set field values as soon as this method returns.
        personView.getService(IFormController.class).loadData();
        return personView;
    }

    @SdkDeprecated
    public static IDataModel getModel(IFormView view, Long fid) {
        // The cast means only bill forms work here; load replaces the model's data with the stored
        // bill whose primary key is fid.
        IBillModel personModel = (IBillModel) view.getModel();
        personModel.load(fid);
        return personModel;
    }

    /**
     * Collects everything an invoice-cloud client needs into one map. The sign is the MD5 of
     * clientId, clientSecret and the timestamp concatenated in that order.
     */
    public static Map<String, Object> getInvoiceDataParam(InvoiceCloudCfgBO config) {
        Map<String, Object> dataParam = new HashMap<>();
        // The scheme comes from httpOrHttps and the host from the standard config; env is prod or
        // test according to ErStdConfig.isProduct.
        dataParam.put("baseUrl", httpOrHttps() + ErStdConfig.getInvoiceCloudApiDomain());
        dataParam.put("env", ErStdConfig.isProduct() ? "prod" : "test");

        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        // One timestamp feeds sign, timestamp, timestampo and the bxd_key suffix, so all four
        // always agree. For example, timestamp "123" gives bxd_key QucikReimId-123 and a sign over
        // clientId+clientSecret+"123".
        String timeStamp = String.valueOf(System.currentTimeMillis());

        // MD5(client_id + client_secret + timestamp)
        String sign = MD5.md5crypt(clientId + clientSecret + timeStamp);
        dataParam.put("client_id", clientId);
        dataParam.put("client_secret", clientSecret);
        dataParam.put("tin", config.getTaxRegnum());
        // eid is the current request user's id. billNumber gets a fresh random UUID on every call,
        // so two calls never share it.
        dataParam.put("eid", RequestContext.get().getCurrUserId());
        dataParam.put("sign", sign);
        dataParam.put("ghf_mc", config.getFirmname());
        dataParam.put("timestamp", timeStamp);
        dataParam.put("ticketParam", config.genTicketParam());
        dataParam.put("billType", "quickReim");
        dataParam.put("bxd_key", "QucikReimId-" + timeStamp);
        dataParam.put("billNumber", "QR-" + UUID.randomUUID());
        dataParam.put("timestampo", timeStamp);
        return dataParam;
    }

    /**
     * Starts from the default map and overwrites only bxd_key and billType; the sign and
     * timestamps from that map stay unchanged.
     */
    public static Map<String, Object> getInvoiceDataParam(InvoiceCloudCfgBO config, String bxd_key, String billType) {
        Map<String, Object> dataParam = getInvoiceDataParam(config);
        dataParam.put("bxd_key", bxd_key);
        dataParam.put("billType", billType);
        return dataParam;
    }

    public static String httpOrHttps() {
        String httpOfPC = ErStdConfig.get("invoicecloud.httpOfPC");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(httpOfPC)
                || !kd.bos.dataentity.utils.StringUtils.equals("http://", httpOfPC)) {
            return "https://";
        }
        return httpOfPC;
    }

    /**
     * @param formId 表单ID
     * @param data   保存的json体 e.g  {"Model": {"field1":"value1","entry1": [{"field1":1}, {"field3":2}]}}
     */
    public static ApiResult executeSaveOperation(String formId, String data) {
        // 获取表单的元数据
        String invokeAppid = ServiceFactory.getService(FormService.class).getAppId(formId);
        // 调用服务进行单据的新增操作
        String result = (String) DispatchServiceHelper.invokeBOSService(invokeAppid,
                "OperationWebApi", "save", new Object[]{formId, data});
        // The form's app id picks which app's OperationWebApi service runs the save. Its JSON
        // string reply is parsed into a Map and wrapped in ApiResult, whose data parsePkId can
        // then read.
        Map ret = SerializationUtils.fromJsonString(result, Map.class);
        return ApiResult.fromMap(ret);
    }

    /**
     * 从save操作返回中获取第一个单据id
     */
    public static String parsePkId(ApiResult ret) {
        // Expects data to be a Map whose successPkIds entry is a list and returns the first id as
        // text. It returns null when data is not a Map or the list is missing or empty;
        // successPkIds [42, 43] gives "42".
        Object data = ret.getData();
        if (data instanceof Map) {
            List pkIds = (List) ((Map) data).get("successPkIds");
            return pkIds != null && !pkIds.isEmpty() ? pkIds.get(0).toString() : null;
        }
        return null;
    }


    /**
     * Returns null only when the bill has a cost company whose invoice-cloud config is missing.
     * With no cost company at all, it logs and still returns a BO without tax number, company name
     * or cost company, and importInvoiceToBill goes on with that BO.
     */
    @Deprecated
    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(final IFormView view, final String serialNosStr) {
        IDataModel model = view.getModel();
        QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();
        queryInvoiceDetailBO.setSerialNo(serialNosStr);
        DynamicObject costCompanyDO = getCostCompanyDO(model);
        if (costCompanyDO != null) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
            if (config == null) {
                return null;
            }
            queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
            queryInvoiceDetailBO.setCompanyName(config.getFirmname());
            queryInvoiceDetailBO.setCostCompany(costCompanyDO.getPkValue().toString());
        } else {
            logger.info("小KcostCompany is Null...");
        }

        // The bxd key is the bill number cached for the cloud, read from the model's data entity.
        // The view is attached so the import plugin later works on the same form.
        queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(model.getDataEntity()));

        queryInvoiceDetailBO.setView(view);

        return queryInvoiceDetailBO;
    }

    /**
     * Reads the costcompany field; the result is null when the bill has no cost company.
     */
    public static DynamicObject getCostCompanyDO(IDataModel model) {
        return (DynamicObject) model.getValue("costcompany");
    }


    /**
     * 导入票夹
     */
    public static String importInvoiceToBill(final IFormView view, Map params) {
        // 发票序列号
        Object invoceId = params.get("invoceId");
        // An empty string as the result means the invoices were fetched and handed to the plugin
        // without error; any other value is a message for the user.
        String errMsg = "";
        if (null == invoceId) {
            errMsg = ResManager.loadKDString("未传入发票序列号，请联系管理员。", "ErAIUtils_0", "fi-er-business", new Object[0]);
            return errMsg;
        }

        // A null BO here means the cost company has no invoice-cloud config.
        QueryInvoiceDetailBO queryInvoiceDetailBO = buildQueryInvoiceDetailBO(view, invoceId.toString());

        if (queryInvoiceDetailBO == null) {
            errMsg = ResManager.loadKDString("当前费用承担公司未配置发票云。", "ErAIUtils_1", "fi-er-business", new Object[0]);
            return errMsg;
        }
        try {
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
            // The plugin class is chosen by the view's entity id through InvoicePlugin and driven
            // by reflection: a new instance first receives setView(view), then
            // executeProcess(invoiceVOs). For an entity id not listed in InvoicePlugin there is no
            // class name, and the resulting exception's text becomes the returned message.
            Class<?> pluginClass = Class.forName(InvoicePlugin.getInvoicePlugin(view.getEntityId()));
            Method setView = pluginClass.getMethod("setView", IFormView.class);
            Object pluginInstance = pluginClass.newInstance();
            Method processInvoiceVO = pluginClass.getMethod("executeProcess", List.class);
            setView.invoke(pluginInstance, view);
            processInvoiceVO.invoke(pluginInstance, invoiceVOs);
        } catch (Exception exception) {
            // Reflection wraps the plugin's own exception in InvocationTargetException, so it is
            // unwrapped to return the plugin's message. toString covers exceptions that carry no
            // message.
            Throwable cause = exception instanceof InvocationTargetException && exception.getCause() != null ? exception.getCause() : exception;
            errMsg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        }
        return errMsg;
    }


    /**
     * ai常用表单插件
     */
    public enum InvoicePlugin {
        /**
         * Maps each bill form id to the class name of the form plugin that imports invoices into
         * that bill.
         */
        DAILYREIMBURSE("er_dailyreimbursebill",
                "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin"),
        PUBLICREIMBURSE("er_publicreimbursebill",
                "kd.fi.er.formplugin.invoicecloud.v2.pubreim.ImportInvoiceForPubReimPCPlugin");

        /**
         * AI路由表单
         */
        private String formId;

        /**
         * 表单对应插件路径
         */
        private String invoicePlugin;

        public String getFormId() {
            return formId;
        }

        public String getInvoicePlugin() {
            return invoicePlugin;
        }

        InvoicePlugin(String formId, String invoicePlugin) {
            this.formId = formId;
            this.invoicePlugin = invoicePlugin;
        }


        /**
         * Linear scan over the constants comparing getFormId().equals(formId); an unlisted or null
         * form id returns null.
         */
        public static String getInvoicePlugin(String formId) {
            for (InvoicePlugin invoicePlugin : InvoicePlugin.values()) {
                if (invoicePlugin.getFormId().equals(formId)) {
                    return invoicePlugin.getInvoicePlugin();
                }
            }
            return null;
        }

    }


    /**
     * 组装AI助理路由跳转Url
     */
    public static String getUrl(String formId, String formidmob, String appId, Long billId, Map<String, Object> params) {
        // AI_DEVICE selects the URL format. APP_CHATBOT gives a mobile.html link, CQ_CHATBOT gives
        // a bizAction URI, and any other value returns an empty string.
        String url = "";
        String aiDevice = params.get("AI_DEVICE").toString();

        switch (aiDevice) {
            case "APP_CHATBOT":
                // For example, formidmob er_x_mob, billId 5 and appId em give
                // <context>mobile.html#/form/er_x_mob?billStatusValue=1&pkId=5&returnDefaultHome=true&isAI=true&app=em.
                StringBuilder urlBuilder = new StringBuilder(RequestContext.get().getClientFullContextPath())
                        .append(new StringBuilder("mobile.html#/form/")).append(formidmob).append("?");
                urlBuilder.append("billStatusValue=1&").append("pkId=").append(billId);
                //对于工作目录 取到应用id附加到跳转页面
                urlBuilder.append("&returnDefaultHome=true&isAI=true&app=").append(appId);
                url = urlBuilder.toString();
                break;
            case "CQ_CHATBOT":
                String data = SerializationUtils.toJsonString(new ShowBillFormData(appId, formId, billId));
                url = String.format("bizAction://%s?%s", "ShowBillForm", data);
                break;
        }
        logger.info("小K生成的url为:" + url);
        return url;
    }

    /**
     * 获取微知url
     */
    public static String getPcCosmicOpenUrl(String formId, String appId, String billId, Map<String, Object> params) {
        // A fixed bizAction prefix followed by a title, taken from params title or a localized
        // default.
        StringBuilder stringBuilder = new StringBuilder("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&iconType=bill&method=bizAction");
        stringBuilder.append("&title=").append(params.getOrDefault("title", ResManager.loadKDString("点击查看单据详情", "ErAIUtils_2", "fi-er-business", new Object[0])));
        // gaiParams is a JSON object text filled by String.format; appId, formId and billId are
        // inserted as they are, inside the quotes.
        String gaiParams = "{\"appId\":\"%s\",\"billFormId\":\"%s\",\"billPkId\":\"%s\",\"openBillSource\":\"cosmic\"}";
        stringBuilder.append("&gaiParams=").append(String.format(gaiParams, appId, formId, billId));
        return stringBuilder.toString();
    }


    /**
     * 获取微知url
     */
    public static String getCosmicUrl(String formId, String appId, String billId, Map<String, Object> urlParams) {
        // The iframe size defaults to width 320 and height 500 with padding 0, and it is sent as
        // JSON in gaiIframeSize.
        Map<String, Object> mapSize = new HashMap<>();
        mapSize.put("width", urlParams.getOrDefault("width", 320));
        mapSize.put("height", urlParams.getOrDefault("height", 500));
        mapSize.put("padding", 0);

        // A trailing slash is added when missing, so a context URL with or without one yields the
        // same mobile.html prefix.
        String domainContextUrl = UrlService.getDomainContextUrl();
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl + "/";
        }

        domainContextUrl = domainContextUrl + "mobile.html?";
        StringBuilder params = new StringBuilder("form=");
        params.append(formId).append("&isCosmicUI=true&app=").append(appId).append("&gaiIframeSize=").append(SerializationUtils.toJsonString(mapSize));

        // pkId is appended only when billId has non-whitespace text; otherwise the form opens
        // without a bill.
        if (StringUtils.isNotBlank(billId)) {
            params.append("&pkId=").append(billId);
        }

        // 自定义符的在最下面
        Map<String, Object> customParams = (Map<String, Object>) urlParams.getOrDefault("customParams", new HashMap());

        // customParams entries always come last, each as &key=String.valueOf(value), in the map's
        // iteration order. For example, {scene: 1} adds &scene=1.
        for (Map.Entry<String, Object> entry : customParams.entrySet()) {
            String key = entry.getKey();
            Object value = String.valueOf(entry.getValue());
            params.append("&").append(key).append("=").append(value);
        }

        return domainContextUrl + params;
    }

    /**
     * 获取V7 APP微知url
     */
    public static String getCosmicAPPUrl(String formId, String appId, String billId, Map<String, Object> urlParams) {
        // Same base as getCosmicUrl, but with no iframe size. It adds iconType, the literal
        // placeholder {authCode} for kd_passport_code, a title and the current account id before
        // the custom parameters.
        String domainContextUrl = UrlService.getDomainContextUrl();
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl + "/";
        }
        domainContextUrl = domainContextUrl + "mobile.html?form=";
        StringBuilder stringBuilder = new StringBuilder(domainContextUrl);
        stringBuilder.append(formId)
                .append("&isCosmicUI=true")
                .append("&iconType=bill")
                .append("&kd_passport_code={authCode}")
                .append("&app=")
                .append(appId);
        if (StringUtils.isNotBlank(billId)) {
            stringBuilder.append("&pkId=").append(billId);
        }

        stringBuilder.append("&title=").append(urlParams.getOrDefault("title", ResManager.loadKDString("点击查看单据详情", "ErAIUtils_2", "fi-er-business", new Object[0])));

        stringBuilder.append("&accountId=").append(RequestContext.get().getAccountId());


        // 自定义符的在最下面
        Map<String, Object> customParams = (Map<String, Object>) urlParams.getOrDefault("customParams", new HashMap());

        for (Map.Entry<String, Object> entry : customParams.entrySet()) {
            String key = entry.getKey();
            Object value = String.valueOf(entry.getValue());
            stringBuilder.append("&").append(key).append("=").append(value);
        }

        return stringBuilder.toString();
    }


    /**
     * 获取V7 APP微知iframe
     */
    public static String getCosmicAPPIframeUrl(String formId, String appId, String billId, Map<String, Object> urlParams) {
        String cosmicAPPUrl = getCosmicAPPUrl(formId, appId, billId, urlParams);


        // Wraps the APP URL in an iframe tag whose height is urlParams height, or "150" when
        // absent.
        return String.format("<iframe src=\"%s\" height=\"%s\"></iframe>", cosmicAPPUrl, urlParams.getOrDefault("height", "150"));
    }


    public static String getAmountStr(DynamicObject dataEntity, String currencyPropName, String amountPropName) {
        // The currency sign comes from the referenced currency, or "￥" when none is set. A zero
        // amount prints as "0", any other amount with two decimals rounded half-up: sign "$" and
        // 12.345 give "$12.35", and 0.00 gives "$0".
        String currencySign = (dataEntity.getDynamicObject(currencyPropName) == null) ? "￥" : dataEntity.getDynamicObject(currencyPropName).getString("sign");
        String amount = (dataEntity.getBigDecimal(amountPropName).compareTo(BigDecimal.ZERO) == 0) ? "0" : dataEntity.getBigDecimal(amountPropName).setScale(2, RoundingMode.HALF_UP).toString();
        return currencySign + amount;
    }


    /**
     * 处理大模型输出带的一些多余部分
     */
    public static String cleanPromptOutput(String text) {
        // Blank input is returned as is. Otherwise CR, LF and tabs are removed before the markers
        // are searched, so a fence split across lines still matches.
        if (StringUtils.isBlank(text)) {
            return text;
        }
        text = text.replaceAll("\r", "");
        text = text.replaceAll("\n", "");
        text = text.replaceAll("\t", "");
        if (text.contains("</think>")) {
            // Everything up to and including the first </think> (8 characters) is dropped. For
            // example, "<think>x</think>```json{"a":1}```" first becomes "```json{"a":1}```".
            int start = text.indexOf("</think>") + 8;
            int end = text.length();
            text = text.substring(start, end).trim();
        }
        if (text.contains("```json")) {
            int start = text.indexOf("```json") + 7;
            // The text between ```json (7 characters) and the next ``` found at least three
            // characters later is kept, or the rest of the text when no closing fence exists.
            // Continuing the example, the result is {"a":1}.
            int end = text.indexOf("```", start + 3);
            if (end < 0) {
                end = text.length();
            }
            text = text.substring(start, end).trim();
        }
        return text;
    }

    /**
     * Blank input returns null without querying.
     */
    public static DynamicObject getCity(String cityName) {
        if (StringUtils.isBlank(cityName)) {
            return null;
        }
        // The name is normalized by TripCityUtil, and one trailing dot is removed before matching.
        cityName = TripCityUtil.judgeCityName(cityName);
        if (cityName.endsWith(".")) {
            cityName = cityName.substring(0, cityName.length() - 1);
        }
        QFilter[] qFilters;
        // Looks for an enabled city in bd_admindivision whose name starts with the text.
        // Non-Chinese input may also match an exact fullspell. The first record loadSingle finds
        // is returned.
        if (isChineseStr(cityName)) {
            qFilters = new QFilter[]{
                    new QFilter("name", "like", cityName + "%"),
                    new QFilter("enable", "=", "1"),
                    new QFilter("iscity", "=", "1")};
        } else {
            qFilters = new QFilter[]{
                    new QFilter("name", "like", cityName + "%").or(new QFilter("fullspell", "=", cityName)),
                    new QFilter("enable", "=", "1"),
                    new QFilter("iscity", "=", "1")};
        }
        return BusinessDataServiceHelper.loadSingle("bd_admindivision", "id,name", qFilters);
    }


    /**
     * 判断字符串是否为中文,汉字
     */
    public static boolean isChineseStr(String str) {
        // Uses find rather than matches, so a single character in the range anywhere is enough:
        // "abc中" is true and "abc" is false. The pattern is compiled anew on every call.
        String regEx = "[\\u4e00-\\u9fa5]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * 行程明细中的城市不能只输入名称，需动态补充城市定位
     */
    public static void setValueToReqBill(String key, Object entryValue,
                                         IDataModel model, DynamicObjectType entryType, int row) {
        // Only String values for keys that exist on the entry type are written; anything else is
        // ignored without notice.
        if (entryType.getProperty(key) != null && entryValue instanceof String) {
            String value = (String) entryValue;
            IDataEntityProperty property = model.getProperty(key);
            if (property instanceof TextProp) {
                model.setValue(key, value, row);
            } else if (property instanceof BasedataProp) {
                // The from and to fields resolve a city through getCity and are set even when it
                // returns null, which clears them.
                if ("from".equals(key) || "to".equals(key)) {
                    model.setValue(key, ErAIUtils.getCity(value), row);
                } else {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    DynamicObject[] load = BusinessDataServiceHelper.load(baseEntityId, "id", new QFilter[]{
                            new QFilter("number", "=", value).or(new QFilter("name", "=", value))});
                    // Other base-data fields take the first record whose number or name equals the
                    // text. When nothing matches, the field keeps its current value.
                    if (load != null && load.length > 0) {
                        model.setValue(key, load[0], row);
                    }
                }
            } else if (property instanceof DateTimeProp) {
                // Date fields parse the text as yyyy-MM-dd through TripCommonUtil.
                Date date = TripCommonUtil.strToDate(value, "yyyy-MM-dd");
                model.setValue(key, date, row);
            }
        }

    }

    public static Map<String, Object> informationEextraction(String url, String planNumber, String entityId,
                                                             Map<String, Object> params) {
        // The map starts with isSuccess false. It becomes true only when the finished task carries
        // both llmSeq and llmInfo in extractData.
        HashMap<String, Object> resultMap = new HashMap<>();
        resultMap.put("isSuccess", false);

        String pageListStr = "all";// 页码
        // billId defaults to 0 and is sent as a string; pageListStr "all" asks for every page.
        String billId = params.getOrDefault("billId", 0) + "";// 发票所属单据主键
        // 页面缓存 更新进度条
        if (params.get("pageCache") == null) {
            // Without a page cache there is nowhere to report progress, so the method returns
            // early with isSuccess false.
            logger.info("pageCache is null");
            return resultMap;
        }
        IPageCache pageCache = (IPageCache) params.get("pageCache");
        // 调用创建任务接口
        logger.info("createTieTask params url{}", url);
        String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp",
                "OcrService", "createTieTask", new Object[]{url, pageListStr, planNumber, entityId, billId});
        logger.info("createTieTask resultStr{}", resultStr);
        JSONObject jsonObject = JSON.parseObject(resultStr);
        String errorCode = jsonObject.getString("errorCode");
        // errorCode "0" means the task was created. Otherwise the service description becomes
        // errormsg and nothing is polled.
        if (!"0".equals(errorCode)) {
            resultMap.put("errormsg", jsonObject.getString("description"));
            return resultMap;
        }
        String taskId = jsonObject.getJSONObject("data").getString("taskId");
        // 调用任务查询结果接口
        String queryResultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                "queryTieTaskResult", new Object[]{taskId});
        logger.info("queryTieTaskResult queryResultStr{}", queryResultStr);
        JSONObject queryJsonObject = JSON.parseObject(queryResultStr);
        String queryErrorCode = queryJsonObject.getString("errorCode");
        if (!"0".equals(queryErrorCode)) {
            resultMap.put("errormsg", queryJsonObject.getString("description"));
            return resultMap;
        }
        JSONObject queryData = queryJsonObject.getJSONObject("data");
        // 任务仍在运行时轮询结果
        if ("running".equals(queryData.getString("status"))) {
            // 轮询 最多20次，每次间隔1秒
            int counts = 20;// 轮询次数
            // A task still running is polled: each pass sleeps one second, queries again and stops
            // once the status is success. An interrupt is only logged and polling goes on.
            for (int i = 0; i <= counts; i++) {
                try {
                    Thread.sleep(1000);// 休息1000毫秒
                    queryResultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                            "queryTieTaskResult", new Object[]{taskId});
                    logger.info("第{} queryTieTaskResult queryResultStr{}", i, queryResultStr);
                    queryJsonObject = JSON.parseObject(queryResultStr);
                    queryData = queryJsonObject.getJSONObject("data");
                    if ("success".equals(queryData.getString("status"))) {
                        break;
                    }
                } catch (InterruptedException e) {
                    logger.info("ErAIUtils.informationEextraction error", e);
                } finally {
                    // Progress is written on passes 1, 4, 7 and so on as (i-1)/20*100, with the
                    // decimal part cut off by the regex. So i=1 gives "0", i=4 gives "15" and i=19
                    // gives "90".
                    if (i % 3 == 1) {
                        pageCache.put("task_percent",
                                String.valueOf((i - 1.0f) / counts * 100).replaceAll("\\.[0-9]*", ""));
                    }
                }
            }
        }
        // Any status other than success after polling, including one still running or failed,
        // returns the task's progress text as errormsg.
        if (!"success".equals(queryData.getString("status"))) {
            resultMap.put("errormsg", queryData.getString("progress"));
            return resultMap;
        }
        if (queryData.getJSONObject("extractData") != null) {
            JSONObject extractData = queryData.getJSONObject("extractData");
            if (extractData.getJSONArray("llmSeq") != null && extractData.getJSONObject("llmInfo") != null) {
                JSONArray llmSeq = extractData.getJSONArray("llmSeq");
                JSONObject llmInfo = extractData.getJSONObject("llmInfo");
                resultMap.put("isSuccess", true);
                resultMap.put("llmSeq", llmSeq);
                resultMap.put("llmInfo", llmInfo);
                resultMap.put("extractData", extractData);
            }
        }
        return resultMap;
    }


    /**
     * 发送消息到动态处理流程节点处理
     *
     * @param message
     * @param customParams
     */
    public static void sendMsgToGaiProcess(String message, Map<String, Object> customParams) {
        // Does nothing when skillId is missing or blank. The value must be a String holding a
        // number; anything else throws inside the try and is only logged, like any service
        // failure, so the caller never sees an error.
        try {
            Object skillIdStr = customParams.getOrDefault("skillId", "");
            if (skillIdStr == null || StringUtils.isBlank((String) skillIdStr)) {
                return;
            }
            // The chat payload pairs the session id and callback URL from customParams with a
            // message whose skillType is PROCESS and whose skillId is a Long.
            JSONObject chatParamsJo = new JSONObject();
            chatParamsJo.put("sessionId", customParams.get("gaiChatSessionId"));
            chatParamsJo.put("callbackUrl", customParams.get("gaiCallbackUrl"));
            JSONObject messageJson = new JSONObject();
            messageJson.put("query", message);
            messageJson.put("skillId", Long.valueOf(skillIdStr.toString()));
            messageJson.put("skillType", "PROCESS");
            chatParamsJo.put("message", messageJson);
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat", new Object[]{chatParamsJo.toJSONString()});
        } catch (Exception e) {
            logger.info("ErAIUtils.sendMsgToGaiProcess error", e);
        }
    }

    /**
     * 大模型从语义到json序列化转换
     *
     * @param returnParams
     * @param params
     */
    public static JSONObject convertBillInfo(Map<String, String> returnParams, Map<String, String> params) {
        // 创建申请或者费用报销解析json
        String text = params.getOrDefault("billInfo", "");
        // Every failure path stores the same localized errorMsg in returnParams and returns null,
        // so callers must check for null.
        if (StringUtils.isBlank(text)) {
            returnParams.put("errorMsg", ResManager.loadKDString("未能从大模型获取到完整有效的信息，建议按照提示语的格式进行录入。", "ErAIUtils_3", "fi-er-business", new Object[0]));
            return null;
        }
        text = cleanPromptOutput(text);// 把大模型的思考去掉

        JSONObject billInfo = null;
        try {
            // The cleaned text must parse as a JSON array. Elements are tried from last to first
            // and the first one that parses as an object wins; its text is also stored as
            // billJson. If the last element fails, the one before it is tried.
            JSONArray jsonArray = JSONArray.parseArray(text);
            for (int i = jsonArray.size() - 1; i >= 0; i--) { // 反向遍历
                try {
                    String billJson = jsonArray.get(i).toString();
                    billInfo = JSON.parseObject(cleanPromptOutput(billJson));
                    returnParams.put("billJson", billJson);// 用来输出日志
                    break;// 解析成功 跳出循环
                } catch (Exception e) {
                    logger.info("ErAIUtils.convertBillInfo转换billInfo失败，index：{}，转换值为：{}", i, jsonArray.get(i).toString());
                }
            }
        } catch (Exception e) {
            logger.info("ErAIUtils.convertBillInfo error，处理后的JSON字符串{}", text);
            returnParams.put("errorMsg", ResManager.loadKDString("未能从大模型获取到完整有效的信息，建议按照提示语的格式进行录入。", "ErAIUtils_3", "fi-er-business", new Object[0]));
            return null;
        }

        // Also reached for an empty array or one in which no element parses.
        if (billInfo == null) {
            returnParams.put("errorMsg", ResManager.loadKDString("未能从大模型获取到完整有效的信息，建议按照提示语的格式进行录入。", "ErAIUtils_3", "fi-er-business", new Object[0]));
            return null;
        }
        return billInfo;
    }

    /**
     * 构建生成ai智能体执行记录
     *
     * @param billId
     * @param billno
     * @param sessionid
     * @param formid
     * @param params
     * @param billinfo
     * @return
     */
    public static DynamicObject generateAILog(Long billId, String billno, String sessionid, String formid,
                                              Map<String, Object> params, JSONObject billinfo) {
        // Builds the record without saving it; the caller persists it.
        MainEntityType type = EntityMetadataCache.getDataEntityType(ER_INTEL_AGENT_RECORD);
        DynamicObject aiLog = new DynamicObject(type);
        aiLog.set("sessionid", sessionid);
        aiLog.set("billid", billId);
        aiLog.set("createtime", new Date());
        aiLog.set("billtype", formid);
        aiLog.set("billno", billno);

        // When billinfo is present it is stored twice: as the JSON string from genJsonStr in
        // extra_info and as the string from genClobJsonStr in extra_info_tag.
        if (null != billinfo) {
            aiLog.set("extra_info", TripSyncLogUtils.genJsonStr(billinfo));
            aiLog.set("extra_info_tag", TripSyncLogUtils.genClobJsonStr(billinfo));
        }
        return aiLog;
    }

    /**
     * Reads company, applier and currency from the request bill and the trip row at index. It then
     * looks up the accommodation standard for the trip area and expense item through the
     * trip-standard service; with no expense item, no standard or no matching detail nothing
     * further happens.
     */
    private int getAccommodationAmount(DynamicObject reqBill, int index, DynamicObject expenseItem, Long tripAreaId) {
        Long companyId = ErCommonUtils.getPk(reqBill.getDynamicObject("company"));
        Long applierId = ErCommonUtils.getPk(reqBill.getDynamicObject("applier"));
        Long currencyId = ErCommonUtils.getPk(reqBill.getDynamicObject("currency"));
        DynamicObjectCollection tripEntries = reqBill.getDynamicObjectCollection("tripentry");
        DynamicObject tripEntry = tripEntries.get(index);

        IErTripStdService stdService = new ErTripStdServiceImp();
        // The proxy wraps the plain implementation together with the bill and an empty map;
        // getInstance returns the service actually used for the lookup.
        IErTripStdService tripStdService = new ErTripStdServiceProxy(stdService, reqBill, new HashMap()).getInstance();
        int amount = 0;
        // 无住宿补助标准 则不补齐
        if (expenseItem != null) {
            Long expenseItemId = ErCommonUtils.getPk(expenseItem);
            DynamicObject accStdObject = tripStdService.getAccmodationStd(applierId, companyId, currencyId, tripAreaId, expenseItemId);
            if (accStdObject == null) {
                logger.info("行程id{}没有匹配到住宿补助标准。", ErCommonUtils.getPk(tripEntry));
            } else {
                // A detail that marks the applier as under out-of-standard control is left out.
                TripStandardDetail accStandardFromAlldetail = getAccStandardFromAllDetail(accStdObject, applierId, currencyId, tripAreaId, expenseItemId);
                // 标准 管控 或无标准 不补
                if (accStandardFromAlldetail != null && !accStandardFromAlldetail.getUserOutStdCtrl()) {
                    accStandardFromAlldetail.getStandardamount();
                }
            }
        }
        return amount;
    }

    /**
     * Returns the first entry row that matches currency, trip area and expense item, copying its
     * normal-season and high-season amounts. Matching uses equals against detail.getLong, so the
     * ids must be boxed Longs: an Integer 5 never equals Long 5.
     */
    private static TripStandardDetail getAccStandardFromAllDetail(DynamicObject accStdObject, Long userId,
                                                                  Object currencyId, Object tripAreaId, Object tripExpenseItemId) {
        DynamicObjectCollection details = accStdObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject detail : details) {
            if (!currencyId.equals(detail.getLong("currency_id"))) {
                continue;
            }
            if (!tripAreaId.equals(detail.getLong("triparea_id"))) {
                continue;
            }
            if (tripExpenseItemId.equals(detail.getLong("tripstandardtype_id"))) {
                TripStandardDetail result = new TripStandardDetail();
                result.setCurrency(String.valueOf(currencyId));
                result.setTripstandardtype(String.valueOf(tripExpenseItemId));
                // 平季
                result.setStandardamount(detail.getBigDecimal("standardamount"));
                // 旺季
                result.setHighSeasonStandardamount(detail.getBigDecimal("highseasonstandardamount"));
                result.setUserId(userId);
                // userOutStdCtrl is true when userId is among the row's outtripstdctrluser
                // base-data ids; rows with a null base-data reference are dropped before the ids
                // are collected.
                Set<Long> userSet =
                        detail.getDynamicObjectCollection("outtripstdctrluser")
                                .stream()
                                .filter(traveler -> traveler.get("fbasedataid") != null)
                                .map(traveler -> (traveler.getLong("fbasedataid_id")))
                                .collect(
                                        Collectors
                                                .toSet());
                if (userSet.contains(userId)) {
                    result.setUserOutStdCtrl(Boolean.TRUE);
                } else {
                    result.setUserOutStdCtrl(Boolean.FALSE);
                }
                return result;
            }
        }
        // Null when no row matches all three ids.
        return null;
    }

    /**
     * 根据单据id查询sessionid、identifytype
     *
     * @param entity    单据entityid
     * @param pkId      单据id
     * @return Pair key-sessionid value-identifytype
     */
    public static Pair<String, String> getSessionAndIdentifytype(String entity, Object pkId) {
        // Finds the agent record by bill type and bill id.
        QFilter qFilter = new QFilter("billtype", "=", entity);
        qFilter.and("billid", "=", pkId);

        DynamicObject session = BusinessDataServiceHelper.loadSingle(
                "er_intel_agent_record", "sessionid", new QFilter[]{qFilter});
        if (session == null) {
            logger.info("查询sessionid为空, 入参{},{}", entity, pkId);
            return new Pair<>("", "");
        }
        // The identify type is read from app cache er under "ErAI" plus the session id. With no
        // record both parts are empty strings; with a record but no cache entry the value may be
        // empty or null, which is only logged.
        String identifytype = AppCache.get("er").get("ErAI" + session.getString("sessionid"), String.class);
        if (StringUtils.isEmpty(identifytype)) {
            logger.info("获取identifytype为空, 入参{},{}", entity, pkId);
        }
        return new Pair<>(session.getString("sessionid"), identifytype);
    }

    /**
     * 根据sessionid查询identifytype
     *
     * @param sessionid 会话id
     * @return Pair key-sessionid value-identifytype
     */
    public static Pair<String, String> getIdentifytypeBySessionid(String sessionid) {
        // Same cache lookup as getSessionAndIdentifytype, starting from a known session id. A
        // blank id returns two empty strings.
        if (StringUtils.isBlank(sessionid)) {
            logger.info("查询Identifytype  sessionid为空");
            return new Pair<>("", "");
        }
        String identifytype = AppCache.get("er").get("ErAI" + sessionid, String.class);
        if (StringUtils.isEmpty(identifytype)) {
            logger.info("获取identifytype为空, sessionid:{}", sessionid);
        }
        return new Pair<>(sessionid, identifytype);
    }

    /**
     * 根据sessionid发送消息
     *
     * @param sessionId 会话id
     * @param status    消息状态
     * @param message   消息对象
     * @param payload   额外数据
     */
    public static void sendMsgToErAssistantBySessionId(String sessionId, String status, Object message, JSONObject payload) {
        // Sends two messages in order: first the given status and message, then status "end" with
        // an empty message and the same payload.
        String identifytype = AppCache.get("er").get("ErAI" + sessionId, String.class);
        sendMsgToErAssistant(identifytype, status, message, payload);
        sendMsgToErAssistant(identifytype, "end", "", payload);
    }

    public static void sendMsgToErAssistant(String identifytype, String status, Object message, JSONObject payload) {
        // The identify type is passed as the target to the message sender. The body is a JSON
        // string with status, message and payload.
        JSONObject data = new JSONObject();
        data.put("status", status);
        data.put("message", message);
        data.put("payload", payload);
        logger.info("sendmsg identifytype: {}, msg: {}", identifytype, data);
        MsgSendFactory.getSender().send(identifytype, data.toJSONString());
    }


    /**
     * 新增会话表values
     *
     * @param chatentry 对话表单对象
     * @param chatObj   卡片
     * @param params    自己传过来的
     */
    public static DynamicObject addChatEntryValue(DynamicObject chatentry, JSONObject chatObj, Map<String, Object> params) {
        // Copies a chat card received from the page into an entry row. The card key skilltype is
        // read in lower case here, unlike skillId.
        chatentry.set("messageid", chatObj.getString("id"));
        chatentry.set("parentid", chatObj.getString("parentId"));
        chatentry.set("type", chatObj.getString("type"));
        // A missing skillId becomes 0 and a missing skilltype an empty string.
        chatentry.set("skillid", Long.valueOf(StringUtils.isBlank(chatObj.getString("skillId")) ? "0" : chatObj.getString("skillId")));
        chatentry.set("skillType", StringUtils.isBlank(chatObj.getString("skilltype")) ? "" : chatObj.getString("skilltype"));
        chatentry.set("msgtype", chatObj.getString("msgType"));
        // 点赞和点踩关联
        JSONObject likeObject = chatObj.getJSONObject("like");
        JSONObject disLikeObject = chatObj.getJSONObject("dislike");
        JSONArray msgs = chatObj.getJSONArray("msg");
        // msg holds the first 100 characters plus "..." while msg_tag holds the full JSON, so a
        // 250-character array stores 103 characters in msg.
        if (msgs != null) {
            String msgsStr = msgs.toJSONString();
            String msgsStr_short = msgsStr;
            if (msgsStr_short.length() > 100) {
                msgsStr_short = msgsStr_short.substring(0, 100) + "...";
            }
            chatentry.set("msg", msgsStr_short);
            chatentry.set("msg_tag", msgsStr);// ck字段 长度无限制
        }

        // Like wins over dislike: like true gives "1", otherwise dislike true gives "2". Both
        // present and explicitly false give "0"; in every other case comment keeps its previous
        // value.
        if (likeObject != null && Boolean.TRUE.equals(likeObject.getBoolean("value"))) {
            chatentry.set("comment", "1");
        } else if (disLikeObject != null && Boolean.TRUE.equals(disLikeObject.getBoolean("value"))) {
            chatentry.set("comment", "2");
        } else if (likeObject != null && disLikeObject != null && Boolean.FALSE.equals(likeObject.getBoolean("value")) &&
                Boolean.FALSE.equals(disLikeObject.getBoolean("value"))) {
            chatentry.set("comment", "0");
        }
        // createAt and updateAt are epoch milliseconds and must be present, since they are unboxed
        // into Date.
        chatentry.set("chatcreatetime", new Date(chatObj.getLong("createAt")));
        chatentry.set("chatmodifytime", new Date(chatObj.getLong("updateAt")));
        // seq is always 1 here, whatever the entry's position.
        chatentry.set("seq", 1);
        return chatentry;
    }

    /**
     * Turns a stored chat history into the map the page reads: id is the session number, chat
     * lists one map per entry, and status is success. A null chatBill gives status fail and
     * nothing else.
     */
    public static Map<String, Object> updateChatJsonObject(DynamicObject chatBill, Map<String, Object> returnData, Map<String, Object> params) {
        if (chatBill != null) {
            // operatetime ends as the larger of the header's operatetime and every entry's
            // updateAt, with 0 for unset dates. For example, a header at 1000 with entries at 900
            // and 1500 gives 1500.
            Long operatetime = chatBill.getDate("operatetime") != null ?
                    chatBill.getDate("operatetime").getTime() : 0L;
            returnData.put("id", chatBill.getString("number"));
            returnData.put("name", chatBill.getString("name"));
            DynamicObjectCollection chatCollection = chatBill.getDynamicObjectCollection("entryentity");

            List<Map<String, Object>> list = new ArrayList<>(1);
            if (chatCollection != null && !chatCollection.isEmpty()) {
                for (DynamicObject chatEntry : chatCollection) {

                    Map<String, Object> map = new HashMap<>(2);
                    map.put("id", chatEntry.getString("messageid"));
                    map.put("parentid", chatEntry.getString("parentid"));
                    map.put("skillType", chatEntry.getString("skilltype"));
                    // 将Long类型转为String传到前端，避免精度丢失
                    map.put("skillId", String.valueOf(chatEntry.getLong("skillid")));
                    // Messages are rebuilt from msg_tag, the full JSON, never from the truncated
                    // msg. An entry with blank msg_tag gets no msg key at all, while an empty
                    // array gives an empty list.
                    if (!StringUtils.isBlank(chatEntry.getString("msg_tag"))) {
                        JSONArray msgJsonArray = JSON.parseArray(chatEntry.getString("msg_tag"));
                        if (msgJsonArray != null && !msgJsonArray.isEmpty()) {
                            List<Map<String, Object>> contentList = new ArrayList<>(msgJsonArray.size());
                            for (int i = 0; i < msgJsonArray.size(); i++) {
                                JSONObject msgJson = msgJsonArray.getJSONObject(i);
                                Map<String, Object> contentMap = new HashMap<>(2);
                                // File messages are rebuilt keeping only id, name, size, url and
                                // type of each file; other message types are copied whole.
                                if ("file".equals(msgJson.getString("type"))) {
                                    contentMap.put("type", msgJson.getString("type"));
                                    JSONArray files = msgJson.getJSONArray("content");
                                    List<Map<String, Object>> fileList = new ArrayList<>(1);
                                    if (files != null && !files.isEmpty()) {
                                        for (int index = 0; index < files.size(); index++) {
                                            JSONObject fileJson = files.getJSONObject(index);
                                            Map<String, Object> fileMap = new HashMap<>(2);
                                            fileMap.put("id", fileJson.getString("id"));
                                            fileMap.put("name", fileJson.getString("name"));
                                            fileMap.put("size", fileJson.getLong("size"));
                                            fileMap.put("url", fileJson.getString("url"));
                                            fileMap.put("type", fileJson.getString("type"));
                                            fileList.add(fileMap);
                                        }
                                    }
                                    contentMap.put("content", fileList);
                                    contentList.add(contentMap);
                                } else {
                                    // Non-file messages are converted to plain maps through
                                    // Jackson.
                                    ObjectMapper objectMapper = new ObjectMapper();
                                    Map<String, Object> msgMap = Maps.newHashMap();
                                    try {
                                        msgMap = objectMapper.readValue(msgJson.toJSONString(), Map.class);
                                    } catch (JsonProcessingException e) {
                                        logger.error("msgJson convert failed", e);
                                    } finally {
                                        // The map is added in finally, even when parsing fails, so
                                        // a bad message shows up as an empty object and the list
                                        // stays as long as msg_tag.
                                        contentList.add(msgMap);
                                    }
                                }
                            }
                            map.put("msg", contentList);
                        } else {
                            List<Map<String, Object>> contentList = new ArrayList<>(1);
                            map.put("msg", contentList);
                        }
                    }


                    Map<String, Object> likeMap = new HashMap<>(1);
                    Map<String, Object> dislikeMap = new HashMap<>(1);
                    // Inverse of addChatEntryValue's mapping: "2" means dislike and "1" means
                    // like; anything else, including "0" and null, sets both flags to false.
                    if ("2".equals(chatEntry.getString("comment"))) {
                        likeMap.put("value", false);
                        dislikeMap.put("value", true);
                    } else if ("1".equals(chatEntry.getString("comment"))) {
                        likeMap.put("value", true);
                        dislikeMap.put("value", false);
                    } else {
                        likeMap.put("value", false);
                        dislikeMap.put("value", false);
                    }
                    map.put("like", likeMap);
                    map.put("dislike", dislikeMap);
                    map.put("msgType", chatEntry.getString("msgtype"));
                    map.put("type", chatEntry.getString("type"));

                    map.put("createAt", chatEntry.getDate("chatcreatetime") != null ?
                            chatEntry.getDate("chatcreatetime").getTime() : 0L);
                    map.put("updateAt", chatEntry.getDate("chatmodifytime") != null ?
                            chatEntry.getDate("chatmodifytime").getTime() : 0L);

                    // Keeps the running maximum of updateAt values; see the example above.
                    operatetime = ((operatetime.compareTo((Long) map.get("updateAt"))) < 0) ? (Long) map.get("updateAt") : operatetime;

                    list.add(map);
                }
            }
            returnData.put("chat", list);
            returnData.put("operatetime",operatetime);

            returnData.put("status", "success");
        } else {
            returnData.put("status", "fail");
        }
        return returnData;
    }

    /**
     * Fills a new header for sessionId, with creator, modifier and chat user all userid, status C,
     * enabled, then adds the card as the first entry. Nothing is saved here.
     */
    public static DynamicObject addChatHistoryBill(DynamicObject chatBill, String sessionId, long userid, JSONObject chatJson, Map<String, Object> params) {
        String name = "";

        chatBill.set("number", sessionId);
        chatBill.set("createtime", new Date());
        chatBill.set("modifytime", new Date());
        chatBill.set("creator", userid);
        chatBill.set("modifier", userid);
        chatBill.set("chatuser", userid);
        chatBill.set("enable", '1');
        chatBill.set("status", 'C');
        // operatetime comes from the card's updateAt, so the card must carry it.
        chatBill.set("operatetime", new Date(chatJson.getLong("updateAt")));
        DynamicObjectCollection chatBillCollection = chatBill.getDynamicObjectCollection("entryentity");

        DynamicObject chatentry = chatBillCollection.addNew();
        // Because name starts empty, the title always comes from getChatName and stays empty when
        // the card has no markdown text.
        addChatEntryValue(chatentry, chatJson, null);
        if (StringUtils.isBlank(name)) {
            name = getChatName(chatJson.getJSONArray("msg"));
        }
        chatBill.set("name", name);

        return chatBill;
    }

    /**
     * Loads the history whose number equals params id. An existing history only gets the user's
     * input and files appended by saveFile. Otherwise a header is created, saved, and saveFile
     * runs on the saved object so that its primary key exists for the attachment and content rows.
     */
    public static DynamicObject addChatHistoryBill(Map<String, Object> params, IFormView view, RefObject<JSONArray> refObject) {
        // sessionid and input must be Strings when present, because of the casts.
        String sessionid = (String) params.getOrDefault("id", "");
        String input = (String) params.getOrDefault("input", "");
        // 清洗会话
        input = cleanHistoryChatMsg(input);
        Long userid = RequestContext.get().getCurrUserId();
        Date createtime = new Date();
        DynamicObject chatBill = BusinessDataServiceHelper.loadSingle(CHATHISTORY,
                new QFilter[]{new QFilter("number", "=", params.getOrDefault("id", ""))});
        if (chatBill != null) {
            saveFile(CHATHISTORY, chatBill, "attachmentpanel", params, refObject);
        } else {
            MainEntityType type = EntityMetadataCache.getDataEntityType(CHATHISTORY);
            chatBill = new DynamicObject(type);
            // The title is the first 10 characters of the cleaned input, e.g. "# Hotel booking"
            // becomes "Hotelbooki". saveFile reads the raw input from params, so only the title
            // uses the cleaned form.
            String name = input.length() > 10 ? input.substring(0, 10) : input;
            chatBill.set("number", sessionid);
            chatBill.set("createtime", createtime);
            chatBill.set("modifytime", createtime);
            chatBill.set("creator", userid);
            chatBill.set("modifier", userid);
            chatBill.set("chatuser", userid);
            chatBill.set("enable", '1');
            chatBill.set("status", 'C');
            if (StringUtils.isBlank(name)) {
                chatBill.set("name", ResManager.loadKDString("新对话", "EM-P-771171", "fi-er-business", new Object[0]));
            } else {
                chatBill.set("name", name);
            }
            chatBill.set("operatetime", createtime);
            // The saved copy, not the local instance, goes to saveFile.
            Object[] objects = SaveServiceHelper.save(new DynamicObject[]{chatBill});
            if (objects != null && objects.length > 0) {
                DynamicObject object = (DynamicObject) objects[0];
                saveFile(CHATHISTORY, object, "attachmentpanel", params, refObject);
            }
        }
        return chatBill;
    }

    /**
     * The title comes from the first markdown message with non-blank content, cleaned and cut to
     * 10 characters; for example, "## Trip to Beijing" becomes "TriptoBeij".
     */
    public static String getChatName(JSONArray msgJsonArray) {
        String name = "";
        if (msgJsonArray != null && msgJsonArray.size() > 0) {
            for (int i = 0; i < msgJsonArray.size(); i++) {
                JSONObject msgJson = msgJsonArray.getJSONObject(i);
                if ("markdown".equals(msgJson.getString("type")) && !StringUtils.isBlank(msgJson.getString("content"))) {
                    // 洗一遍内容
                    String cleaned = cleanHistoryChatMsg(msgJson.getString("content"));
                    if (!StringUtils.isBlank(cleaned)) {
                        name = cleaned.length() > 10 ? cleaned.substring(0, 10) : cleaned;
                    }
                    // The loop stops at that message even when cleaning leaves nothing, so later
                    // messages are never tried and the name stays empty.
                    break;
                }
            }
        }
        return name;
    }

    /**
     * 清洗聊天记录的内容
     *
     * @param text 聊天记录
     * @return text
     */
    public static String cleanHistoryChatMsg(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        // The \s class already covers CR, LF and tab; afterwards every literal <think> and every #
        // is removed, so words run together, as in "## A b" becoming "Ab". Blank or null input is
        // returned unchanged.
        text = text.replaceAll("\\s", "");
        text = text.replaceAll("\r", "");
        text = text.replaceAll("\n", "");
        text = text.replaceAll("\t", "");
        text = text.replaceAll("<think>", "");
        text = text.replaceAll("#", "");
        return text;
    }


    /**
     * 转为内置的对话框样式
     *
     * @param type 类型
     */
    public static JSONObject getChatMsgJson(String type, Object input) {
        // Builds the {type, content} shape used in msg arrays. saveFile uses markdown content for
        // text and file content for an array of file objects.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("content", input);
        return jsonObject;
    }


    /**
     * Appends one user message to a saved chat history: the input becomes a markdown part and any
     * uploaded files a file part. chatbill must already have a primary key, because attachments
     * and the content row are keyed by it. With neither input nor usable files, nothing is
     * written.
     */
    public static void saveFile(String entityId, DynamicObject chatbill,
                                String key, Map<String, Object> params, RefObject<JSONArray> refObject) {
        Date createtime = new Date();
        String messageId = (String) params.getOrDefault("messageId", "");
        // A missing skillId becomes "0"; messageId, skillType and input default to empty strings.
        String skillId = params.get("skillId") == null ? "0" : String.valueOf(params.get("skillId"));
        String skillType = (String) params.getOrDefault("skillType", "");
        String input = (String) params.getOrDefault("input", "");
        // file must be a fastjson JSONArray when present, because of the cast.
        JSONArray fileArray = (JSONArray) params.getOrDefault("file", null);
        String msgsStr = "";
        String msgsStr_short = "";

        JSONArray msgJsonArray = new JSONArray();
        if (!StringUtils.isBlank(input)) {
            msgJsonArray.add(getChatMsgJson("markdown", input));
        }
        if (fileArray != null && fileArray.size() > 0) {
            Map<String, String> attachTypeMap = new HashMap<>(1);
            // Builds the upload maps and fills attachTypeMap with each new uid's declared type.
            // The files are uploaded next, and then every attachment of the panel is read back,
            // because the download path exists only after upload.
            List<Map<String, Object>> newAttachmentDatas = buildAttachmentData(entityId,
                    chatbill.getPkValue(), fileArray, attachTypeMap);

            // 上传附件并获得已上传的附件信息
            AttachmentServiceHelper.upload(entityId, chatbill.getPkValue(), key, newAttachmentDatas);
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityId, chatbill.getPkValue()
                    , key);
            // Maps each uid to its download path.
            Map<String, String> attachUrlMap = new HashMap<>(1);
            for (int i = 0; i < attachments.size(); i++) {
                attachUrlMap.put((String) attachments.get(i).get("uid"), (String) attachments.get(i).get("downloadFilePath"));
            }

            // Only attachment rows whose fnumber is one of this call's uids are used, so files
            // uploaded earlier to the same history are not repeated.
            DynamicObjectCollection bosAttachment = QueryServiceHelper.query("bos_attachment", "id,fnumber,fattachmentname,fattachmentsize,ffileid",
                    new QFilter[]{
                            new QFilter("finterid", "=", chatbill.getPkValue().toString()),
                            new QFilter("fbilltype", "=", CHATHISTORY),
                            new QFilter("fnumber", "in", newAttachmentDatas.stream().map(m -> m.get("uid")).collect(Collectors.toSet()))});
            if (bosAttachment != null && bosAttachment.size() > 0) {
                JSONArray contentArray = new JSONArray();
                for (int i = 0; i < bosAttachment.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", bosAttachment.get(i).getLong("id"));
                    jsonObject.put("name", bosAttachment.get(i).getString("fattachmentname"));
                    // Each file becomes {id, name, size, type, url, ffileid}: size is 0 when
                    // blank, type is the declared type, and url is the tenant domain URL plus "/"
                    // plus the download path, or empty when no path was found.
                    jsonObject.put("size", Long.parseLong(!StringUtils.isBlank(bosAttachment.get(i).getString("fattachmentsize")) ? bosAttachment.get(i).getString("fattachmentsize") : "0"));
                    jsonObject.put("type", attachTypeMap.get(bosAttachment.get(i).getString("fnumber")));
                    String fileUrl = attachUrlMap.get(bosAttachment.get(i).getString("fnumber")) != null ?
                            UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode()) + "/" + attachUrlMap.get(bosAttachment.get(i).getString("fnumber")) :
                            "";
                    jsonObject.put("url", fileUrl);
                    jsonObject.put("ffileid", bosAttachment.get(i).getString("ffileid"));
                    contentArray.add(jsonObject);
                }
                msgJsonArray.add(getChatMsgJson("file", contentArray));
                // The same file array is handed back to the caller through refObject.
                refObject.setValue(contentArray);
            }
        }

        if (!msgJsonArray.isEmpty()) {
            // fseq is the loaded entry count plus one; e.g. a history loaded with 4 entries gets
            // seq 5. The row is inserted by SQL, so chatbill's in-memory entries do not change.
            int size = chatbill.getDynamicObjectCollection("entryentity") != null ? chatbill.getDynamicObjectCollection("entryentity").size() : 0;
            long[] pkids = DB.genLongIds("t_er_chat_content", 1);
            msgsStr = msgJsonArray.toJSONString();
            msgsStr_short = msgsStr.length() > 100 ? msgsStr.substring(0, 100) + "..." : msgsStr;
            List<Object[]> insertList = new LinkedList<>();
            // Fourteen values in the exact column order of the INSERT below: header id, new entry
            // id, seq, type "user", short and full content, comment "0", messageId, skill id,
            // skill type, msgtype "done", an empty parent id, and createtime for both creation and
            // modification.
            Object[] os = new Object[14];
            os[0] = chatbill.getPkValue();
            os[1] = pkids[0];
            size++;
            os[2] = size;
            os[3] = "user";
            os[4] = msgsStr_short;
            os[5] = msgsStr;
            os[6] = "0";
            os[7] = messageId;
            os[8] = Long.valueOf(StringUtils.isBlank(skillId) ? "0" : skillId);
            os[9] = skillType;
            os[10] = "done";
            os[11] = "";
            os[12] = createtime;
            os[13] = createtime;
            insertList.add(os);

            String insertSql = "INSERT INTO t_er_chat_content(fid,fentryid,fseq,ftype,fcontent," +
                    "fcontent_tag,fcomment,fmessageid,fskillid,fskilltype,fmsgtype,fparentid,fcreatetime," +
                    "fchatmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("er"), insertSql, insertList);
            List<Object[]> updateList = new LinkedList<>();
            updateList.add(new Object[]{createtime, chatbill.getPkValue()});
            // The header's operatetime moves to this message's time, which is what queryHistory
            // sorts sessions by.
            String updateSql = "update t_er_chat_history set foperatetime = ? where fid = ?";
            DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
        }
    }

    /**
     * Turns each requested file into an upload map for AttachmentServiceHelper.upload. Each file
     * gets a fresh uid whose declared type goes into attachTypeMap before any download, so a file
     * skipped later still leaves its uid there.
     */
    public static List<Map<String, Object>> buildAttachmentData(String entityId, Object id, JSONArray fileArray, Map<String, String> attachTypeMap) {
        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(1);
        for (int i = 0; i < fileArray.size(); i++) {
            JSONObject requestData = fileArray.getJSONObject(i);
            String fileUrl = !StringUtils.isBlank(requestData.getString("url")) ? requestData.getString("url") : "";
            String fileName = !StringUtils.isBlank(requestData.getString("name")) ? requestData.getString("name") : "";
            // Missing url, name and type become empty strings and a missing size becomes 0.
            int fileSize = requestData.get("size") != null ? requestData.getInteger("size") : 0;
            String fileType = !StringUtils.isBlank(requestData.getString("type")) ? requestData.getString("type") : "";
            AttachmentData attachmentDataForUpload = new AttachmentData();
            String uid = AttachmentServiceHelper.generateUid();
            attachTypeMap.put(uid, fileType);
            attachmentDataForUpload.setClient("web");
            attachmentDataForUpload.setUid(uid);
            attachmentDataForUpload.setEntityNum(entityId);
            attachmentDataForUpload.setStatus("success");
            attachmentDataForUpload.setLastModified(UserServiceHelper.getCurrentUserId());
            attachmentDataForUpload.setCreatedate(new Date().getTime());
            attachmentDataForUpload.setName(fileName);

            // Files already in the platform temp-file store are re-uploaded under a random
            // 32-hex-character name that keeps the original extension (trip.pdf becomes
            // <uuid>.pdf) and keep their declared size.
            if (fileUrl.contains("tempfile/download.do?configKey")) {
                String uuid = UUID.randomUUID().toString().replace("-", "");
                if (fileName.contains(".")) {
                    uuid = uuid + fileName.substring(fileName.lastIndexOf('.'));
                }
                fileUrl = AttachmentUtils.uploadTempfile(fileUrl, uuid);
                attachmentDataForUpload.setUrl(fileUrl);
                attachmentDataForUpload.setSize(fileSize);
            } else {
                // Other URLs are downloaded over HTTP: the content type is sniffed from the stream
                // before the bytes are read in full. A missing stream or any download error skips
                // the file with a log entry, so the result can be shorter than fileArray.
                byte[] bytes = new byte[0];
                logger.info("历史对话文件上传-->文件原地址：{}", fileUrl);
                try {
                    Map<String, Object> data = HttpServiceHelper.doGetInputStream(fileUrl);
                    try (InputStream inputStream = (InputStream) data.get("in")) {
                        if (inputStream == null) {
                            logger.info("历史对话附件反写异常 no stream");
                            continue;
                        }
                        String type = URLConnection.guessContentTypeFromStream(inputStream);
                        attachmentDataForUpload.setType(type);
                        bytes = ByteStreams.toByteArray(inputStream);
                    }
                } catch (Exception exception) {
                    logger.info("{}历史对话附件信息上传异常：{}", id, exception.getMessage());
                    continue;
                }
                // 先存为临时文件，再转存到文件服务
                TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // The bytes go to the common temp-file cache first and then to the file service
                // under app em for this entity and id. The size recorded is the real byte count,
                // not the declared one.
                String filePath = tempFile.saveAsFullUrl(fileName, new ByteArrayInputStream(bytes), 30000);
                filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", entityId, id, fileName);
                logger.info("历史对话附件信息上传地址：{}", filePath);
                attachmentDataForUpload.setUrl(filePath);
                attachmentDataForUpload.setSize(bytes.length);
            }
            logger.info("历史对话附件信息上传文件：{}", JSON.toJSON(attachmentDataForUpload));
            // The AttachmentData bean is converted through fastjson into the Map form that upload
            // takes.
            newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
        }
        return newAttachmentDatas;
    }

    /**
     * Sends {method, data} to the er_gpt custom control; queryHistory, queryHistoryDetail and
     * question return their results to the page this way. A view without that control gets
     * nothing.
     */
    public static void setErgptData(String method, Object data, IFormView view) {
        CustomControl er_gpt = (CustomControl) view.getControl("er_gpt");
        if (er_gpt != null) {
            Map<String, Object> wsParams = new HashMap<>(2);
            wsParams.put("method", method);
            wsParams.put("data", data);
            er_gpt.setData(wsParams);
        }
    }


    /**
     * Inserts or updates one chat card in the history whose number equals params id. With no
     * history yet, a header holding only this card is created and saved through the ORM. A blank
     * id or a missing chat object only logs.
     */
    public static void chatHistory(JSONObject params) {
        String sessionId = params.getString("id");
        if (!StringUtils.isBlank(sessionId)) {

            JSONObject chatjson = params.getJSONObject("chat");

            if (chatjson == null) {
                logger.info("sessionId为" + sessionId + "的对话，传过来的记录为空");
                return;
            }

            String messageId = chatjson.getString("id");
            DynamicObject chatBill = BusinessDataServiceHelper.loadSingle(CHATHISTORY,
                    new QFilter[]{new QFilter("number", "=", sessionId)});
            if (chatBill != null) {

                JSONObject likeObject = chatjson.getJSONObject("like");
                JSONObject disLikeObject = chatjson.getJSONObject("dislike");
                JSONArray msgs = chatjson.getJSONArray("msg");
                // Only a like or dislike flag that is true changes comment from "0", so an update
                // resets an earlier rating to "0" when neither flag is true.
                String comment = "0";
                String msgsStr = "";
                String msgsStr_short = "";
                if (msgs != null) {
                    msgsStr = msgs.toString();
                    msgsStr_short = msgsStr.length() > 100 ? msgsStr.substring(0, 100) + "..." : msgsStr;
                }

                // 点赞和点踩关联
                if (likeObject != null && Boolean.TRUE.equals(likeObject.getBoolean("value"))) {
                    comment = "1";
                } else if (disLikeObject != null && Boolean.TRUE.equals(disLikeObject.getBoolean("value"))) {
                    comment = "2";
                }


                DynamicObjectCollection entryentity = chatBill.getDynamicObjectCollection("entryentity");
                // A row is inserted when the history has no entries or none with this messageId,
                // with fseq set to the current entry count plus one; otherwise the existing row is
                // updated.
                if (entryentity == null || entryentity.size() == 0
                        || (!entryentity.stream().anyMatch(v -> messageId.equals(v.getString("messageid"))))) {
                    // 新增entry
                    int size = entryentity != null ? entryentity.size() : 0;
                    long[] pkids = DB.genLongIds("t_er_chat_content", 1);
                    List<Object[]> insertList = new LinkedList<>();
                    Object[] os = new Object[14];
                    os[0] = chatBill.getPkValue();
                    os[1] = pkids[0];
                    size++;
                    os[2] = size;
                    os[3] = chatjson.getString("type");
                    os[4] = msgsStr_short;
                    os[5] = msgsStr;
                    os[6] = comment;
                    os[7] = messageId;
                    os[8] = Long.valueOf(StringUtils.isBlank(chatjson.getString("skillId")) ? "0" : chatjson.getString("skillId"));
                    os[9] = StringUtils.isBlank(chatjson.getString("skilltype")) ? "" : chatjson.getString("skilltype");
                    os[10] = chatjson.getString("msgType");
                    os[11] = chatjson.getString("parentId");
                    os[12] = new Date(chatjson.getLong("createAt"));
                    os[13] = new Date(chatjson.getLong("updateAt"));
                    insertList.add(os);

                    String insertSql = "INSERT INTO t_er_chat_content(fid,fentryid,fseq,ftype,fcontent," +
                            "fcontent_tag,fcomment,fmessageid,fskillid,fskilltype,fmsgtype,fparentid,fcreatetime," +
                            "fchatmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    DB.executeBatch(DBRoute.of("er"), insertSql, insertList);
                } else {
                    // 更新值
                    List<Object[]> updateList = new LinkedList<>();
                    updateList.add(new Object[]{chatjson.getString("type"),
                            msgsStr_short,
                            msgsStr,
                            comment,
                            Long.valueOf(StringUtils.isBlank(chatjson.getString("skillId")) ? "0" : chatjson.getString("skillId")),
                            StringUtils.isBlank(chatjson.getString("skilltype")) ? "" : chatjson.getString("skilltype"),
                            chatjson.getString("msgType"),
                            chatjson.getString("parentId"),
                            new Date(chatjson.getLong("createAt")),
                            new Date(chatjson.getLong("updateAt")),
                            chatBill.getPkValue(), messageId});
                    // Matches on both header id and message id, so the same message id in another
                    // session is left alone.
                    String updateSql = "update t_er_chat_content set ftype = ?,fcontent = ?,fcontent_tag= ?," +
                            "fcomment = ?,fskillid = ?,fskilltype = ?,fmsgtype = ?," +
                            "fparentid = ?,fcreatetime = ?,fchatmodifytime = ? where " +
                            " fid = ? and fmessageid = ?";
                    DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
                }
                List<Object[]> updateList = new LinkedList<>();
                // In both branches the header's operatetime becomes the card's updateAt.
                updateList.add(new Object[]{new Date(chatjson.getLong("updateAt")),
                        chatBill.getPkValue()});
                String updateSql = "update t_er_chat_history set foperatetime = ? where fid = ?";
                DB.executeBatch(DBRoute.of("er"), updateSql, updateList);


            } else {
                MainEntityType type = EntityMetadataCache.getDataEntityType(CHATHISTORY);
                chatBill = new DynamicObject(type);
                addChatHistoryBill(chatBill, sessionId, RequestContext.get().getCurrUserId(), chatjson, null);
                SaveServiceHelper.save(new DynamicObject[]{chatBill});
            }

        } else {
            logger.info("chatHistory方法接收到的sessionId为空");
        }

    }

    /**
     * Lists the user's sessions, each with id (session number), name and operatetime in epoch
     * milliseconds (0 when unset), loaded sorted by operatetime descending. The list goes to the
     * page as queryHistory with status success; no sessions give an empty list.
     */
    public static void queryHistory(Long chatUserId, IFormView view, JSONObject params) {
        Map<Object, DynamicObject> chatBills = BusinessDataServiceHelper.loadFromCache(CHATHISTORY,
                "id,name,number,operatetime", new QFilter[]{
                        new QFilter("chatuser", "=", chatUserId)}, "operatetime desc");
        Map<String, Object> data = new HashMap<>(1);
        List<Map<String, Object>> chatlist = new ArrayList<>(1);

        if (chatBills != null && !chatBills.isEmpty()) {
            for (DynamicObject chatBill : chatBills.values()) {
                Map<String, Object> chat = new HashMap<>(2);
                chat.put("id", chatBill.getString("number"));
                chat.put("name", chatBill.getString("name"));
                chat.put("operatetime", chatBill.getDate("operatetime") != null?chatBill.getDate("operatetime").getTime():0L);
                chatlist.add(chat);
            }
        }
        data.put("data", chatlist);
        data.put("status", "success");
        setErgptData("queryHistory", data, view);
    }


    /**
     * Stores a rating on one message: like true gives "1", otherwise dislike true gives "2",
     * otherwise "0". An unknown session id changes nothing.
     */
    public static void feedback(JSONObject params) {
        String sessionId = params.getString("id");
        if (!StringUtils.isBlank(sessionId)) {
            List<Object[]> args = new LinkedList<>();
            DynamicObject chatBill = BusinessDataServiceHelper.loadSingle(CHATHISTORY, "id",
                    new QFilter[]{new QFilter("number", "=", sessionId)});
            JSONObject likeObject = params.getJSONObject("like");
            JSONObject disLikeObject = params.getJSONObject("dislike");
            String comment = "0";
            // content must be a String when present; text over 1000 characters keeps only the
            // first 1000.
            String content= (String)params.getOrDefault("content", "");
            if (likeObject != null && Boolean.TRUE.equals(likeObject.getBoolean("value"))) {
                comment = "1";
            } else if (disLikeObject != null && Boolean.TRUE.equals(disLikeObject.getBoolean("value"))) {
                comment = "2";
            }

            if (chatBill != null) {
                Date modifyTime = new Date();

                // The content row and the header's operatetime get the same timestamp; the row is
                // matched by messageId within this session's header id.
                args.add(new Object[]{comment,
                        content.length()>1000?content.substring(0,1000):content, modifyTime, params.getString("messageId"), chatBill.getPkValue()});
                String updateSql = "update t_er_chat_content set " +
                        "fcomment = ?,fdislikecontent = ?,fchatmodifytime = ? where fmessageid = ? and fid = ?";
                DB.executeBatch(DBRoute.of("er"), updateSql, args);
                args = new LinkedList<>();
                updateSql = "update t_er_chat_history set foperatetime = ? where fid = ?";
                args.add(new Object[]{modifyTime, chatBill.getPkValue()});
                DB.executeBatch(DBRoute.of("er"), updateSql, args);

            }

        }

    }

    /**
     * Loads the session only when it belongs to chatUserId. Another user's session id therefore
     * yields status fail through updateChatJsonObject's null branch, as does a blank id.
     */
    public static void queryHistoryDetail(JSONObject params, IFormView view, Long chatUserId) {
        String sessionId = params.getString("id");
        Map<String, Object> data = new HashMap<>(1);
        if (!StringUtils.isBlank(sessionId)) {
            DynamicObject chatBill = BusinessDataServiceHelper.loadSingle(CHATHISTORY,
                    new QFilter[]{new QFilter("number", "=", sessionId),
                            new QFilter("chatuser", "=", chatUserId)});
            updateChatJsonObject(chatBill, data, params);
        } else {
            data.put("status", "fail");
        }
        setErgptData("queryHistoryDetail", data, view);
    }


    /**
     * Runs an operation on a single id (Long), a loaded DynamicObject or an id array (Long[]). Any
     * other type runs nothing and returns success false with no billId. The ishasright flag is set
     * as a string variable on option, which is modified in place.
     */
    public static Map executeOperate(String entityId, Object bill, String operateKey,
                                     boolean ishasright, OperateOption option) {
        Map<String, Object> resultMap = new HashMap<>(4);
        option.setVariableValue("ishasright", String.valueOf(ishasright));
        OperationResult result = null;
        if (bill instanceof Long) {
            result = OperationServiceHelper.executeOperate(operateKey, entityId,
                    new Object[]{bill}, option);
        } else if (bill instanceof DynamicObject) {
            result = OperationServiceHelper.executeOperate(operateKey, entityId,
                    new DynamicObject[]{(DynamicObject) bill}, option);
        } else if (bill instanceof Long[]) {
            Long[] billIds = (Long[]) bill;
            result = OperationServiceHelper.executeOperate(operateKey, entityId,
                    billIds, option);
        }
        // All error and validation messages are joined with newlines into errorMsg.
        if (result != null && !result.isSuccess()) {
            StringBuilder builder = new StringBuilder();
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                String message = iOperateInfo.getMessage();
                builder.append(message).append("\n");
            }
            if (builder.length() > 0) {
                resultMap.put("errorMsg", builder.toString());
            }
        }
        // billId joins the successful primary keys with commas, e.g. "11,12".
        resultMap.put("success", (result != null && result.isSuccess()));
        if (result != null) {
            resultMap.put("billId", ErCommonUtils.join(result.getSuccessPkIds(), ","));
        }
        return resultMap;
    }


    /**
     * Sends each (file name, URL) pair to invoice recognition and verification for the cost
     * company and maps the pair to the response, which may be null. A missing invoice-cloud config
     * throws KDBizException to the caller. Any other exception ends the loop, is logged, and the
     * map built so far is returned.
     */
    public static Map<Tuple<String, String>, ValidateInvocieRespParam> fetchInvoiceDataByFile(
            Set<Tuple<String, String>> urls, String entityId, Long costCompanyID) {
        Map<Tuple<String, String>, ValidateInvocieRespParam> result = Maps.newHashMapWithExpectedSize(urls.size());
        ValidateInvocieRespParam response;
        try {
            for (Tuple<String, String> url : urls) {
                String fileName = url.item1;
                String filePath = url.item2;
                RecognitionCheckReqParam reqParam = new RecognitionCheckReqParam();
                // The file type is derived from the file name, not from the URL.
                String fileType = TripInvoiceUtils.getFileType(fileName);

                reqParam.setFileDownUrl(filePath);
                reqParam.setFileType(fileType);
                reqParam.setOrgId(costCompanyID);
                reqParam.setVerifyFlag("1");
                reqParam.setBillType(entityId);

                // The config is looked up again for every file, inside the loop.
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyID);
                if (config == null) {
                    throw new KDBizException(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "InvoiceService_0", "fi-er-business", new Object[0]));
                }
                String taxRegnum = config.getTaxRegnum();
                String companyName = config.getFirmname();

                // Tax numbers and company names are stored joined by "=" and paired by position up
                // to the shorter list: T1=T2 with A=B=C gives (T1,A) and (T2,B).
                List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());

                List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

                int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();

                List<UpdateInvoiceStatusParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
                for (int i = 0; i < companyInfoCount; i++) {
                    UpdateInvoiceStatusParam.CompanyInfo companyInfo = new UpdateInvoiceStatusParam.CompanyInfo();
                    companyInfo.setTaxNo(taxNoList.get(i));
                    companyInfo.setName(companyNameList.get(i));
                    companyInfos.add(companyInfo);
                }

                reqParam.setCompanyInfo(companyInfos);

                response = InvoiceService.getInstanceService().recognitionCheckInvoice(reqParam);
                logger.info(String.format("fetchXhInvoiceData failed, url: %s, reason: %s", url, (response == null ?
                        "" : response.getMsg())));
                result.put(url, response);
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Deletes the session only when it belongs to the current request user. A blank id does
     * nothing; the deleted count is logged.
     */
    public static void deleteHistory(JSONObject params, IFormView view) {
        String sessionId = params.getString("id");
        if (!StringUtils.isBlank(sessionId)) {
            int res = DeleteServiceHelper.delete(CHATHISTORY, new QFilter[]{new QFilter("number", "=", sessionId),
                    new QFilter("chatuser", "=", RequestContext.get().getCurrUserId())});
            logger.info("----deleteHistory----" + res);
        }
    }


    /**
     * Loads id, number and name of the record with this number from entityId; params is not read.
     */
    public static DynamicObject getAiConfigData(String number,String entityId,Map<String, Object> params){
        return BusinessDataServiceHelper.loadSingle(entityId, "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
    }
    /**
     * Appends suggested questions for the assistant's skills to skillListMap, following the
     * skills' configured order. An AGENT skill takes the first question of gai_agent_start on
     * gai_agent, a PROCESS skill the first of entryentity_suggestedask on gai_process; skills
     * without questions add nothing.
     */
    public static List<Map<String, Object>> getSkillListMap(Long id,List<Map<String, Object>> skillListMap,Map<String, Object> params){
        Map<Long, String> skillTypeMap = null;
        DynamicObject[] skillList = BusinessDataServiceHelper.load("gai_skill", "skillid,skilltype,assistant,order",
                new QFilter[]{new QFilter("assistant", "=", id)}, "order");
        if( skillList != null && skillList.length > 0 ){
            // The LinkedHashMap keeps the order sort, so earlier skills take the slots first. A
            // repeated skill id keeps its first position but its last type.
            skillTypeMap = new LinkedHashMap<>(1);
            for (int i = 0; i < skillList.length; i++) {
                skillTypeMap.put(skillList[i].getLong("skillid"),skillList[i].getString("skilltype"));
            }
        }
        if( skillTypeMap != null && skillTypeMap.size() > 0 ){
            String entity = "";
            String selectProperties = "";
            String entryName = "";
            String question = "";
            for (Map.Entry<Long, String> entry : skillTypeMap.entrySet()) {
                if( "AGENT".equals(entry.getValue())){
                    entity = "gai_agent";
                    selectProperties = "id,name,number,gai_agent_start.question";
                    entryName = "gai_agent_start";
                    question = "question";
                }else if( "PROCESS".equals(entry.getValue())){
                    entity = "gai_process";
                    selectProperties = "id,name,number,entryentity_suggestedask.question";
                    entryName = "entryentity_suggestedask";
                    question = "question";
                }
                if(!StringUtils.isBlank(entity)){
                    DynamicObject[] skillAgentList = BusinessDataServiceHelper.load( entity, selectProperties ,
                            new QFilter[]{new QFilter("id", "=", entry.getKey())});
                    if( skillAgentList != null && skillAgentList.length > 0 ){
                        for (int i = 0; i < skillAgentList.length; i++) {
                            DynamicObject skillAgent = skillAgentList[i];
                            DynamicObjectCollection gai_agent_start = skillAgent.getDynamicObjectCollection(entryName);
                            if (gai_agent_start != null && !gai_agent_start.isEmpty()) {
                                Map<String, Object> skillAgentMap = new HashMap<>();
                                // skillId is the loaded record's primary key, and skillType is
                                // looked up by that key in the same map.
                                skillAgentMap.put("skillId", (Long)skillAgentList[i].getPkValue());
                                skillAgentMap.put("skillType", skillTypeMap.get((Long)skillAgentList[i].getPkValue()));
                                skillAgentMap.put("message", gai_agent_start.get(0).getString(question));
                                skillListMap.add(skillAgentMap);
                            }
                        }
                        // Collection stops once the list holds four or more entries; since each
                        // skill adds at most one entry, an empty starting list ends with at most
                        // four.
                        if(skillListMap.size() >= 4 ){
                            break;
                        }
                    }

                }
            }

        }
        return skillListMap;
    }
    /**
     * Reads the assistant number from config ai.h5.assistant and sends its suggested questions to
     * the page as question. A blank number or unknown assistant still returns status success with
     * an empty list.
     */
    public static void question(Map<String, Object> params, IFormView view) {
        List<Map<String, Object>> skillListMap = Lists.newArrayList();
        Map<String, Object> data = new HashMap<>(2);
        String status = "success";
        String number =  ErStdConfig.get("ai.h5.assistant");
        if( !StringUtils.isBlank(number) ){
            DynamicObject aiConfigData = getAiConfigData(number,"gai_gpt_assistant_config",null);
            if(aiConfigData != null ){
                skillListMap = getSkillListMap((Long)(aiConfigData.getPkValue()),skillListMap,null);
            }
        }
        data.put("data", skillListMap);
        data.put("status", status);
        setErgptData("question", data, view);
    }

    /**
     * 构建报销单信息
     *
     * @param entityId 报销单entityid
     * @param id       报销单id
     * @return 报销单信息
     */
    public static JSONObject buildReimburseBillInfo(String entityId, Long id) {
        // Loads the whole bill and flattens header fields, expense entries and account entries
        // into JSON for a summary card, with amounts formatted in the header currency.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType(entityId));
        JSONObject jsonObject = new JSONObject();
        DynamicObject currency = bill.getDynamicObject("currency");
        buildJsonObj(currency, bill, jsonObject, Arrays.asList("description", "currency.sign", "reimburseamount", "payamount", "billno"));
        //报销明细
        jsonObject.put("expenseentryentity", buildEntryData(bill, "expenseentryentity",
                Arrays.asList("expenseitem.name", "happendate", "currexpenseamount")));
        //收款信息
        jsonObject.put("accountentry", buildEntryData(bill, "accountentry",
                Arrays.asList("payerbank.name", "payeraccountname", "payeraccount")));
        RequestContext.get().getAccountId();
        // url is a hash route to the mobile form; er_dailyreimbursebill with id 9 gives
        // #/form/er_dailyreimbursebill_mob?pkId=9.
        String url = String.format("#/form/%s_mob?pkId=%s", entityId, id);
        jsonObject.put("url", url);
        return jsonObject;
    }

    /**
     * One JSON object per entry row, in row order, each filled by buildJsonObj with the header
     * currency.
     */
    private static JSONArray buildEntryData(DynamicObject bill, String entryKey, List<String> fileds) {
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObjectCollection collection = bill.getDynamicObjectCollection(entryKey);
        JSONArray jsonArray = new JSONArray(collection.size());
        for (DynamicObject d : collection) {
            JSONObject jsonObject = new JSONObject();
            jsonArray.add(jsonObject);
            buildJsonObj(currency, d, jsonObject, fileds);
        }
        return jsonArray;
    }

    /**
     * Keys keep the field path as written, e.g. "currency.sign". A dotted path reads one level
     * into a referenced object and is left out when that reference is not a DynamicObject, such as
     * an empty base-data field.
     */
    private static void buildJsonObj(DynamicObject currency, DynamicObject data, JSONObject jsonObject, List<String> fields) {
        for (String field : fields) {
            if (field.contains(".")) {
                String[] split = field.split("\\.");
                Object obj = data.get(split[0]);
                if (obj instanceof DynamicObject) {
                    obj = (((DynamicObject) obj).get(split[1]));
                    jsonObject.put(field, obj);
                }
            } else {
                // Plain fields are stored as strings; BigDecimal values are first formatted as
                // money for the current user in the given currency.
                Object val = data.get(field);
                if (val instanceof BigDecimal) {
                    val = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, (BigDecimal) val);
                }
                jsonObject.put(field, val.toString());
            }
        }
    }

    /**
     * Loads the full prompt record by number; the result is null when none exists.
     */
    public static DynamicObject getGaiPromptObject(String number){
        DynamicObject result =
                BusinessDataServiceHelper.loadSingle("gai_prompt", new QFilter[]{new QFilter("number", "=", number)});
        return result;
    }

    /**
     * 调用 PromptService
     * @param input
     * @param promptId
     * @param variableMap
     * @return
     */
    public static Map<String, Object> invokePromptAgentService(String input,
                                                               Long promptId,
                                                               Map<String, String> variableMap) {
        // Calls GaiPromptService.syncCall once with prompt id, input and variables. Any failure is
        // logged and an empty map is returned.
        Map<String, Object> outPut = new HashMap<>();

        try {
            Object[] promptParams = { promptId, input, variableMap };
            outPut = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                "syncCall",
                promptParams);
        } catch (Exception e) {
            logger.info("kd.fi.er.business.utils.ErAIUtils:{}", e);
        }

        return outPut;
    }

    /**
     * Always returns a result. The defaults are 19/13, sunny and the localized main text, replaced
     * only when the weather service answers status "0" with forecasts.
     */
    public static JSONObject buildWeatherJsonObject(String date,
            String districtId,
            String datatype,
            boolean isAbroad,
            Map<String, Object> params) {

        JSONObject returnData = new JSONObject();
        int high = 19;
        int low = 13;
        String type  = "sunny";
        String main  = ResManager.loadKDString("晴","EM-P-736617","fi-er-business",new Object[0]);
        JSONObject weather = MapEnum.BAIDU.weatherReq(districtId, datatype, isAbroad);
        if( weather != null && "0".equals(weather.getString("status")) ){
            JSONObject result = weather.getJSONObject("result");
            if( result != null ){
                JSONArray forecasts = result.getJSONArray("forecasts");
                if( forecasts != null && forecasts.size() > 0 ){
                    boolean ismatch = false;
                    for (int i = 0; i < forecasts.size(); i++) {
                        // The forecast whose date equals date is used; without a match, or with a
                        // blank date, the first forecast is used instead. type maps the day text
                        // through WeatherEnum.
                        if( !StringUtils.isBlank(date) && date.equals(forecasts.getJSONObject(i).getString("date"))){
                            main  = forecasts.getJSONObject(i).getString("text_day");
                            high = forecasts.getJSONObject(i).getIntValue("high");
                            low = forecasts.getJSONObject(i).getIntValue("low");
                            type = WeatherEnum.getTypeByMain(main);
                            ismatch = true;
                            break;
                        }

                    }
                    if(!ismatch){
                        main = forecasts.getJSONObject(0).getString("text_day");
                        high = forecasts.getJSONObject(0).getIntValue("high");
                        low = forecasts.getJSONObject(0).getIntValue("low");
                        type = WeatherEnum.getTypeByMain(main);
                    }
                    logger.info("kd.fi.er.business.utils.ErAIUtils ismatch:{},{}",ismatch,date);
                }
            }
        }
        int[] tempArr = new int[2];
        tempArr[0] = high;
        tempArr[1] = low;
        // temperature is a two-element array [high, low], and date is echoed back unchanged.
        returnData.put("temperature",tempArr);
        returnData.put("type",type);
        returnData.put("main",main);
        returnData.put("date",date);
        return returnData;
    }
    /**
     * Turns one trip entry into {startDate, endDate, from, to}, with dates as yyyy-MM-dd and city
     * names in the current locale, empty when a city is unset. startDate and endDate must be set,
     * because format does not accept null.
     */
    public static String buildTripInfo(DynamicObject entry){
        Date startDate = entry.getDate("startDate");
        Date endDate = entry.getDate("endDate");
        String from = entry.getDynamicObject("from") == null ?"": entry.getDynamicObject("from").getLocaleString("name").getLocaleValue();
        String to = entry.getDynamicObject("to") == null ?"": entry.getDynamicObject("to").getLocaleString("name").getLocaleValue();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String startDateStr =   dateFormat.format(startDate);
        String endDateStr = dateFormat.format(endDate);
        Map<String, String> tripInfo = new HashMap<>(6);
        tripInfo.put("startDate", startDateStr);
        tripInfo.put("endDate", endDateStr);
        tripInfo.put("from", from);
        tripInfo.put("to", to);
        return JSON.toJSONString(tripInfo);
    }

    /**
     * AI分类文件
     * @param files 附件[ffileid]
     * @return Map<String,Object>
     */
    public static Map<String,Object> queryClassifyResult(JSONArray files){
        // Starts a classification task with the classifier from config classifierNumber, an empty
        // business object and an empty bill id, then polls for the outcome. The result holds
        // success and errorMsg, plus a data array when classification finishes with data.
        String classifierNumber = ErStdConfig.get("classifierNumber");
        String businessObject = "";
        String billId = "";
        // The service receives the files' ffileid values, not their URLs.
        List<String> urls = files.stream().map(m->((JSONObject)m).getString("ffileid")).collect(Collectors.toList());
        boolean success = false;
        String data = null;
        String errorMsg = ResManager.loadKDString("调用视觉服务分类文件失败。",
                "EXP-P-136425", "fi-er-business", new Object[0]);
        Map<String, Object> result = new HashMap<>(4);
        try {
           String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp",
                    "OcrClassifierService", "createClassifyFilesTask", new Object[]{classifierNumber, businessObject, billId, urls});
            logger.info("调用OcrClassifierService.createClassifyFilesTask，入参classifierNumber：{}， urls: {}, 返回：{}",
                    classifierNumber, urls, resultStr);
           JSONObject resultJson = JSONObject.parseObject(resultStr);
            // data is the task handle. A non-zero errorCode replaces the default error text with
            // the service description.
            if(resultJson!=null && resultJson.getInteger("errorCode") == 0){
                data = resultJson.getString("data");
            }else if(resultJson!=null && resultJson.getInteger("errorCode") != 0){
                errorMsg = resultJson.getString("description");
            }
        }catch (Exception e){
            logger.error(e.getMessage(),e);
        }
        // Without a handle the task was not created, so the method returns at once with success
        // false.
        if(data==null){
            result.put("success",success);
            result.put("errorMsg",errorMsg);
            return result;
        }
        int retryTimes = 0;
        // Polls up to ocrClassifierTimes times (default 20) and sleeps 2 seconds after each query,
        // including the last one.
        int limitTimes = ErStdConfig.getIntValue("ocrClassifierTimes",20);
        while (retryTimes < limitTimes) {
            retryTimes++;
            try {
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "cvp",
                        "OcrClassifierService", "queryClassifyResult", new Object[]{data});
                    logger.info("调用OcrClassifierService.queryClassifyResult，入参data：{}，返回：{}",
                            data, JSONObject.toJSONString(resultMap));
                    JSONObject resultJson = JSONObject.parseObject(JSONObject.toJSONString(resultMap));
                    // errorCode为0时检查各文件的分类状态，全部结束即为成功
                    if(resultJson!=null && resultJson.getInteger("errorCode") == 0){
                        JSONArray claFileInfos = resultJson.getJSONObject("data").getJSONObject("claData").getJSONArray("claFileInfos");
                        // The task is finished when no file has a status other than success or
                        // error; retryTimes is then set to limitTimes so the loop ends after this
                        // pass. Statuses [success, running] keep polling, while [success, error]
                        // finish with success true.
                        Optional optional = claFileInfos.stream().filter(m->!Arrays.asList("success","error").contains(((JSONObject)m).getString("status"))).findAny();
                        retryTimes = optional.isPresent()?retryTimes:limitTimes;
                        if(!optional.isPresent()) success = true;
                    }else if(resultJson!=null && resultJson.getInteger("errorCode") != 0){
                        errorMsg = resultJson.getString("description");
                    }
                    if(success){
                        JSONObject claData = resultJson.getJSONObject("data").getJSONObject("claData");
                        JSONArray claFileInfos = claData.getJSONArray("claFileInfos");
                        JSONArray claRecoginzeDatas = claData.getJSONArray("claRecoginzeDatas");
                        if(CollectionUtils.isNotEmpty(claFileInfos)&&CollectionUtils.isNotEmpty(claRecoginzeDatas)){
                            // Each recognition item is merged with the file info that has the same
                            // imageId, and file-info fields overwrite keys with the same name.
                            // Items without a matching file are kept unchanged.
                            Map<String,JSONObject> claFileInfosMap = new HashMap<>(claRecoginzeDatas.size());
                            claFileInfos.forEach(m->{
                                JSONObject claFileInfo = (JSONObject) m;
                                claFileInfosMap.put(claFileInfo.getString("imageId"), claFileInfo);
                            });
                            JSONArray jsonArray = new JSONArray(claRecoginzeDatas.size());
                            for (int i = 0; i < claRecoginzeDatas.size(); i++) {
                                JSONObject claRecoginzeData = claRecoginzeDatas.getJSONObject(i);
                                JSONObject claFile = claFileInfosMap.get(claRecoginzeData.getString("imageId"));
                                if(claFile!=null){
                                    claRecoginzeData.putAll(claFile);
                                }
                                jsonArray.add(claRecoginzeData);
                            }
                            result.put("data",jsonArray);
                        }
                    }
                Thread.sleep(2000);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        result.put("success",success);
        result.put("errorMsg",errorMsg);
        return result;
    }

    /**
     * The plain syncCall form, without a session.
     */
    public static Map<String, Object> syncCallGaiPromptService(Long promptId, String input, Map<String, String> variableMap) {
        return syncCallGaiPromptService("syncCall", null, promptId, input, variableMap);
    }

    /**
     * Uses syncCallUseHistoryMsg, with sessionId passed as the first argument.
     */
    public static Map<String, Object> syncCallUseHistoryMsgGaiPromptService(String sessionId, Long promptId, String input, Map<String, String> variableMap) {
        return syncCallGaiPromptService("syncCallUseHistoryMsg", sessionId, promptId, input, variableMap);
    }

    /**
     * A non-empty sessionId selects the four-argument form, otherwise three arguments are sent. Up
     * to three tries are made, and the first reply whose status is true is returned; after three
     * failures or exceptions the result is {status: false}.
     */
    private static Map<String, Object> syncCallGaiPromptService(String method, String sessionId, Long promptId, String input, Map<String, String> variableMap) {
        Object[] promptParams = null;
        if(StringUtils.isNotEmpty(sessionId)){
            promptParams = new Object[]{sessionId, promptId, input, variableMap};
        }else {
            promptParams = new Object[]{promptId, input, variableMap};
        }
        // 初始化重试次数
        int maxRetries = 3;
        boolean success = false;
        Map<String, Object> map = new HashMap<>(2);
        map.put("status", success);
        // 循环调用，直到返回成功或超过最大重试次数
        for (int retryCount = 0; retryCount < maxRetries && !success; retryCount++) {
            try {
                Map<String, Object> apiResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                        "GaiPromptService", method, promptParams);
                // 检查API调用是否成功
                success = (Boolean) apiResult.getOrDefault("status", false);
                // A reply with status false is retried just like one that throws; status must be a
                // Boolean, because of the cast.
                if (success) {
                    // 如果调用成功，则跳出循环并返回结果
                    return apiResult;
                }
            } catch (Exception e) {
                // 处理异常，例如记录日志
                logger.error("retry {}:", retryCount + 1, e);
            }
        }
        return map;
    }

    /**
     * Creates or updates userId's preferences record under a distributed lock. Text longer than
     * 500 characters is rejected with a warning, while null passes the check. The lock name is
     * built from the current request user's id, not from userId.
     */
    public static void savePersonalPreferences(Long userId, String preferences) {
        if (preferences != null && preferences.length() > 500) {
            logger.warn("用户偏好：{}数据长度不符合要求", preferences);
            return;
        }
        String entityId = "er_personal_preferences";
        try (DLock dLock = DLock.create("er_" + entityId + RequestContext.get().getCurrUserId())) {
            // When tryLock(10000L) fails, nothing is saved and an error is logged.
            if (dLock.tryLock(10000L)) {
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(entityId,
                        new QFilter[]{new QFilter("user", "=", userId)});
                if (dyn == null) {
                    MainEntityType personalPreferences = EntityMetadataCache.getDataEntityType(entityId);
                    // A new record gets a pre-generated id, status C, enabled, and the org and
                    // company found in the defaults createNewData returns for the current user.
                    dyn = new DynamicObject(personalPreferences, ORM.create().genLongId(personalPreferences));
                    dyn.set("preferences", preferences);
                    dyn.set("status", "C");
                    dyn.set("creator", userId);
                    dyn.set("user", userId);
                    dyn.set("enable", "1");
                    Map<String, Object> userMap =
                            CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
                    dyn.set("org", ErCommonUtils.getPk(userMap.get("org")));
                    dyn.set("company", ErCommonUtils.getPk(userMap.get("company")));
                } else {
                    dyn.set("preferences", preferences);
                }
                // Saved through the save operation rather than a direct database save.
                OperationServiceHelper.executeOperate("save", entityId, new DynamicObject[]{dyn}, OperateOption.create());
            } else {
                logger.error("save: {}获取锁超时", entityId);
            }
        }

    }

    /**
     * Returns an empty string when the user has no record.
     */
    public static String queryPersonalPreferences(Long userId) {
        DynamicObject dyn = QueryServiceHelper.queryOne("er_personal_preferences", "preferences",
                new QFilter[]{new QFilter("user", "=", userId)});
        return dyn == null ? "" : dyn.getString("preferences");
    }

    /**
     * Builds two menu groups. The trip group's two items open the trip request and trip
     * reimbursement mobile forms; the travel group has four items with empty URLs, and the third
     * (index 2) also carries alipays true. In each group the id or icon list and the name list are
     * paired by index, and icons are absolute URLs.
     */
    public static Map<String, Object> workbench(Long userId) {
        Map<String, Object> data = new HashMap<>(1);
        List<Map<String, Object>> menulist = new ArrayList<>(1);
        Map<String, Object> menu = new HashMap<>(2);
        menu.put("type", "menu");
        Map<String, Object> tripMap = new HashMap<>(3);
        List<String> tripBillId = Lists.newArrayList("er_tripreqbill", "er_tripreimbursebill");
        List<String> tripBillName = Lists.newArrayList(ResManager.loadKDString("出差申请", "EM-P-325488",
                        "fi-er-business", new Object[0]),
                ResManager.loadKDString("差旅报销", "EM-P-205382",
                        "fi-er-business", new Object[0]));
        List<String> tripicons = Lists.newArrayList("kingdee/er/images/tripreq.png", "kingdee/er/images/tripreim.png");
        List<Map<String, Object>> itemlist = new ArrayList<>(2);
        for (int i = 0; i < tripBillId.size(); i++) {
            Map<String, Object> item = new HashMap<>(3);
            item.put("name", tripBillName.get(i));
            item.put("url", getWorkbenchUrl(tripBillId.get(i), true, "form", ""));
            item.put("icon", getIconUrl(tripicons.get(i)));
            itemlist.add(item);
        }
        tripMap.put("items", itemlist);
        tripMap.put("title", ResManager.loadKDString("差旅", "EM-P-544065", "fi-er-business", new Object[0]));
        tripMap.put("color", "#276FF5");
        menu.put("data", tripMap);
        menulist.add(menu);
        Map<String, Object> travelbillMap = new HashMap<>(3);
        menu = new HashMap<>(2);
        menu.put("type", "menu");
        itemlist = new ArrayList<>(4);
        List<String> travelicons = Lists.newArrayList("kingdee/er/images/fajia.png",
                "kingdee/er/images/xiecheng.png",
                "kingdee/er/images/alipay.png",
                "kingdee/er/images/didi.png");
        List<String> travelBillName = Lists.newArrayList(ResManager.loadKDString("泛嘉", "EM-P-850111",
                        "fi-er-business", new Object[0]),
                ResManager.loadKDString("携程", "EM-P-665665",
                        "fi-er-business", new Object[0]),
                ResManager.loadKDString("支付宝企业码", "EM-P-188624",
                        "fi-er-business", new Object[0]),
                ResManager.loadKDString("滴滴", "EM-P-435825",
                        "fi-er-business", new Object[0]));
        for (int i = 0; i < travelicons.size(); i++) {
            Map<String, Object> item = new HashMap<>(3);
            item.put("name", travelBillName.get(i));
            item.put("url", "");
            item.put("icon", getIconUrl(travelicons.get(i)));
            if (i == 2) {
                item.put("alipays", true);
            }
            itemlist.add(item);
        }
        travelbillMap.put("items", itemlist);
        travelbillMap.put("title", ResManager.loadKDString("商旅", "EM-P-758111", "fi-er-business",
                new Object[0]));
        travelbillMap.put("color", "#9B66F5");
        menu.put("data", travelbillMap);
        menulist.add(menu);
        data.put("data", menulist);
        return data;
    }

    /**
     * For openType form on mobile, the URL routes through er_mainpage_daily with formId set to
     * entityId plus _mob. For example, er_tripreqbill gives
     * <context>/mobile.html#/form/er_mainpage_daily/?formId=er_tripreqbill_mob. Any other openType
     * returns just the context URL with a trailing slash.
     */
    public static String getWorkbenchUrl(String entityId, boolean ismobile, String openType, String param) {
        String domainContextUrl = UrlService.getDomainContextUrl();
        if (!domainContextUrl.endsWith("/"))
            domainContextUrl = domainContextUrl + "/";
        if ("form".equals(openType)) {
            if (ismobile) {
                domainContextUrl = domainContextUrl + "mobile.html#/form/er_mainpage_daily/?formId=" + entityId + "_mob";
            } else {
                domainContextUrl = domainContextUrl + "formId =" + entityId;
            }
        }
        return domainContextUrl;
    }


    /**
     * Joins the domain context URL, always ending in a slash, with a relative icon path.
     */
    public static String getIconUrl(String relateIconUrl) {
        String domainContextUrl = UrlService.getDomainContextUrl();
        if (!domainContextUrl.endsWith("/"))
            domainContextUrl = domainContextUrl + "/";
        return domainContextUrl + relateIconUrl;
    }

    /**
     * Geocodes a landmark within a city and returns only the result's location object. It returns
     * null when the service returns nothing, a non-zero status or no result.
     */
    public static JSONObject getLandmarkLocation(String landmark,String city){
        String geocoder = MapEnum.BAIDU.geocoder(landmark,city);
        if(null==geocoder){
            logger.info("jsonObject is null");
            return null;
        }
        JSONObject jsonObject = JSON.parseObject(geocoder);
        if(null != jsonObject && "0".equals(jsonObject.getString("status")) && null != jsonObject.get("result")){
            JSONObject result = jsonObject.getJSONObject("result");
            return result.getJSONObject("location");
        }
        logger.info("jsonObject {}",jsonObject);
        return null;
    }

    /**
     * Picks the group id from the two constants by ErCommonUtils.isXkModeType.
     */
    public static Long getGroupID(){
        Long groupId = 0L;
        // 按当前环境模式选择许可授权组
        if (ErCommonUtils.isXkModeType()) {
            groupId = XK_GROUPID;
        } else {
            groupId = XH_GROUPID;
        }
        return groupId;
    }


    /**
     * Adds one to the stored activation count for the current license group and reports the new
     * total to the license service. The count lives in er_stdconfig under "ERAI" plus the group
     * id, so a stored 7 becomes 8 and 8 is sent. A distributed lock on the same key serializes
     * callers; without the lock, or on any exception, false is returned.
     */
    public static boolean doWritebackLicGroupAssignCount() {
        boolean ret = false;
        Long groupId = getGroupID();
        // key加入groupId
        String key = "ERAI" + groupId;
        try (DLock lock = DLock.create(key)) {
            boolean lockFlag = lock.tryLock(1000);
            if (lockFlag) {
                // totalNumber is only used in the log line.
                int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
                // a.查询key为开通许可授权组id值的fvalue，获得当前已累计激活用户数；
                int usedNumber = getUsedLicNumber(key);
                // b.累计激活用户数+1
                usedNumber++;
                // c.将b步骤得到的结果存入表"er_stdconfig"的fvalue
                DynamicObject queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value",
                        new QFilter[]{new QFilter("key", "=", key)});
                // No row yet means getUsedLicNumber read 0, so the first call inserts "1".
                if (queryOne == null) {
                    long[] pkids = DB.genLongIds("t_er_stdconfig", 1);
                    List<Object[]> insertList = new LinkedList<>();
                    insertList.add(new Object[]{pkids[0], key, String.valueOf(usedNumber)});
                    String insertSql = "INSERT INTO t_er_stdconfig(fid,fkey,fvalue) values (?,?,?)";
                    DB.executeBatch(DBRoute.of("er"), insertSql, insertList);
                } else {
                    List<Object[]> updateList = new LinkedList<>();
                    updateList.add(new Object[]{String.valueOf(usedNumber), key});
                    String updateSql = "update t_er_stdconfig set fvalue = ? where fkey = ?";
                    DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
                }
                Map<Long, Integer> groupIdAndCount = new HashMap<>(1);
                groupIdAndCount.put(groupId, usedNumber);
                // The result of updateLicGroupAssignCount is the method's return value.
                ret = LicenseServiceHelper.updateLicGroupAssignCount(groupIdAndCount);
                logger.info("doWritebackLicGroupAssignCount ret {} {} {}", ret, totalNumber, usedNumber);
            } else {
                logger.info("doWritebackLicGroupAssignCount 获取锁失败");
            }
        } catch (Exception e) {
            logger.error("doWritebackLicGroupAssignCount error", e);
        }
        logger.info("doWritebackLicGroupAssignCount ret {}", ret);
        return ret;
    }

    /**
     * Calls doWritebackLicGroupAssignCount up to MAX_TRY_TIMES (3) times and stops at the first
     * true.
     */
    public static void writebackLicGroupAssign() {
        for (int i = 0; i < MAX_TRY_TIMES; i++) {
            if (doWritebackLicGroupAssignCount()) {
                break;
            }
        }
    }


    /**
     * doWritebackLicGroupAssignCount passes the full er_stdconfig key ("ERAI" plus group id) here.
     * A missing row gives 0, and a non-numeric value also gives 0 after the parse error is logged.
     */
    public static int getUsedLicNumber(String groupId) {
        int usedLicNumber = 0;
        try {
            DynamicObject queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value",
                    new QFilter[]{new QFilter("key", "=", groupId)});
            if (queryOne != null) {
                usedLicNumber = Integer.parseInt(queryOne.getString("value"));
            }
        } catch (Exception e) {
            logger.error("getUsedLicNumber error", e);
        }
        logger.info("usedLicNumber {} ", usedLicNumber);
        return usedLicNumber;
    }



}

/*
 * Builds the parameters a PC client needs to embed the invoice cloud pages in iframes: importing
 * or selecting invoices, viewing a bill's invoice list, deleting attachments, editing an invoice,
 * and unbinding. Each page first resolves an InvoiceCloudCfgBO, then builds a signed common
 * parameter map through getInvoicePCPageCommonParams and returns an IframeParam with a URL and
 * either POST form content or a query string. Pages that report back through a websocket also get
 * a separately signed socket parameter map. That map shares the same timestamp and linkKey and is
 * encoded into a ws.html URL under the client context path. The unbind page works differently: it
 * exchanges a signed request for an auth code over HTTP and appends that code to a configured URL.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

/**
 * 标准发票服务PC端视图参数
 */
public class InvoiceServiceForPCImpl implements InvoiceServiceForPC {
    private static final Log log = LogFactory.getLog(InvoiceServiceForPCImpl.class);
    /**
     * One SecureRandom is shared by all calls and is used only for the "random" value in the
     * common parameters.
     */
    private static final Random rand = new SecureRandom();

    /**
     * Picks the configuration by invoice company id when that id is non-null and by tax
     * registration number otherwise. The same timestamp and linkKey go into both the form content
     * and the socket URL, so the socket page can be matched to this iframe.
     */
    @Override
    public IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam request, IFormView formView) throws InvoiceCloudException{
        log.info(SerializationUtils.toJsonString(request));
        // 时间戳
        String timestamp = String.valueOf(System.currentTimeMillis());
        // 联系标识用作socket交互查找相关性
        String linkKey = UUID.randomUUID().toString().replace("-", "");
        // 获取传入组织设置的连接配置
        // 这里是param的组织有设置值还是用组织找配置，否则用税号找配置
        InvoiceCloudCfgBO config = request.getInvoiceCompanyId() != null ?
                KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceCompanyId()):
                KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
        // 构建url的公共参数
        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        // 为了复用发票工作台单据编号为0，表示新发票
        urlParams.put("billNumber", "0");
        // 未开启显示已绑定发票时，只传入已选发票
        boolean showBindingInvoice = ErStdConfig.isShowBindingInvoice();
        // When bound invoices are shown, no invoiceSerialNos key is added at all, and the page
        // receives no preselected serial numbers.
        if(!showBindingInvoice) {
            urlParams.put("invoiceSerialNos", request.getSerialNo());
        }
        // 预算用的单据的id,不是必传
        urlParams.put("bxd_key", StringUtils.defaultIfBlank(request.getBillId(), "0"));
        // 发票cloud连接标识
        urlParams.put("linkKey", linkKey);
        // 选择模式，默认为0
        String optMode = StringUtils.isBlank(request.getOptMode()) ? "0" : request.getOptMode();
        urlParams.put("optMode", optMode);
        // grid按钮配置参数 1=关联费用单 6解除关联 2=录入发票 3=关联报销单 4=选单 5=编辑发票
        String gridParam = ErStdConfig.gridParam();
        urlParams.put("gridParam", gridParam );
        urlParams.put("resource", "4");
        // 单据类型 cssp_travelexp 或 er_expensebill 或 er_borrowbill
        urlParams.put("billType", StringUtils.defaultIfBlank(request.getEntityName(), ""));
        String url = KingdeeInvoiceCloudConfig.getInvoiceSelectURL_PC();
        // 公共socket参数
        Map<String, String> params = getInvoicePCPageSocketParams(config, timestamp, linkKey, formView.getPageId());
        // 自定义socket参数
        params.put("actionType", "selectInvoice");
        // The socket URL is the invoice cloud context path plus ws.html, with the socket map
        // URL-encoded as its query string.
        String socketUrl = getCtxPath()  + "/ws.html?" + transferMapToUrlParam(params);
        log.info(String.format("选择发票的url:%1$s socketurl:%2$s", url, socketUrl));
        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        iframeParam.setSocketUrl(socketUrl);
        // 前端iframe用 post方式的form被传参
        log.info(SerializationUtils.toJsonString(urlParams));
        // Entries with null values are dropped because Collectors.toMap throws
        // NullPointerException on a null value. For example, a null serial number put above would
        // otherwise make this call fail.
        Map<String, Object> formContent = urlParams.entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));
        iframeParam.setContent(formContent);
        return iframeParam;
    }

    /**
     * First marks the listed serial numbers as saved against the bill through
     * CommonInvoiceServiceImpl, then builds the list page parameters. A failed status update is
     * only logged, so the list page is still returned.
     */
    @Override
    public IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqParam request, IFormView formView) throws InvoiceCloudException {
        UpdateInvoiceStatusReqParam updateInvocieRequest = new UpdateInvoiceStatusReqParam();
        // 这里是param的组织有设置值还是用组织找配置，否则用税号找配置
        // 获取传入组织设置的连接配置
        InvoiceCloudCfgBO config = request.getOrgId() != null ?
                KingdeeInvoiceCloudConfig.getConfig(request.getOrgId()):
                KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
        updateInvocieRequest.setBillId(request.getBillId());
        updateInvocieRequest.setBillNumber(request.getBillNumber());
        updateInvocieRequest.setInvoiceStatus(InvoiceStatusEnum.save);
        updateInvocieRequest.setSerialNos(request.getSerialNos());
        // request.getSerialNos() must be non-null here, because this call runs outside the try
        // block.
        List<AWSInvoiceData> awsInvoiceDatas = Lists.newArrayListWithExpectedSize(request.getSerialNos().size());
        for(String serialNo : request.getSerialNos()) {
            AWSInvoiceData awsInvoiceData = new AWSInvoiceData();
            awsInvoiceData.setSerialNo(serialNo);
            awsInvoiceDatas.add(awsInvoiceData);
        }
        updateInvocieRequest.setInvoiceData(awsInvoiceDatas);
        updateInvocieRequest.setTaxRegNum(request.getTaxRegNum());
        // The ticket parameter comes from the resolved configuration, so config must be non-null
        // at this point.
        updateInvocieRequest.setTicketParam(config.genTicketParam());
        updateInvocieRequest.setOrgId(request.getOrgId());
        // Any exception from the lookup or the update, including the one thrown when the service
        // is missing, is caught below and only logged.
        try {
            // 更新发票状态
            CommonInvoiceServiceImpl singletonService = InvoiceServiceFactory.getSingletonService(CommonInvoiceServiceImpl.class);
            if (singletonService == null) {
                log.info("【发票云】未找到CommonInvoiceService服务。");
                throw new Exception(ResManager.loadKDString("发票云：未找到CommonInvoiceService服务。", "InvoiceServiceForPCImpl_3", "fi-er-business"));
            } else {
                singletonService.updateInvoiceStatus(updateInvocieRequest);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
        }
        // 时间戳
        String timestamp = String.valueOf(System.currentTimeMillis());
        // 只有参数部分
        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        // 为了区分展示发票列表的,单据编号为非0
        urlParams.put("billNumber", request.getBillNumber());
        // 预算用的单据的id,不是必传
        urlParams.put("bxd_key", request.getBillId());
        // A blank optMode falls back to "0", the same default as the import page.
        String optMode = StringUtils.isBlank(request.getOptMode()) ? "0" : request.getOptMode();
        urlParams.put("optMode", optMode);
        // 联系标识用作socket交互查找相关性
        String linkKey = UUID.randomUUID().toString().replace("-", "");
        urlParams.put("linkKey", linkKey);
        String gridParam = ErStdConfig.gridParam();
        urlParams.put("gridParam", gridParam );
        // relevanceExpenseId is sent only when it is non-blank, so the page sees the key only if a
        // related expense exists.
        if(!StringUtils.isBlank(request.getRelevanceExpenseId())) {
            urlParams.put("relevanceExpenseId", request.getRelevanceExpenseId());
        }
        // The list page gets no socket URL, only the page URL and the POST form content.
        String url = KingdeeInvoiceCloudConfig.getInvoiceListURL_PC();
        log.info("查看发票列表url:" + url);
        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        // 前端iframe用 post方式的form被传参
        Map<String, Object> formContent = urlParams.entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        // Null entries were filtered out, so a null bill id or bill number is simply absent from
        // the form rather than sent as empty.
        iframeParam.setContent(formContent);
        return iframeParam;
    }

    /**
     * Opens the delete-attachment page for a bill and listens for its result on a socket with
     * actionType "deleteattach".
     */
    @Override
    public IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqParam request, IFormView formView) {
        // 时间戳
        String timestamp = String.valueOf(System.currentTimeMillis());
        // 获取组织用的配置,这里是param的组织有设置值还是用组织找配置，否则用税号找配置
        InvoiceCloudCfgBO config = request.getInvoiceCompanyId() != null ?
                KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceCompanyId()):
                KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
        // 构建url的公共参数
        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        // A blank bill id becomes "0", and that value is used for both billNumber and bxd_key.
        String billNumber = StringUtils.defaultIfBlank(request.getBillId(), "0");
        // 单据编号与单据id都传入单据id
        urlParams.put("billNumber", billNumber);
        urlParams.put("bxd_key", billNumber);
        // 发票cloud连接标识
        String linkKey = UUID.randomUUID().toString().replace("-", "");
        urlParams.put("linkKey", linkKey);
        String url = AllInvoiceUrl.getDeleteAttachPCPageUrl();
        // 公共socket参数
        Map<String, String> params = getInvoicePCPageSocketParams(config, timestamp, linkKey, formView.getPageId());
        // 自定义socket参数
        params.put("actionType", "deleteattach");
        String socketUrl = getCtxPath()  + "/ws.html?" + transferMapToUrlParam(params);
        log.info(String.format("删除附件的url:%1$s socketurl:%2$s", url, socketUrl));
        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        iframeParam.setSocketUrl(socketUrl);
        // 前端iframe用 post方式的form被传参
        Map<String, Object> formContent = urlParams.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));
        // This map is collected without a null filter, so every common parameter value must be
        // non-null here, or Collectors.toMap throws NullPointerException.
        iframeParam.setContent(formContent);
        return iframeParam;
    }

    /**
     * Uses the login organization from RequestContext, not a value from the request. If that
     * organization has no invoice cloud configuration, it shows an error notification and returns
     * an IframeParam with no URL.
     */
    @Override
    public IframeParam getInvocieUnbindUrl(InvoiceUnbindUrlReqParam request, IFormView formView) throws InvoiceCloudException {
        // 配置页面
        IframeParam iframeParam = new IframeParam();
        String invoiceUnbindSrc = "";
        RequestContext reqCon = RequestContext.get();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(reqCon.getOrgId()));
        if(config == null) {
            formView.showErrorNotification(ResManager.loadKDString("当前登录组织未启用发票云配置，请启用或者切换至已启用发票云配置的组织。", "InvoiceServiceForPCImpl_0", "fi-er-business"));
            return iframeParam;
        }
        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        Long timestamp = System.currentTimeMillis();
        // The sign is the MD5 of the trimmed client id, the trimmed secret and the millisecond
        // timestamp concatenated in that order.
        String sign = MD5.md5crypt( clientId.trim() + clientSecret.trim() + timestamp);
        // 当前操作人,账号id
        Long userID = Long.valueOf(reqCon.getUserId());
        // 当前操作人信息当前账号信息
        DynamicObject user = QueryServiceHelper.queryOne(
                "bos_user",
                "id, email, phone",
                new QFilter[] {new QFilter("id", "=", userID)}
        );
        // The user row is read directly, so the current user must exist in bos_user. A null phone
        // or email is sent as an empty string.
        String userPhone = user.getString("phone");
        userPhone = userPhone == null ? "" : userPhone;
        String userEmail = user.getString("email");
        userEmail = userEmail == null ? "" : userEmail;
        // 获取授权码，客戶端将客戶端id和签名发送给服务端，获得一个授权码
        Map<String, Object> params = Maps.newHashMap();
        params.put("client_id", clientId.trim());
        params.put("sign", sign);
        params.put("timestamp",timestamp);
        params.put("eid", userID);
        params.put("phone", userPhone);
        params.put("email", userEmail);
        log.info("client_id : " + clientId + ", sign : " + sign + ", timestamp : " + timestamp + ", eid: " +userID);
        Map<String, String> returnMap = null;
        // 获取口令
        String gainCodeUrl = ErStdConfig.getInvoiceUnbindAuthCode();
        // The POST response is parsed as a JSON map. Any failure, whether network or parsing, is
        // only logged and returns an empty IframeParam with no notification to the user.
        try {
            returnMap = (Map<String, String>) Er.jsonToObj(HttpServiceHelper.doPost(gainCodeUrl, params), Map.class);
        } catch (Exception e) {
            log.info("invoiceCloud intel error , info : " + e.getMessage());
            return iframeParam;
        }

        String authCode = returnMap.get("auth_code");
        // A response without auth_code shows an error notification and returns an IframeParam with
        // no URL.
        if(authCode == null) {
            log.info(String.format("authCode is null , info : %s ", authCode));
            formView.showErrorNotification(ResManager.loadKDString("获取发票云请求数据失败，请检查发票云配置或联系管理员。", "InvoiceServiceForPCImpl_1", "fi-er-business"));
            return iframeParam;
        }
        // 网址跳转
        String src = ErStdConfig.getInvoiceUnbind();
        // The trimmed code is appended directly with no separator, so the configured value must
        // already end where the code belongs. For example, prefix "P" and code " A1 " give "PA1".
        invoiceUnbindSrc =  src + authCode.trim();
        log.info("invoiceUnbindSrc : " + invoiceUnbindSrc);
        iframeParam.setUrl(invoiceUnbindSrc);
        return iframeParam;
    }

    /**
     * Unlike the import page, the parameters travel in the page URL's query string and no form
     * content is set. The socket map, built with the same timestamp and linkKey, reports back with
     * actionType "editInvoice".
     */
    @Override
    public IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqParam request, IFormView formView) throws InvoiceCloudException {
        // 时间戳
        String timestamp = String.valueOf(System.currentTimeMillis());
        // 联系标识用作socket交互查找相关性
        String linkKey = UUID.randomUUID().toString().replace("-", "");
        // 获取组织用的配置,这里是param的组织有设置值还是用组织找配置，否则用税号找配置
        InvoiceCloudCfgBO config = request.getOrgId() != null ?
                KingdeeInvoiceCloudConfig.getConfig(request.getOrgId()):
                KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
        // 构建url的公共参数
        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        // 为了复用发票工作台单据编号为0，表示新发票
        urlParams.put("billNumber", "0");
        // 发票cloud识别修改下的标识
        urlParams.put("indexType", "kingdeecq000");
        // grid按钮配置参数 1=关联费用单 6解除关联 2=录入发票 3=关联报销单 4=选单 5=编辑发票
        urlParams.put("gridParam", ErStdConfig.gridParam());
        // 发票编号
        urlParams.put("serialNo", request.getSerialNo());
        // 联系标识用作socket交互查找相关性
        urlParams.put("linkKey", linkKey);
        // 编辑发票URL
        String editInvoiceUrlPc = AllInvoiceUrl.getEditInvoiceUrlPc();
        // transferMapToUrlParam uses String.valueOf, so a null serial number is sent as the
        // literal text "null" rather than dropped.
        String url = editInvoiceUrlPc + "?" + transferMapToUrlParam(urlParams);
        // 公共socket参数
        Map<String, String> params = getInvoicePCPageSocketParams(config, timestamp, linkKey, formView.getPageId());
        // 自定义socket参数
        params.put("actionType", "editInvoice");
        String socketUrl = getCtxPath()  + "/ws.html?" + transferMapToUrlParam(params);
        log.info(String.format("修改发票的url:%1$s socketurl:%2$s", url, socketUrl));
        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        iframeParam.setSocketUrl(socketUrl);
        return iframeParam;
    }

    /**
     * 获取发票云PC端的用于socket接收参数
     * @param config 配置信息
     * @param timestamp 时间戳
     * @param linkKey 联系标识
     * @param pageId 页面id
     */
    private Map<String, String> getInvoicePCPageSocketParams(InvoiceCloudCfgBO config, String timestamp,  String linkKey, String pageId) {
        // userId eid实际是userId
        RequestContext requestContext = RequestContext.get();
        // The socket parameters carry the current user id as eid, the same value the common
        // parameters use.
        String userId = requestContext.getUserId();
        // 公共参数
        // tin 税号
        String taxRegNum = config.getTaxRegnum();
        //是Client id，不是AppKey/ApiID
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        Map<String, String> urlParams = new HashMap<>();
        // 5	时间戳
        urlParams.put("timestamp", String.valueOf(timestamp));
        // 6	应用ID
        urlParams.put("client_id", client_id);
        // 7	发票方纳税识别号
        urlParams.put("tin", taxRegNum);
        // 8	应用ID + 应用密钥 + 当前时间戳的MD5加密字符串
        String rawSign = client_id + client_secret + timestamp;
        // This socket sign covers only client id, secret and timestamp, while the common sign also
        // includes tax number and user id. For example, "c", "s" and "1" are hashed as "cs1".
        urlParams.put("sign", MD5.md5crypt(rawSign));
        // 9	用户标识
        urlParams.put("eid", userId);
        // 10 页面id
        urlParams.put("pageid", pageId);
        // 客户端类型 Pc端
        urlParams.put("clientType", "pc");
        // 联系标识
        urlParams.put("linkKey", linkKey);
        // 请求环境 test / prod
        urlParams.put("env", (ErStdConfig.isProduct() ? "prod" : "test"));
        // Callers add actionType to the returned mutable map before encoding it.
        return urlParams;
    }

    /**
     * 获取发票云PC端的公共参数
     * @param config 配置表单
     * @param timestamp 时间戳
     */
    private Map<String, String> getInvoicePCPageCommonParams(InvoiceCloudCfgBO config, String timestamp) {
        // userId eid实际是userId
        RequestContext requestContext = RequestContext.get();
        // The user id comes from the current RequestContext, so these parameters describe the
        // logged-in user, not anyone named in the request.
        String userId = requestContext.getUserId();
        // 公共参数
        // tin 税号    ghf_mc 公司名称
        String taxRegNum = config.getTaxRegnum();
        //是Client id，不是AppKey/ApiID
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        Map<String, String> urlParams = new HashMap<>();
        // 5	时间戳
        urlParams.put("timestamp", timestamp);
        // 6	应用ID
        urlParams.put("client_id", client_id);
        // 7	发票方纳税识别号
        urlParams.put("tin", taxRegNum);
        String companyName = config.getFirmname();
        // An empty or null company name is replaced by a fixed placeholder, so ghf_mc always has a
        // value.
        if(StringUtils.isEmpty(companyName)) {
            companyName = "no company name";
        }
        urlParams.put("ghf_mc", companyName);
        // 8	应用ID + 应用密钥 + 发票方纳税人识别号 + 用户标识 + 当前时间戳的MD5加密字符串
        String rawSign = client_id + client_secret + taxRegNum + userId + timestamp;
        // The concatenation order must match what the invoice cloud verifies. For example, client
        // "c", secret "s", tax number "t", user "u" and timestamp "1" are hashed as "cstu1", and
        // any null piece is concatenated as "null".
        urlParams.put("sign", MD5.md5crypt(rawSign));
        // 9	用户标识
        urlParams.put("eid", userId);
        // 10	随机数
        urlParams.put("random", String.valueOf(rand.nextInt(Integer.MAX_VALUE)));
        // 11	每次请求标识
        urlParams.put("reqid", AllInvoiceUrl.getRequestId());
        // 16 导入参数
        urlParams.put("ticketParam", config.genTicketParam());
        // Returns a new mutable HashMap on each call, so callers can add page-specific keys
        // without affecting other requests.
        return urlParams;
    }

    /**
     * 获取发票云应用路径
     */
    private String getCtxPath() {
        // The suffix is appended with no separator, so any slash must already end the client
        // context path.
        return RequestContext.get().getClientFullContextPath() + "invoicecloud";
    }

    /**
     * 参数集合转为url参数串
     */
    static String transferMapToUrlParam(Map<String, ?> map) {
        // A null or empty map yields an empty string, which leaves nothing after the "?" that
        // callers add.
        if(map == null || map.isEmpty()) return "";
        // Keys and values are URL-encoded as UTF-8 and joined. Their order follows
        // HashMap iteration, so it is not fixed.
        return map.entrySet().stream()
                .map(entry -> encodeUrlParam(entry.getKey()) + "=" + encodeUrlParam(entry.getValue()))
                .collect(Collectors.joining("&"));
    }

    /**
     * null becomes "null" through String.valueOf, and URLEncoder applies form encoding, so a space
     * becomes "+".
     */
    private static String encodeUrlParam(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the localized confirmation text shown before the import page closes. It warns that
     * reopening the page requires scanning again.
     */
    @Override
    public String getShowMessageBeforeCloseImportInvoicePage() {
        return ResManager.loadKDString("关闭窗口后，再次打开需重新扫描。是否确认关闭？", "InvoiceServiceForPCImpl_2", "fi-er-business");
    }
}

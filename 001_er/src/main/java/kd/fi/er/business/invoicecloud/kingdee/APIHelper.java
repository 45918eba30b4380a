/*
 * Wraps calls to the invoice cloud platform behind static helpers. It pulls serial numbers out of
 * front-end and mini-program replies, gets and caches access tokens and user keys, updates or
 * deletes the invoices bound to a bill, requests event codes with retries, and queries
 * attachments. Most operations come as a deprecated overload keyed by tax registration number and
 * a newer one keyed by org id or an InvoiceCloudCfgBO. Action-based calls go through invokeAction
 * and then handleRawResponse, which returns the parsed map only when errcode is "0000" and
 * otherwise logs and throws KDBizException. Many entry points return fixed stub values when
 * ErStdConfig.isDev() is true, and the ssc-to-normal bill type map is shared by the key-building
 * helpers.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.concurrency.KdForkJoinWorkerThreadFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.AbstractAction;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryTemplateInvoiceFileAction;
import kd.fi.er.business.invoicecloud.kingdee.action.SelectInvoiceAction;
import kd.fi.er.business.invoicecloud.kingdee.action.TokenAction;
import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.request.bean.CommonUserKeyRequestParam;
import kd.fi.er.business.invoicecloud.request.bean.CommonUserKeyRespParam;
import kd.fi.er.business.invoicecloud.request.bean.EventCodeReqBean;
import kd.fi.er.business.invoicecloud.request.bean.EventCodeRespBean;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.Response;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.MD5;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 对增值云平台开放的一些API的调用集合
 */
public class APIHelper {
    private static Log logger = LogFactory.getLog(APIHelper.class);
    /**
     * Prefix for the log lines written by getTempInvoiceFiles.
     */
    private static final String LOGSTRING = "APIHelper>>> ";
    
    public static final ForkJoinPool.ForkJoinWorkerThreadFactory kdForkJoinWorkerThreadFactory = new KdForkJoinWorkerThreadFactory();

    /**
     * 
     * @param msg  选择发票前端返回的消息，其 data 中包含 invoicesData 或 invoiceData
     * @return serialNo 以半角逗号分隔
     */
    public static String fetchSerialNo(String msg) {
        // Parses the raw JSON into a Map and applies the same extraction rules as the Map
        // overload.
        Map originData = Er.jsonToObj(msg, Map.class);
        return fetchSerialNo(originData);
    }
    /**
     * 
     * @param originData  选择发票前端返回的数据，其 data 中包含 invoicesData 或 invoiceData
     * @return serialNo 以半角逗号分隔
     */
    public static String fetchSerialNo(Map originData) {
        // The map must contain a "data" map; if it does not, the lookups below throw
        // NullPointerException.
        Map data = (Map) originData.get("data");
        List<Map> rawInvoiceData;
        // "invoicesData" takes priority, so when both keys are present the singular "invoiceData"
        // is ignored.
        if (data.get("invoicesData") != null) {
            rawInvoiceData = (List) data.get("invoicesData");
        }else {
            // With neither key present the whole input is logged and a user-facing KDBizException
            // is thrown instead of returning an empty string.
            if (data.get("invoiceData") == null) {
                logger.error(String.format("选择发票前端返回的msg中，没有invoiceData和invoicesData: %s", Er.objToJson(originData)));
                throw new KDBizException(ResManager.loadKDString("发票云返回数据有误，请联系管理员。", "APIHelper_0",
                        "fi-er-business"));
            }
            rawInvoiceData = (List) data.get("invoiceData");
        }
        // Every entry must have a non-null serialNo. Values are joined in list order, so
        // [{serialNo:"A"},{serialNo:"B"}] gives "A,B", and an empty list gives "".
        return rawInvoiceData.stream().map(v -> v.get("serialNo").toString())
            .collect(Collectors.joining(","));
    }

    /**
     * 根据 serialNo 查询发票的信息
     * 
     * @param serialNo 多个之间以半角逗号隔开
     */
    @Deprecated
    public static List<Map> queryRawBySerialNo(String taxRegNum, String serialNo) {
        // The comma-separated serial numbers go into one action; invokeAction throws unless the
        // reply's errcode is "0000", and the reply's "data" list is returned as is.
        QueryBySerialNoAction action = new QueryBySerialNoAction(serialNo);
        Map response = invokeAction(taxRegNum, action);
        return (List<Map>) response.get("data");
    }

    /**
     * 根据 serialNo 查询发票的信息
     * @param queryBO
     * @return
     * @throws Exception
     */
    @Deprecated
    @SdkDeprecated
    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO queryBO)
        throws Exception {
        // Delegates with no after-select plugin proxy.
        return queryInvoiceDetailBySerialNo(queryBO, null);
    }

    /**
     * 根据 serialNo 查询发票的信息
     * @param queryBO
     * @param afterSelectInvoicePluginProxy 选择发票后的扩展插件
     * @return
     * @throws Exception
     */
    @Deprecated
    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO queryBO,
        PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws Exception {
        // If no CommonInvoiceService is registered, the method logs and returns an empty list
        // rather than failing.
        CommonInvoiceService commonInvoiceService =
            InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        if (commonInvoiceService == null) {
            logger.info("【发票云】未找到CommonInvoiceService服务。");
            return new ArrayList<>();
        }
        List<InvoiceVO> result =
            commonInvoiceService.batchQueryInvoiceVosBySerialNos(queryBO, afterSelectInvoicePluginProxy);
        logger.info("【发票云】合并后查询到的发票信息为: " + JSONArray.toJSONString(result));
        return result;
    }

    @Deprecated
    private static Map invokeAction(String taxRegNum, AbstractAction action) {
        String raw_response;
        // This tax-number variant has no catch, so the KDBizException raised by handleRawResponse
        // reaches the caller directly.
        raw_response = action.execute();
        return handleRawResponse(raw_response, taxRegNum, action, false);
    }
    
    /**
     * Same flow as the tax-number variant, but any exception is logged here before being rethrown
     * unchanged.
     */
    private static Map invokeAction(Long orgId, AbstractAction action) {
        try {
        String raw_response;
        raw_response = action.execute();
        return handleRawResponse(raw_response, orgId, action, false);
        } catch (Exception e) {
            logger.error("【发票云】"+e, e);
            throw e;
        }
    }

    @Deprecated
    public static String getToken(String taxRegNum) {
        // In dev mode a fixed placeholder token is returned and no request is sent.
        if (ErStdConfig.isDev())
            return "whatever";
        TokenAction tokenAction = new TokenAction(taxRegNum);
        String raw_response = tokenAction.execute();
        Map response = Er.jsonToObj(raw_response, Map.class);
        // Success needs both a present errcode and the exact value "0000". A null response, a
        // missing errcode or any other code falls through to the exception below.
        if (response != null && response.get("errcode") != null) {
            String errcode = response.get("errcode").toString();
            if (errcode.equals("0000")) {
                return (String) response.get("access_token");
            }
        }
        String description = null;
        // String.valueOf turns a missing description into the text "null" in the error message.
        if (response != null)
            description = String.valueOf(response.get("description"));
        throw new KDBizException(String.format(
                ResManager.loadKDString("获取token失败，企业税号: %1$s，失败原因: %2$s", "APIHelper_37",
                        "fi-er-business"),
                taxRegNum, description));
    }
    
    /**
     * Tokens are cached in the "er" app cache under "invoicetoken" plus the org id; for org 100
     * the key is "invoicetoken100". needRefresh removes that entry first so a new token is
     * fetched.
     */
    public static String getCacheToken(Long orgId, boolean needRefresh) throws KDBizException {
        if(needRefresh) {
            AppCache.get("er").remove("invoicetoken" + orgId);
        }
        
        String token = AppCache.get("er").get("invoicetoken" + orgId, String.class);
        
        // A non-empty cached token is returned without contacting the cloud.
        if(StringUtils.isNotEmpty(token)){
            logger.info("【发票云】从缓存中获取token");
            return token;
        }
        
        try {
            // Only a non-empty token is written to the cache, so an empty result is fetched again
            // on the next call.
            token = getToken(orgId);
            if(StringUtils.isNotEmpty(token)) {
                AppCache.get("er").put("invoicetoken" + orgId, token);
            }
            return token;
        } catch (Exception e) {
            // Any failure from getToken is logged and, unless a token is at hand, rethrown as a
            // KDBizException that carries the original exception's text.
            logger.error(e);
            if(StringUtils.isNotEmpty(token)) {
                logger.info("【发票云】缓存token ");
                AppCache.get("er").put("invoicetoken" + orgId, token);
                return token;
            } 
            if(e != null) {
                throw new KDBizException(e.toString());
            }
        }
        
        return token;
    }

    /**
     * Works like the tax-number getToken but builds the action from the org id. The failure
     * message reports orgId.toString(), so orgId must be non-null outside dev mode.
     */
    public static String getToken(Long orgId) {
        if (ErStdConfig.isDev())
            return "whatever";
        TokenAction tokenAction = new TokenAction(orgId);
        String raw_response = tokenAction.execute();
        Map response = Er.jsonToObj(raw_response, Map.class);
        if (response != null && response.get("errcode") != null) {
            String errcode = response.get("errcode").toString();
            if (errcode.equals("0000")) {
                logger.info("【调用发票云】获取token成功");
                return (String) response.get("access_token");
            }
        }
        
        String description = null;
        if (response != null)
            description = String.valueOf(response.get("description"));
        throw new KDBizException(String.format(
                ResManager.loadKDString("获取token失败。公司ID：%1$s，失败原因：%2$s", "APIHelper_29",
                    "fi-er-business"),
                orgId.toString(), description));
    }

    @Deprecated
    public static String getUserKey(String taxRegNum, String userId, String bxdKey) {
        if (ErStdConfig.isDev())
            return "whatever";
        // invokeAction throws unless errcode is "0000"; the reply's "data" map must then hold a
        // non-null "userKey".
        UserKeyAction userKeyAction = new UserKeyAction(taxRegNum, userId, bxdKey);
        Map response = invokeAction(taxRegNum, userKeyAction);
        Map data = (Map) response.get("data");
        return data.get("userKey").toString();
    }
    public static String getUserKey(Long orgId, String userId, String bxdKey) {
        if (ErStdConfig.isDev())
            return "whatever";
        // Same as the tax-number variant, but routed through the org-id invokeAction, which also
        // logs failures before rethrowing.
        UserKeyAction userKeyAction = new UserKeyAction(orgId, userId, bxdKey);
        Map response = invokeAction(orgId, userKeyAction);
        Map data = (Map) response.get("data");
        return data.get("userKey").toString();
    }

    /**
     * 批量更改发票状态
     * @param taxRegNum 企业税号
     * @param invoiceStatus 发票状态
     * @param billTypeAndId 单据类型 + 单据 id
     * @param serialNo 多个之间以半角逗号隔开
     * @param billNumber 单据 number
     * @throws Exception
     */
    @Deprecated
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(String taxRegNum,
        InvoiceStatusEnum invoiceStatus,
        String billTypeAndId, String serialNo, String billNumber)
        throws Exception {
        // The response is pre-set to errcode "0000" so the dev-mode shortcut returns success
        // without sending anything.
        UpdateInvoiceStatusRespParam updateInvoiceStatusRespParam =
            new UpdateInvoiceStatusRespParam();
        updateInvoiceStatusRespParam.setErrcode("0000");
        if (ErStdConfig.isDev()) {
            logger.info("【单据操作】内网模式");
            return updateInvoiceStatusRespParam;
        }
        //避免有可能传 null 进来.
        if (StringUtils.isBlank(serialNo))
            serialNo = "";
        // Blank pieces are dropped but kept pieces are not trimmed, so "A,,B, " gives ["A","B"]
        // while " A" would stay " A".
        List<String> serialNoSet =
            Arrays.stream(serialNo.split(",")).filter(s -> StringUtils.isNotBlank(s))
                .collect(Collectors.toList());
        UpdateInvoiceStatusReqParam request = new UpdateInvoiceStatusReqParam();
        request.setBillId(billTypeAndId);
        request.setBillNumber(billNumber);
        request.setInvoiceStatus(invoiceStatus);
        request.setSerialNos(serialNoSet);
        // Each serial number is also wrapped in an invoice data object that carries only that
        // serial number, in the same order as serialNos.
        List<AWSInvoiceData> awsInvoiceDatas =
            Lists.newArrayListWithExpectedSize(request.getSerialNos().size());
        for (String sNo : serialNoSet) {
            AWSInvoiceData awsInvoiceData = new AWSInvoiceData();
            awsInvoiceData.setSerialNo(sNo);
            awsInvoiceDatas.add(awsInvoiceData);
        }
        request.setInvoiceData(awsInvoiceDatas);
        request.setTaxRegNum(taxRegNum);
        // The ticket parameter comes from the configuration looked up by tax number; this variant
        // sets no org id on the request.
        request.setTicketParam(KingdeeInvoiceCloudConfig.getTicketParam(taxRegNum));
        return updateInvoiceStatus(request);
    }

    /**
     * Variant driven by a loaded configuration. It has no dev-mode shortcut and sets the org id,
     * tax number and ticket parameter from the configuration.
     */
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(InvoiceCloudCfgBO invoiceCloudCfgBO,
                                                                   InvoiceStatusEnum invoiceStatus,
                                                                   String billTypeAndId, String serialNo,
                                                                   String billNumber)
            throws Exception {
        UpdateInvoiceStatusRespParam updateInvoiceStatusRespParam = new UpdateInvoiceStatusRespParam();
        updateInvoiceStatusRespParam.setErrcode("0000");
        //避免有可能传 null 进来.
        if (StringUtils.isBlank(serialNo)) {
            serialNo = "";
        }
        // A missing configuration means the org has no invoice cloud set up, so the method throws
        // before building any request.
        if (invoiceCloudCfgBO == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "当前组织未启用发票云，请先配置发票云。",
                    "APIHelper_22", "fi-er-business"));
        }
        List<String> serialNoSet = Arrays.stream(serialNo.split(","))
                .filter(s -> StringUtils.isNotBlank(s))
                .collect(Collectors.toList());
        UpdateInvoiceStatusReqParam request = new UpdateInvoiceStatusReqParam();
        request.setBillId(billTypeAndId);
        request.setBillNumber(billNumber);
        request.setInvoiceStatus(invoiceStatus);
        request.setSerialNos(serialNoSet);
        List<AWSInvoiceData> awsInvoiceDatas =
                Lists.newArrayListWithExpectedSize(request.getSerialNos().size());
        for (String sNo : serialNoSet) {
            AWSInvoiceData awsInvoiceData = new AWSInvoiceData();
            awsInvoiceData.setSerialNo(sNo);
            awsInvoiceDatas.add(awsInvoiceData);
        }
        request.setInvoiceData(awsInvoiceDatas);
        request.setTaxRegNum(invoiceCloudCfgBO.getTaxRegnum());
        request.setTicketParam(invoiceCloudCfgBO.genTicketParam());
        // The org id from the configuration lets the service resolve org-level settings, which the
        // tax-number variant cannot supply.
        request.setOrgId(invoiceCloudCfgBO.getInvoiceOrgId());
        return updateInvoiceStatus(request);
    }

    /**
     *  批量更改发票状态
     * @param request
     * @return
     * @throws Exception
     */
    @SdkDeprecated
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(
        UpdateInvoiceStatusReqParam request) throws Exception {
        // The preset "0000" response is what callers get when no CommonInvoiceService is
        // registered; in that case nothing is sent.
        UpdateInvoiceStatusRespParam updateInvoiceStatusRespParam =
            new UpdateInvoiceStatusRespParam();
        updateInvoiceStatusRespParam.setErrcode("0000");
        CommonInvoiceService commonInvoiceService =
            InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        if (commonInvoiceService == null) {
            logger.info("【发票云】未找到CommonInvoiceService服务。");
            return updateInvoiceStatusRespParam;
        }
        updateInvoiceStatusRespParam = commonInvoiceService.updateInvoiceStatus(request);
        return updateInvoiceStatusRespParam;
    }

    @Deprecated
    public static DeleteInvoiceRespParam del(String taxRegNum, String billId)
        throws InvoiceCloudException {
        // Dev-mode stub: the response reports success with errcode "0000" and no service is
        // called.
        if (ErStdConfig.isDev()) {
            DeleteInvoiceRespParam deleteInvoiceRespParam = new DeleteInvoiceRespParam();
            deleteInvoiceRespParam.setErrcode("0000");
            return deleteInvoiceRespParam;
        }
        DeleteInvoiceReqParam request = new DeleteInvoiceReqParam();
        CommonInvoiceService commonInvoiceService =
            InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        if (commonInvoiceService == null) {
            logger.info("【发票云】未找到CommonInvoiceService服务。");
            // When the service is missing, a bare response with no errcode set is returned, which
            // differs from the dev-mode stub above.
            return new DeleteInvoiceRespParam();
        }
        request.setBillId(billId);
        request.setTaxRegNum(taxRegNum);
        return commonInvoiceService.deleteInvoicesByBillId(request);
    }
    
    @Deprecated
    public static DeleteInvoiceRespParam del(Long invoiceOrgId, String billId)
            throws InvoiceCloudException {
        // Delegates with a new request object, so the caller needs no request of its own.
        return del(new DeleteInvoiceReqParam(), invoiceOrgId, billId);
    }

    /**
     * 
     * @param billId 多个之间以半角逗号隔开
     * @throws InvoiceCloudException
     */
    @SdkDeprecated
    public static DeleteInvoiceRespParam del(DeleteInvoiceReqParam request, Long invoiceOrgId, String billId)
        throws InvoiceCloudException {
        // Dev-mode stub that reports success, as in the tax-number variant.
        if (ErStdConfig.isDev()) {
            DeleteInvoiceRespParam deleteInvoiceRespParam = new DeleteInvoiceRespParam();
            deleteInvoiceRespParam.setErrcode("0000");
            return deleteInvoiceRespParam;
        }
        CommonInvoiceService commonInvoiceService =
            InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        if (commonInvoiceService == null) {
            logger.info("【发票云】未找到CommonInvoiceService服务。");
            return new DeleteInvoiceRespParam();
        }
        // billId may hold several ids separated by commas; the tax number is looked up from the
        // org's configuration.
        request.setBillId(billId);
        request.setTaxRegNum(KingdeeInvoiceCloudConfig.getTaxRegNum(invoiceOrgId));
        request.setOrgId(invoiceOrgId);
        return commonInvoiceService.deleteInvoicesByBillId(request);
    }

    @Deprecated
    public static Map selectInvoice(String taxRegNum, String batchNumber, String eid,
                                    String ticketParam) {
        try {
            SelectInvoiceAction action =
                    new SelectInvoiceAction(batchNumber, eid, ticketParam);
            // A KDBizException from a failed call becomes a null return, so callers must check for
            // null; other runtime exceptions still propagate.
            return invokeAction(taxRegNum, action);
        } catch (KDBizException e) {
            return null;
        }
    }

    @Deprecated
    private static Map handleRawResponse(String raw_response, String taxRegNum, AbstractAction action,
        boolean reInvoke) {
        // The message starts as a generic "reason unknown" and is replaced either by the
        // parse-error text or by the reply's description.
        String errMsg = ResManager.loadKDString("原因不明", "APIHelper_4", "fi-er-business");
        Map response = null;
        // A parse failure is only logged, leaving response null, so the code below ends in the
        // failure path.
        try {
            response = Er.jsonToObj(raw_response, Map.class);
        }catch (Exception e) {
            errMsg = ResManager.loadKDString("响应信息解析出错。", "APIHelper_5", "fi-er-business");
            logger.error("响应信息解析出错", e);
        }
        // Only errcode "0000" counts as success; the parsed map is returned as is.
        if(response != null && response.get("errcode") != null) {
            String errcode = response.get("errcode").toString();
            if (errcode.equals("0000")) {
                logger.info("【调用发票云】成功");
                return response;
            }
            // Any other code uses the reply's description, when present, as the error reason.
            if(response.get("description") != null) {
                errMsg = response.get("description").toString();
            }
        }
        
        // Builds a log template with three positional placeholders on separate lines: reason
        // (%1$s), the action's description (%2$s) and the raw reply (%3$s).
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("“调用发票云”失败，错误描述: %1$s",
                "APIHelper_30", "fi-er-business")).append(System.lineSeparator()).append(
                        ResManager.loadKDString("调用信息: %2$s", "APIHelper_31", "fi-er-business"))
            .append(System.lineSeparator()).append(
                    ResManager.loadKDString("响应信息: %3$s", "APIHelper_32", "fi-er-business"));

        String logfmt = sb.toString();
        logger.info(String.format(logfmt, errMsg, action.desc(), raw_response));
        
        // The user-facing message carries only the reason; the action details and raw reply go to
        // the log alone.
        String msgfmt = ResManager.loadKDString("调用发票云失败，%s。", "APIHelper_11", "fi-er-business");
        throw new KDBizException(String.format(msgfmt, errMsg));
    }

    /**
     * Uses the same success rule, log template and exception as the tax-number overload.
     */
    private static Map handleRawResponse(String raw_response, Long orgId, AbstractAction action,
        boolean reInvoke) {
        String errMsg = ResManager.loadKDString("原因不明", "APIHelper_4", "fi-er-business");
        Map response = null;
        try {
            response = Er.jsonToObj(raw_response, Map.class);
        }catch (Exception e) {
            errMsg = ResManager.loadKDString("响应信息解析出错。", "APIHelper_5", "fi-er-business");
            logger.error("响应信息解析出错", e);
        }
        if(response != null && response.get("errcode") != null) {
            String errcode = response.get("errcode").toString();
            if (errcode.equals("0000")) {
                logger.info("【调用发票云】成功");
                return response;
            }
            if(response.get("description") != null) {
                errMsg = response.get("description").toString();
            }
        }
        
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("“调用发票云”失败，错误描述: %1$s",
                "APIHelper_30", "fi-er-business")).append(System.lineSeparator()).append(
                        ResManager.loadKDString("调用信息: %2$s", "APIHelper_31", "fi-er-business"))
            .append(System.lineSeparator()).append(
                    ResManager.loadKDString("响应信息: %3$s", "APIHelper_32", "fi-er-business"));

        String logfmt = sb.toString();
        logger.info(String.format(logfmt, errMsg, action.desc(), raw_response));
        
        String msgfmt = ResManager.loadKDString("调用发票云失败，%s。", "APIHelper_11", "fi-er-business");
        throw new KDBizException(String.format(msgfmt, errMsg));
    }

    /** ssc 单据类型到对应普通单据类型的映射. */
    private final static Map<String, String> sscBillToNormalBill = new HashMap<>();
    static {
        sscBillToNormalBill.put("er_dailyreimbursebil_ssc", "er_dailyreimbursebill");
        sscBillToNormalBill.put("er_publicreimburse_ssc", "er_publicreimbursebill");
        sscBillToNormalBill.put("er_tripreimbursebill_ssc", "er_tripreimbursebill");
    }
    
    @SdkDeprecated
    public static String getBillNoCachedInCloud(DynamicObject dataEntity) {
        // Mapping ssc bill types to their normal types makes an ssc bill and its normal
        // counterpart produce the same key.
        String entityName = dataEntity.getDynamicObjectType().getName();
        //将ssc单据类型转为对应的普通单据类型.
        entityName = sscBillToNormalBill.getOrDefault(entityName, entityName);
        // The primary key must be a Long or null; any other type fails this cast.
        Long pkValue = (Long) dataEntity.getPkValue();
        /**
         * 单据还没有id时，生成一个id并写回单据
         */
        if (pkValue == null || pkValue.longValue() == 0L) {
            pkValue = ORM.create().genLongId(dataEntity.getDataEntityType());
            dataEntity.set("id", pkValue);
        }
        // Example: an er_tripreimbursebill_ssc entity with primary key 123 gives
        // "er_tripreimbursebill_123".
        return entityName + "_" + pkValue;
    }
    
    /**
     * 
     * @param msg 云之家调用小程序的返回
     * @return 发票云流水号，是以 , 分割的
     */
    public static String fetchSerialNosFromResOfMiniProgram(String msg) {
        logger.info("解析云之家调用小程序的返回: " + msg);
        // The dev-mode stub returns a fixed placeholder string.
        if(ErStdConfig.isDev())
            return "ssssss";
        
        JSONObject yzj = JSON.parseObject(msg);
        String errMsg = ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business");
        StringBuilder errStrBuilder = new StringBuilder(errMsg);
        // If "success" is missing, nothing below runs and the final exception is thrown with the
        // generic hint only.
        if(yzj.get("success") != null) {
            if(Boolean.parseBoolean(yzj.get("success").toString())) {
                JSONObject yzjData = yzj.getJSONObject("data");
                Object invoiceCloudRawRes = yzjData.get("extraData");
                // A successful call with no extraData means nothing was selected, so null is
                // returned instead of an error.
                if(invoiceCloudRawRes == null) {
                    return null;
                }
                JSONObject data = null;
                // extraData 可能是 JSON 字符串，也可能是 JSON 对象
                if(invoiceCloudRawRes instanceof String) {
                    data = JSON.parseObject(invoiceCloudRawRes.toString()).getJSONObject("data");
                }else {
                    data = ((JSONObject) invoiceCloudRawRes).getJSONObject("data");
                }
                
                // A missing "data" object or missing "serialNos" also yields null rather than an
                // error.
                if(data == null || data.getString("serialNos") == null) {
                    return null;
                }
                
                return data.getString("serialNos");
            }else {
                // Error code "404" is reported as an unsupported client version.
                if(yzj.get("errorCode") != null && yzj.get("errorCode").toString().equals("404")) {
                    throw new KDBizException(ResManager.loadKDString("该版本不支持小程序调用，请升级云之家。", "APIHelper_13", "fi-er-business"));
                }
                
                // Any other error text is appended after the "reason:" label to the generic hint.
                if(yzj.get("error") != null) {
                    errMsg = ResManager.loadKDString("原因：", "APIHelper_14", "fi-er-business");
                    errStrBuilder.append(errMsg).append(yzj.get("error"));
                }
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("解析云之家调发票云小程序的返回结果时出错：%s", "APIHelper_33", "fi-er-business"), errStrBuilder));
    }
    
    @Deprecated
    public static void putSerialNosToInvoiceCloudCache(String taxRegNum, String key, Collection<String> serialNos)
            throws Exception {
        logger.info("将如下数据存储到发票云的缓存中>>>key:" + key + ", serialNos:" + serialNos);
        // The serial numbers are stored by marking them with status save, using the key as both
        // the bill id and the bill number.
        updateInvoiceStatus(taxRegNum, InvoiceStatusEnum.save, key, StringUtils.join(serialNos, ","), key);
    }

    public static void putSerialNosToInvoiceCloudCache(InvoiceCloudCfgBO config, String key, Collection<String> serialNos)
            throws Exception {
        logger.info("将如下数据存储到发票云的缓存中>>>key:" + key + ", serialNos:" + serialNos);
        // Same as the tax-number variant, but the configuration also supplies the org id for the
        // status update.
        updateInvoiceStatus(config, InvoiceStatusEnum.save, key, StringUtils.join(serialNos, ","), key);
    }
    
    public static String post(String url, String jsonReq, String desc){
        // If certificate checking is configured, a verifying post is used; otherwise a
        // non-verifying post is used, and desc is passed only to that one.
        String response = KingdeeInvoiceCloudConfig.checkHttpsCertificate() ?
            HttpServiceHelper.doPost_returnOriginResponse(url, jsonReq) : HttpServiceHelper.doPost_noVerify(desc, url, null, jsonReq);
        return response;
    }
    
    @Deprecated
    public static String getEventCode(String taxRegNum, Collection<String> invoiceSerialNos,
            Collection<String> certifacateSerialNos) throws InvoiceCloudException {
        //1.组织request 请求内容
        EventCodeReqBean eventCodeReqBean = new EventCodeReqBean();
        // The client credentials and ticket parameter are all read from the configuration for this
        // tax number.
        String clientId = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);
        String clientSecret = KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum);
        
        // The signature is the MD5 of clientId + clientSecret + millisecond timestamp, and the
        // same timestamp is sent, so the server can recompute it.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = MD5.md5crypt(clientId + clientSecret + timestamp);
        
        eventCodeReqBean.setClient_id(clientId);
        eventCodeReqBean.setSign(sign);
        eventCodeReqBean.setTimestamp(timestamp);
        eventCodeReqBean.setType("EXPENSE_SERIALNO_QUERY");
        
        EventCodeReqBean.Data data = new EventCodeReqBean.Data();
        // Null collections are sent as empty lists rather than omitted.
        data.setInvoiceSerialNos(invoiceSerialNos != null ? invoiceSerialNos.stream().collect(Collectors.toList()) : Lists.newArrayList());
        data.setCertifacateSerialNos(certifacateSerialNos != null ? 
                certifacateSerialNos.stream().collect(Collectors.toList()) : Lists.newArrayList());
        eventCodeReqBean.setData(data);
        eventCodeReqBean.setTicketParam(KingdeeInvoiceCloudConfig.getTicketParam(taxRegNum));
        
        //2.调用接口，最多连接3次
        int repeat = 3;//最多连接3次
        long sleepMilliseconds = 1000L;
        for(int i = 1 ; i <= repeat ; i++){
            String resp = null;
            try{
                resp = post(AllInvoiceUrl.eventCodeUrl(), JSON.toJSONString(eventCodeReqBean),
                        new StringBuilder(ResManager.loadKDString("第", "APIHelper_18", "fi-er-business")).append(i)
                                .append(ResManager.loadKDString("次获取发票流水号和附件流水号对应的event_code。","APIHelper_19", "fi-er-business")).toString());
            }catch(Exception e){
                if(i == repeat){
                    logger.error(e);
                    throw new InvoiceCloudException(ResManager.loadKDString("发票云接口访问异常。", "APIHelper_20", "fi-er-business"), e);
                }
                try {
                    Thread.sleep(sleepMilliseconds);
                } catch (InterruptedException e1) {
                    logger.error(e1);
                }
                continue;
            }
            EventCodeRespBean eventCodeRespBean = JSON.parseObject(resp, EventCodeRespBean.class);
            int errcode = 1000;
            // Any numeric errcode up to 1000 counts as success, so "0000" (0) returns the event
            // code while "1001" throws with the reply's description. A non-numeric errcode makes
            // parseInt throw NumberFormatException.
            if(Integer.parseInt(eventCodeRespBean.getErrcode()) <= errcode){
                return eventCodeRespBean.getEvent_code();
            }else{
                logger.info(resp);
                throw new InvoiceCloudException(eventCodeRespBean.getDescription());
            }
        }
        return null;
    }

    public static String getEventCode(Long orgId, Collection<String> invoiceSerialNos,
            Collection<String> certifacateSerialNos) throws InvoiceCloudException {
        //1.组织request 请求内容
        EventCodeReqBean eventCodeReqBean = new EventCodeReqBean();
        // The org must have a configuration, because its fields are read straight away with no
        // null check.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        String ticketParam = config.genTicketParam();

        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = MD5.md5crypt(clientId + clientSecret + timestamp);

        eventCodeReqBean.setClient_id(clientId);
        eventCodeReqBean.setSign(sign);
        eventCodeReqBean.setTimestamp(timestamp);
        eventCodeReqBean.setType("EXPENSE_SERIALNO_QUERY");

        EventCodeReqBean.Data data = new EventCodeReqBean.Data();
        data.setInvoiceSerialNos(invoiceSerialNos != null ? invoiceSerialNos.stream().collect(Collectors.toList()) :
                Lists.newArrayList());
        data.setCertifacateSerialNos(certifacateSerialNos != null ?
                certifacateSerialNos.stream().collect(Collectors.toList()) : Lists.newArrayList());
        eventCodeReqBean.setData(data);
        eventCodeReqBean.setTicketParam(ticketParam);

        // 2.调用接口，最多连接3次
        int repeat = 3;//最多连接3次
        long sleepMilliseconds = 1000L;
        // The attempt number is formatted into the description passed to post, for example 2 on
        // the second try.
        String attemptDescFormat = ResManager.loadKDString("获取发票流水号和附件流水号对应的event_code次数：%1$d。", "EM-D-562564", "fi-er-business");
        for (int i = 1; i <= repeat; i++) {
            String resp = null;
            try {
                resp = post(AllInvoiceUrl.eventCodeUrl(), JSON.toJSONString(eventCodeReqBean),
                        String.format(attemptDescFormat, i));
            } catch (Exception e) {
                if (i == repeat) {
                    logger.error(e);
                    throw new InvoiceCloudException(ResManager.loadKDString("发票云接口访问异常。", "APIHelper_20", "fi-er-business"), e);
                }
                try {
                    Thread.sleep(sleepMilliseconds);
                } catch (InterruptedException e1) {
                    logger.error(e1);
                }
                continue;
            }
            EventCodeRespBean eventCodeRespBean = JSON.parseObject(resp, EventCodeRespBean.class);
            int errcode = 1000;
            if (Integer.parseInt(eventCodeRespBean.getErrcode()) <= errcode) {
                return eventCodeRespBean.getEvent_code();
            } else {
                logger.info(resp);
                throw new InvoiceCloudException(eventCodeRespBean.getDescription());
            }
        }
        return null;
    }

    public static List<AttachVo> queryInvoiceAttach(DynamicObject dataEntity) {
        // In dev mode no attachments are queried and an empty list is returned.
        if(ErStdConfig.isDev())
            return Collections.emptyList();
        Long billId = ErCommonUtils.getPk(dataEntity);
        String billNo = dataEntity.getString("billno");
        String entityName = dataEntity.getDataEntityType().getName();
        // Check payment bills keep the company in "company"; every other bill type is read from
        // "costcompany".
        String costCompanyField = entityName.equals("er_checkingpaybill") ? "company" : "costcompany";
        Long costCompany = ErCommonUtils.getPk(dataEntity.getDynamicObject(costCompanyField));
        String bxdKey = entityName + "_" + billId;
        // Passes the raw entity type name, so ssc bills are not mapped to their normal type for
        // this key.
        return queryInvoiceAttach(dataEntity.getDataEntityType().getName(), billId, billNo, costCompany);
    }

    public static List<AttachVo> queryInvoiceAttach(String entityName, Long billId, String billNo, Long costCompanyId) {
        // The key is entityName_billId, built without the ssc mapping used by
        // getBillNoCachedInCloud.
        String bxdKey = entityName+"_"+billId;
        String userKey = null;
        try {
            // If no user key can be obtained, the method returns an empty list instead of
            // propagating the error.
            userKey = getCommonUserKey(costCompanyId, bxdKey, billNo);
        } catch (InvoiceCloudException e) {
            logger.error(e);
            //接口取不到值则返回空。
            return Collections.emptyList();
        }

        String url = AllInvoiceUrl.getQueryAttachUrl();
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("userKey", userKey);
        // The user key is sent as a GET parameter to the attachment query URL.
        String data = HttpServiceHelper.doGet(url, requestParam);
        logger.info(String.format("单据(%s)【发票云】查询附件返回数据: %s", bxdKey, data));
        List<AttachVo> attaches;
        try {
            // An unparseable or failed reply also gives an empty list.
            attaches = Response.parseInvoiceData(data);
        } catch (InvoiceCloudException e) {
            logger.error(e);
            return Collections.emptyList();
        }
        return attaches;
    }

    public static String getCommonUserKey(Long costCompany, String bxdKey, String billNo) throws InvoiceCloudException {
        // Without a configuration for the cost company, the request parameters cannot be built, so
        // InvoiceCloudException is thrown.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompany);
        if(config == null) {
            throw new InvoiceCloudException(
                    ResManager.loadKDString("当前费用承担公司的发票云配置异常，请检查。", "APIHelper_38", "fi-er-business"));
        }
        CommonUserKeyRequestParam requestParam =
                CommonUserKeyRequestParam.buildUserKeyRequestParam(config, bxdKey, billNo);
        return getCommonUserKey(requestParam);
    }

    /**
     * 根据设置获取单据 或影像的userKey
     * @param userKeyRequestParamParam
     * @return
     * @throws InvoiceCloudException
     */
    public static String getCommonUserKey(CommonUserKeyRequestParam userKeyRequestParamParam) throws InvoiceCloudException{
        String url = AllInvoiceUrl.getCommonUserKey();
        // The reply must carry a non-null errcode, since it is trimmed before being compared with
        // "0000".
        String userKeyResp = post(url, JSON.toJSONString(userKeyRequestParamParam),
                ResManager.loadKDString("获取userKey", "APIHelper_21", "fi-er-business"));
        logger.info("commonUserKey resp" + userKeyResp);
        CommonUserKeyRespParam respParam = JSON.parseObject(userKeyResp, CommonUserKeyRespParam.class);
        if(StringUtils.equals(respParam.getErrcode().trim() , "0000")) {
            return respParam.getData().getUserKey();
        }else {
           // On failure, the message combines the reply's description and its raw errcode.
           throw new InvoiceCloudException(String.format(ResManager.loadKDString("获取userKey失败。失败原因：%s", "APIHelper_34", "fi-er-business"), respParam.getDescription()+", code:"+respParam.getErrcode()));
        }
    }

    /**
     * 上传影像至采集接口
     * @param uploadUrl
     * @param userKey
     * @return
     * @throws InvoiceCloudException
     */
    public static String uploadImage(String uploadUrl, String userKey) throws InvoiceCloudException{
        String url = AllInvoiceUrl.upload();
        JSONObject param = new JSONObject();
        param.put("uploadUrl", uploadUrl);
        param.put("userKey", userKey);
        // The start and end times are taken only to log how long the upload call took.
        long stracttime = System.currentTimeMillis();
        String responseStr = post(url, JSON.toJSONString(param),
                ResManager.loadKDString("将影像地址上传至采集接口。", "APIHelper_39", "fi-er-business"));
        long endtime = System.currentTimeMillis();
        logger.info("影像地址上传采集接口耗时" + (endtime - stracttime) + "uploadImage resp" + responseStr);
        JSONObject respone = JSON.parseObject(responseStr, JSONObject.class);
        // Success needs a non-empty reply with errcode "0000"; the serial number is read from the
        // first element of the "data" array.
        boolean isSuccess = !respone.isEmpty() && StringUtils.equals(respone.getString("errcode"), "0000");
        if(isSuccess) {
            JSONObject data = respone.getJSONArray("data").getJSONObject(0);
            if(data!=null) {
                return data.getString("serialNo");
            }
        }
        // The failure message includes the reply's description, its errcode and the current
        // request's trace id, for matching against server-side logs.
        throw new InvoiceCloudException(
            String.format(
                ResManager.loadKDString(
                    "将影像地址上传至采集接口失败。失败原因：%1$s，发票云返回code为：%2$s，traceid为：%3$s。", "APIHelper_35",
                    "fi-er-business"),
                respone.getString("description"), respone.getString("errcode"),
                RequestContext.get().getTraceId()));
    }

    public static ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam validateInvoiceReqParam) throws Exception{
        // Delegates to the shared invoice service with null as the second argument.
        return InvoiceService.getInstanceService().validateInvoice(validateInvoiceReqParam, null);
    }

    /**
     * 查询增值云平台当前单据的相关附件<br>
     * 					    -- 基于单据id and 单据类型查询.<br>
     * @return
     */
    public static JSONObject getTempInvoiceFiles(DynamicObject dataEntity, long orgId) {
        if(dataEntity == null ){
            logger.info("APIHelper_getInoviceFiles>>> [dataEntity is null]");
            return null;
        }
        // getBillNoCachedInCloud may assign and write back a new id when the bill has none, so
        // this call can change dataEntity.
        String expenseId = getBillNoCachedInCloud(dataEntity);
        if(StringUtils.isEmpty(expenseId)){
            logger.info(LOGSTRING+"expenseId 获取失败");
            return null;
        }
        DynamicObject applier = dataEntity.getDynamicObject("applier");
        // Without an applier, 0 is sent as the applier id.
        Long applierId = 0L;
        if(applier != null) {
            applierId = ErCommonUtils.getPk(applier);
        }
        String attachmentUrl = KingdeeInvoiceCloudConfig.getInvoiceAttachmentAPIURL();
        // A missing attachment API address is checked before the configuration lookup and always
        // throws.
        if (StringUtils.isEmpty(attachmentUrl)){
            logger.info(LOGSTRING+"同步发票附件：er_stdconfig 未配置发票云附件api地址");
            throw new KDBizException(ResManager.loadKDString(
                    "同步发票附件：er_stdconfig 未配置发票云附件api地址。",
                    "APIHelper_23", "fi-er-business"));
        }
        //根据组织获取发票云配置
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        // The query runs only when the org has a configuration with a non-empty tax number;
        // otherwise control falls through to the exception that names the org.
        if(!(config ==null || StringUtils.isEmpty(config.getTaxRegnum()))){
            try{
                QueryTemplateInvoiceFileAction queryInvoiceFileAction = new QueryTemplateInvoiceFileAction(orgId, attachmentUrl, expenseId, applierId);
                JSONObject result = JSON.parseObject(queryInvoiceFileAction.execute());
                logger.info(LOGSTRING+result);
                String errorCode = result.getString("errcode");
                // Any errcode other than "0000" throws with the whole reply text in the message.
                if (!StringUtils.equals("0000", errorCode)){
                    logger.info(LOGSTRING+"返回结果异常"+result);
                    String format = ResManager.loadKDString(
                            "【发票云】发票云附件同步苍穹单据异常：调用查询附件接口返回结果异常：%s。",
                            "APIHelper_26", "fi-er-business");
                    throw new KDBizException(
                            String
                                    .format(
                                            format,
                                            result));
                }
                return result;
            }catch (Exception e){
                logger.error(LOGSTRING+": " + e);
                // KDBizException, including the one thrown just above, is rethrown unchanged; any
                // other exception is replaced by a generic message about the attachment address.
                if (e instanceof KDBizException) {
                    throw (KDBizException) e;
                }
                throw new KDBizException(ResManager.loadKDString(
                        "发票云附件同步苍穹单据异常，请检查获取发票附件信息环境地址是否准确。",
                        "APIHelper_27", "fi-er-business"));
            }
        }
        logger.info(LOGSTRING+"同步发票附件：组织: "+orgId+"未取到企业税号");
        String format = ResManager.loadKDString("同步发票附件：组织“%s”未取到企业税号。",
                "APIHelper_24", "fi-er-business");
        throw new KDBizException(
                String.format(
                        format,
                        orgId));
    }

    @SdkDeprecated
    public static List<InvoiceAttachmentVo> getTempInvoiceAttachments(DynamicObject dataEntity, long orgId) {
        // An empty list is the result when the query returns null or has no "data" array.
        List<InvoiceAttachmentVo> attachments = new ArrayList<>(2);
        JSONObject returnData = getTempInvoiceFiles(dataEntity, orgId);
        if(returnData != null && StringUtils.equals("0000", returnData.getString("errcode"))) {
            JSONArray attachmentJSonArray = returnData.getJSONArray("data");
            if(attachmentJSonArray == null) {
                return attachments;
            }
            // The array is serialized back to a string so fastjson can bind each element to
            // InvoiceAttachmentVo.
            attachments = JSON.parseArray(attachmentJSonArray.toJSONString(), InvoiceAttachmentVo.class);
        }
        return attachments;
    }

    @Deprecated
    public static List<InvoiceAttachmentVo> getTempInoviceAttachments(DynamicObject dataEntity, long orgId) {
        // Alias that forwards to getTempInvoiceAttachments with the same arguments.
        return getTempInvoiceAttachments(dataEntity, orgId);
    }

    public static String getEntityNameSSc(String entityName) {
        // Uses the same map as getBillNoCachedInCloud; names not in it are returned unchanged, so
        // "er_publicreimburse_ssc" gives "er_publicreimbursebill" and any other name gives itself.
        return sscBillToNormalBill.getOrDefault(entityName, entityName);
    }

}

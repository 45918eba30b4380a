/*
 * Wraps calls to the "imc"/"rim" FpzsService business service for invoice status updates,
 * deletion, verification, queries, voucher notifications and overseas invoice edits. Each call
 * method builds a map or JSON object from its parameter bean and dispatches it by operation name
 * through DispatchServiceHelper. It then writes the request and response to the logger and to
 * InvoiceLogUtils through buildInvoiceLog, and maps the raw reply into a result object, usually by
 * testing errcode against "0000". The methods keep no shared state beyond the static logger and
 * need no call order. The two show methods open forms through FormModel and ShowPageUtils without
 * calling the service.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.model.XHEditInvoiceParam;
import kd.fi.er.business.invoicecloud.model.XHShowDelAttachmentParam;
import kd.fi.er.business.invoicecloud.model.XHShowInvoiceParam;
import kd.fi.er.business.invoicecloud.model.XHUpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.XHEditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.XhUpdateInvoiceStatusRespParam;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.model.invoice.xh.ValidateInvoiceRespParamXh;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 发票云的接口Helper类
 */
public class XhInvoiceServiceHelper {

    /**
     * Static logger shared by every method; each service call logs its request and response at
     * info level, and failed queries also log at error level.
     */
    private static final Log log = LogFactory.getLog(XhInvoiceServiceHelper.class);

    /**
     * 更新发票云订单的状态
     */
    @Deprecated
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusParam param) {

        // A fresh result is returned on every call; only its success flag, plus the description on
        // failure, is filled in below.
        XhUpdateInvoiceStatusRespParam result =
                new XhUpdateInvoiceStatusRespParam();

        // Jackson turns the bean's readable properties into a map, which is sent as the single
        // argument of the "save" operation.
        Map mapParam = new ObjectMapper().convertValue(param, new TypeReference<Map<String, Object>>() {
        });

        // The cast expects the dispatched service to return a Map; a null reply would fail at the
        // errcode lookup below with a NullPointerException.
        Map<String, Object> rawResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "save", new Object[]{mapParam});
        log.info("更新发票云状态，请求参数：{}, 返回结果：{}",
                JSON.toJSONString(param), JSON.toJSONString(rawResult));
        // The audit record is keyed by the bill number and stores the service path, request and
        // response as one string built by buildInvoiceLog.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillNo(),
                ResManager.loadKDString("更新发票云状态", "ImportInvoice_9", "fi-er-formplugin"),
                buildInvoiceLog("imc.rim.FpzsService.save", JSON.toJSONString(param), JSON.toJSONString(rawResult)));

        // Success only when errcode is exactly the string "0000"; a missing errcode or any other
        // code counts as failure, and a non-String errcode makes the cast throw.
        if (StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            // The service's own description is passed through so callers can show why the update
            // failed.
            result.setDescription((String) rawResult.get("description"));
        }

        return result;
    }

    /**
     * 更新发票云订单的状态
     */
    @Deprecated
    @SdkDeprecated
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(XHUpdateInvoiceStatusParam param) {

        XhUpdateInvoiceStatusRespParam result =
                new XhUpdateInvoiceStatusRespParam();

        // Same bean-to-map conversion as the other overload, except that extParamMap comes out
        // here as one nested entry.
        Map mapParam = new ObjectMapper().convertValue(param, new TypeReference<Map<String, Object>>() {
        });

        //======移除extParamMap属性======
        Map<String, Object> extParamMap = param.getExtParamMap();
        // Flattens the extra parameters into the top level. For example, extParamMap {"k": 1} is
        // removed as a nested entry and "k" sits beside the other fields. Because putAll runs
        // last, extra keys overwrite same-named bean fields. Nothing changes when extParamMap is
        // null or the converted map lacks that key.
        if (extParamMap != null && !mapParam.isEmpty() && mapParam.containsKey("extParamMap")) {
            mapParam.remove("extParamMap");
            mapParam.putAll(extParamMap);
        }

        Map<String, Object> rawResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "save", new Object[]{mapParam});

        // The logged request text passes through UpdateInvoiceStatusParam.CoverData.valueFilter,
        // so it can differ from the unfiltered map actually sent to the service.
        String paramJsonString = JSON.toJSONString(JSON.toJSON(mapParam),
                UpdateInvoiceStatusParam.CoverData.valueFilter, new SerializerFeature[0]);
        String rawResultString = JSON.toJSONString(rawResult);

        log.info("更新发票云状态，请求参数：{}, 返回结果：{}", paramJsonString, rawResultString);

        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillNo(),
                ResManager.loadKDString("更新发票云状态", "ImportInvoice_9", "fi-er-formplugin"),
                buildInvoiceLog("imc.rim.FpzsService.save", paramJsonString, rawResultString));

        // Same "0000" success rule as the other overload.
        if (StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            result.setDescription((String) rawResult.get("description"));
        }

        return result;
    }

    @Deprecated
    @SdkDeprecated
    public static DeleteInvoiceRespParam deleteInvoice(String entityName, Long billId, Map<String, Object> option) {
        // String.valueOf on the boxed Long gives the text "null" when billId is null, so the
        // request is still sent.
        Map<String, Object> param = new HashMap<>(3);
        param.put("billId", String.valueOf(billId));
        param.put("entityId", entityName);

        // Unlike the update methods, this path expects the service to return a fastjson
        // JSONObject.
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "delete", new Object[]{param});

        log.info("删除整单发票云，请求参数：{}，返回结果：{}", JSON.toJSONString(param), result.toJSONString());
        // The audit key joins entity name and bill id, for example "entity" and 42 give
        // "entity42".
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, entityName + billId,
                ResManager.loadKDString("删除整单发票云", "ImportInvoice_10", "fi-er-formplugin"),
                buildInvoiceLog("imc.rim.FpzsService.delete", JSON.toJSONString(param), result.toJSONString()));

        // 解析返回参数
        DeleteInvoiceRespParam resultResp = new DeleteInvoiceRespParam();
        // Only errcode is copied; interpreting it is left to the caller.
        resultResp.setErrcode(result.getString("errcode"));
        return resultResp;
    }

    @SdkDeprecated
    public static ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) {
        // The service receives the entity name, the real bill id as text and the invoice serial
        // number; the audit key below uses getBillId instead.
        Map<String, Object> param = new HashMap<>(3);
        param.put("entityId", request.getEntityName());
        param.put("billId", String.valueOf(request.getRealBillId()));
        param.put("serialNo", request.getSerialNo());
        JSONObject resultJson = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "checkNew", new Object[]{param});
        log.info("查验发票，请求参数：{}，返回结果：{}", JSON.toJSONString(param), resultJson.toJSONString());
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, request.getEntityName() + request.getBillId(),
                ResManager.loadKDString("查验发票", "ImportInvoice_11", "fi-er-formplugin"),
                buildInvoiceLog("imc.rim.FpzsService.check", JSON.toJSONString(param), resultJson.toJSONString()));
        // 解析返回参数为查验对象
        ValidateInvoiceRespParamXh validateResult = resultJson.toJavaObject(ValidateInvoiceRespParamXh.class);

        // 生成通用返回参数
        ValidateInvocieRespParam result = new ValidateInvocieRespParam();
        // The check passes only when errcode equals "0000"; the description is copied whether or
        // not it passes.
        result.setPass(StringUtils.equals(validateResult.getErrcode(), "0000"));
        result.setMsg(validateResult.getDescription());
        if (result.isPass()) {
            InvoiceVO invoiceVO = new InvoiceVO();
            // On a pass only the first data entry's serial number is kept, so the reply must carry
            // at least one entry or get(0) throws.
            invoiceVO.setSerialNo(validateResult.getData().get(0).getSerialNo());
            result.setInvoiceVO(invoiceVO);
        }
        return result;
    }

    @SdkDeprecated
    public static List<InvoiceVO> queryInvoiceDetail(QueryInvoiceDetailParam param, Map<String, Object> option) {
        // 详细信息查询的流水号不能为空
        if (param.getSerialNos() == null || param.getSerialNos().isEmpty()) {
            return Collections.emptyList();
        }

        // fastjson converts the bean to a JSON structure, which is passed as the only argument of
        // "queryVerify".
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "queryVerify", new Object[]{JSON.toJSON(param)});
        String respJson = JSON.toJSONString(result);
        log.info("查询发票，请求参数：{}，返回的详细信息：{}", JSON.toJSONString(param), respJson);
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                param.getBillType() + param.getBillId(),
                ResManager.loadKDString("查询发票", "ImportInvoice_16", "fi-er-formplugin"),
                buildInvoiceLog("imc.rim.FpzsService.queryVerify", JSON.toJSONString(param), respJson));

        // 转换返回数据
        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
        String errcode = invoiceDetailReturnVO.getErrcode();
        if (StringUtils.equals(errcode, "0000")) {
            // On "0000" the parsed data list is returned as is.
            return invoiceDetailReturnVO.getData();
        } else {
            // 数据异常不抛异常
            log.error("查询发票详情返回数据异常,异常原因：{}", invoiceDetailReturnVO.getDescription());
            // Failure is logged and turned into an empty list, so callers see the same result as a
            // query that found no invoices.
            return Collections.emptyList();
        }
    }

    /**
     * Unlike queryInvoiceDetail, there is no serial-number guard here, and the parsed reply is
     * returned even on failure, so callers must check errcode themselves.
     */
    public static InvoiceDetailRetrunVO queryInvoiceAndFile(QueryInvoiceDetailParam param, Map<String, Object> option) {

        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "queryInvoiceAndFile", new Object[]{JSON.toJSON(param)});

        String respJson = JSON.toJSONString(result);
        log.info("查询发票、附件、封面：{}，返回的详细信息：{}", JSON.toJSONString(param), respJson);
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                param.getEntityId() + param.getBillId(),
                ResManager.loadKDString("查询发票、附件、封面", "ImportInvoice_17", "fi-er-formplugin"),
                buildInvoiceLog("imc.rim.FpzsService.queryInvoiceAndFile", JSON.toJSONString(param), JSON.toJSONString(result)));

        // 转换返回数据
        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
        String errorCode = invoiceDetailReturnVO.getErrcode();
        if (!StringUtils.equals(errorCode, "0000")) {
            // 数据异常不抛异常
            log.error("查询发票、附件、封面返回数据异常,异常原因：{}", invoiceDetailReturnVO.getDescription());
        }
        // The error log above is the only effect of a non-"0000" code; the object is returned
        // unchanged.
        return invoiceDetailReturnVO;
    }

    /**
     * 通知发票云保存凭证,会请求发票云的保存凭证接口
     */
    @Deprecated
    @SdkDeprecated
    public static SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request,
                                                            Map<String, Object> option) {


        // The request is serialized once; that text is reused for both logs and parsed back into a
        // JSONObject, so the service receives a plain JSON map rather than the bean.
        String requestStr = JSON.toJSONString(request);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "saveVoucher", new Object[]{JSON.parseObject(requestStr)});
        String respJson = JSON.toJSONString(result);
        log.info("通知发票云保存凭证, 请求参数： {}, 返回值：{}", requestStr, respJson);
        SaveVoucherRequestParam.VoucherInfo voucherInfo = request.getVoucherInfo();
        // 记录日志
        String voucherNo = voucherInfo.getVouchNo() + "（" + voucherInfo.getVouchId() + "）";
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                ResManager.loadKDString("通知发票云保存凭证", "ImportInvoice_5", "fi-er-formplugin"),
                buildInvoiceLog("imc.rim.FpzsService.saveVoucher", requestStr, respJson));

        // The reply is parsed straight into SaveVoucherResp without checking errcode; the caller
        // interprets the result.
        SaveVoucherResp saveVoucherResp = JSON.parseObject(respJson, SaveVoucherResp.class);

        return saveVoucherResp;
    }

    /**
     * 通知发票云删除凭证,会请求发票云的删除凭证接口
     */
    @Deprecated
    @SdkDeprecated
    public static DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request,
                                                                Map<String, Object> option) {

        // Same serialize-then-parse pattern as saveVoucherToInvoiceCloud, aimed at the
        // "deleteVoucher" operation.
        String requestStr = JSON.toJSONString(request);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "deleteVoucher", new Object[]{JSON.parseObject(requestStr)});

        String respJson = JSON.toJSONString(result);

        log.info("通知发票云删除凭证, 请求参数： {}, 返回值：{}", requestStr, respJson);

        // 记录日志
        String voucherNo = request.getVoucherNo() + "（" + request.getVouchId() + "）";
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo,
                ResManager.loadKDString("通知发票云删除凭证", "ImportInvoice_7", "fi-er-formplugin"),
                buildInvoiceLog("imc.rim.FpzsService.deleteVoucher", requestStr, respJson));

        // No errcode check happens here; the parsed response is handed back as is.
        DeleteVoucherResp deleteVoucherResp = JSON.parseObject(respJson, DeleteVoucherResp.class);

        return deleteVoucherResp;
    }

    public static ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam request) {
        // fileDownUrl, fileType and orgId are always put, even when null; the optional fields
        // below are added only when non-empty or non-null, so they are absent rather than null.
        Map<String, Object> param = new HashMap<>(3);
        param.put("fileDownUrl", request.getFileDownUrl());
        param.put("fileType", request.getFileType());
        param.put("orgId", request.getOrgId());
        if (StringUtils.isNotEmpty(request.getVerifyFlag())) {
            param.put("verifyFlag", request.getVerifyFlag());
        }
        if (StringUtils.isNotEmpty(request.getBillType())) {
            param.put("billType", request.getBillType());
        }
        if (request.getCompanyInfo() != null) {
            param.put("companyInfo", request.getCompanyInfo());
        }

        JSONObject resultJson = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "recognitionCheck", new Object[]{param});
        log.info("查验发票，请求参数：{}，返回结果：{}", JSON.toJSONString(param), resultJson.toJSONString());
        // There is no bill to key this audit record to, so an empty business key is written.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                ResManager.loadKDString("查验发票", "ImportInvoice_11", "fi-er-formplugin"),
                buildInvoiceLog("imc.rim.FpzsService.recognitionCheck", JSON.toJSONString(param), resultJson.toJSONString()));
        // 解析返回参数为查验对象
        ValidateInvoiceRespParamXh validateResult = resultJson.toJavaObject(ValidateInvoiceRespParamXh.class);

        // 生成通用返回参数
        ValidateInvocieRespParam result = new ValidateInvocieRespParam();
        // Same "0000" pass rule as validateInvoice.
        result.setPass(StringUtils.equals(validateResult.getErrcode(), "0000"));
        result.setMsg(validateResult.getDescription());
        if (result.isPass()) {
            JSONArray jsonArray = resultJson.getJSONArray("data");
            // On a pass the whole first element of "data" is parsed into an InvoiceVO, unlike
            // validateInvoice, which copies only the serial number. An empty or missing array
            // makes this line throw.
            result.setInvoiceVO(JSON.parseObject(jsonArray.get(0).toString(), InvoiceVO.class));
        }
        return result;
    }

    /**
     * 展示发票列表及主入口
     */
    public static void showInvoiceList(XHShowInvoiceParam showInvoiceParam) {
        // The form id, show type and custom parameters are copied into a FormModel, which
        // ShowPageUtils then opens on the given view with the callback.
        FormModel formModel = new FormModel(showInvoiceParam.getFormId());
        formModel.setShowType(showInvoiceParam.getShowType());
        formModel.setCustomParam(showInvoiceParam.getCustomParams());
        // 展示页面
        ShowPageUtils.showPage(formModel, showInvoiceParam.getFormView(), showInvoiceParam.getCallBack());
    }

    /**
     * 展示发票删除附件的页面
     */
    public static void showDeleteAttachmentInMob(XHShowDelAttachmentParam showDelAttachmentParam) {
        FormModel formModel = new FormModel(showDelAttachmentParam.getFormId());
        formModel.setShowType(showDelAttachmentParam.getShowType());
        formModel.setCustomParam(showDelAttachmentParam.getCustomParam());
        // Enables the callback on the model; the FormShowParameter from the model is then set up
        // directly before the page is shown.
        formModel.setCallBack(true);
        // 设置FormShowParameter
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        formShowParameter.setParentFormId(showDelAttachmentParam.getParentFormId());
        formShowParameter.setCaption(showDelAttachmentParam.getCaption());
        // The same callback is set as the form's close callback here and passed to showPage below.
        formShowParameter.setCloseCallBack(showDelAttachmentParam.getCallBack());
        formShowParameter.setStatus(showDelAttachmentParam.getStatus());
        // 展示页面
        ShowPageUtils.showPage(formModel, showDelAttachmentParam.getFormView(), showDelAttachmentParam.getCallBack());
    }

    /**
     * 修改海外发票
     */
    public static XHEditInvoiceResp editInvoice(XHEditInvoiceParam reqParam) {
        // Every field is put even when null, so the service always receives all eleven keys.
        Map<String, Object> param = new HashMap<>(6);
        param.put("serialNo", reqParam.getSerialNo());
        param.put("invoiceType", reqParam.getInvoiceType());
        param.put("currencyId", reqParam.getCurrencyId());
        param.put("currencyName", reqParam.getCurrencyName());
        param.put("totalAmount", reqParam.getTotalAmount());
        param.put("invoiceAmount", reqParam.getInvoiceAmount());
        param.put("totalTaxAmount", reqParam.getTotalTaxAmount());
        param.put("buyerName", reqParam.getBuyerName());
        param.put("salerName", reqParam.getSalerName());
        param.put("country", reqParam.getCountry());
        param.put("dueDate", reqParam.getDueDate());
        JSONObject resultJson = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "editInvoice", new Object[]{param});
        log.info("修改海外发票，请求参数：{}，返回结果：{}", JSON.toJSONString(param), resultJson.toJSONString());
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                ResManager.loadKDString("修改海外发票", "ImportInvoice_12", "fi-er-formplugin"),
                buildInvoiceLog("imc.rim.FpzsService.editInvoice", JSON.toJSONString(param), resultJson.toJSONString()));
        // The reply is converted to XHEditInvoiceResp without any errcode check.
        return resultJson.toJavaObject(XHEditInvoiceResp.class);
    }

    /**
     * Packs the service path, request and response into a map and returns its toString, for
     * example "{param=..., response=..., url=...}"; HashMap does not guarantee the key order.
     */
    private static String buildInvoiceLog(String url, String param, String response) {
        Map logMap = new HashMap<>();
        logMap.put("url", url);
        logMap.put("param", param);
        logMap.put("response", response);
        return logMap.toString();
    }
}

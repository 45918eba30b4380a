/*
 * Web API entry for trip suppliers pushing data. It requires service, method and data to be
 * present and non-empty, and stores method for dispatch. The invoice method goes to
 * GetTripInvoiceHandler, a fixed list of bill and checking bill names goes to
 * TripOrderAndCheckingHandler, and any other name gets error 500. Exceptions are logged with their
 * stack trace and rethrown, and every returned dispatch result is logged as JSON.
 */
package kd.fi.er.business.trip.openapi;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;
import kd.fi.er.business.trip.openapi.Handler.GetTripInvoiceHandler;
import kd.fi.er.business.trip.openapi.Handler.TripOrderAndCheckingHandler;

public class TripSyncOpenApi implements IBillWebApiPlugin {
    private static Log logger;
    /**
     * Set only by verifyRequiredKey, and only when all three keys pass, so the switch never sees
     * it unset on that path.
     */
    private String method;
    private static final String INVOICE_OPENAPI_METHOD = "invoiceReceiveInvoke";

    static {
        logger = LogFactory.getLog(TripSyncOpenApi.class);
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // A missing-key result returns here without being logged.
        ApiResult result = verifyRequiredKey(params);
        if (result != null)
            return result;
        try {
            // Dispatch needs an exact, case-sensitive match. For example, "InvoiceReceiveInvoke"
            // falls to the default branch here, even though GetTripInvoiceHandler matches the
            // suffix ignoring case.
            switch (method) {
                case INVOICE_OPENAPI_METHOD:
                    result = new GetTripInvoiceHandler().doHandleInvoice(params);
                    break;
                case "er_planebill":
                case "er_planecheckingbill":
                case "er_hotelbill":
                case "er_hotelcheckingbill":
                case "er_trainbill":
                case "er_traincheckingbill":
                case "er_vehiclebill":
                case "er_vehiclecheckingbill":
                case "er_checkingbill":
                case "er_planebill_image":
                case "er_trainbill_image":
                case "er_checkingbill_image":
                    result = new TripOrderAndCheckingHandler().doHandleOrderAndChecking(params);
                    break;
                default:
                    result = new ApiResult();
                    result.setErrorCode("500");
                    result.setSuccess(Boolean.FALSE);
                    result.setMessage(String.format(ResManager.loadKDString("接口暂不支持该方法 %s。", "TripSyncOpenApi_01", "fi-er-business", new Object[0]), method));
                    break;
            }
        } catch (Exception e) {
            String detail = ErExceptionServiceHelper.getStackTrace(e);
            logger.info("商旅集成,商旅信息推送同步失败,异常信息:" + detail);
            // The caller receives the exception itself rather than an ApiResult.
            throw e;
        }
        logger.info("商旅集成,商旅信息推送同步,返回结果:" + JSON.toJSONString(result));
        return result;
    }

    private ApiResult verifyRequiredKey(Map<String, Object> data) {

        String serviceSign = "service";
        Object service = data.get(serviceSign);
        // Keys are checked in order, so the message names only the first missing one. A value
        // counts as empty when its string form is "".
        if (service == null || StringUtils.isEmpty(String.valueOf(service)))
            return getVerifyResult(serviceSign);

        String methodSign = "method";
        Object method = data.get(methodSign);
        if (method == null || StringUtils.isEmpty(String.valueOf(method)))
            return getVerifyResult(methodSign);

        String dataSign = "data";
        Object dataValue = data.get(dataSign);
        if (dataValue == null || StringUtils.isEmpty(String.valueOf(dataValue)))
            return getVerifyResult(dataSign);

        // A non-String method fails this cast with ClassCastException.
        this.method = (String) method;

        return null;
    }

    /**
     * Unlike the other failure results, this one sets no error code.
     */
    private ApiResult getVerifyResult(String requiredKey) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setMessage(String.format(ResManager.loadKDString("商旅集成，缺少必填项:%s。", "TripSyncOpenApi_0", "fi-er-business", new Object[0]), requiredKey));
        return result;
    }
}

/*
 * Handles a trip supplier's push of invoice details. doHandleInvoice first copies the request's
 * service, method and data into instance fields, which every later step reads. It then requires at
 * least one er_invoiceorderbill whose batchno matches data's businessCode. Only after that check
 * passes does it hand the data to the trip service chosen by the supplier name. Success and
 * failure are both reported as ApiResult, with error code 200 or 300.
 */
package kd.fi.er.business.trip.openapi.Handler;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;

public class GetTripInvoiceHandler {

    private Log logger = LogFactory.getLog(GetTripInvoiceHandler.class);
    private String service;
    private String method;
    private Map data;
    /**
     * Matched as a case-insensitive suffix of method in doOperation; a method without this ending
     * skips the push entirely.
     */
    private static final String SYNC_METHOD = "invoiceReceiveInvoke";

    /**
     * Returns the not-found result when no invoice bill matches the business code, otherwise the
     * outcome of the push.
     */
    public ApiResult doHandleInvoice(Map<String, Object> invoiceData) {

        // Must run first, because verifyIsHaveInvoiceBill, doOperation and the result builders all
        // read the fields it sets.
        getInvoiceMustInputData(invoiceData);
        ApiResult result = verifyIsHaveInvoiceBill(invoiceData);
        if (result != null)
            return result;
        result = doOperation();
        return result;
    }

    //入参
    private void getInvoiceMustInputData(Map<String, Object> invoiceData) {
        Object service = invoiceData.get("service");
        Object method = invoiceData.get("method");
        Object data = invoiceData.get("data");

        // Null values pass through as null, but a non-String service or method, or a non-Map data,
        // fails the cast with ClassCastException.
        this.service = (String) service;
        this.method = (String) method;
        this.data = (Map) data;
    }

    //是否存在开票单
    private ApiResult verifyIsHaveInvoiceBill(Map<String, Object> invoiceData) {
        // Built in advance but returned only on the not-found path; a match returns null so the
        // caller goes on.
        ApiResult result = new ApiResult();
        String businessCode = (String) data.get("businessCode");
        DynamicObject[] invoiceorderbill = QueryServiceHelper.query("er_invoiceorderbill", "id",
                new QFilter[]{new QFilter("batchno", "ftlike", businessCode)}).toArray(new DynamicObject[0]);
        // Only whether a bill exists is checked; the queried ids are not used.
        if (invoiceorderbill.length == 0) {
            result.setSuccess(false);
            result.setMessage(String.format(ResManager.loadKDString("商旅集成，不存在对应的开票申请单，请确认数据正确性。当前业务编号：“%s”。", "GetTripInvoiceHandler_0", "fi-er-business", new Object[0]), businessCode));
            return result;
        }
        return null;
    }

    //推送开票信息
    private ApiResult doOperation() {
        ApiResult result = new ApiResult();

        // When method does not match, nothing is pushed and the branch below depends only on the
        // success flag a new ApiResult starts with.
        if (StringUtils.endsWithIgnoreCase(method, SYNC_METHOD)) {
            Map<String, List<Object>> paraMap = new HashMap<>();
            // The single data map is wrapped as a one-element list under "data", the shape passed
            // to getInvoiceDetail.
            ArrayList list = new ArrayList();
            list.add(data);
            paraMap.put("data", list);
            // The supplier name in service picks the service class, ignoring case: for example
            // "xiecheng" equals XIECHENG and gives "CTripService".
            String tripServiceClazz = "";
            if (Supplier.XIECHENG.name().equalsIgnoreCase(service)) {//携程
                tripServiceClazz = "CTripService";
            } else if (Supplier.ZHONGXING.name().equalsIgnoreCase(service)) {//中兴
                tripServiceClazz = "ETripService";
            } else if (Supplier.CHAILVYIHAO.name().equalsIgnoreCase(service)) {
                tripServiceClazz = "TTripService";
            }
            ITripService tripService = TripServiceFactory.getTripService(tripServiceClazz);
            // Any exception from the supplier service is caught, logged with its stack trace and
            // stored as the message. buildFaileResult then replaces that message, so the detail
            // survives only in the log.
            try {
                tripService.getInvoiceDetail(paraMap);
                result.setSuccess(true);
            } catch (Exception e) {
                String detail = ErExceptionServiceHelper.getStackTrace(e);
                logger.info("商旅集成，商旅服务商推送开票信息失败,异常信息:" + detail);
                result.setSuccess(false);
                result.setMessage(detail);
            }
        }
        if (!result.getSuccess()) {
            return buildFaileResult(result);
        } else {
            return buildSuccessResult();
        }
    }


    /**
     * Overwrites any earlier message with fixed text and sets error code 300 before logging both.
     */
    private ApiResult buildFaileResult(ApiResult result) {
        result.setSuccess(false);
        result.setMessage(ResManager.loadKDString("商旅服务商推送开票信息失败。", "GetTripInvoiceHandler_1", "fi-er-business", new Object[0]));
        result.setErrorCode("300");
        logger.info(new StringBuilder().append("商旅集成,").append(service).append(":商旅服务商推送开票信息失败。 errorMessage:").append(result.getMessage()).append(", errorCode:").append(result.getErrorCode()).toString());
        return result;
    }

    //返回数据
    private ApiResult buildSuccessResult() {
        // Echoes service, method and businessCode back to the supplier with resultCode 200.
        Map responseMap = Maps.newHashMap();
        responseMap.put("resultCode", "200");
        responseMap.put("service", service);
        responseMap.put("method", method);
        responseMap.put("businessCode", data.get("businessCode"));

    	ApiResult ret= new  ApiResult(); 
    	ret.setSuccess(true);
        ret.setMessage(ResManager.loadKDString("商旅服务商推送开票信息成功。", "GetTripInvoiceHandler_2", "fi-er-business", new Object[0]));
        ret.setErrorCode("200");
        ret.setData(responseMap);
        logger.info(new StringBuilder().append("商旅集成,").append(service).append(":商旅服务商推送开票信息成功。").toString());
        return ret;
    }
}

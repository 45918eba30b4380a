/*
 * Creates and submits a trip request bill from an AI command. It checks the parameters with
 * ErAIService.preHandleData and also requires a trip type, then turns them into bill data tagged
 * with appid "tra". That data is saved through the OperationWebApi save service, and the first
 * saved primary key is submitted through executeOperationForWeb. On success the reply is a URL
 * card that opens the mobile form and shows the bill number; every failure path ends in a text
 * reply whose content becomes the result message. The class also overrides the query hook to
 * rewrite filters for administrative divisions and currencies.
 */
package kd.fi.er.business.ai;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UrlModel;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.FormService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ApiResultProcessor;

public class TripReqBillSubmitApiPlugin extends AbstractBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(TripReqBillSubmitApiPlugin.class);
    @Override
    public void doAICommand(AICommandEvent e) {
        long startTime = System.currentTimeMillis();
        AICommand cmd = e.getCommand();

        Map params = cmd.getParameter();
        // preHandleData returns an error text or null, and the trip type check runs only when it
        // returned null, so only the first problem found is reported.
        String error = ErAIService.preHandleData(params);
        if (error == null && params.get("triptype") == null) {
            error = ResManager.loadKDString("出差类型不能为空。", "TripReqBillSubmitApiPlugin_7", "fi-er-business",
                    new Object[0]);
        }
        // A validation error ends the command here with a failed ApiResult carrying the text, and
        // nothing is saved.
        if (error != null) {
            ResponseModel.createTextResponse(error);
            ApiResult result = new ApiResult();
            result.setSuccess(false);
            result.setMessage(error);
            e.setResult(result);
            return;
        }
        Map bizData = parseAIObjectByKey(params);

        // "tra" is written into the bill data and is also the app the submit call is dispatched
        // to, while the save call goes to the app resolved from the form id.
        String bizAppId = "tra";
        String formId = getFormId();
        bizData.put("appid", bizAppId);

        String jsondata = SerializationUtils.toJsonString(bizData);
        ApiResult ret = executeSaveOperation(formId, jsondata);
        String pkId = null;
        ResponseModel responseData;

        // On save failure pkId is reused to hold the reply text, which is the save message or a
        // default text when that message is null or empty.
        if (!ret.getSuccess()) {
            pkId = ret.getMessage();
            if (pkId == null || pkId.isEmpty()) {
                pkId = ResManager.loadKDString("业务平台创建表单失败。", "TripReqBillSubmitApiPlugin_0",
                    "fi-er-business", new Object[0]);
            }
            responseData = ResponseModel.createTextResponse(pkId);
        }
        else {
            pkId = parsePkId(ret);
            // A null key means save reported success without any successPkIds, so the overall
            // result is switched to failed.
            if (pkId == null) {
                ret.setSuccess(false);
                responseData = ResponseModel.createTextResponse(
                        ResManager.loadKDString("业务平台创建表单失败，pkId为空。", "TripReqBillSubmitApiPlugin_4",
                                "fi-er-business", new Object[0]));
                logger.info("创建表单失败,save得到pkId为空,Message={}", ret.getMessage());
            }
            else {
                ApiResult submitRet = executeSubmitOperation(bizAppId, formId, pkId);
                // ret carries the final outcome, so it takes the submit's success flag and the
                // branch at the end then treats a failed submit like a failed save.
                ret.setSuccess(submitRet.getSuccess());
                if (!submitRet.getSuccess()) {
                    String subErrorMsg = submitRet.getMessage();
                    if (subErrorMsg == null || subErrorMsg.isEmpty()) {
                        subErrorMsg =
                                ResManager.loadKDString("业务平台提交表单失败。", "TripReqBillSubmitApiPlugin_2", "fi-er-business",
                                        new Object[0]);
                    }
                    responseData = ResponseModel.createTextResponse(subErrorMsg);
                    logger.info("提交表单失败。Message,Message={}", submitRet.getMessage());
                }
                else {
                    // For form "f" and pkId "123" this builds
                    // "/mobile.html#/form/f_mob?billStatusValue=1&pkId=123&returnDefaultHome=true&isAI=true&app=tra".
                    StringBuilder url = new StringBuilder("/mobile.html#/form/").append(formId).append("_mob")
                        .append("?");
                    url.append("billStatusValue=1&").append("pkId=").append(pkId);
                    url.append("&returnDefaultHome=true&isAI=true&app=tra");
                    UrlModel urlModel = new UrlModel();
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
                    urlModel.setTitle(dataEntityType.getDisplayName().getLocaleValue());
                    urlModel.setUrl(url.toString());
                    urlModel.setContent(
                        String.format(ResManager.loadKDString("出差申请单已经提交，单据编号为“%s”。", "TripReqBillSubmitApiPlugin_3",
                            "fi-er-business", new Object[0]), this.queryBillNoByPkId(pkId, formId)));
                    urlModel.setIframe(true);
                    responseData = ResponseModel.createUrlResponse(urlModel);
                }
            }
        }
        // On success the response model becomes the data; on failure the reply text, followed by
        // the error code when there is one, becomes the message.
        if (ret.getSuccess()) {
            ret.setData(responseData);
        }
        else {
            // For reply content "fail" and error code "E1" the message becomes "failE1", with no
            // separator.
            ret.setMessage(ret.getErrorCode() == null ? String.valueOf(responseData.getContent()) : responseData.getContent() + ret.getErrorCode());
        }
        e.setResult(ret);
        // processUrl runs only after setResult, so it works on the final ApiResult.
        ApiResultProcessor.processUrl(e);
        long endTime = System.currentTimeMillis();
        logger.info("結束doAICommand方法，总共执行时间：{}", (endTime - startTime));
    }

    /**
     * Sends {"ids":[pkId]} as JSON with operation "submit" to the given app and parses the JSON
     * reply into an ApiResult.
     */
    private ApiResult executeSubmitOperation(String bizAppId, String formId, String pkId) {
        Map<String, Object> dataMap = Maps.newHashMap();
        List<String> ids = Lists.newArrayList(pkId);
        dataMap.put("ids", ids);
        String result = (String)DispatchServiceHelper.invokeBOSService(bizAppId, "OperationWebApi",
            "executeOperationForWeb", formId, "submit", SerializationUtils.toJsonString(dataMap));
        Map ret = SerializationUtils.fromJsonString(result, Map.class);
        return ApiResult.fromMap(ret);
    }

    private String queryBillNoByPkId(String pkId, String formId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, formId);
        // String.valueOf turns a null bill number into the text "null" instead of failing.
        return String.valueOf(bill.get("billNo"));
    }

    /**
     * The target app is looked up from the form id through FormService, and the JSON reply is
     * converted back into an ApiResult.
     */
    private ApiResult executeSaveOperation(String formId, String data) {
        String invokeAppid =
                ServiceFactory.getService(FormService.class).getAppId(formId);
        String result = (String)DispatchServiceHelper.invokeBOSService(invokeAppid, "OperationWebApi", "save",
            formId, data);
        Map ret = SerializationUtils.fromJsonString(result, Map.class);
        return ApiResult.fromMap(ret);
    }

    /**
     * Only the first entry of successPkIds is used; the method returns null when data is not a Map
     * or the list is absent or empty.
     */
    private String parsePkId(ApiResult ret) {
        Object data = ret.getData();
        if (data instanceof Map) {
            List pkIds = (List)((Map)data).get("successPkIds");
            return (pkIds == null || pkIds.isEmpty()) ? null : (pkIds.get(0)).toString();
        }
        return null;
    }

    /**
     * Both rewrites read filters[0], so they need at least one filter, and the entity's original
     * filters are replaced rather than extended.
     */
    protected DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                            int top) {
        // The first filter's value becomes a prefix match limited to enabled city rows: value
        // "Shang" on property p becomes p like "Shang%", enable = 1 and iscity = 1.
        if ("bd_admindivision".equals(entityName)) {
            String property = filters[0].getProperty();
            String cityName = (String)filters[0].getValue();
            filters = new QFilter[] {new QFilter(property, " like ", cityName + '%'), new QFilter("enable", "=", "1"),
                    new QFilter("iscity", "=", "1")};
        }
        // For currencies only an id equality on the first filter's value is kept, whatever the
        // original operator was.
        if ("bd_currency".equals(entityName)) {
            filters = new QFilter[] {new QFilter("id", "=", filters[0].getValue())};
        }
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys, top);
    }
}

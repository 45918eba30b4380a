/*
 * Creates a travel request bill from an AI command's parameters and replies with a link to open it
 * on mobile. doAICommand validates the parameters through ErAIService, converts them to bill data,
 * tags the data with app id tra, and saves it by dispatching the save operation of OperationWebApi
 * in the form's own app. The first saved primary key goes into a mobile form URL; failures become
 * text explaining why. The query override rewrites filters for administrative division and
 * currency lookups before running the platform query.
 */
package kd.fi.er.business.ai;

import java.util.List;
import java.util.Map;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UrlModel;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ApiResultProcessor;

/**
 * 差旅申请单业务组件
 */
public class TripReqBillSaveApiPlugin extends AbstractBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(TripReqBillSaveApiPlugin.class);
    private final static String CUSTPARAM = "custParam";
    private final static String BIZ_APPID = "appId";


    @Override
    public void doAICommand(AICommandEvent e) {
        long startTime = System.currentTimeMillis();
        AICommand cmd = e.getCommand();
        Map params = cmd.getParameter();
        String error = ErAIService.preHandleData(params);
        // A validation error ends the command with a failed result carrying only that message, and
        // nothing is saved.
        if (error != null) {
            ApiResult result = new ApiResult();
            result.setSuccess(false);
            result.setMessage(error);
            e.setResult(result);
            return;
        }
        Map bizData = parseAIObjectByKey(params);
        // The same app id is stored in the bill data and appended to the URL as its app parameter.
        String bizAppId = "tra";
        String formId = this.getFormId();
        bizData.put("appid", bizAppId);
        String jsondata = SerializationUtils.toJsonString(bizData);
        ApiResult ret = executeSaveOperation(formId, jsondata);
        ResponseModel responseData;
        if (!ret.getSuccess()) {
            // On a failed save, the platform message becomes the reply, or a default text when
            // that message is empty; despite its name, the variable holds text here.
            String pkId = ret.getMessage();
            if (pkId == null || pkId.isEmpty()) {
                pkId = ResManager.loadKDString("业务平台创建表单失败。", "TripReqBillSaveApiPlugin_0", "fi-er-business", new Object[0]);
            }
            responseData = ResponseModel.createTextResponse(pkId);
            logger.info("创建表单失败。Message:{}", ret.getMessage());
        } else {
            String pkId = this.parsePkId(ret);
            // A save reported as successful but with no successPkIds is still turned into a
            // failure.
            if (pkId == null) {
                responseData = ResponseModel.createTextResponse(ResManager.loadKDString("业务平台创建表单失败,pkId为空。", "TripReqBillSaveApiPlugin_4", "fi-er-business", new Object[0]));
                ret.setSuccess(false);
                logger.info("创建表单失败。Message:{}", ret.getMessage());
            } else {
                // E.g. formId F and pkId 42 give
                // /mobile.html#/form/F_mob?billStatusValue=1&pkId=42&returnDefaultHome=true&isAI=true&app=tra.
                StringBuilder url = new StringBuilder("/mobile.html#/form/").append(formId).append("_mob").append("?");
                url.append("billStatusValue=1&").append("pkId=").append(pkId);
                url.append("&returnDefaultHome=true&isAI=true&app=").append(bizAppId);
                UrlModel urlModel = new UrlModel();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
                urlModel.setTitle(dataEntityType.getDisplayName().getLocaleValue());
                urlModel.setUrl(url.toString());
                urlModel.setContent(ResManager.loadKDString("单据已生成，您可以登录PC端修改或提交。", "TripReqBillSaveApiPlugin_2", "fi-er-business", new Object[0]));
                responseData = ResponseModel.createUrlResponse(urlModel);
            }
        }
        // Only a success carries the response model as data. On failure its text, followed by the
        // error code when there is one, becomes the message instead.
        if (ret.getSuccess()) {
            ret.setData(responseData);
        } else {
            ret.setMessage(ret.getErrorCode() == null ? String.valueOf(responseData.getContent()) : responseData.getContent() + ret.getErrorCode());
        }
        e.setResult(ret);
        // Runs after setResult, so the processor sees the final result on the event.
        ApiResultProcessor.processUrl(e);
        // 记录方法执行结束时间并计算出总的执行时间
        long endTime = System.currentTimeMillis();
        logger.info("結束doAICommand方法，总共执行时间：{}", endTime - startTime);
    }

    private ApiResult executeSaveOperation(String formId, String data) {
        FormService formService = ServiceFactory.getService(FormService.class);
        // The save goes to the app that owns the form, with form id and JSON data as arguments;
        // the JSON reply is parsed into a map and rebuilt as an ApiResult.
        String invokeAppid = formService.getAppId(formId);
        String result = (String) DispatchServiceHelper.invokeBOSService(invokeAppid, "OperationWebApi", "save", new Object[]{formId, data});
        Map ret = SerializationUtils.fromJsonString(result, Map.class);
        return ApiResult.fromMap(ret);
    }

    private String parsePkId(ApiResult ret) {
        Object data = ret.getData();
        // Only map-shaped data with a non-empty successPkIds list yields a key, namely its first
        // element as text; anything else gives null.
        if (data instanceof Map) {
            List pkIds = (List) ((Map) data).get("successPkIds");
            return (pkIds != null && !pkIds.isEmpty()) ? pkIds.get(0).toString() : null;
        }
        return null;
    }

    protected DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                            int top) {
        // Only the first filter is read and all others are replaced, so calls for these two
        // entities need at least one filter. For administrative divisions its value becomes a
        // prefix match, e.g. Wu becomes Wu%, limited to enabled city records.
        if ("bd_admindivision".equals(entityName)) {
            String property = filters[0].getProperty();
            String cityName = (String) filters[0].getValue();
            filters = new QFilter[]{new QFilter(property, " like ", cityName + "%"),
                    new QFilter("enable", "=", "1"), new QFilter("iscity", "=", "1")};
        }
        // For currencies, the first filter's value is kept as an exact id match, and any other
        // entity passes through with its filters unchanged.
        if ("bd_currency".equals(entityName)) {
            filters = new QFilter[]{new QFilter("id", "=", filters[0].getValue())};
        }
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys, top);
    }
}

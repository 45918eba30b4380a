/*
 * Wraps calls to the invoice cloud API so that an expired token gets one retry. Subclasses build
 * the request and post it in doTokenAction, then turn the raw reply into an ActionResult through
 * buildResult. execute calls doTokenAction with the cached token first. If the result carries the
 * token-failure code, it calls doTokenAction again with a refreshed token and returns that raw
 * reply.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionCode;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractAction implements Action {
    private static final Log logger = LogFactory.getLog(AbstractAction.class);

    /**
     * 响应码处理：调用子类生成ActionResult，若子类码token异常，则刷新token重调一次，返回最终ActionResult里的响应String
     */
    @Override
    @SdkDeprecated
    public final String execute() {
        //先使用缓存token
        ActionResult actionResult = doTokenAction(false);
        if (actionResult != null) {
            //请求成功，直接返回结果
            if (ActionCode.compareActionCode(ActionCode.INVOICE_SUCCESS, actionResult.getErrorCode(),
                    actionResult.getResponseCode())) {
                return actionResult.getResult();
            }
            //token异常，刷新token重新调用接口
            else if (!actionResult.isSuccess()
                    && ActionCode.compareActionCode(ActionCode.INVOICE_ERROR_TOKEN_FAIL, actionResult.getErrorCode(),
                    actionResult.getResponseCode())) {
                logger.info("【发票云】token失效或超时，尝试重新获取。" + actionResult.getResult());
                actionResult = doTokenAction(true);
            }
        }

        // This runs on every path that does not return the success result early, including after a
        // retry and on a null result.
        logger.info(desc() + actionResult);
        if (actionResult == null) {
            // A null result from the subclass becomes an empty string, so callers never receive
            // null from execute.
            return "";
        }
        return actionResult.getResult();
    }

    protected abstract ActionResult doTokenAction(boolean refreshToken);

    /**
     * 默认返回成功
     */
    public final ActionResult buildResult(String responseJson) {
        ActionResult result = new ActionResult();
        boolean isSuccess = true;
        // These defaults stay in place when the JSON is missing a field, so an absent errcode
        // leaves the error code as getString returns it.
        String errCode = "", errStr = "";
        int responseCode = 0;
        try {
            // 解析response信息，会格式不对，解析出错，此处捕获异常处理
            JSONObject jsonObject = JSONObject.parseObject(responseJson, JSONObject.class);
            Integer code = jsonObject.getInteger("responseCode");
            // A missing responseCode counts as 0, so a reply such as {"errcode":"0000"} gives
            // responseCode 0 and errCode "0000".
            responseCode = code == null ? 0 : code;
            errCode = jsonObject.getString("errcode");
        } catch (Exception e) {
            // Unparseable replies are only marked unsuccessful, with a localized message; the raw
            // text is still stored as the result below.
            isSuccess = false;
            errStr = String.format(ResManager.loadKDString("发票云响应信息解析错误：%s。", "AbstractAction_0", "fi-er-business", new Object[0]), e.getMessage());
            logger.error("【发票云】响应信息解析错误:" + e, e);
        }
        result.setResult(responseJson);
        result.setSuccess(isSuccess);
        result.setResponseCode(responseCode);
        result.setErrorCode(errCode);
        result.setErrorStr(errStr);
        return result;
    }

    public final String getToken(long companyId, boolean refreshToken) {
        // Passes the refresh flag straight to the shared token cache and keys it by company id.
        return APIHelper.getCacheToken(companyId, refreshToken);
    }
}

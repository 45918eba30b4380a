/*
 * Builds the share parameters used when an approval communication about an expense bill is shared.
 * setParamBeaforeShareReqBill fills title, content and form id according to the entity, then calls
 * getWebpageUrl. That method derives a mobile page link from the current request's client URL.
 */
package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;

import org.apache.commons.lang3.StringUtils;

public class ApproveRecoderServiceHelper {

    private static Log logger = LogFactory.getLog(ApproveRecoderServiceHelper.class);

    /**
     * Returns null when either argument is empty; a null argument throws from isEmpty. Entities
     * other than er_tripreqbill and er_tripreimbursebill keep the generic title and text and an
     * empty form id.
     */
    @KSMethod
    public static Map<String, Object> setParamBeaforeShareReqBill(String entityName, String pkId) {
        Map<String, Object> param = new HashMap<>();
        String currentUserName = CommonServiceHelper.getCurrentUserName();
        String title = ResManager.loadKDString("单据审批沟通", "ApproveRecoderServiceHelper_0", "fi-er-business", new Object[0]);
        String context = String.format(ResManager.loadKDString("%s的单据", "ApproveRecoderServiceHelper_1", "fi-er-business", new Object[0]), currentUserName);
        String formId = "";

        if (entityName.isEmpty() || pkId.isEmpty()) {
            return null;
        }

        // Each known entity maps to its mobile form id, which is its name with _mob appended.
        if (entityName.equals("er_tripreqbill")) {
            title = ResManager.loadKDString("出差申请审批沟通", "ApproveRecoderServiceHelper_2", "fi-er-business", new Object[0]);
            context = String.format(ResManager.loadKDString("%s的出差申请单", "ApproveRecoderServiceHelper_3", "fi-er-business", new Object[0]), currentUserName);
            formId = "er_tripreqbill_mob";
        } else if (entityName.equals("er_tripreimbursebill")) {
            title = ResManager.loadKDString("差旅报销审批沟通", "ApproveRecoderServiceHelper_4", "fi-er-business", new Object[0]);
            context = String.format(ResManager.loadKDString("%s的差旅报销单", "ApproveRecoderServiceHelper_5", "fi-er-business", new Object[0]), currentUserName);
            formId = "er_tripreimbursebill_mob";
        }

        param.put("title", title);
        param.put("content", context);

        //组装Url字符串
        param.put("webpageUrl", getWebpageUrl(formId, pkId));

        // cellContent repeats the content text; callBackUrl and thumbData are sent empty.
        param.put("cellContent", context);
        param.put("sharedObject", "all");
        param.put("formid", formId);
        param.put("pkid", pkId);
        param.put("callBackUrl", "");
        param.put("thumbData", "");

        return param;
    }


    /**
     * Keeps the client URL up to the /form/invokeAction.do marker, falling back to
     * /form/batchInvokeAction.do, and appends the mobile page path. A prefix P with formid F and
     * pkid K gives P/mobile.html?ierpanchor=form/F/?pkId=K&isShare=1.
     */
    @KSMethod
    public static String getWebpageUrl(String formid, String pkid) {

        RequestContext requestContext = RequestContext.get();
        String clientUrl = requestContext.getClientUrl();//获得客户端请求地址

        String webpageUrl = "";

        int last = clientUrl.lastIndexOf("/form/invokeAction.do");

        // A marker at index 0 is treated as not found, the same as a missing one.
        if (last <= 0) {
            last = clientUrl.lastIndexOf("/form/batchInvokeAction.do");
        }

        // When neither marker is found, no base is built and the result is only &isShare=1.
        if (last > 0) {
            clientUrl = clientUrl.substring(0, last);

            webpageUrl = clientUrl + "/mobile.html?ierpanchor=form/" + formid;
            // A blank pkid leaves out the /?pkId= part, so the share flag follows the form id
            // directly.
            if (StringUtils.isNotBlank(pkid)) {
                webpageUrl += "/?pkId=" + pkid;
            }
        }
        webpageUrl += "&isShare=1";
        logger.info("the share flag infos of webpageUrl is" + webpageUrl);
        return webpageUrl;
    }
}

/*
 * Rewrites the URL in an AI command result so that a web chatbot client opens the bill through a
 * bizAction link instead of a mobile form URL. processUrl checks the client parameter, the
 * result's success flag and the response type. Only a successful URL response for a web client
 * reaches replaceUrl, which parses the form id and pkId from the URL and packs them into a
 * ShowBillForm action.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UrlModel;
import kd.bos.ais.model.ShowBillFormData;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ApiResultProcessor {

    private static final String KEY_CHATBOT_CLIENT = "AI_DEVICE";
    // web聊天窗口
    private static final String WEB_CHATBOT_CLIENT = "CQ_CHATBOT";
    private static final String APP_ID_ER = "er";

    private static final Log log = LogFactory.getLog(ApiResultProcessor.class);

    public static void processUrl(AICommandEvent e) {

        log.info(SerializationUtils.toJsonString(e.getCommand()));
        // A missing client parameter is logged as an error and leaves the result untouched.
        String client = (String)e.getCommand().getParameter().get(KEY_CHATBOT_CLIENT);
        if (client == null) {
            log.error(String.format("参数%s为空", KEY_CHATBOT_CLIENT));
            return;
        }


        // Non-web clients keep the original URL, as do failed results and data that is not a
        // ResponseModel.
        if (!isWebClient(client)) {
            return;
        }

        ApiResult apiResult = e.getResult();
        if (!apiResult.getSuccess()) {
            return;
        }
        Object data = apiResult.getData();
        if (!(data instanceof ResponseModel)) {
            return;
        }
        ResponseModel responseModel = (ResponseModel)data;
        // The type is compared case-insensitively with the URL enum name; other response types are
        // left as they are.
        if (ResponseModel.Type.URL.toString().equalsIgnoreCase(responseModel.getType())) {
            replaceUrl(responseModel);
        }
    }

    private static boolean isWebClient(String client) {
        // Accepts CQ_CHATBOT in any case or the exact string "9".
        return WEB_CHATBOT_CLIENT.equalsIgnoreCase(client) || "9".equals(client);
    }

    private static void replaceUrl(ResponseModel responseModel) {

        // The content of a URL-typed response must be a UrlModel; its URL is replaced in place.
        UrlModel urlModel = (UrlModel)responseModel.getContent();
        String url = urlModel.getUrl();
        urlModel.setUrl(parseOpenBillParam(url));
    }

    private static String parseOpenBillParam(String url) {
        // Expects a URL such as .../form/er_tripreqbill_mob?...pkId=123&...: the form id is the
        // text after /form/ up to _mob?, here er_tripreqbill, and pkId is the text up to the next
        // &, here 123. If _mob? or that & is missing, substring throws.
        int idxOfForm = url.indexOf("/form/");
        idxOfForm += ("/form/").length();
        int idxOfFormEnd = url.indexOf("_mob?", idxOfForm);
        String billFormId = url.substring(idxOfForm, idxOfFormEnd);

        int idxOfPk = url.indexOf("pkId=");
        idxOfPk += ("pkId=").length();
        int idxOfPkEnd = url.indexOf('&', idxOfPk);
        String pkId = url.substring(idxOfPk, idxOfPkEnd);
        return packBizSystemActionUrl(billFormId, pkId);

    }

    private static String packBizSystemActionUrl(String billFormId, String pkId) {

        String data = SerializationUtils.toJsonString(new ShowBillFormData(APP_ID_ER, billFormId, pkId));
        return String.format("bizAction://%s?%s", "ShowBillForm", data);
    }
}

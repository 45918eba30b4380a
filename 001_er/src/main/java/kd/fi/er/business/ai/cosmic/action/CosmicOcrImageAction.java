/*
 * Runs OCR on an attachment image and returns the recognised text. It loads the attachment as
 * base64, sends it to the "ai/cvp" OcrService through the dispatch service with a fixed business
 * object and template, and unwraps the JSON reply. Every failure path returns an empty map, so
 * callers must treat a missing "ocrResult" as no result.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.utils.AttachmentUtils;

import org.apache.commons.lang3.StringUtils;

public class CosmicOcrImageAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicOcrImageAction.class);
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        logger.info("invokeAction入参 action:{},params:{}",action, JSON.toJSONString(params));
        Map<String,String> returnParams = new HashMap<>(16);
        String attPkId = params.get("attPkId");

        // With no attachment id, no OCR call is made.
        if (StringUtils.isBlank(attPkId)){
            logger.info("CosmicOcrImageAction attPkId is null");
            return returnParams;
        }
        //图片转base64
        String imageData = AttachmentUtils.imageToBase64(attPkId);
        String businessObject = "bos_user";
        String templateNumber = "OPM-GeneralSpotting";
        // The service is called with three values in order: business object, template number and
        // image data.
        String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService"
                , "distinguishOcrImage", new Object[]{businessObject,templateNumber, imageData});

        if (StringUtils.isBlank(resultStr)){
            return returnParams;
        }
        JSONObject result = JSON.parseObject(resultStr);
        String errorCode = result.getString("errorCode");
        // Only errorCode "0" counts as success; any other code, including a missing one, is logged
        // with its description and yields an empty map.
        if (!"0".equals(errorCode)){
            logger.info("CosmicOcrImageAction errorCode:{},description:{}",errorCode,result.get("description"));

            return returnParams;
        }
        JSONObject data = result.getJSONObject("data");
        String combined_result = data.getString("combined_result");
        // Only the "combined_result" text of the data object is returned, under "ocrResult".
        returnParams.put("ocrResult", combined_result);

        return returnParams;
    }
}

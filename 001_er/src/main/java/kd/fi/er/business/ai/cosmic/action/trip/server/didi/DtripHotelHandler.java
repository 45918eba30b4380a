/*
 * Serves the hotel steps of the AI trip flow over one shared params map. Each step merges hotel
 * JSON or model output into params, calls DtripDistributionUtils.getFieldMapResult with a step key
 * such as D_HotelCheck, and passes the result with params to the matching clean method. Params is
 * changed in place, so merged keys reach the later call. Missing hotel data returns an errorMsg
 * entry instead of a result.
 */
package kd.fi.er.business.ai.cosmic.action.trip.server.didi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.ai.cosmic.action.trip.AbstractHotelService;
import kd.fi.er.business.trip.v2.server.dtrip.utils.DtripDistributionUtils;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

public class DtripHotelHandler extends AbstractHotelService {


    @Override
    protected Map<String, Object> searchHotelList(Map<String, Object> params) {
        // 查询酒店列表
        Map<String, Object> returnParams = new HashMap<>();
        // This must run before getFieldMapResult so that the fields from the model output are
        // already in params when the search reads them.
        generateHotelParams(params, returnParams);

        Map<String, Object> dHotelSearchList = DtripDistributionUtils.getFieldMapResult(params, "D_HotelSearchList");

        List<JSONObject> hotelInfo = DtripDistributionUtils.cleanHotelSearch(dHotelSearchList);
        // The cleaned list is returned under info, and the map holds nothing else, because
        // generateHotelParams never writes to it.
        returnParams.put("info", hotelInfo);
        return returnParams;
    }

    @Override
    protected Map<String, Object> searchHotelDetail(Map<String, Object> params) {
        // 查询酒店详情
        Map<String, Object> returnParams = new HashMap<>();
        // recommendHotel takes precedence over hotelInfo, and a blank string from either is
        // rejected the same as a missing one.
        Object hotelObj = params.get("recommendHotel");
        if(hotelObj==null){
            hotelObj = params.get("hotelInfo");
        }
        if(hotelObj==null || hotelObj.toString().trim().isEmpty()){
            returnParams.put("errorMsg", "recommendHotel is null");
            return returnParams;
        }
        try {
            // The value is cast to String, so a non-string entry or unparsable JSON throws inside
            // the try and leaves as a RuntimeException wrapping the cause.
            JSONObject jsonObject = JSONObject.parseObject((String) hotelObj);
            if (!StringUtils.isNotBlank(jsonObject.getString("hotel_id"))) {
                returnParams.put("errorMsg", "hotel_id is null");
                return returnParams;
            }
            // This copies hotel_id to didi_hotel_id, but the merge that follows can still
            // overwrite it if the model output has that key, because later puts win.
            params.put("didi_hotel_id",jsonObject.getString("hotel_id"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        this.generateHotelParams(params, returnParams);

        // This replaces the earlier local map, so nothing written to that map before this line
        // survives.
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_HotelSearchDetail");
        // The value is copied back as given, so it is null when the hotel came from hotelInfo.
        returnParams.put("recommendHotel",params.get("recommendHotel"));
        DtripDistributionUtils.cleanHotelDetail(returnParams,params);

        return returnParams;
    }

    @Override
    protected Map<String, Object> checkHotelOrder(Map<String, Object> params) {
        // 检查下单
        Map<String, Object> returnParams = new HashMap<>();
        Object hotelObj = params.get("hotelInfo");
        if(hotelObj==null){
            returnParams.put("errorMsg", "hotelInfo is null");
            return returnParams;
        }
        // Every key of the parsed hotel JSON overwrites the same key in params before the check
        // call reads them; save and submit below merge the same way.
        Map<String,Object> hotelMap = (Map<String,Object>) JSONObject.parseObject((String) hotelObj, Map.class);
        params.putAll(hotelMap);
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_HotelCheck");
        DtripDistributionUtils.cleanHotelCheck(returnParams, params);

        return returnParams;
    }


    @Override
    protected Map<String, Object> saveHotelOrder(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        Object hotelObj = params.get("hotelInfo");
        if(hotelObj==null){
            returnParams.put("errorMsg", "hotelInfo is null");
            return returnParams;
        }
        Map<String,Object> hotelMap = (Map<String,Object>) JSONObject.parseObject((String) hotelObj, Map.class);
        params.putAll(hotelMap);
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_HotelSave");
        DtripDistributionUtils.cleanHotelSave(returnParams, params);

        return returnParams;
    }

    @Override
    protected Map<String, Object> submitHotelOrder(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        Object hotelObj = params.get("hotelInfo");
        if(hotelObj==null){
            returnParams.put("errorMsg", "hotelInfo is null");
            return returnParams;
        }
        Map<String,Object> hotelMap = (Map<String,Object>) JSONObject.parseObject((String) hotelObj, Map.class);
        params.putAll(hotelMap);
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_HotelSubmit");
        DtripDistributionUtils.cleanHotelSubmit(returnParams, params);

        return returnParams;
    }

    /**
     * Without prompt_output, params stays unchanged. Otherwise the cleaned text is parsed as one
     * JSON object and each top-level field is put into params, replacing any existing value.
     */
    private void generateHotelParams(Map<String, Object> params, Map<String, Object> returnParams) {
        String prompt_output = (String) params.get("prompt_output");
        if (StringUtils.isBlank(prompt_output)) {
            return;
        }
        // 将大模型输出的 JSON 字段合并到 params
        String cleanedOutput = ErAIUtils.cleanPromptOutput(prompt_output);
        JSONObject hotelInfo = JSON.parseObject(cleanedOutput);
        for (Map.Entry<String, Object> entry : hotelInfo.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            params.put(key, value);
        }
    }
}

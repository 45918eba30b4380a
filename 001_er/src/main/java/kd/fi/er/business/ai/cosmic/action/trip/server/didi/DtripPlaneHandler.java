/*
 * Serves the flight steps of the AI trip flow. The order steps read the flightInfo JSON string
 * from params, copy booking and fee fields into params under req_json keys, call
 * DtripDistributionUtils.getFieldMapResult with a step key, and pass the result to a clean method.
 * Search depends on a request bill or model output, detail passes params straight to
 * getFieldMapResult, and submit returns an empty map.
 */
package kd.fi.er.business.ai.cosmic.action.trip.server.didi;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.cosmic.action.trip.AbstractPlaneService;
import kd.fi.er.business.trip.v2.server.dtrip.utils.DtripDistributionUtils;

public class DtripPlaneHandler extends AbstractPlaneService {
    private static Log logger = LogFactory.getLog(DtripPlaneHandler.class);

    @Override
    protected Map<String, Object> searchPlaneList(Map<String, Object> params) {
        // 查询机票
        Map<String, Object> returnParams = new HashMap<>();
        DynamicObject reqBill = DtripDistributionUtils.getReqBill(params, returnParams);
        // The search stops only when both the request bill and prompt_output are missing, so it
        // may still run with a null bill when model output is present; whatever getReqBill put
        // into returnParams is returned as is.
        if (reqBill == null &&  params.get("prompt_output") == null) {
            return returnParams;
        }
        List<JSONObject> flightInfo = DtripDistributionUtils.flightSearch(reqBill,
                params, returnParams);
        // A null list becomes an errorMsg, while an empty list is still returned under info.
        if (flightInfo == null) {
            returnParams.put("errorMsg", "flightInfo is null");
            return returnParams;
        } else {
            returnParams.put("info", flightInfo);
            logger.info("机票查询结果{}", flightInfo);
        }
        return returnParams;
    }

    @Override
    protected Map<String, Object> searchPlaneDetail(Map<String, Object> params) {
        // 查询机票详情
        return DtripDistributionUtils.getFieldMapResult(params, "D_PlaneSearchDetail");
    }

    @Override
    protected Map<String, Object> checkPlaneDetail(Map<String, Object> params) {
        // 检查机票
        Map<String, Object> returnParams = new HashMap<>();
        Object flightObj = params.get("flightInfo");
        if(flightObj==null){
            returnParams.put("errorMsg", "flightInfo is null");
            return returnParams;
        }
        Map<String,Object> flightMap = (Map<String,Object>) JSONObject.parseObject((String) flightObj, Map.class);
        // The fee fields are copied only when total_fee exists, and booking_sign is copied along
        // with it.
        if(null != flightMap.get("total_fee")) {

            // 设置机票总价
            params.put("req_json.booking_sign", flightMap.get("booking_sign"));
            // The fee is scaled by 100 here, so a total_fee of 12.5 becomes 1250.0.
            params.put("req_json.total_fee", new BigDecimal(flightMap.get("total_fee").toString()).multiply(new BigDecimal(100)));
        }
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_FlightCheck");
        // 获取检查机票输出数据
        DtripDistributionUtils.cleanFlightCheck(returnParams, params);
        return returnParams;
    }

    @Override
    protected Map<String, Object> savePlaneOrder(Map<String, Object> params) {
        // 保存机票单据
        Map<String, Object> returnParams = new HashMap<>();
        Object flightObj = params.get("flightInfo");
        if(flightObj==null){
            returnParams.put("errorMsg", "flightInfo is null");
            return returnParams;
        }
        Map<String,Object> flightMap = (Map<String,Object>) JSONObject.parseObject((String) flightObj, Map.class);
        // Here the check is on total_amount, and total_fee is copied unscaled, so 12.5 stays 12.5.
        if(null != flightMap.get("total_amount")) {

            // 设置机票总价
            params.put("req_json.booking_sign", flightMap.get("booking_sign"));
            if (null != flightMap.get("total_fee")) {
                params.put("req_json.total_fee", new BigDecimal(flightMap.get("total_fee").toString()));
            }
        }
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_FlightSave");
        // 解析保存机票单据输出数据
        DtripDistributionUtils.cleanFlightSave(returnParams, params);

        return returnParams;
    }

    /**
     * This returns an immutable empty map, so a caller cannot add entries to it.
     */
    @Override
    protected Map<String, Object> submitPlaneOrder(Map<String, Object> params) {
        // 提交机票单据
        return Collections.emptyMap();
    }
}

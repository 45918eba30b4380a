/*
 * Serves the train steps of the AI trip flow through FJtripDistributionUtils. Search and submit
 * each load a request bill, rebuild params from it, call getFieldMapResult with FJ_TrainSearchList
 * or FJ_TrainSubmit, and clean the raw result into a list returned under info. Detail, check and
 * save return immutable empty maps.
 */
package kd.fi.er.business.ai.cosmic.action.trip.server.fanjia;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.cosmic.action.trip.AbstractTrainService;
import kd.fi.er.business.trip.v2.server.fjtrip.utils.FJtripDistributionUtils;

public class FJtripTrainHandler extends AbstractTrainService {
    private static Log logger = LogFactory.getLog(FJtripTrainHandler.class);

    @Override
    protected Map<String, Object> searchTrainList(Map<String, Object> params) {
        // 查询火车
        Map<String, Object> returnParams = new HashMap<>();
        DynamicObject reqBill = FJtripDistributionUtils.getReqBill(params, returnParams);
        // As in the flight search, this stops only when both the bill and prompt_output are
        // missing.
        if (reqBill == null && params.get("prompt_output") == null) {
            return returnParams;
        }
        // The local params is replaced by the returned map, so the call and the cleaning below
        // read the generated parameters.
        params = FJtripDistributionUtils.generateTrainSearchParams(reqBill, params);
        Map<String, Object> trainSearchList = FJtripDistributionUtils.getFieldMapResult(params, "FJ_TrainSearchList");
        List<JSONObject> trainInfo = FJtripDistributionUtils.cleanTrainSearch(reqBill, trainSearchList,returnParams);

        // Both a null and an empty list produce a localized error message, loaded through
        // ResManager with key FJtripTrainHandler_01.
        if (trainInfo == null || trainInfo.isEmpty()) {
            returnParams.put("errorMsg", ResManager.loadKDString("火车查询失败，未查询火车信息,请重试。","FJtripTrainHandler_01",
                    "fi-er-business"));
        } else {
            returnParams.put("info", trainInfo);
            logger.info("火车车次查询结果{}", trainInfo);
        }

        return returnParams;
    }

    @Override
    protected Map<String, Object> searchTrainDetail(Map<String, Object> params) {
        // 查询火车详情
        return Collections.emptyMap();
    }

    @Override
    protected Map<String, Object> checkTrainOrder(Map<String, Object> params) {
        // 检查下单
        return Collections.emptyMap();
    }

    @Override
    protected Map<String, Object> saveTrainOrder(Map<String, Object> params) {
        // 保存火车单据
        return Collections.emptyMap();
    }

    @Override
    protected Map<String, Object> submitTrainOrder(Map<String, Object> params) {
        // 提交火车单据
        Map<String, Object> returnParams = new HashMap<>();
        DynamicObject reqBill = FJtripDistributionUtils.getReqBill(params, returnParams);
        // Unlike search, submit needs the request bill, and model output alone is not enough.
        if (reqBill == null) {
            return returnParams;
        }
        params = FJtripDistributionUtils.generateTrainSubmitParams(reqBill, params);
        Map<String, Object> fjTrainSubmit = FJtripDistributionUtils.getFieldMapResult(params, "FJ_TrainSubmit");
        List<JSONObject> trainInfo = FJtripDistributionUtils.cleanTrainSubmit(fjTrainSubmit,returnParams);
        // The list is stored even if it is null or empty, because no check is made here.
        returnParams.put("info", trainInfo);
        logger.info("火车车次提交结果{}", trainInfo);

        return returnParams;
    }
}

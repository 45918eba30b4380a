/*
 * Defines the monthly checking-bill confirmation contract. Implementations supply two steps:
 * building the confirmation body, then processing it into per-bill results. Shared default helpers
 * prepare an integration log entry, send a request through a field-mapping scheme with
 * TripCommonUtil.invoke, and parse the response. The parsed response fills a caller-supplied
 * resultMap keyed by bill number, holding "success" or a failure message.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 月结账单确认处理接口
 *
 */
public interface CheckingBillConfirmProcessor {
    /**
     * As an interface field this logger is implicitly public static final and shared by every
     * implementation.
     */
    Log logger = LogFactory.getLog(CheckingBillConfirmProcessor.class);

    /**
     * Names the key read from the first returned JSON object in dealFieldMappingResult;
     * implementations can override it when their service reports its code under another key.
     */
    default String getErrorCodeKey() {
        return "code";
    }

    /**
     * 构建账单确认参数列表
     *
     * @param paramsMap    map格式参数
     * @param bodyArray    集合格式参数
     * @param failInfoMap  构建失败信息
     */
    void buildConfirmedBodyParam(Map<String, Object> paramsMap, JSONArray bodyArray, Map<String, String> failInfoMap);

    /**
     * 构建参数，调用集成，处理返回结果
     *
     * @param bodyArray      单据数组
     * @param resultMap      返回结果map
     * @param syncLogParams 集成日志参数
     */
    void process(JSONArray bodyArray, Map<String, String> resultMap, List<TripSyncLogParam> syncLogParams);

    /**
     * 初始化集成日志参数
     *
     * @param servercode 服务编码
     * @return 集成日志参数
     */
    default TripSyncLogParam initSyncLogParam(String servercode) {
        String functionname = ResManager.loadKDString("月结账单确认", "CheckingBillConfirmOp_15", "fi-er-opplugin");
        QFilter qFilter = new QFilter("number", "=", servercode);
        // The server name is looked up from cached er_biz_info records by number; when none
        // matches, servername stays empty and the log parameter is still built.
        DynamicObject serverObj = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "name",
                new QFilter[]{qFilter});
        String servername = "";
        if (null != serverObj) {
            servername = serverObj.getString("name");
        }
        // The current request's trace id links this log entry to the request that triggered the
        // confirmation.
        TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), servername, functionname);
        tripSyncLogParam.setServernumber(servercode);
        tripSyncLogParam.setFunctionnumber("er_checkingbill_confirm");
        tripSyncLogParam.setSynctime(new Date());
        return tripSyncLogParam;
    }

    /**
     * 字段映射通用集成服务发送
     *
     * @param servername     服务编码
     * @param fieldnum       字段映射方案号
     * @param sendParamMap   发送参数
     * @return 发送结果
     */
    default Object fieldMappingServerSendRequestAndCommonResultDeal(String servername, String fieldnum, Map<String, Object> sendParamMap) {
        return TripCommonUtil.invoke(servername, "er_checkingbill", null, fieldnum, sendParamMap);
    }

    /**
     * 处理字段映射返回结果
     *
     * @param fieldResultMap 字段映射返回结果
     * @param resultMap      返回结果
     */
    default void dealFieldMappingResult(Map<String, Object> fieldResultMap, Map<String, String> resultMap) {
        // Each entry is one bill; a failure either writes a message for that bill or only logs,
        // and a later put for the same bill number overwrites an earlier one.
        for (Map.Entry<String, Object> fieldResult : fieldResultMap.entrySet()) {
            String billNum = fieldResult.getKey();
            Object fieldResultObj = fieldResult.getValue();
            if (!(fieldResultObj instanceof List)) {
                resultMap.put(billNum, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin"));
                logger.info("商旅集成,月结账单确认,字段映射方案返回数据异常");
                continue;
            }
            List<Map<String, Object>> ls = (List) fieldResultObj;
            // Only the first element of the returned list is examined.
            Map<String, Object> result = ls.get(0);
            // A result without a success key counts as failed.
            boolean success = null != result && (Boolean) result.getOrDefault("success", Boolean.FALSE);
            if (null == result || !success) {
                if (result != null) {
                    // Uses the service's own msg when present and non-empty, otherwise the generic
                    // failure text.
                    resultMap.put(billNum, result.containsKey("msg") && !StringUtils.isEmpty(result.get("msg").toString()) ? result.get("msg").toString() : ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin"));
                } else {
                    resultMap.put(billNum, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin"));
                }
                logger.error("字段映射返回数据异常{}", result == null ? "" : result.toString());
                continue;
            }
            Object successValue = result.get("success");
            Object data = result.get("data");

            // Success is already true here, so a null data is only logged and leaves no resultMap
            // entry for this bill.
            if (!(successValue instanceof Boolean) || null == data) {
                logger.error("字段映射返回data为null");
                continue;
            }
            // Serializing and reparsing turns data of any JSON-compatible shape, such as a list of
            // maps, into a JSONArray; only its first object is read.
            JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
            if (jsona == null || jsona.isEmpty()) {
                logger.error("账单确认失败,返回报文为空");
                resultMap.put(billNum, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin"));
                continue;
            }
            JSONObject json = jsona.getJSONObject(0);
            // The code only has to be non-empty here; its value is left for specialResultDeal to
            // judge.
            String code = json.getString(getErrorCodeKey());
            if (StringUtils.isEmpty(code)) {
                logger.error("账单确认失败,code为空");
                resultMap.put(billNum, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin"));
                continue;
            }
            specialResultDeal(billNum, json, resultMap);
        }
    }

    /**
     * 特殊处理返回结果
     */
    default void specialResultDeal(String billNum, JSONObject resultJson, Map<String, String> resultMap) {
        // By default, any non-empty code marks the bill as confirmed; overrides can inspect
        // resultJson and write a different message.
        resultMap.put(billNum, "success");
    }

}

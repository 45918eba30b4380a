/*
 * Builds and sends bill-confirmation requests to the 差旅壹号 supplier and turns its reply into
 * per-bill outcomes. buildConfirmedBodyParam is called once per bill number and appends one JSON
 * body to a shared requestArray. process then posts the whole array in a single call with a login
 * token, and records one sync log entry for the batch. dealTravelNoOneResult writes each bill's
 * outcome into resultMap, either "success" or a failure message.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 差旅壹号确认账单的处理
 **/
public class TravelNoOneCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor{

    private static Log logger = LogFactory
            .getLog(TravelNoOneCheckingBillConfirmProcessor.class);

    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        // needParamMap must carry "billNum" and "bills". A missing "travelNoOneCount" becomes 0
        // instead of failing the int unboxing.
        String billNum = (String) needParamMap.get("billNum");
        List<DynamicObject> bills = (List<DynamicObject>) needParamMap.get("bills");
        int count = needParamMap.get("travelNoOneCount") == null ? 0 : (int) needParamMap.get("travelNoOneCount");
        requestArray.add(buildTravelNoOneConfrimBodyParams(billNum, bills, count));
    }

    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams) {
        // One log entry covers the whole batch. Its bill number and status are overwritten for
        // each result entry, except that a failure once written is kept over later successes.
        TripSyncLogParam tripSyncLogParam = initSyncLogParam(Supplier.CHAILVYIHAO.name());
        // 入参
        JSONObject jsonObject = new JSONObject();
        // The token travels only in the posted body. The info log below prints requestArray alone,
        // so the token stays out of the log, while the request data stored on the sync log entry
        // does include it.
        jsonObject.put("access_token",TravelNoOneSync.getLoginToken());
        jsonObject.put("data",requestArray);
        // 日志中不输出access_token
        logger.info("商旅集成,差旅壹号确认账单,上送数据postdata: " + SerializationUtils.toJsonString(requestArray));
        // 推送差旅壹号
        String url = TripCommonUtil.getTravelNoOneApiUrl("batchConfirmCheckingBillUrlKey");
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(JSON.toJSONString(jsonObject));
        // A null or unparsable response is not caught here. parseObject returning null is handled
        // in dealTravelNoOneResult by marking every bill as failed.
        String responseData = HttpServiceHelper.PostData(url, SerializationUtils.toJsonString(jsonObject));
        tripSyncLogParam.setResponsedata(responseData);
        logger.info("差旅壹号确认账单返回{}", responseData);

        // 返回参数
        JSONObject travelNoOneJson = JSONObject.parseObject(responseData);

        // 解析返回结果 更新账单
        dealTravelNoOneResult(requestArray, tripSyncLogParam, resultMap, travelNoOneJson);
        tripSyncLogParams.add(tripSyncLogParam);
    }

    private JSONObject buildTravelNoOneConfrimBodyParams(String billNum, List<DynamicObject> dynamicObjects, Integer count) {
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        // The supplier's company number is read from the "orationid" entry of the service info map
        // and sent as corpNo.
        String companyId = supplierMap.get("orationid");

        JSONObject dataObject = new JSONObject();
        dataObject.put("billNo",billNum); // 账单编号
        dataObject.put("confirmType",1); //预留字段，请传入1
        dataObject.put("confirmState",1); //保留字段
        dataObject.put("corpConfirmName", RequestContext.get().getUserName()); //保留字段
        dataObject.put("corpNo",companyId); //壹号差旅编号

        //从参数中获取是否传递
        if (TripSyncConfigUtil.getBoolean("ttrip_orderbill_confirm")) {
            dataObject.put("totalConsumeNum",count); // 总消费单数
            // reduce returns an empty Optional for an empty bills list, so get() throws
            // NoSuchElementException; the list must be non-empty when the switch is on.
            BigDecimal settlementAmount = dynamicObjects.stream().map(v -> v.getBigDecimal("settlementamount")).reduce(BigDecimal::add).get(); // 消费总金额
            // Any zero amount is normalised to BigDecimal.ZERO, so 0.00 is sent as 0; non-zero
            // sums keep their scale, e.g. 12.50 + 7.50 is sent as 20.00.
            dataObject.put("consumeMoney", BigDecimal.ZERO.compareTo(settlementAmount) == 0 ? BigDecimal.ZERO : settlementAmount);
        }
        return dataObject;
    }

    private void dealTravelNoOneResult(JSONArray jsonArray, TripSyncLogParam tripSyncLogParam, Map<String, String> resultMap, JSONObject travelNoOneJson) {
        // Bill numbers are deduplicated, so a bill number appended twice gets a single outcome.
        Set<String> billNoSet = Sets.newHashSetWithExpectedSize(16);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject data = jsonArray.getJSONObject(i);
            String billNo = data.getString("billNo");
            billNoSet.add(billNo);
        }
        List<String> billNoList = new ArrayList<>(billNoSet);

        if (travelNoOneJson != null) {
            Object result = travelNoOneJson.get("result");
            // A reply without "result" marks every requested bill as failed and leaves the log
            // status untouched.
            if (result == null) {
                logger.info("返参解析异常{}", travelNoOneJson);
                for (String billNo : billNoList) {
                    resultMap.put(billNo, String.format((ResManager.loadKDString("账单确认失败。",
                            "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0])), billNo));
                }
                return;
            }

            // 组装同步日志
            Map<String, JSONObject> returnResultMap = (Map<String, JSONObject>) result;
            Set<Map.Entry<String, JSONObject>> entries = returnResultMap.entrySet();
            boolean hasFailure = false;
            for (Map.Entry<String, JSONObject> entry : entries) {
                String billNo = entry.getKey();
                JSONObject value = entry.getValue();
                String left = value.getString("left");

                // 标志确认成功
                if ("true".equals(left)) {
                    // Once a failure is logged, later successes no longer overwrite it. For A ok,
                    // B failed, C ok, the entry ends with bill B, status "B" and B's message.
                    if (!hasFailure) {
                        tripSyncLogParam.setBillno(billNo);
                        tripSyncLogParam.setStatus("A");
                        tripSyncLogParam.setBillno(billNo);
                    }
                    resultMap.put(billNo, "success");
                    continue;
                }
                // 失败信息
                String right = value.getString("right");

                // 已确认或已锁定无需在确认
                if (right.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11",
                        "fi-er-formplugin", new Object[0])) || right.contains(ResManager.loadKDString("已锁定", "CheckingBillConfirmOp_03",
                        "fi-er-formplugin", new Object[0]))) {
                    resultMap.put(billNo, "success");
                    continue;
                }

                resultMap.put(billNo, right);
                tripSyncLogParam.setBillno(billNo);
                tripSyncLogParam.setStatus("B");
                hasFailure = true;
                tripSyncLogParam.setMessage(right);
            }

            // 其余失败的订单单独处理
            Set<String> resultBillNos = resultMap.keySet();
            // Any requested bill the reply did not mention, and that has no entry in resultMap
            // yet, receives the generic failure message.
            billNoList.removeAll(resultBillNos);
            if (CollectionUtils.isNotEmpty(billNoList)) {
                billNoList.forEach(v -> resultMap.put(v, ResManager.loadKDString("账单确认失败。",
                        "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0])));
            }

        } else {
            for (String billNo : billNoList) {
                resultMap.put(billNo, ResManager.loadKDString("账单确认失败。",
                        "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0]));
            }
        }
    }


}

/*
 * Builds a plain-text preview of a trip request bill and returns it under `billText`. The text
 * covers the reason, then for each segment the cities and dates, with the vehicle and estimated
 * amount where enabled. It ends with a note on which fields were AI-estimated and a prompt for the
 * next step. The forecast setting decides which predicted fields appear. The `level` and
 * `cycleNumber` parameters shorten the per-segment details and the closing options.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取差旅申请单据信息自动生成文本
 */
public class CosmicGetTripReqBillTextAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicGetTripReqBillTextAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        Map<String, String> returnParams = new HashMap<>(16);

        // Unlike the vehicle action, a missing id or bill is only logged, and the caller receives
        // an empty map with no `billText`.
        String billId = params.get("billId");
        if (StringUtils.isBlank(billId)) {
            logger.info("获取出差申请单信息的文字预览失败，未能从大模型获取到单据ID,请重试。");
            return returnParams;
        }

        DynamicObject tripReqBill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill");
        if (tripReqBill == null) {
            logger.info("获取出差申请单信息的文字预览失败，根据单据ID没有查询到单据，请重试。");
            return returnParams;
        }

        StringBuilder billText = new StringBuilder();
        // Each line ends with "\r\n". The reason is appended as returned by `getString`, so a null
        // description appears as whatever that call yields.
        billText.append(ResManager.loadKDString("申请事由：", "CosmicGetTripReqBillTextAction_2", "fi-er-business", new Object[0])).append(tripReqBill.getString("description")).append("\r\n");

        DynamicObjectCollection tripEntry = tripReqBill.getDynamicObjectCollection("tripentry");
        DynamicObjectType dynamicObjectType = tripEntry.getDynamicObjectType();
        ComboProp vehicleData = (ComboProp) dynamicObjectType.getProperty("vehicle");
        boolean amountFlag = false;
        boolean vehicleFlag = false;
        String forecast = ErStdConfig.getCosmicTripReqForecast();
        // The setting "1" shows both fields, "2" shows only the vehicle and "3" shows only the
        // amount. Any other value shows neither.
        if (StringUtils.equals(forecast, "1") || StringUtils.equals(forecast, "3")) {
            amountFlag = true;
        }
        if (StringUtils.equals(forecast, "1") || StringUtils.equals(forecast, "2")) {
            vehicleFlag = true;
        }

        for (int i = 0; i < tripEntry.size(); i++) {
            DynamicObject trip = tripEntry.get(i);
            billText.append(ResManager.loadKDString("行程", "CosmicGetTripReqBillTextAction_3", "fi-er-business", new Object[0])).append(i + 1).append("：").append("\r\n");

            // A missing departure or arrival city prints as an empty string, giving a line such as
            // "出差城市： -> 北京".
            String startCity = trip.getDynamicObject("from") == null ? "" : trip.getDynamicObject("from").getLocaleString("name").getLocaleValue();
            String endCity = trip.getDynamicObject("to") == null ? "" : trip.getDynamicObject("to").getLocaleString("name").getLocaleValue();
            billText.append(ResManager.loadKDString("出差城市：", "CosmicGetTripReqBillTextAction_4", "fi-er-business", new Object[0])).append(startCity).append(" -> ").append(endCity).append("\r\n");

            // Missing dates likewise print as empty strings on either side of the arrow.
            String startDate = trip.getDate("startdate") == null ? "" : TripCommonUtil.DateToShortStr(trip.getDate("startdate"));
            String endDate = trip.getDate("enddate") == null ? "" : TripCommonUtil.DateToShortStr(trip.getDate("enddate"));
            billText.append(ResManager.loadKDString("行程日期：", "CosmicGetTripReqBillTextAction_5", "fi-er-business", new Object[0])).append(startDate).append(" -> ").append(endDate).append("\r\n");

            // At level L5 only each trip's cities and dates are shown, without vehicle or amount.
            if ("L5".equals(params.get("level"))) {
                // Skipping here leaves out both the vehicle and the amount, so each segment shows
                // only its cities and dates.
                continue;
            }


            String vehicles = trip.getString("vehicles");
            if (vehicleFlag) {
                if (StringUtils.isNotBlank(vehicles)) {
                    // The stored value may hold several comma-separated codes. Only the first
                    // non-blank one is shown, so "2,1" displays the combo item named "2" and
                    // nothing for "1".
                    String[] split = vehicles.split(",");
                    for (String vehicle : split) {
                        if (StringUtils.isNotBlank(vehicle.trim())) {
                            billText.append(ResManager.loadKDString("交通工具：", "CosmicGetTripReqBillTextAction_6", "fi-er-business", new Object[0])).append(vehicleData.getItemByName(vehicle.trim())).append("\r\n");
                            break;
                        }
                    }
                }
            }


            if (amountFlag) {
                // The amount text is built from the segment's currency and its
                // `triporiaccappamount` field by the shared helper.
                String amountStr = ErAIUtils.getAmountStr(trip, "tripcurrency", "triporiaccappamount");
                billText.append(ResManager.loadKDString("预计金额：", "CosmicGetTripReqBillTextAction_7", "fi-er-business", new Object[0])).append(amountStr).append("\r\n");
            }


        }

        // The default note names both fields. Setting "2" narrows it to the vehicle and "3" to the
        // amount. For any other setting the default note is used, even though no estimated fields
        // were listed.
        String prompt = ResManager.loadKDString("其中，预计金额和交通工具字段由苍穹AI根据历史报销记录结合系统配置预估生成。", "CosmicGetTripReqBillTextAction_8", "fi-er-business", new Object[0]);
        if (StringUtils.equals(forecast, "2")) {
            prompt = ResManager.loadKDString("其中，交通工具字段由苍穹AI根据历史报销记录结合系统配置预估生成。", "CosmicGetTripReqBillTextAction_9", "fi-er-business", new Object[0]);
        }else if (StringUtils.equals(forecast, "3")){
            prompt = ResManager.loadKDString("其中，预计金额字段由苍穹AI根据历史报销记录结合系统配置预估生成。", "CosmicGetTripReqBillTextAction_10", "fi-er-business", new Object[0]);
        }

        billText.append(prompt).append("\r\n");
        String next = ResManager.loadKDString("请告知我您的下一步动作，编辑、提交、新增其他行程信息。", "CosmicGetTripReqBillTextAction_11", "fi-er-business", new Object[0]);

        String cycleNumber = params.get("cycleNumber");
        // When `cycleNumber` is "3", adding another trip is dropped from the offered next steps,
        // leaving only edit and submit.
        if ("3".equals(cycleNumber)) {
            next = ResManager.loadKDString("请告知我您的下一步动作，编辑、提交。", "CosmicGetTripReqBillTextAction_12", "fi-er-business", new Object[0]);
        }

        billText.append(next).append("\r\n");
        // The whole preview, including the note and the next-step prompt, is returned as one
        // string.
        returnParams.put("billText", billText.toString());
        return returnParams;
    }
}

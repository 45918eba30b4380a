/*
 * Builds a vehicle-use request and sends it to the ZHONGXING supplier as an errand bill. convert
 * decides whether to build a body: with a bill id it always does, and otherwise only when the
 * syncStatus parameter is 1. convertPushBill maps a DailyVehicleBillModel to the supplier's JSON.
 * That JSON holds one round trip within the vehicle city, with the applicant as companion, plus
 * the creator when different. batPushProcess signs that body and posts it as form fields to the
 * URL in reservedfield1, logs request and response on the sync log, and returns the reply code as
 * text.
 */
package kd.fi.er.business.trip.supplier.zte.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.service.function.AbstractDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ETripDailyVehicleBillInvoke extends AbstractDailyVehicleBillInvoke<JSONObject> {

    public ETripDailyVehicleBillInvoke(Object billid) {
        super(billid);
    }

    public ETripDailyVehicleBillInvoke() {
    }

    @Override
    protected String supplier() {
        return Supplier.ZHONGXING.name();
    }

    private static final Log logger = LogFactory.getLog(ETripDailyVehicleBillInvoke.class);

    private boolean isCtrl = false;


    @Override
    protected JSONObject convert(Object value) {
        //从单据进入则使用此流程
        if (pk != null) {
            logger.info("商旅集成,中兴出差申请单,单据billid为:" + pk);
            return this.convertPushBill(value);
        } else {//授权后可以直接使用此流程
            String syncStatus = (String) getParams().get("syncStatus");
            logger.info("商旅集成,中兴出差申请单,同步的状态有:1_推送单据,2_关闭单据,3_启用单据,4_撤销单据,当前状态为:" + syncStatus);
            // Statuses 2, 3 and 4, and any other value, produce no body; batPushProcess returns
            // null when given a null value.
            switch (syncStatus) {
                case "1":
                    return this.convertPushBill(value);
                case "2":
                case "3":
                case "4":
                    return null;
                default:
                    return null;
            }
        }
    }

    protected JSONObject convertPushBill(Object info) {
        DailyVehicleBillModel reqbill = (DailyVehicleBillModel) info;

        JSONObject bodyDataJson = new JSONObject();
        JSONArray journeyInfos = new JSONArray();
        //乘机人
        JSONArray policyPassengers = new JSONArray();
        JSONObject oneJourneyInfo = new JSONObject();
        // The single journey uses the vehicle city as both origin and destination with type RT.
        // Its start and end dates are converted by date2TimeStamp with the pattern yyyy-MM-dd.
        oneJourneyInfo.put("seqNo", 1);
        oneJourneyInfo.put("fromCity", reqbill.getVehiclecityName());
        oneJourneyInfo.put("toCity", reqbill.getVehiclecityName());
        //RT:往返
        oneJourneyInfo.put("journeyType", "RT");
        oneJourneyInfo.put("startDate", TripCommonUtil.date2TimeStamp(reqbill.getStartdate(), "yyyy-MM-dd"));
        oneJourneyInfo.put("endDate", TripCommonUtil.date2TimeStamp(reqbill.getEnddate(), "yyyy-MM-dd"));
        oneJourneyInfo.put("trafficTool", "other");
        journeyInfos.add(oneJourneyInfo);
        //生成同行人信息
        this.setCompanionInfos(bodyDataJson, reqbill, policyPassengers);
        //金蝶标识参数，默认是kingdee
        bodyDataJson.put("sourceType", "kingdee");
        //每个单据的唯一标识
        bodyDataJson.put("sourceKey", reqbill.getBillNo());
        // applyEmpNum carries the creator's employee number and errandEmpNum the applicant's.
        bodyDataJson.put("applyEmpNum", reqbill.getCreatEmpNum());
        bodyDataJson.put("errandEmpNum", reqbill.getApplyEmpNum());
        //国内
        bodyDataJson.put("journeyType", "INLAND");
        //事由
        bodyDataJson.put("reason", reqbill.getDesc());
        bodyDataJson.put("journeyInfos", journeyInfos);
        //该出差单是否可修改，modify:可重复修改
        bodyDataJson.put("isCanModify", "modify");
        bodyDataJson.put("companionView", "Y");

        //事前单传值法人
        Map<String, String> tripServiceInfo = TripCommonUtil.getTripServiceInfo(Supplier.ZHONGXING.name());
        String synBillSettleType;
        // syncreqbillsettleorg chooses the legal entity to send: 0 uses the bill's cost company
        // and 1 uses the employee's default company. A value of 2, any other value, a missing
        // setting or missing config sends no corporation fields.
        if (tripServiceInfo != null && (synBillSettleType = tripServiceInfo.get("syncreqbillsettleorg")) != null && !synBillSettleType.equals("2")) {
            if (synBillSettleType.equals("0")) {
                //出差申请单法人
                bodyDataJson.put("corporation", reqbill.getCostCompanyId());
                bodyDataJson.put("corporationName", reqbill.getCostCompany());
            } else if (synBillSettleType.equals("1")) {
                //员工默认法人
                bodyDataJson.put("corporation", reqbill.getCompanyId());
                bodyDataJson.put("corporationName", reqbill.getCompany());
            }
        }
        return bodyDataJson;
    }

    /**
     * The applicant is always the first companion. The creator is added as a second one only when
     * the employee numbers differ, so a request filed for oneself lists one person. A passenger
     * entry holding the same name is built alongside each companion.
     */
    private void setCompanionInfos(JSONObject bodyDataJson, DailyVehicleBillModel reqbill, JSONArray policyPassengers) {
        JSONArray companionInfoArray = new JSONArray();
        JSONObject companionInfoObject = new JSONObject();
        JSONObject policyPassenger = new JSONObject();
        companionInfoObject.put("personnelType", "EMPLOYEE");
        companionInfoObject.put("empNum", reqbill.getApplyEmpNum());
        companionInfoObject.put("personnelName", reqbill.getApplyEmpName());
        policyPassenger.put("passengerName", reqbill.getApplyEmpName());
        companionInfoArray.add(companionInfoObject);
        policyPassengers.add(policyPassenger);
        if (!reqbill.getCreatEmpNum().equals(reqbill.getApplyEmpNum())) {
            JSONObject creatorCompanionInfo = new JSONObject();
            JSONObject creatorPolicyPassenger = new JSONObject();
            creatorCompanionInfo.put("personnelType", "EMPLOYEE");
            creatorCompanionInfo.put("empNum", reqbill.getCreatEmpNum());
            creatorCompanionInfo.put("personnelName", reqbill.getCreatEmpName());
            creatorPolicyPassenger.put("passengerName", reqbill.getCreatEmpName());
            companionInfoArray.add(creatorCompanionInfo);
            policyPassengers.add(creatorPolicyPassenger);
        }
        bodyDataJson.put("companionInfos", companionInfoArray);
    }

    @Override
    protected String batPushProcess(Object value) {
        if (value == null)
            return null;
        String method = "errand.createbill";
        // 获取中兴登录信息
        Map<String, String> ZTE_login_info = TripCommonUtil.getTripServiceInfo(supplier());
        String kingdee_user_name = ZTE_login_info.get("appkey");
        String kingdee_user_key = ZTE_login_info.get("appsecurity");
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        ArrayList<NameValuePair> body_params = new ArrayList<>();
        body_params.add(new BasicNameValuePair("userName", kingdee_user_name));
        body_params.add(new BasicNameValuePair("currentTime", currentTime));
        // The password is the uppercased MD5 of user name, method, key and time joined together.
        // For user u, key k and time t it is MD5 of u + errand.createbill + k + t, which is why
        // the same currentTime value is also sent as a field.
        String password = CommonServiceHelper.getMD5(kingdee_user_name + method + kingdee_user_key + currentTime).toUpperCase();
        body_params.add(new BasicNameValuePair("password", password));
        body_params.add(new BasicNameValuePair("format", "json"));
        body_params.add(new BasicNameValuePair("method", method));
        String data = "";
        // Serializing and reparsing yields a JSONObject whatever type value has.
        JSONObject bodyDataJson = JSON.parseObject(JSON.toJSONString(value));

        try {
            // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead
            // of as $ref references. The text is then URL-encoded as UTF-8 for the data field.
            String dataJson = JSON.toJSONString(bodyDataJson, SerializerFeature.DisableCircularReferenceDetect);
            data = URLEncoder.encode(dataJson, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            logger.error("商旅集成,中兴用车申请单,encode失败:", e);
            throw new RuntimeException(e);
        }
        body_params.add(new BasicNameValuePair("data", data));
        // The endpoint comes from reservedfield1 of the supplier config, not from a fixed address.
        String url = ZTE_login_info.get("reservedfield1");

        tripSyncLogParam.setRequestdata(value);
        tripSyncLogParam.setRequesturl(url);
        // 发送结果
        Map<String, Object> resultMap = HttpServiceHelper.httpPost(url, body_params);
        tripSyncLogParam.setResponsedata(resultMap);
        int resultCode = (int)resultMap.get("code");
        String resultMessage = (String)resultMap.get("message");
        // Only the numeric code is returned as text; for example, a code of 0 becomes "0".
        return String.valueOf(resultCode);
    }
}

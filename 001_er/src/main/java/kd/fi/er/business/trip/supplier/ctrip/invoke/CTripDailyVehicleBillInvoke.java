/*
 * Builds and sends Ctrip approval requests for daily vehicle bills. convert picks the payload: a
 * bill opened by primary key is always pushed, while a sync run reads syncStatus from the params
 * to decide whether to push or close. convertPushBill turns a DailyVehicleBillModel into the
 * approval JSON. It takes the passenger fields and the SkipFields bitmask from the company's trip
 * control settings, which getTripSetting loads. convertCloseBill reuses that payload with a
 * changed status, and batPushProcess then posts it and records the request and response in
 * tripSyncLogParam.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.service.function.AbstractDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 携程推送日常用车申请单所需参数的服务实现类
 */
public class CTripDailyVehicleBillInvoke extends AbstractDailyVehicleBillInvoke<JSONObject> {
    public CTripDailyVehicleBillInvoke() {
        }

    public CTripDailyVehicleBillInvoke(Object pk) {
        super(pk);
    }

    /**
     * Tags this invoke, including the trip control setting lookup in getTripSetting, with the
     * XIECHENG supplier name.
     */
    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    private static final Log logger = LogFactory.getLog(CTripDailyVehicleBillInvoke.class);

    private static final String SUCCESS="Success";

    /**
     * A non-null pk means a manual push, so syncStatus is never read; in a sync, "1" yields a push
     * payload, "2" a close payload, and any other value null.
     */
    @Override
    protected JSONObject convert(Object value) {
        //区分同步还是手动推送
        if (pk != null) {// 手动推送
            logger.info("商旅集成,携程用车申请单,单据billid为:"+pk);
            return convertPushBill(value);
        }
        //如果是同步,那么通过同步参数判断是推送还是关闭
        String syncStatus = (String) getParams().get("syncStatus");
        logger.info("商旅集成,携程用车申请单,同步的状态有:1_推送单据,当前状态为:" + syncStatus);
        switch (syncStatus) {
            //推送
            case "1":
                return convertPushBill(value);
            case "2":
                return convertCloseBill(value);
            default:
                return null;
        }


    }
    /**
     * 请求数据处理
     * @param value
     * @return
     */
    @Override
    protected String batPushProcess(Object value) {
        // A null payload, as convert returns for an unknown syncStatus, sends nothing and returns
        // null.
        if (value == null){
            return null;
        }
        JSONObject t=(JSONObject)value;
        JSONObject requestJson = new JSONObject();
        // The body is wrapped under a request key, and circular reference detection is off so
        // repeated objects are written out in full rather than as fastjson references.
        requestJson.put("request", t);
        String jsonStr = JSON.toJSONString(requestJson, SerializerFeature.DisableCircularReferenceDetect);
        String url = "https://ct.ctrip.com/switchapi/approval.svc/rest/setapproval";
        tripSyncLogParam.setRequestdata(value);
        tripSyncLogParam.setRequesturl(url);
        String result = HttpServiceHelper.PostData(url, jsonStr);
        tripSyncLogParam.setResponsedata(result);
        // Only a SetApprovalResult.Status.Success of true gives "200"; an empty response, a
        // missing node or a false flag all fall through to null.
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (jsonObject != null) {
            JSONObject ApprovalJson = jsonObject.getJSONObject("SetApprovalResult");
            JSONObject status = ApprovalJson == null ? null : ApprovalJson.getJSONObject("Status");
            if (status != null && Boolean.TRUE.equals(status.getBoolean(SUCCESS))) {
                return "200";
            }
        }
        return null;
    }

    /**
     * 请求参数构造
     * @param info
     * @return
     */
    protected JSONObject convertPushBill(Object info) {
        DailyVehicleBillModel reqbill = (DailyVehicleBillModel) info;
        //构造传入携程的json
        JSONObject bodyDataJson = new JSONObject();
        JSONArray CarQuickEndorsementDetails = new JSONArray();
        //传入携程的第一层json: 1. 申请人和填单人不同,用逗号分隔   2. 重复人员去重
        Set<JSONObject> passengerSet = new HashSet<>();
        Set<JSONObject> passengerNameSet = new HashSet<>();
        String employeeID=reqbill.getApplyEmpNum();
        JSONObject applicantJson=new JSONObject();
        JSONObject applicantNumJson=new JSONObject();
        JSONObject applicantNameJson=new JSONObject();
        applicantJson.put("Name",reqbill.getApplyEmpName());
        applicantJson.put("EID",reqbill.getApplyEmpNum());
        applicantNameJson.put("Name",reqbill.getApplyEmpName());
        applicantNumJson.put("EID",reqbill.getApplyEmpNum());
        passengerSet.add(applicantJson);
        passengerNameSet.add(applicantNameJson);
        // The creator is added, and appended to employeeID, only when their number differs from
        // the applicant's, e.g. applicant E1 and creator E2 give "E1,E2".
        if(!reqbill.getApplyEmpNum().equals(reqbill.getCreatEmpNum())){
           JSONObject creatorJson=new JSONObject();
           JSONObject creatorNumJson=new JSONObject();
           JSONObject creatorNameJson=new JSONObject();
           creatorJson.put("Name",reqbill.getCreatEmpName());
           creatorJson.put("EID",reqbill.getCreatEmpNum());
           creatorNameJson.put("Name",reqbill.getCreatEmpName());
           creatorNumJson.put("EID",reqbill.getCreatEmpNum());
           passengerSet.add(creatorJson);
           passengerNameSet.add(creatorNameJson);
            employeeID=employeeID+","+reqbill.getCreatEmpNum();
       }
        Set<Long> admindivisionIDs = new HashSet<>(1);
        admindivisionIDs.add(reqbill.getVehiclecity());
        // Only the bill's single vehicle city is looked up; the second set of the result is joined
        // with commas and used for both Cities and ArrivalCities.
        List<Set<String>> citylist = TripCityUtil.getCityCodeAndIds(admindivisionIDs);
        Set<String> cityIds = citylist.get(1);
        String cityIdsStr = StringUtils.join(cityIds.toArray(), ",");
        Map<String, Object> tripControlSettingMap = new HashMap<>();
        // The map stays empty when the company id is null or no settings exist, which leaves
        // tripCtrlObject null and selects the default SkipFields below.
        tripControlSettingMap =getTripSetting(tripControlSettingMap, reqbill.getCompanyId());
        DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
        //传入携程的第二层json
        JSONObject CarQuickEndorsementDetail = new JSONObject();
        CarQuickEndorsementDetail.put("ProductType", "10");
        CarQuickEndorsementDetail.put("Cities",cityIdsStr);
        CarQuickEndorsementDetail.put("ArrivalCities",cityIdsStr);
        CarQuickEndorsementDetail.put("BeginUseDate", TripCommonUtil.date2TimeStamp(reqbill.getStartdate(),"yyyy-MM-dd"));
        CarQuickEndorsementDetail.put("EndUseDate", TripCommonUtil.date2TimeStamp(reqbill.getEnddate(),"yyyy-MM-dd"));
        CarQuickEndorsementDetail.put("EffectivenessAmount", reqbill.getVehiclenumber());
        if(tripCtrlObject != null){
            Integer carSkipFields = (Integer) tripControlSettingMap.get("carSkipFields");
            //租车人员控制: 1-传姓名和工号; 0、2-只传姓名, 2时隐藏项再加1
            String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");
            // The passenger list is re-parsed from the set's string form into a JSONArray; a value
            // other than 0, 1 or 2 sends no PassengerList but still sends SkipFields.
            if(StringUtils.isNotEmpty(carPeopleCtr) && "1".equals(carPeopleCtr)){
                CarQuickEndorsementDetail.put("PassengerList",JSONArray.parse(passengerSet.toString()));
            }else if(StringUtils.isNotEmpty(carPeopleCtr) && "0".equals(carPeopleCtr)){
                CarQuickEndorsementDetail.put("PassengerList",JSONArray.parse(passengerNameSet.toString()));
            }else if(StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)){
                CarQuickEndorsementDetail.put("PassengerList",JSONArray.parse(passengerNameSet.toString()));
                // Bit 0 is clear in carSkipFields, since the base value and the subtractions in
                // getTripSetting leave it unset, so adding 1 sets that bit; e.g. 2044 becomes
                // 2045.
                carSkipFields = carSkipFields+1;
            }
            CarQuickEndorsementDetail.put("SkipFields",carSkipFields);
        }else {
            // Without settings, the unreduced car bitmask base from getTripSetting is sent.
            CarQuickEndorsementDetail.put("SkipFields", 0b11111111110);
        }
        CarQuickEndorsementDetails.add(CarQuickEndorsementDetail);
        //传入携程的第三层json
        JSONObject extendField=new JSONObject();
        // The cost company is sent to Ctrip as the extended string field CostCenter1.
        extendField.put("FieldName","CostCenter1");
        extendField.put("FieldValue",reqbill.getCostCompany());
        extendField.put("FieldType","String");
        JSONArray extendFieldList=new JSONArray();
        extendFieldList.add(extendField);
        /****最终拼接上第一层json****/
        JSONObject auth;
        // An authentication failure marks the sync log with status B and rethrows as a
        // KDBizException carrying the cause in its message, so no payload is returned.
        try {
            auth = CorpSync.getAuthentification();
            bodyDataJson.put("Auth", auth);
        } catch (KDBizException e) {
            tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchAPI/Order/Ticket");
            tripSyncLogParam.setStatus("B");
            throw new KDBizException(new ErrorCode("doPost", String.format(ResManager.loadKDString("执行请求过程中出现异常。%s", "CTripDailyVehicleBillInvoke_0", "fi-er-business"), e)));
        }
        bodyDataJson.put("EmployeeID", employeeID);
        bodyDataJson.put("ApprovalNumber", reqbill.getBillNo());
        // Status 1 marks a push; convertCloseBill overwrites it.
        bodyDataJson.put("Status", 1);
        bodyDataJson.put("CarQuickEndorsementDetails", CarQuickEndorsementDetails);
        bodyDataJson.put("ExtendFieldList", extendFieldList);
        return bodyDataJson;
    }

    /**
     * Fills the given map with the settings object and three skip-field bitmasks, where a set bit
     * hides a field. Each control that is not exactly "0", including a null string, clears its
     * bits. Every subtracted value is a bit already set in its base, so subtraction acts as
     * clearing. E.g. carSkipFields starts at 2046; with city and date control on it becomes
     * 2046-2-8-16=2020, and with only city control it becomes 2044.
     */
    private Map<String,Object> getTripSetting (Map<String,Object> tripControlSettingMap,Long orgId){
        if(null != orgId) {
            //查询商旅控制设置表
            DynamicObject tripCtrlObject = TripCommonUtil.getTripControlSettings(orgId, supplier());
            if(null != tripCtrlObject){
                logger.info("商旅集成,携程用车申请单,tripCtrlObject != null");
                //隐藏项按二进制位标识,1标识隐藏,0标识不隐藏
                int flightSkipFields = 64991;
                int hotelSkipFields = 16367;
                int carSkipFields = 0b11111111110;
                // Bit value 8 is cleared from the flight mask in every case, e.g. 64991-8=64983,
                // and active date control then takes it to 64983-390=64593.
                flightSkipFields = flightSkipFields - 8;
                //机票日期控制:0-无控制,其他取消对应字段的隐藏
                String datectrl = tripCtrlObject.getString("domairdatectrl");
                if(!"0".equals(datectrl)){
                    flightSkipFields = flightSkipFields - 2 - 4 - 128 - 256;
                }
                //机票城市控制:0-无控制,其他取消对应字段的隐藏
                String cityctrl = tripCtrlObject.getString("domaircityctrl");
                if(!"0".equals(cityctrl)){
                    flightSkipFields = flightSkipFields - 16 - 1024;
                }
                //酒店日期控制:0-无控制,其他取消对应字段的隐藏
                String hoteldatectrl = tripCtrlObject.getString("hoteldatectrl");
                if(!"0".equals(hoteldatectrl)){
                    hotelSkipFields = hotelSkipFields - 1 - 2 - 4 - 8;
                }
                //酒店城市控制:0-无控制,其他取消对应字段的隐藏
                String hotelcityctrl = tripCtrlObject.getString("hotelcityctrl");
                if(!"0".equals(hotelcityctrl)){
                    hotelSkipFields = hotelSkipFields - 32;
                }
                // These three hotel bits are cleared regardless of the settings; with no hotel
                // controls on, 16367 ends at 10735.
                hotelSkipFields = hotelSkipFields - 4096 ;
                hotelSkipFields = hotelSkipFields - 512 ;
                hotelSkipFields = hotelSkipFields - 1024 ;
                //租车城市控制:0-无控制,其他取消对应字段的隐藏
                String carcityctrl = tripCtrlObject.getString("carcityctrl");
                if(!"0".equals(carcityctrl)){
                    carSkipFields = carSkipFields - 2;
                }
                //租车日期控制:0-无控制,其他取消对应字段的隐藏
                String cardatectrl = tripCtrlObject.getString("cardatectrl");
                if(!"0".equals(cardatectrl)){
                    carSkipFields = carSkipFields - 8 - 16;
                }
                // Keys are written only when settings exist; convertPushBill reads tripCtrlObject
                // and carSkipFields from them.
                tripControlSettingMap.put("orgId",orgId);
                tripControlSettingMap.put("tripCtrlObject",tripCtrlObject);
                tripControlSettingMap.put("flightSkipFields",flightSkipFields);
                tripControlSettingMap.put("hotelSkipFields",hotelSkipFields);
                tripControlSettingMap.put("carSkipFields",carSkipFields);
            }
        }
        return tripControlSettingMap;
    }

    /**
     * Builds the same payload as a push and replaces Status with the string "0", so closing still
     * needs the full bill data, authentication and the settings lookup.
     */
    private JSONObject convertCloseBill(Object value) {
        JSONObject jsonObject = convertPushBill(value);
        jsonObject.put("Status", "0");
        return jsonObject;
    }

}

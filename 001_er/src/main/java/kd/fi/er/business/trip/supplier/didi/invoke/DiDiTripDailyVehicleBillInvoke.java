/*
 * Turns an internal daily vehicle bill into a signed DiDi approval request and sends it. convert
 * reads the syncStatus parameter: "1" builds a push request and "2" builds a cancel request.
 * batPushProcess then serializes that request and posts it to the matching URL. It records the
 * request, the response and the status in the inherited tripSyncLogParam, and stores the link
 * between the bill number and DiDi's approval id in the sync mapping table. If a push answers
 * errno 50506, it takes the existing approval id from errmsg, saves that mapping, then sends an
 * update request built by convertPushBill with updateFlag true, which reads the id back from the
 * mapping.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripCarRegulationUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 商旅集成-滴滴-外部用车申请/取消单
 */
public class DiDiTripDailyVehicleBillInvoke extends AbstractDailyVehicleBillInvoke<JSONObject> {
    private static final Log logger = LogFactory.getLog(DiDiTripDailyVehicleBillInvoke.class);
    /**
     * Fallback approval type, kept when vehicletype is neither "2" nor "4"; by the request
     * comments, 2 means a reservation and 3 a charter.
     */
    private static int APPROVAL_TYPE = 2;

    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected Object convert(Object value) {
        // syncStatus must be set in the params because a String switch cannot take null. Any value
        // other than "1" or "2" returns null, which batPushProcess treats as nothing to send.
        String syncStatus = (String) getParams().get("syncStatus");
        switch (syncStatus) {
            case "1":
                return convertPushBill(value, false);
            case "2":
                return convertCloseBill(value);
            default:
                return null;
        }
    }
    /**
     * 推送外部用车申请单
     */
    protected JSONObject convertPushBill(Object info) {
        return convertPushBill(info, false);
    }

   /**
     * 推送外部用车申请单
     *
     * @param info 对象
     * @param updateFlag 是否为更新请求
     * @return 请求json
     * */
    protected JSONObject convertPushBill(Object info, boolean updateFlag) {
       // The request is assembled twice from the same values: signMap feeds the signature and
       // tripReqObj is the posted body. Both must carry identical field values, or the signature
       // will not match the body.
       DailyVehicleBillModel reqbill = (DailyVehicleBillModel) info;
       String out_approval_id = reqbill.getBillNo();
       logger.info("商旅集成,滴滴用车申请单,推送单据,开始数据转换,出差单号:" +out_approval_id);
       //获取配置信息
       Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
       String client_id = supplierMap.get("appkey");
       String company_id = supplierMap.get("orationid");//企业id
       //获取token
       String access_token;
       try {
           // On a token failure, the token URL and status "B" are recorded on the shared log
           // before the wrapped exception is rethrown. The caller therefore still has a log entry
           // for the failure.
           access_token = DiDiServiceUtil.getCacheToken(new Date());
       } catch (KDBizException e) {
           tripSyncLogParam.setRequesturl(TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey"));
           tripSyncLogParam.setStatus("B");
           throw new KDBizException(new ErrorCode("doPost",
                   String.format(ResManager.loadKDString("执行请求过程中出现异常。%s", "DiDiTripDailyVehicleBillInvoke_0", "fi-er-business", new Object[0]), e)));
       }
       // A null token stops the build with status "B". batPushProcess then turns the null result
       // into code "300".
       if (access_token == null) {
           tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成,用车单号:%s,获取滴滴token为空,请检查配置!", "DiDiTripDailyVehicleBillInvoke_1", "fi-er-business", new Object[0]), out_approval_id));
           tripSyncLogParam.setStatus("B");
           return null;
       }
       //员工电话
       String phone = reqbill.getApplyEmpPhone();
       //用车方式
       String vehicletype = reqbill.getVehicletype();
       // Maps the bill's vehicletype to DiDi's approval type. For example, "4" gives 3 (charter),
       // "2" gives 2, and anything else keeps the default 2.
       int approval_type = APPROVAL_TYPE;
       if ("2".equals(vehicletype)) {
           approval_type = 2;
       }else if ("4".equals(vehicletype)) {
           approval_type = 3;
       }

       //获取员工行程制度
       String regulation_id = DiDiTripCarRegulationUtil.getUserTripCarRegulationByVehicle(phone, approval_type);
       if (StringUtils.isBlank(regulation_id)) {
           tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成,用车单号:%s,获取出差用车制度为空,请检查配置!", "DiDiTripDailyVehicleBillInvoke_2", "fi-er-business", new Object[0]), out_approval_id));
           tripSyncLogParam.setStatus("B");
           return null;
       }
       //请求体内容 申请理由
       String reason = reqbill.getDesc();
       //时间戳
       String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

       //签名计算
       HashMap<String, Object> signMap = new HashMap<String, Object>();
       signMap.put("client_id", client_id);
       signMap.put("company_id", company_id);//企业id
       signMap.put("access_token", access_token);//AccessToken
       signMap.put("regulation_id", regulation_id);//行程制度ID
       signMap.put("out_approval_id", out_approval_id);//外部申请单号
       signMap.put("phone", phone);//申请人手机号
       signMap.put("type", 1);//申请类型
       // Reads the org mappings for this supplier (inner id to outer id). The budget center is
       // resolved only when at least one mapping exists, and budget_center_id is sent only when
       // one is found.
       QFilter uFilter = new QFilter("server", "=", supplier());
       uFilter.and(new QFilter("datatype", "=", "bos_org"));
       Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
       Object budgetCenterId = null;
       if (dataOrgMappingMap != null && dataOrgMappingMap.size() > 0){
           //拿到费用中的部门id,用来获取部门对应的商旅的部门Id
           budgetCenterId = TripSyncDataMappingUtil.getBudgetCenterId(reqbill,null, dataOrgMappingMap);
       }
       if(budgetCenterId != null) {
           signMap.put("budget_center_id", budgetCenterId);//预算中心ID
       }
       signMap.put("approval_type", approval_type);//审批类型(2预约 3包车)
       signMap.put("reason", reason.trim());//申请理由
       // The travel detail is signed in its string form, while the body carries the JSONObject
       // itself.
       JSONObject jsonObject = converTravelDetailInfo(reqbill, approval_type);
       signMap.put("business_trip_detail", jsonObject.toString());//出差行程
       signMap.put("timestamp", timestamp);//时间戳

       // Returns null unless the accounting-entity sync switch is on; when null,
       // budget_center_list is left out of both the signature and the body.
       JSONObject budgetCenterListJson = setAccountEntity(reqbill);

       if (budgetCenterListJson!= null) {
           signMap.put("budget_center_list", budgetCenterListJson);
       }


       JSONObject tripReqObj = new JSONObject();
       // For updates, the DiDi approval id is looked up from the er_dailyvehicle mapping saved
       // under this bill number. If no row exists, the request goes out without approval_id.
       if(updateFlag){
           QFilter updateFilter = new QFilter("server", "=", supplier());
           updateFilter.and(new QFilter("datatype", "=", "er_dailyvehicle"));
           updateFilter.and(new QFilter("number", "=", out_approval_id));
           Map<Object, Object> updateDataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(updateFilter , "number", "outdataid");
           logger.info("out_approval_id{}",out_approval_id);
           Object approvalId = updateDataOrgMappingMap.get(out_approval_id);
           if(approvalId != null) {
               signMap.put("approval_id", approvalId);
               tripReqObj.put("approval_id", approvalId);
           }

       }
       // The signature must be computed after the update block, because approval_id may have been
       // added to signMap there. The configured reservedfield1 value is passed as the second
       // argument.
       String tripreqSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));


       //组装json
       tripReqObj.put("client_id", client_id);
       tripReqObj.put("company_id", company_id);
       tripReqObj.put("access_token", access_token);
       tripReqObj.put("timestamp", timestamp);
       tripReqObj.put("regulation_id", regulation_id);
       tripReqObj.put("out_approval_id", out_approval_id);
       tripReqObj.put("phone", phone);
       tripReqObj.put("approval_type", approval_type);
       tripReqObj.put("type", 1);
       if(budgetCenterId != null) {
           tripReqObj.put("budget_center_id", budgetCenterId);
       }
       tripReqObj.put("reason", reason.trim());
       tripReqObj.put("business_trip_detail", jsonObject);
       if(budgetCenterListJson != null){
           tripReqObj.put("budget_center_list", budgetCenterListJson);
       }
       tripReqObj.put("sign", tripreqSignKey);

       return tripReqObj;

    }

    /**
     * Builds business_trip_detail. The end date is always moved to 23:59:59 of its own day, so an
     * end time of 10:15 becomes 23:59:59 that day. The content then depends on the approval type.
     */
    private JSONObject converTravelDetailInfo(DailyVehicleBillModel reqbill, int approval_type){
        JSONObject travelDetailInfo = new JSONObject();
        //开始时间
        Date startDate = reqbill.getStartdate();
        //截止时间
        Date endDate = reqbill.getEnddate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endDate.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        endDate = calendar.getTime();
        // Reservation: departure and destination are both the bill's vehicle city, with the DiDi
        // city id taken from the map that TripCityUtil returns for that city. trip_times is the
        // bill's vehicle count.
        if(approval_type == 2){//预约

            //预约用车开始时间
            travelDetailInfo.put("start_time",TripCommonUtil.date2TimeStamp(startDate, "yyyy-MM-dd HH:mm:ss"));
            //预约用车截止时间
            travelDetailInfo.put("end_time",TripCommonUtil.date2TimeStamp(endDate, "yyyy-MM-dd HH:mm:ss"));
            //用车城市id
            travelDetailInfo.put("departure_city_id", TripCityUtil.getDiDiCityId(reqbill.getVehiclecity()).get(reqbill.getVehiclecity()));
            //目的地城市id
            travelDetailInfo.put("destination_city_id", TripCityUtil.getDiDiCityId(reqbill.getVehiclecity()).get(reqbill.getVehiclecity()));
            //用车城市
            travelDetailInfo.put("departure_city", reqbill.getVehiclecityName());
            //目的地城市
            travelDetailInfo.put("destination_city", reqbill.getVehiclecityName());
            //用车次数
            travelDetailInfo.put("trip_times", reqbill.getVehiclenumber());
        }else if(approval_type == 3){//包车

            // Charter: the already-shifted end of 23:59:59 plus 6 hours and 1 second gives
            // 06:00:00 on the following day. Only the start and end times are sent for this type.
            Calendar instance = Calendar.getInstance();
            instance.setTime(endDate);
            instance.add(Calendar.HOUR_OF_DAY, 6);
            instance.add(Calendar.SECOND, 1);
            //截止时间顺延6小时1秒
            Date newEndDate = instance.getTime();
            // 开始时间
            travelDetailInfo.put("start_time",TripCommonUtil.date2TimeStamp(startDate, "yyyy-MM-dd HH:mm:ss"));
            travelDetailInfo.put("end_time",TripCommonUtil.date2TimeStamp(newEndDate, "yyyy-MM-dd HH:mm:ss"));

        }

        return travelDetailInfo;
    }

    @Override
    protected String batPushProcess(Object value) {
        // A null request means convert already gave up or had nothing to do. The result is "300"
        // if the log status is "B", otherwise "200", and no HTTP call is made.
        if (value == null) {
            String code = "200";
            if (tripSyncLogParam.getStatus().equals("B")) {
                code = "300";
            }
            return code;
        }
        String jsonStr = JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
        //商旅url
        String url = "";
        //同步状态
        String syncStatus = (String) getParams().get("syncStatus");
        // The URL key depends on the operation: "1" uses approvalAddKey and "2" uses
        // approvalCancelKey. Other values leave the URL empty.
        switch (syncStatus) {
            case "1":
                url = ExternalConstants.DIDIURLMAP.get("approvalAddKey");
                break;
            case "2":
                url = ExternalConstants.DIDIURLMAP.get("approvalCancelKey");
                break;
            default:
                break;
        }
        //请求数据
        tripSyncLogParam.setRequestdata(value);
        //请求路径
        tripSyncLogParam.setRequesturl(url);
        //获取数据
        String result = HttpServiceHelper.PostData(url, jsonStr);
        //响应数据
        tripSyncLogParam.setResponsedata(result);
        // errno 0 is a plain success. errno 50506 is handled as a push whose approval DiDi already
        // holds, and is turned into an update. Any other errno, or a response that does not parse,
        // falls to the failure branch.
        JSONObject resultJsonObject = JSONObject.parseObject(result);
        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
        if(resultJsonObject!= null
                && (resultJsonObject.getIntValue("errno") == 0
                || resultJsonObject.getIntValue("errno") == 50506)) {
            if (resultJsonObject.getIntValue("errno") == 50506) {
                logger.info("didi update api");
                //将json字符串中的数字提取出来
                String errmsg = resultJsonObject.getString("errmsg");
                //截取出()中的内容
                if(null == errmsg){
                    logger.info("商旅集成，滴滴用车申请单同步：{}",resultJsonObject.toJSONString());
                    return "300";
                }
                // Keeps the text from the last "(" up to, but not including, the last ")". The
                // loop then keeps only the digits, so an errmsg ending in "(id: 123)" yields
                // "123", which becomes the outer data id.
                errmsg = errmsg.substring(errmsg.lastIndexOf("("),errmsg.lastIndexOf(")"));
                if(null == errmsg){
                    logger.info("商旅集成，滴滴用车申请单同步：{}",resultJsonObject.toJSONString());
                    return "300";
                }
                StringBuilder sb = new StringBuilder();
                for (char c : errmsg.toCharArray()) {
                    if (Character.isDigit(c)) {
                        sb.append(c);
                    }
                }
                //将费控单据放到中间表
                dealData(jsonStr);
                TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("er_dailyvehicle",
                        supplier());
                String outdataid = sb.toString();
                JSONObject reqJson = JSONObject.parseObject(jsonStr);
                String out_approval_id = reqJson.getString("out_approval_id");
                TripSyncDataMappingObj.setNumber(out_approval_id);
                TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid));
                dataMappingList.add(TripSyncDataMappingObj);
                // The mapping must be saved before redealJson runs, because convertPushBill(…,
                // true) reads approval_id from this table.
                TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
                //调用滴滴更新单据接口
                Object updateValue = redealJson();
                String updateJsonStr = JSON.toJSONString(updateValue, SerializerFeature.DisableCircularReferenceDetect);
                // The update call gets its own log entry, saved at once, with status "A" on errno
                // 0 and "B" otherwise. This branch returns "200" whatever the update's outcome.
                TripSyncLogParam updateTripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
                String updateUrl = ExternalConstants.DIDIURLMAP.get("approvalUpdateKey");
                //请求数据
                updateTripSyncLogParam.setRequestdata(updateValue);
                //请求路径
                updateTripSyncLogParam.setRequesturl(updateUrl);
                //获取数据
                String updateResult = HttpServiceHelper.PostData(updateUrl, updateJsonStr);
                //响应数据
                updateTripSyncLogParam.setResponsedata(updateResult);
                JSONObject updateResultJsonObject = JSONObject.parseObject(updateResult);
                if(updateResultJsonObject!= null && updateResultJsonObject.getIntValue("errno") == 0){
                    updateTripSyncLogParam.setStatus("A");
                }else{
                    updateTripSyncLogParam.setStatus("B");
                }
                TripSyncLogUtils.saveErrorLog(Collections.singletonList(updateTripSyncLogParam));
                return "200";
            }
            tripSyncLogParam.setStatus("A");
            // Only pushes record a mapping. After a successful cancel, an empty list is passed to
            // saveTripSyncDataMapping.
            if (StringUtils.equals(syncStatus, "1")) {
                //将费控单据放到中间表
                dealData(jsonStr);
                TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("er_dailyvehicle",
                        supplier());
                //商旅的主键
                JSONObject data = JSON.parseObject(JSON.toJSONString(resultJsonObject.get("data")));
                String outdataid = data.getString("approval_id");
                //费控单据号
                String billNo = JSON.parseObject(JSON.toJSONString(value)).getString("out_approval_id");
                TripSyncDataMappingObj.setNumber(billNo);
                TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid));
                dataMappingList.add(TripSyncDataMappingObj);
            }
            TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
            return "200";
        }else {
            // A failure marks the shared log "B" and returns "300". No mapping is written.
            tripSyncLogParam.setStatus("B");
            return "300";
        }


    }

    /**
     * Removes every mapping row for this supplier whose number matches the request's
     * out_approval_id. Nothing is deleted if the JSON does not parse.
     */
    private void dealData(String jsonStr) {
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        if(jsonObject!= null){
            String applyNumber = jsonObject.getString("out_approval_id");
            DeleteServiceHelper.delete("er_tripsync_datamapping",
                    new QFilter[] { new QFilter("server", "=", supplier()),
                            new QFilter("number", "=", applyNumber) });
        }
    }

    private static String gbEncoding(final String s) {
        StringBuilder buf = new StringBuilder();
        char[] c = s.toCharArray();
        for (char tmp : c) {
            if (tmp > 255) {
                buf = buf.append("\\u").append(Integer.toHexString(tmp));
            } else {
                buf = buf.append(tmp);
            }

        }
        return buf.toString();
    }

    /**
     * 取消外部用车申请单
     */
    private Object convertCloseBill(Object value) {
        // The cancel request carries only client_id, access_token, timestamp, company_id and, when
        // mapped, approval_id. The same fields are signed, and token failures are handled exactly
        // as in the push path.
        DailyVehicleBillModel reqbill = (DailyVehicleBillModel) value;
        String out_approval_id = reqbill.getBillNo();
        //获取配置信息
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String access_token;
        try {
            access_token = DiDiServiceUtil.getCacheToken(new Date());
        } catch (KDBizException e) {
            tripSyncLogParam.setRequesturl(TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey"));
            tripSyncLogParam.setStatus("B");
            throw new KDBizException(new ErrorCode("doPost",
                    String.format(ResManager.loadKDString("执行请求过程中出现异常。%s", "DiDiTripDailyVehicleBillInvoke_0", "fi-er-business", new Object[0]), e)));
        }
        if (access_token == null) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成,用车单号:%s,获取滴滴token为空,请检查配置!", "DiDiTripDailyVehicleBillInvoke_1", "fi-er-business", new Object[0]), out_approval_id));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        //时间戳
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        //获取企业编码
        String company_id = supplierMap.get("orationid");
        //签名计算
        HashMap<String, Object> signMap = new HashMap<String, Object>();
        JSONObject tripReqObj = new JSONObject();
        signMap.put("client_id", client_id);
        signMap.put("access_token", access_token);//AccessToken
        signMap.put("timestamp", timestamp);//时间戳
        signMap.put("company_id", company_id);//企业id
        QFilter updateFilter = new QFilter("server", "=", supplier());
        updateFilter.and(new QFilter("datatype", "=", "er_dailyvehicle"));
        updateFilter.and(new QFilter("number", "=", out_approval_id));
        // The approval id comes from the mapping saved by an earlier successful push. Without it,
        // the cancel is sent with no approval_id.
        Map<Object, Object> updateDataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(updateFilter , "number", "outdataid");
        logger.info("out_approval_id{}",out_approval_id);
        Object approvalId = updateDataOrgMappingMap.get(out_approval_id);
        if(approvalId != null) {
            signMap.put("approval_id", approvalId);//滴滴审批单id
            tripReqObj.put("approval_id", approvalId);
        }
        //签名
        String tripreqSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));
        //组装json
        tripReqObj.put("client_id", client_id);
        tripReqObj.put("access_token", access_token);
        tripReqObj.put("timestamp", timestamp);
        tripReqObj.put("company_id", company_id);
        //添加sign签名
        tripReqObj.put("sign", tripreqSignKey);
        //返回json
        return tripReqObj;
    }

    /**
     * Re-reads the bill currently being processed and converts it again as an update. It is used
     * only in the 50506 branch, after the mapping has been refreshed.
     */
    private Object redealJson(){
        Object innerData = getInnerData();
        return convertPushBill(innerData,true);
    }

    private JSONObject setAccountEntity(DailyVehicleBillModel reqbill) {
        if(reqbill == null){
            return null;
        }
        // The sync switch defaults to 0, and the allowed values are 0 and 1; the entry is built
        // only when it is 1.
        int paramValue = TripSyncConfigUtil.getIntValue("Dtrip_Accounting_entity_synchronization", 0, Arrays.asList(0,1));
        //1.同步,0.不同步
        if(paramValue == 0){
            return null;
        }
        JSONObject jsonObject= new JSONObject();
        // The entry sends the cost company's name as value and its id as code.
        jsonObject.put("sequence",3);
        jsonObject.put("value",reqbill.getCostCompany());
        jsonObject.put("code",reqbill.getCostCompanyId());
        return jsonObject;
    }


}

/*
 * Builds the approval payload that registers a travel request with the Ctrip corporate approval
 * service, and posts it. convert picks a payload builder from pk or from the syncStatus parameter.
 * convertPushBill turns a TripReqbillModel into flight, hotel, car and train endorsement sections,
 * drawing company policy and skip-field values from getTripSetting and traveler rank names from
 * buildReimburseLevelMap. batPushProcess wraps the resulting JSONObject under "request", posts it,
 * and records request and response on the inherited tripSyncLogParam, so it must receive the
 * builder's output. convertCloseBill reuses the whole push payload with Status set to 0.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.model.JourneyModel;
import kd.fi.er.business.trip.model.ReimburseLevelContext;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.service.function.AbstractTripReqBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * @ClassName: CTripReqbillInvoke
 * @Description: 商旅云同步携程(一般)出差申请单
 */
public class CTripReqbillInvoke extends AbstractTripReqBillInvoke<JSONObject> {
    /**
     * A non-null pk makes convert build a push payload whatever the syncStatus parameter says.
     */
    public CTripReqbillInvoke(Object pk) {
        super(pk);
    }

    @SdkDeprecated
    public CTripReqbillInvoke() {
    }

    @Override
    protected String supplier() {
        // The same supplier key is passed by getTripSetting when loading this supplier's travel
        // control settings.
        return Supplier.XIECHENG.name();
    }

    private static final Log logger = LogFactory.getLog(CTripReqbillInvoke.class);
    /**
     * Key read inside SetApprovalResult.Status of the response; only a true value under it counts
     * as success in batPushProcess.
     */
    private static final String SUCCESS = "Success";

    /**
     * 构造最终post数据
     *
     * @see JSONObject
     */
    @Override
    @SdkDeprecated
    protected JSONObject convert(Object value) {
        // With a pk the bill is always pushed. Without one, syncStatus decides: "1" and "3" push,
        // "2" builds the close payload, and any other value returns null, which batPushProcess
        // treats as nothing to send.
        if (pk != null) {
            logger.info("商旅集成,携程出差申请单,单据billid为:" + pk);
            return convertPushBill(value);
        } else {
            String syncStatus = (String) getParams().get("syncStatus");//获取同步的状态
            logger.info("商旅集成,携程出差申请单,同步的状态有:1_推送单据,2_关闭单据,3_启用单据,4_撤销单据,当前状态为:" + syncStatus);
            switch (syncStatus) {
                case "1":
                case "3":
                    return convertPushBill(value);
                case "2":
                    return convertCloseBill(value);
                default:
                    return null;
            }
        }
    }

    /**
     * post数据格式处理
     */
    @Override
    protected String batPushProcess(Object value) {
        // A null from convert means no request is posted and null is returned as the result.
        if (value == null) {
            return null;
        }

        JSONObject t = (JSONObject) value;
        JSONObject requestJson = new JSONObject();
        requestJson.put("request", t);
        // DisableCircularReferenceDetect stops fastjson writing $ref markers for repeated
        // instances, such as toCityIdList placed in several sections and sets shared by cloned
        // details, so each occurrence is serialized in full.
        String jsonStr = JSON.toJSONString(requestJson, SerializerFeature.DisableCircularReferenceDetect);
        String url = "https://ct.ctrip.com/switchapi/approval.svc/rest/setapproval";
        // Request body and target are put on the log before posting, so they are recorded even
        // when the post itself fails.
        tripSyncLogParam.setRequestdata(jsonStr);
        tripSyncLogParam.setRequesturl(url);
        String result = HttpRetryServiceHelper.PostData(url, jsonStr);
        tripSyncLogParam.setResponsedata(result);

        // Returns "200" only when SetApprovalResult.Status.Success reads as true; a missing object
        // at any level, a false flag or an unparsed response all end in null.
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
     * 携程(一般)出差申请单格式
     */
    @SdkDeprecated
    protected JSONObject convertPushBill(Object info) {
        // The argument must be a TripReqbillModel; anything else fails on this cast.
        TripReqbillModel reqbill = (TripReqbillModel) info;
        JSONObject bodyDataJson = new JSONObject();

        //行程模型
        List<JourneyModel> journeyModelList = reqbill.getJourneyModelList();

        //构造最终出差政策
        JSONArray flightEndorsementDetails = new JSONArray();
        JSONArray hotelEndorsementDetails = new JSONArray();
        JSONArray CarQuickEndorsementDetails = new JSONArray();
        JSONArray TrainEndorsementDetails = new JSONArray();

        //开始时间结束时间
        List<Date> dates = new ArrayList<>(journeyModelList.size());
        // Every journey adds its start and end date, and the earliest and latest of all become the
        // single window used by every section. Example: journeys 3rd–5th and 4th–9th give 3rd to
        // 9th. An empty journey list makes Collections.min throw NoSuchElementException.
        for (JourneyModel journeyModel : journeyModelList) {
            dates.add(journeyModel.getStartDate());
            dates.add(journeyModel.getEndDate());
        }
        String firstStartDate = TripCommonUtil.date2TimeStamp(Collections.min(dates), "yyyy-MM-dd");
        String lastEndDate = TripCommonUtil.date2TimeStamp(Collections.max(dates), "yyyy-MM-dd");

        //人员信息
        Set<JSONObject> passengerSet = new HashSet<>();//申请人维度人员详情-Name+EID+RankName
        // fastjson JSONObject equality compares contents, so a traveler met in several journeys
        // with the same name, number and rank collapses into one entry in each set.
        Set<JSONObject> passengerNumSet = new HashSet<>();//申请人维度人员详情-EID+RankName
        Set<JSONObject> passengerNameSet = new HashSet<>();//申请人维度人员详情-Name

        //城市信息 去重
        Set<Long> admindivisionIDs = new LinkedHashSet<>(journeyModelList.size() * 2);
        Set<Long> toAdmindivisionIds = new LinkedHashSet<>(journeyModelList.size());

        //是否带中转地点
        Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");

        Map<Long, String> reimburseMap = buildReimburseLevelMap(reqbill);

        for (int i = 0; i < journeyModelList.size(); i++) {
            JourneyModel journeyModel = journeyModelList.get(i);
            admindivisionIDs.add(journeyModel.getFromCityID());
            toAdmindivisionIds.add(journeyModel.getToCityID());
            // When ctrip_PassWay_Push is on, the from and to cities of each waypoint leg are
            // collected as well, widening the allowed city lists.
            if (ispasswaypush && null != journeyModel.getMulwaytos() && journeyModel.getMulwaytos().size() > 0) {
                journeyModel.getMulwaytos().forEach(v -> {
                    admindivisionIDs.add(v.getFromCityID());
                    toAdmindivisionIds.add(v.getToCityID());
                });
            }

            Set<DynamicObject> travelers = journeyModel.getTravelers();
            //获取人员
            travelers.forEach(traveler -> {
                JSONObject passengerOb = new JSONObject();
                JSONObject passengerNumOb = new JSONObject();
                JSONObject passengerNameOb = new JSONObject();
                // The rank name is looked up by traveler pk in the map from
                // buildReimburseLevelMap; a traveler absent from the map gets a null RankName.
                String reimburseName = reimburseMap.get(ErCommonUtils.getPk(traveler));
                passengerOb.put("Name", traveler.getString("name"));
                passengerOb.put("EID", traveler.getString("number"));
                passengerOb.put("RankName", reimburseName);
                passengerNameOb.put("Name", traveler.getString("name"));
                passengerNumOb.put("EID", traveler.getString("number"));
                passengerNumOb.put("RankName", reimburseName);

                passengerSet.add(passengerOb);
                passengerNumSet.add(passengerNumOb);
                passengerNameSet.add(passengerNameOb);
            });
        }

        // 城市编码、城市id
        List<Set<String>> citylist = TripCityUtil.getCityCodeAndIds(admindivisionIDs);
        Set<String> cityCodes = citylist.get(0);
        Set<String> cityIds = citylist.get(1);
        List<Set<String>> toCityList = TripCityUtil.getCityCodeAndIds(toAdmindivisionIds);
        Set<String> toCityCodes = toCityList.get(0);
        Set<String> toCityIds = toCityList.get(1);

        Set<String> fromCityCodeList = new LinkedHashSet<>();//城市编码
        Set<String> toCityCodeList = new LinkedHashSet<>();//城市编码
        Set<String> fromCityIdList = new LinkedHashSet<>();//城市id
        Set<String> toCityIdList = new LinkedHashSet<>();//城市id

        /*
        出发和到达城市编码都存在时才设置城市编码
         */
        if (CollectionUtils.isNotEmpty(cityCodes) && CollectionUtils.isNotEmpty(toCityCodes)) {
            //设置始发地目的城市编码
            fromCityCodeList.addAll(cityCodes);
            // Each list is the union of both ends with its own side first: a single trip A to B
            // gives departure codes [A, B] and arrival codes [B, A], so both directions are
            // covered. Codes are filled only when both sides resolved codes; the id lists below
            // are filled unconditionally.
            fromCityCodeList.addAll(toCityCodes);
            toCityCodeList.addAll(toCityCodes);
            toCityCodeList.addAll(cityCodes);
        }

        //设置始发地目的城市id
        fromCityIdList.addAll(cityIds);
        fromCityIdList.addAll(toCityIds);
        toCityIdList.addAll(toCityIds);
        toCityIdList.addAll(cityIds);

        // Comma-joined arrival-ordered ids, used only as the car section's city strings.
        String cityIdsStr = StringUtils.join(toCityIdList.toArray(), ",");

        // getTripSetting fills the map only when a company id and a settings record exist;
        // otherwise tripCtrlObject is null and each section falls back to its fixed defaults.
        Map<String, Object> tripControlSettingMap = new HashMap<>();
        tripControlSettingMap = getTripSetting(tripControlSettingMap, reqbill.getCompanyId());
        DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");

        //1. 国内机票
        JSONObject flightEndorsementDetail = new JSONObject();
        flightEndorsementDetail.put("DepartCityCodes", fromCityCodeList);//出发地城市编码
        flightEndorsementDetail.put("ArrivalCityCodes", toCityCodeList);//目的地城市编码
        flightEndorsementDetail.put("DepartCityIds", fromCityIdList);//出发地城市id
        flightEndorsementDetail.put("ArrivalCityIds", toCityIdList);//目的地城市id
        flightEndorsementDetail.put("ReturnDateBegin", firstStartDate);//允许的往返最早出发日期
        flightEndorsementDetail.put("ReturnDateEnd", lastEndDate);//允许的往返最晚出发日期
        flightEndorsementDetail.put("DepartDateBegin", firstStartDate);//允许的单程最早出发日期
        flightEndorsementDetail.put("DepartDateEnd", lastEndDate);//允许的单程最晚出发日期
        flightEndorsementDetail.put("CurrencyType", reqbill.getCurrency());//货币类型：CNY, USD,,,
        flightEndorsementDetail.put("SeatClass", 0);//0：不限舱选择 1：经济舱 2：公务舱 3：头等舱
        flightEndorsementDetail.put("ProductType", "1");//单子类型: 1 国内机票，2 国际机票
        // With settings, PassengerList follows domairtrippeoplectrl: "1" and "2" send name, EID
        // and RankName, "0" sends names only, and any other value omits PassengerList. Only "2"
        // adds 32 to the precomputed flight skip value.
        if (tripCtrlObject != null) {
            flightEndorsementDetail.put("FlightWay", tripCtrlObject.getString("domairroundtripctrl"));//1：可单程可往返; 2.返程时间按照差旅申请单设定,
            flightEndorsementDetail.put("Discount", tripCtrlObject.getBigDecimal("domairdiscountctrl").toString());//打折选项
            String domPeopleCtr = tripCtrlObject.getString("domairtrippeoplectrl");
            Integer flightSkipFields = (Integer) tripControlSettingMap.get("flightSkipFields");
            if (StringUtils.isNotEmpty(domPeopleCtr) && "1".equals(domPeopleCtr)) {//仅国内特定人员可预订-此处应传值为 申请人维度 人员详情
                // The set's toString is JSON array text of its objects, which is parsed back into
                // a JSONArray; element order follows HashSet iteration and is not defined.
                flightEndorsementDetail.put("PassengerList", JSONArray.parse(passengerSet.toString()));
            } else if (StringUtils.isNotEmpty(domPeopleCtr) && "0".equals(domPeopleCtr)) {//出差人员-只同步人员名字
                flightEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
            } else if (StringUtils.isNotEmpty(domPeopleCtr) && "2".equals(domPeopleCtr)) {//出差人员-同步人员详情
                flightEndorsementDetail.put("PassengerList", JSONArray.parse(passengerSet.toString()));
                flightSkipFields = flightSkipFields + 32;
            }
            flightEndorsementDetail.put("SkipFields", flightSkipFields);
        } else {
            flightEndorsementDetail.put("FlightWay", "2");
            flightEndorsementDetail.put("SkipFields", 64991);
        }
        // The international flight entry is cloned after every domestic field is set, so the two
        // entries differ only in ProductType "2".
        JSONObject flightEndorsementIntDetail = flightEndorsementDetail.clone();
        flightEndorsementIntDetail.put("ProductType", "2");//单子类型: 1 国内机票，2 国际机票


        flightEndorsementDetails.add(flightEndorsementDetail);
        flightEndorsementDetails.add(flightEndorsementIntDetail);

        //2.酒店
        JSONObject hotelEndorsementDetail = new JSONObject();
        hotelEndorsementDetail.put("CheckInDateBegin", firstStartDate);//入住日期小于这个需审批
        hotelEndorsementDetail.put("CheckInDateEnd", lastEndDate);//入住日期大于这个需审批
        hotelEndorsementDetail.put("CheckOutDateBegin", firstStartDate);//离开日期小于这个需审批
        hotelEndorsementDetail.put("CheckOutDateEnd", lastEndDate);//离开日期大于这个需审批
        hotelEndorsementDetail.put("CheckInCityCodes", toCityIdList);//入住城市 需要城市id 这里传城市id
        hotelEndorsementDetail.put("CurrencyType", reqbill.getCurrency());//货币类型：CNY, USD,,,
        hotelEndorsementDetail.put("ProductType", "3");//单子类型: 3 国内酒店，国际酒店：4

        if (tripCtrlObject != null) {
            // Star ratings are copied straight from the settings record as integers.
            hotelEndorsementDetail.put("MaxStarRating", tripCtrlObject.getInt("maxstarclass"));//最高酒店星级（包含） 1：一星及以上 2：二星及以上 3：三星及以上 4：四星及以上 5：五星及以上
            hotelEndorsementDetail.put("MinStarRating", tripCtrlObject.getInt("mixstarclass"));//最低酒店星级（包含）
            int dayroomcount = tripCtrlObject.getInt("dayroomcount");
            // Room count is capped at 8: a configured 10 becomes 8, while 5 stays 5.
            dayroomcount = dayroomcount >= 8 ? 8 : dayroomcount;
            hotelEndorsementDetail.put("RoomCount", dayroomcount);//每日房间数量，填写超过该标准的房间数需要审批 若RoomCount设置为8间，即1~8间房免审批，9间及以上需要审批 上限：8间

            String hotelPeopleCtr = tripCtrlObject.getString("hoteltrippeoplectrl");
            Integer hotelSkipFields = (Integer) tripControlSettingMap.get("hotelSkipFields");
            // Same passenger rule as flights, except that "2" adds 16 to the hotel skip value.
            if (StringUtils.isNotEmpty(hotelPeopleCtr) && "1".equals(hotelPeopleCtr)) {//仅国内特定人员可预订-此处应传值为 申请人维度 人员详情
                hotelEndorsementDetail.put("PassengerList", JSONArray.parse(passengerSet.toString()));
            } else if (StringUtils.isNotEmpty(hotelPeopleCtr) && "0".equals(hotelPeopleCtr)) {//出差人员-只同步人员名字
                hotelEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
            } else if (StringUtils.isNotEmpty(hotelPeopleCtr) && "2".equals(hotelPeopleCtr)) {//出差人员-同步人员详情
                hotelEndorsementDetail.put("PassengerList", JSONArray.parse(passengerSet.toString()));
                hotelSkipFields = hotelSkipFields + 16;
            }

            hotelEndorsementDetail.put("SkipFields", hotelSkipFields);//跳过点
        } else {
            hotelEndorsementDetail.put("SkipFields", 16367);
        }
        // Cloned after all hotel fields, so the international hotel entry differs only in
        // ProductType "4".
        JSONObject hotelEndorsementIntDetail = hotelEndorsementDetail.clone();
        hotelEndorsementIntDetail.put("ProductType", "4");//单子类型: 3 国内酒店，国际酒店：4


        hotelEndorsementDetails.add(hotelEndorsementDetail);
        hotelEndorsementDetails.add(hotelEndorsementIntDetail);


        //3.用车
        JSONObject CarQuickEndorsementDetail = new JSONObject();
        CarQuickEndorsementDetail.put("ProductType", "10");//类型
        // Start and finish cities both get the same arrival-ordered id string.
        CarQuickEndorsementDetail.put("Cities", cityIdsStr);//用车城市(需要城市id)
        CarQuickEndorsementDetail.put("ArrivalCities", cityIdsStr);//用车完成城市(需要城市id)
        CarQuickEndorsementDetail.put("BeginUseDate", firstStartDate);//允许的最早使用日期
        CarQuickEndorsementDetail.put("EndUseDate", lastEndDate);//允许的最晚使用日期
        if (tripCtrlObject != null) {
            Integer carSkipFields = (Integer) tripControlSettingMap.get("carSkipFields");
            String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");
            // Same passenger rule again; here "2" adds 1 to the car skip value.
            if (StringUtils.isNotEmpty(carPeopleCtr) && "1".equals(carPeopleCtr)) {//仅国内特定人员可预订-此处应传值为 申请人维度 人员详情
                CarQuickEndorsementDetail.put("PassengerList", JSONArray.parse(passengerSet.toString()));
            } else if (StringUtils.isNotEmpty(carPeopleCtr) && "0".equals(carPeopleCtr)) {//出差人员-只同步人员名字
                CarQuickEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
            } else if (StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)) {//出差人员-同步人员详情
                CarQuickEndorsementDetail.put("PassengerList", JSONArray.parse(passengerSet.toString()));
                carSkipFields = carSkipFields + 1;
            }
            CarQuickEndorsementDetail.put("SkipFields", carSkipFields);
        } else {
            CarQuickEndorsementDetail.put("SkipFields", 2046);
        }

        CarQuickEndorsementDetails.add(CarQuickEndorsementDetail);

        //4.火车
        JSONObject TrainEndorsementDetail = new JSONObject();
        TrainEndorsementDetail.put("ProductType", "5");//类型
        TrainEndorsementDetail.put("DepartDateBegin", firstStartDate);//允许的去程最早出发日期
        TrainEndorsementDetail.put("ReturnDateBegin", firstStartDate);//允许的返程最早出发日期
        TrainEndorsementDetail.put("DepartDateEnd", lastEndDate);//允许的去程最晚出发日期
        TrainEndorsementDetail.put("ReturnDateEnd", lastEndDate);//允许的返程最晚出发日期
        TrainEndorsementDetail.put("FromCities", fromCityIdList);//出发城市(需要城市Id)
        TrainEndorsementDetail.put("ToCities", toCityIdList);//返回城市(需要城市Id)
        TrainEndorsementDetail.put("ArrivalCityCodes", toCityIdList);
        TrainEndorsementDetail.put("DepartCityCodes", fromCityIdList);
        if (tripCtrlObject != null) {
            Integer trainSkipFields = (Integer) tripControlSettingMap.get("trainSkipFields");
            String trainPeopleCtr = tripCtrlObject.getString("traintrippeoplectrl");//出行人员
            // Unlike the other sections, any value other than "1" or "0", empty included, sends
            // full details, so a train PassengerList is present in every case. The skip value goes
            // under TrainSkipFields rather than SkipFields.
            if (StringUtils.isNotEmpty(trainPeopleCtr) && "1".equals(trainPeopleCtr)) {
                TrainEndorsementDetail.put("PassengerList", JSONArray.parse(passengerSet.toString()));//仅国内特定人员可预订-此处应传值为 申请人维度 人员详情
            } else if (StringUtils.isNotEmpty(trainPeopleCtr) && "0".equals(trainPeopleCtr)) {
                TrainEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
            } else {
                TrainEndorsementDetail.put("PassengerList", JSONArray.parse(passengerSet.toString()));//仅国内特定人员可预订-此处应传值为 申请人维度 人员详情
            }
            TrainEndorsementDetail.put("TrainSkipFields", trainSkipFields);
            String trainRoundtripCtrl = tripCtrlObject.getString("trainroundtripctrl");
            // An empty trainroundtripctrl falls back to "2", the same TripType used when there is
            // no settings record.
            TrainEndorsementDetail.put("TripType", StringUtils.isEmpty(trainRoundtripCtrl) ? "2" : trainRoundtripCtrl);
        } else {
            TrainEndorsementDetail.put("TripType", "2");//行程分类：①:单程 ②:往返 不填默认往返
            TrainEndorsementDetail.put("TrainSkipFields", 1792);//去程同上 绑定差旅申请单后禁用 除列表中的激励舱等不填
            TrainEndorsementDetail.put("PassengerList", JSONArray.parse(passengerSet.toString()));//仅国内特定人员可预订-此处应传值为 申请人维度 人员详情
        }


        TrainEndorsementDetails.add(TrainEndorsementDetail);

        //5.扩展字段
        JSONObject extendField = new JSONObject();
        // A single extension field, CostCenter1, carries the cost-bearing company.
        extendField.put("FieldName", "CostCenter1");//携程固定值
        extendField.put("FieldValue", reqbill.getCostCompany());//费用承担公司
        extendField.put("FieldType", "String");

        JSONArray extendFieldList = new JSONArray();
        extendFieldList.add(extendField);

        //添加携程authentication
        try {
            // Authentication is fetched only after all sections are built. On KDBizException the
            // log gets a request url and status "B", and the error is rethrown wrapped in a doPost
            // error code, so no payload is returned.
            JSONObject auth = CorpSync.getAuthentification();
            bodyDataJson.put("Auth", auth);
        } catch (KDBizException e) {
            tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchAPI/Order/Ticket");
            tripSyncLogParam.setStatus("B");
            throw new KDBizException(new ErrorCode("doPost", String.format(ResManager.loadKDString("执行请求过程中出现异常。%s", "CTripReqbillInvoke_0", "fi-er-business", new Object[0]), e)));
        }

        // EmployeeID starts with the applicant's number; with ctrip_reqbill_DocumentMaker on and a
        // different creator, the creator is appended. Example: applicant E1, creator E2 gives
        // "E1,E2".
        StringBuilder employeeID = new StringBuilder(reqbill.getApplyEmpNum());
        //是否可以帮同事发放申请单
        Boolean isdoc = TripSyncConfigUtil.getBoolean("ctrip_reqbill_DocumentMaker");
        if (!employeeID.toString().equals(reqbill.getCreatEmpNum()) && isdoc) {
            employeeID.append(",").append(reqbill.getCreatEmpNum());
        }

        //携程审批单的EmployeeID需要包含出差人员信息。
        boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        // When this setting is on, each journey appends "," and its travelers' non-empty numbers.
        // A number shared by several journeys or equal to the applicant appears more than once,
        // and a journey without numbered travelers leaves a trailing comma. Continuing the
        // example, one journey with E3 gives "E1,E2,E3".
        if (paramValue){
            for (int i = 0; i < journeyModelList.size(); i++) {
                JourneyModel journeyModel = journeyModelList.get(i);
                Set<DynamicObject> travelers = journeyModel.getTravelers();
                Set<String> travelNumerSet = travelers.stream().filter(traveler -> StringUtils.isNotEmpty(traveler.getString("number"))).map(traveler -> traveler.getString("number")).collect(Collectors.toSet());
                employeeID.append(",").append(StringUtils.join(travelNumerSet, ","));
            }
        }

        bodyDataJson.put("EmployeeID", employeeID.toString());
        bodyDataJson.put("ApprovalNumber", reqbill.getBillNo());
        // Status 1 opens the approval; convertCloseBill overwrites it with 0 after this method
        // returns.
        bodyDataJson.put("Status", 1);//状态（ 0 关闭审批单 ；1 启用审批单）
        bodyDataJson.put("FlightEndorsementDetails", flightEndorsementDetails);
        bodyDataJson.put("HotelEndorsementDetails", hotelEndorsementDetails);
        bodyDataJson.put("CarQuickEndorsementDetails", CarQuickEndorsementDetails);
        bodyDataJson.put("TrainEndorsementDetails", TrainEndorsementDetails);
        bodyDataJson.put("ExtendFieldList", extendFieldList);
        logger.info("商旅集成,携程出差申请单,bodyDataJson:" + bodyDataJson);
        return bodyDataJson;
    }

    /**
     * 获取携程出差政策
     */
    private Map<String, Object> getTripSetting(Map<String, Object> tripControlSettingMap, Long orgId) {
        // Without an orgId or a settings record the passed map comes back unchanged, which
        // convertPushBill reads as no settings.
        if (orgId != null) {
            DynamicObject tripCtrlObject = TripCommonUtil.getTripControlSettings(orgId, supplier());//获取携程的出差政策

            if (tripCtrlObject != null) {
                logger.info("商旅集成,携程出差申请单,tripCtrlObject != null");
                // Each enabled control subtracts fixed amounts from these start values. With all
                // date and city controls on and train people control "1": flight 64991-8=64983,
                // minus 390 for date gives 64593, minus 1040 for city gives 63553; hotel
                // 16367-15-32-4096-512-1024=10688; car 2046-2-24=2020; train
                // 2047-1-30-192-32=1792.
                Integer flightSkipFields = 64991;
                Integer hotelSkipFields = 16367;
                Integer carSkipFields = 2046;
                Integer trainSkipFields = 2047;
                //1,2,4,8,128,256,16,1024
                flightSkipFields -= 8;
                String datectrl = tripCtrlObject.getString("domairdatectrl");
                // For flight, hotel and car, any value other than "0", null included, counts as
                // controlled; the train checks below subtract only on an exact "1".
                if (!"0".equals(datectrl)) {
                    flightSkipFields = flightSkipFields - 2 - 4 - 128 - 256;
                }//时间,"0":不控制,"1":控制
                String cityctrl = tripCtrlObject.getString("domaircityctrl");
                if (!"0".equals(cityctrl)) {
                    flightSkipFields = flightSkipFields - 16 - 1024;
                }//城市,"0":不控制

                String hoteldatectrl = tripCtrlObject.getString("hoteldatectrl");
                if (!"0".equals(hoteldatectrl)) {
                    hotelSkipFields = hotelSkipFields - 1 - 2 - 4 - 8;
                }
                String hotelcityctrl = tripCtrlObject.getString("hotelcityctrl");
                if (!"0".equals(hotelcityctrl)) {
                    hotelSkipFields = hotelSkipFields - 32;
                }//控制出差城市
                // These three hotel deductions apply whatever the settings say, so every computed
                // hotel value is at least 5632 below the start value.
                hotelSkipFields = hotelSkipFields - 4096;
                hotelSkipFields = hotelSkipFields - 512;
                hotelSkipFields = hotelSkipFields - 1024;

                String carcityctrl = tripCtrlObject.getString("carcityctrl");
                if (!"0".equals(carcityctrl)) {
                    carSkipFields = carSkipFields - 2;
                }
                String cardatectrl = tripCtrlObject.getString("cardatectrl");
                if (!"0".equals(cardatectrl)) {
                    carSkipFields = carSkipFields - 8 - 16;
                }

                String trainDateCtrl = tripCtrlObject.getString("traindatectrl");//火车日期控制
                String trainCityCtrl = tripCtrlObject.getString("traincityctrl");//火车城市控制
                String trainTripPeopleCtrl = tripCtrlObject.getString("traintrippeoplectrl");//火车出行人员控制


                trainSkipFields = trainSkipFields - 1;
                //火车日期控制
                if (StringUtils.isNotEmpty(trainDateCtrl) && "1".equals(trainDateCtrl)) {
                    trainSkipFields = trainSkipFields - 2 - 4 - 8 - 16;
                }
                //火车城市控制
                if (StringUtils.isNotEmpty(trainCityCtrl) && "1".equals(trainCityCtrl)) {
                    trainSkipFields = trainSkipFields - 64 - 128;
                }
                // Train people control subtracts 32 for any non-empty value except "2", mirroring
                // the full-detail case in convertPushBill.
                if (StringUtils.isNotEmpty(trainTripPeopleCtrl) && !"2".equals(trainTripPeopleCtrl)) {
                    trainSkipFields = trainSkipFields - 32;
                }

                // Only orgId, tripCtrlObject and the four skip values are stored; convertPushBill
                // casts each skip value back to Integer.
                tripControlSettingMap.put("orgId", orgId);
                tripControlSettingMap.put("tripCtrlObject", tripCtrlObject);

                tripControlSettingMap.put("flightSkipFields", flightSkipFields);
                tripControlSettingMap.put("hotelSkipFields", hotelSkipFields);
                tripControlSettingMap.put("carSkipFields", carSkipFields);

                //火车不可控,显示全部
                if (StringUtils.isEmpty(trainDateCtrl) && StringUtils.isEmpty(trainCityCtrl) && StringUtils.isEmpty(trainTripPeopleCtrl)) {
                    tripControlSettingMap.put("trainSkipFields", 1792);
                } else {
                    tripControlSettingMap.put("trainSkipFields", trainSkipFields);
                }
            }
        }
        return tripControlSettingMap;
    }

    /*
    3_启用单据,4_撤销单据
     */
    private JSONObject convertStatusChange(TripReqbillModel reqbill, String syncStatus) {
        // Builds a minimal closing payload: authentication, one domestic flight entry with
        // FlightWay "2", the applicant's number, the bill number and Status 0. An authentication
        // failure here propagates as thrown, without the log updates done in convertPushBill.
        JSONObject bodyDataJson = new JSONObject();

        JSONObject auth = CorpSync.getAuthentification();

        bodyDataJson.put("Auth", auth);
        JSONArray flightEndorsementDetails = new JSONArray();
        //1. 航班信息
        JSONObject flightEndorsementDetail = new JSONObject();
        flightEndorsementDetail.put("FlightWay", "2");
        flightEndorsementDetail.put("ProductType", "1");//1 国内机票，2 国际机票

        flightEndorsementDetails.add(flightEndorsementDetail);
        bodyDataJson.put("FlightEndorsementDetails", flightEndorsementDetails);
        //2. 人员信息
        bodyDataJson.put("EmployeeID", reqbill.getApplyEmpNum());
        bodyDataJson.put("ApprovalNumber", reqbill.getBillNo());
        bodyDataJson.put("Status", 0);//0：关闭审批单
        return bodyDataJson;
    }

    /**
     * The full push payload is rebuilt with every section and the same authentication handling, so
     * a close sends the same details as the matching push, differing only in Status.
     */
    private JSONObject convertCloseBill(Object reqBill) {
        //本质就是先拼出 推送单据，然后 Status设为 0 ；
        JSONObject jsonObject = convertPushBill(reqBill);
        jsonObject.put("Status", 0);
        return jsonObject;
    }


    /**
     * Reads ctrip_req_personnel_rank, limited to 0 through 5 with default 0, and passes it with a
     * context built from the bill to ReqBillPlugin, which returns traveler pk mapped to the rank
     * name sent as RankName.
     */
    private Map<Long, String> buildReimburseLevelMap(TripReqbillModel reqbill) {
        ReimburseLevelContext reimburseLevelContext = buildReimburseLevelContext(reqbill);
        int reqPersonnelRankParamValue = TripSyncConfigUtil.getIntValue("ctrip_req_personnel_rank", 0, Arrays.asList(0, 1, 2, 3, 4, 5));
		return ReqBillPlugin.setCtripReqTravelerReimburse(reqPersonnelRankParamValue, reimburseLevelContext);
    }
}

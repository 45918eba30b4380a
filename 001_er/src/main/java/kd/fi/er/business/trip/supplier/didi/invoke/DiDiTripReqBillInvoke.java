/*
 * Turns expense trip request bills into signed DiDi approval payloads, sends them, and keeps the
 * bill-number-to-DiDi-approval-id mapping current. convert picks the payload from the "syncStatus"
 * parameter: "1" or "3" build a create payload, and "2" builds a cancel payload. batPushProcess
 * posts that payload to the URL chosen by the same status and records request, response and status
 * on the inherited tripSyncLogParam. On success it stores the returned approval id. When DiDi
 * answers errno 50506, the id embedded in errmsg is saved first, and only then is the bill rebuilt
 * with updateFlag true, which reads that saved mapping, and posted to the update URL. A conversion
 * that stops early returns null; its log status then decides between "200" and "300".
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.JourneyModel;
import kd.fi.er.business.trip.model.MulwaytoModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractTripReqBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripCarRegulationUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.common.ExternalConstants;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

public class DiDiTripReqBillInvoke extends AbstractTripReqBillInvoke<JSONObject> {
    private static final Log logger = LogFactory.getLog(DiDiTripReqBillInvoke.class);
    /**
     * Sent as approval_type in every push payload and its signature map; it is a static field, so
     * every instance shares it.
     */
    private static int APPROVAL_TYPE = 1;

    @SdkDeprecated
    public DiDiTripReqBillInvoke() {
    }

    /**
     * The returned "DIDI" name is the "server" value for every mapping query and delete, the
     * control-settings lookup and the update log entry, so all of them stay scoped to this
     * supplier.
     */
    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    /**
     * "3" takes the same create path as "1" with updateFlag false; an update only happens later,
     * inside batPushProcess, after DiDi reports errno 50506. Any other status yields null.
     */
    @Override
    @SdkDeprecated
    protected Object convert(Object value) {
        String syncStatus = (String) getParams().get("syncStatus");
        switch (syncStatus) {
            case "1":
            case "3":
                return convertPushBill(value, false);
            case "2":
                return convertStatusChange((TripReqbillModel) value);
        }
        return null;
    }

    protected JSONObject convertPushBill(Object info) {
       return convertPushBill(info, false);
    }

    /**
     * Builds the create or update body. It needs a cached token and a car regulation id; without
     * either it sets the log status to "B" and returns null. The signature covers signMap, and
     * signMap must carry the same keys as tripReqObj. Note that travel_detail and passenger_list
     * enter signMap as strings but tripReqObj as JSON values.
     */
    @SdkDeprecated
    protected JSONObject convertPushBill(Object info, boolean updateFlag) {
        TripReqbillModel reqbill = (TripReqbillModel) info;
        String out_approval_id = reqbill.getBillNo();
        logger.info("商旅集成,滴滴出差申请单,推送单据,开始数据转换,出差单号:" + out_approval_id);
        // Supplies "appkey" (sent as client_id), "orationid" (sent as company_id) and
        // "reservedfield1", which is passed to genSign as the signing key.
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        //获取缓存token
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        // A missing token ends conversion with status "B", which batPushProcess turns into result
        // "300".
        if (access_token == null) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成，出差单号：%s，获取滴滴token为空，请检查配置!", "DiDiTripReqBillInvoke_0", "fi-er-business"), out_approval_id));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        //获取申请人的出差用车制度id
        String phone = reqbill.getApplyEmpPhone();
        // The regulation is looked up by the applicant's phone with the argument "2"; the same
        // phone is then sent as the applicant's phone field.
        String regulation_id = DiDiTripCarRegulationUtil.getUserTripCarRegulation(phone, "2");
        if (StringUtils.isBlank(regulation_id)) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成，出差单号：%s，获取出差用车制度为空，请检查配置!", "DiDiTripReqBillInvoke_1", "fi-er-business"), out_approval_id));
            tripSyncLogParam.setStatus("B");
            return null;
        }

        int approval_type = APPROVAL_TYPE;
        String reason = reqbill.getDesc();
        //unix时间戳
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Fill this map with the same entries put on tripReqObj below (everything except "sign").
        // Any field added to or removed from the request must change here too, or the signature
        // will not match the body.
        HashMap<String, Object> signMap = new HashMap<String, Object>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        signMap.put("regulation_id", regulation_id);
        signMap.put("out_approval_id", out_approval_id);
        signMap.put("phone", phone);
        signMap.put("type", 1);
        //查找预算组织映射
        QFilter uFilter = new QFilter("server", "=", supplier());
        uFilter.and(new QFilter("datatype", "=", "bos_org"));
        // Maps internal org ids to DiDi ids for this supplier. A budget center is only resolved
        // when at least one org mapping exists. A null result leaves budget_center_id out of both
        // maps.
        Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
        Object budgetCenterId = null;
        if (dataOrgMappingMap.size() > 0) {
            budgetCenterId = TripSyncDataMappingUtil.getBudgetCenterId(null, reqbill, dataOrgMappingMap);
        }
        if (budgetCenterId != null) {
            signMap.put("budget_center_id", budgetCenterId);
        }
        signMap.put("approval_type", approval_type);
        // reason is trimmed in both maps, so the bill description must be non-null here.
        signMap.put("reason", reason.trim());
        //封装行程信息
        JSONObject travelDetailInfo = converTravelDetailInfo(reqbill);
        signMap.put("travel_detail", travelDetailInfo.toString());
        signMap.put("timestamp", timestamp);
        JSONArray companions = setCompanions(reqbill);
        signMap.put("passenger_list", companions.toString());
        JSONObject budgetCenterListJson = setAccountEntity(reqbill);
        if(budgetCenterListJson!=null){
            signMap.put("budget_center_list", budgetCenterListJson);
        }
        JSONObject tripReqObj = new JSONObject();
        // For an update, the DiDi approval id comes first from the er_tripreq mapping for this
        // bill number, then from the "approval_id" parameter. If neither exists, the body is sent
        // without approval_id.
        if (updateFlag) {
            QFilter updateFilter = new QFilter("server", "=", supplier());
            updateFilter.and(new QFilter("datatype", "=", "er_tripreq"));
            updateFilter.and(new QFilter("number", "=", out_approval_id));
            Map<Object, Object> updateDataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(updateFilter, "number", "outdataid");
            Object existingApprovalId = updateDataOrgMappingMap.get(out_approval_id);
            if (null != existingApprovalId) {
                signMap.put("approval_id", existingApprovalId);
                tripReqObj.put("approval_id", existingApprovalId);
            } else if (null != params.get("approval_id")) {
                signMap.put("approval_id", params.get("approval_id"));
                tripReqObj.put("approval_id", params.get("approval_id"));
            }
        }
        // The signature is computed once every signed field is in signMap; "sign" itself is added
        // to the request last and is never part of the signed map.
        String tripreqSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));
        tripReqObj.put("client_id", client_id);
        tripReqObj.put("company_id", company_id);
        tripReqObj.put("access_token", access_token);
        tripReqObj.put("timestamp", timestamp);
        tripReqObj.put("regulation_id", regulation_id);
        tripReqObj.put("out_approval_id", out_approval_id);
        tripReqObj.put("phone", phone);
        tripReqObj.put("approval_type", approval_type);
        tripReqObj.put("type", 1);
        if (budgetCenterId != null) {
            tripReqObj.put("budget_center_id", budgetCenterId);
        }
        tripReqObj.put("reason", reason.trim());
        tripReqObj.put("travel_detail", travelDetailInfo);
        tripReqObj.put("passenger_list", companions);
        if (budgetCenterListJson != null) {
            tripReqObj.put("budget_center_list", budgetCenterListJson);
        }
        tripReqObj.put("sign", tripreqSignKey);
        return tripReqObj;
    }

    /**
     * Builds passenger_list. When the configuration flag is on, it lists every traveler on every
     * journey plus the creator and the applicant, with names read from bos_user. Otherwise it
     * lists only the creator and the applicant taken from the bill.
     */
    private JSONArray setCompanions(TripReqbillModel reqbill) {
        boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range", Boolean.FALSE);
        JSONArray jsonArray = new JSONArray();
        if (paramValue) {
            List<JourneyModel> journeyModelList = reqbill.getJourneyModelList();
            int size = journeyModelList.size();
            List<String> userNumberList = Lists.newArrayListWithCapacity(16);
            for (int i = 0; i < size; i++) {
                JourneyModel journeyModel = journeyModelList.get(i);
                Set<DynamicObject> travelers = journeyModel.getTravelers();
                // Deduplicates within one journey only, and skips travelers with an empty number.
                // Numbers repeated across journeys stay in the list, but the single "in" query
                // below returns each matching user once.
                Set<String> travelNumberSet = travelers.stream().filter(item -> StringUtils.isNotEmpty(item.getString("number"))).map(item -> item.getString("number")).collect(Collectors.toSet());
                userNumberList.addAll(travelNumberSet);
            }
            //同行人 制单人 费控提单申请人
            if (!userNumberList.contains(reqbill.getCreatEmpNum())) {
                userNumberList.add(reqbill.getCreatEmpNum());
            }
            if (!userNumberList.contains(reqbill.getApplyEmpNum())) {
                userNumberList.add(reqbill.getApplyEmpNum());
            }
            if (CollectionUtils.isEmpty(userNumberList)) {
                return jsonArray;
            }
            // Numbers with no bos_user row produce no passenger. Entry order follows the query
            // result, not the journey order.
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "number,name,id", new QFilter[]{new QFilter("number", "in", userNumberList)});
            for (DynamicObject user : users) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("member_type", "1");
                jsonObject.put("passenger_type", "0");
                jsonObject.put("employee_number", user.getString("number"));
                jsonObject.put("passenger_name", user.getString("name"));
                jsonArray.add(jsonObject);
            }
        } else {
            String creatEmpNum = reqbill.getCreatEmpNum();
            String applyEmpNum = reqbill.getApplyEmpNum();
            // Example: creator "E01" and applicant "E01" give one passenger. Creator "E01" and
            // applicant "E02" give two, creator first. If either number is empty, the else branch
            // also emits two entries.
            if (StringUtils.isNotEmpty(creatEmpNum) && StringUtils.isNotEmpty(applyEmpNum) && creatEmpNum.equals(applyEmpNum)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("member_type", "1");
                jsonObject.put("passenger_type", "0");
                //员工number 必填
                jsonObject.put("employee_number", creatEmpNum);
                jsonObject.put("passenger_name", reqbill.getCreatEmpName());
                jsonArray.add(jsonObject);

            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("member_type", "1");
                jsonObject.put("passenger_type", "0");
                //员工number 必填
                jsonObject.put("employee_number", creatEmpNum);
                jsonObject.put("passenger_name", reqbill.getCreatEmpName());
                jsonArray.add(jsonObject);

                jsonObject = new JSONObject();
                jsonObject.put("member_type", "1");
                jsonObject.put("passenger_type", "0");
                jsonObject.put("employee_number", applyEmpNum);
                jsonObject.put("passenger_name", reqbill.getApplyEmpName());
                jsonArray.add(jsonObject);
            }
        }
        return jsonArray;
    }

    /**
     * @param reqbill
     * @return {@link JSONObject}
     * @description 封装行程信息
     */
    private JSONObject converTravelDetailInfo(TripReqbillModel reqbill) {
        // With a null or empty journey list this returns an empty object, with no dates, trips or
        // city rules, and convertPushBill still signs and sends it.
        JSONObject travelDetailInfo = new JSONObject();
        List<JourneyModel> tripentryList = reqbill.getJourneyModelList();
        if (tripentryList != null && tripentryList.size() > 0) {
            // The overall span runs from the first journey's start to the last journey's end, so
            // it depends on the list already being in travel order.
            Date firstStartDate = tripentryList.get(0).getStartDate();
            Date endStartDate = tripentryList.get(tripentryList.size() - 1).getEndDate();
            DynamicObject tripControlsetting = TripCommonUtil.getTripControlSettings(reqbill.getCompanyId(), supplier());
            // Both city rules default to 1. A company control setting overrides them by parsing
            // its string as an int, so a non-numeric value would throw here.
            int start_city_rule = 1;
            int end_city_rule = 1;
            if (null != tripControlsetting && null != tripControlsetting.getString("startcityrule")) {
                start_city_rule = Integer.parseInt(tripControlsetting.getString("startcityrule"));
            }
            if (null != tripControlsetting && null != tripControlsetting.getString("endcityrule")) {
                end_city_rule = Integer.parseInt(tripControlsetting.getString("endcityrule"));
            }
            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            //unix时间戳
            paramMap.put("start_date", TripCommonUtil.date2TimeStamp(firstStartDate, "yyyy-MM-dd"));
            paramMap.put("end_date", TripCommonUtil.date2TimeStamp(endStartDate, "yyyy-MM-dd"));
            JSONArray trips = getTrips(new JSONArray(), tripentryList, paramMap);
            travelDetailInfo.put("start_date", TripCommonUtil.date2TimeStamp(firstStartDate, "yyyy-MM-dd"));
            travelDetailInfo.put("end_date", TripCommonUtil.date2TimeStamp(endStartDate, "yyyy-MM-dd"));
            travelDetailInfo.put("trips", trips);
            travelDetailInfo.put("start_city_rule", start_city_rule);
            travelDetailInfo.put("end_city_rule", end_city_rule);
        }
        return travelDetailInfo;
    }

    /**
     * When config "dtrip_to_citys" is 1, it emits one trip that leaves from the first journey's
     * city, spans the whole date range and carries a to_citys list. Any other value emits one trip
     * per journey plus a closing return leg.
     */
    private JSONArray getTrips(JSONArray trips, List<JourneyModel> tripentryList, Map<String, Object> paramMap) {
        int dtrip_to_citys = TripSyncConfigUtil.getIntValue("dtrip_to_citys", 0);
        if (dtrip_to_citys == 1) {
            JSONObject tripObj = new JSONObject();
            if (tripentryList == null || tripentryList.size() == 0) {
                logger.info("商旅集成,滴滴出差申请单,tripentryList为空");
                return trips;
            }
            JourneyModel tripentry = tripentryList.get(0);
            tripObj.put("departure_city", tripentry.getFromCity());
            // getDiDiCityId returns a map keyed by the internal city id, so the DiDi city id is
            // read back with that same id.
            tripObj.put("departure_city_id", TripCityUtil.getDiDiCityId(tripentry.getFromCityID()).get(tripentry.getFromCityID()));
            tripObj.put("start_date", paramMap.get("start_date"));
            tripObj.put("end_date", paramMap.get("end_date"));
            tripObj.put("trip_type", "1,2");
            tripObj.put("to_citys", getToCitys(tripentryList));
            trips.add(tripObj);
        } else {
            // In this mode the loop needs at least one journey, because the return leg below reads
            // the first and last entries of trips.
            for (int i = 0; i < tripentryList.size(); i++) {
                JSONObject tripObj = new JSONObject();
                JourneyModel tripentry = tripentryList.get(i);
                tripObj.put("departure_city_id", TripCityUtil.getDiDiCityId(tripentry.getFromCityID()).get(tripentry.getFromCityID()));
                tripObj.put("destination_city_id", TripCityUtil.getDiDiCityId(tripentry.getToCityID()).get(tripentry.getToCityID()));
                tripObj.put("departure_city", tripentry.getFromCity());
                tripObj.put("destination_city", tripentry.getToCity());
                tripObj.put("start_date", TripCommonUtil.date2TimeStamp(tripentry.getStartDate(), "yyyy-MM-dd"));
                tripObj.put("end_date", TripCommonUtil.date2TimeStamp(tripentry.getEndDate(), "yyyy-MM-dd"));
                tripObj.put("trip_type", "1,2");
                trips.add(tripObj);
            }
            //追加返程：从最后一段的目的地回到第一段的出发地
            JSONObject tripObj = new JSONObject();
            tripObj.put("departure_city_id", trips.getJSONObject(trips.size() - 1).getString("destination_city_id"));
            tripObj.put("destination_city_id", trips.getJSONObject(0).getString("departure_city_id"));
            tripObj.put("departure_city", trips.getJSONObject(trips.size() - 1).getString("destination_city"));
            tripObj.put("destination_city", trips.getJSONObject(0).getString("departure_city"));
            tripObj.put("start_date", trips.getJSONObject(trips.size() - 1).getString("end_date"));
            tripObj.put("end_date", trips.getJSONObject(trips.size() - 1).getString("end_date"));
            tripObj.put("trip_type", "1,2");
            trips.add(tripObj);
        }
        return trips;
    }

    /**
     * Collects every journey's departure and destination city plus each multi-way destination into
     * a HashSet, so each city id appears once. It then loads those er_city rows from cache and
     * emits the DiDi city id with the administrative division name. Cities whose division is
     * missing or whose name is blank are left out.
     */
    private Object getToCitys(List<JourneyModel> tripentryList) {
        JSONArray to_citys = new JSONArray();
        HashSet<Long> toCitySet = new HashSet<>();
        for (JourneyModel journeyModel : tripentryList) {
            toCitySet.add(journeyModel.getFromCityID());
            toCitySet.add(journeyModel.getToCityID());
            Set<MulwaytoModel> mulwaytos = journeyModel.getMulwaytos();
            if (mulwaytos == null) {
                continue;
            }
            // The set is iterated as plain objects and cast; null entries are skipped rather than
            // cast.
            for (Object obj : mulwaytos) {
                if (obj == null) {
                    continue;
                }
                MulwaytoModel mulwayto = (MulwaytoModel) obj;
                toCitySet.add(mulwayto.getToCityID());
            }
        }
        QFilter filter = new QFilter("id", "in", toCitySet);
        Map<Object, DynamicObject> cities = BusinessDataServiceHelper.loadFromCache("er_city", "id,didicityid,admindivisionid.name", new QFilter[]{filter});
        // A null cache result gives an empty to_citys array rather than null.
        if (cities == null) {
            return to_citys;
        }
        for (DynamicObject city : cities.values()) {
            DynamicObject admindivisionid = city.getDynamicObject("admindivisionid");
            if (admindivisionid != null && StringUtils.isNotBlank(admindivisionid.getString("name"))) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", city.getLong("didicityid"));
                jsonObject.put("name", admindivisionid.getString("name"));
                to_citys.add(jsonObject);
            }
        }
        return to_citys;
    }

    /**
     * 出差单取消单据
     *
     * @param reqbill
     * @return
     */
    private JSONObject convertStatusChange(TripReqbillModel reqbill) {
        // Cancellation needs both a token and an existing er_tripreq mapping for this bill number.
        // An unmapped bill returns null without changing the log status, so batPushProcess reports
        // whatever status is already set.
        String out_approval_id = reqbill.getBillNo();
        logger.info("商旅集成,滴滴出差申请单,取消单据,开始数据转换,出差单号:" + out_approval_id);
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        //获取缓存token
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if (access_token == null) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成，出差单号：%s，获取滴滴token为空，请检查配置!", "DiDiTripReqBillInvoke_0", "fi-er-business"), out_approval_id));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        //查找出差申请单映射
        QFilter uFilter = new QFilter("server", "=", supplier());
        uFilter.and(new QFilter("datatype", "=", "er_tripreq"));
        // Loads every er_tripreq mapping for this supplier keyed by bill number, then picks out
        // this bill's DiDi approval id.
        Map<Object, Object> dataTripReqMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "number", "outdataid");
        Object tripReqBillId = dataTripReqMappingMap.get(out_approval_id);
        if (dataTripReqMappingMap != null && dataTripReqMappingMap.size() > 0 && tripReqBillId != null) {
            String approval_id = String.valueOf(tripReqBillId);
            if (approval_id == null || StringUtils.isEmpty(approval_id)) {
                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成，出差单号：%s，获取滴滴侧出差申请单id为空，该单据尚未推送,暂不需要取消!", "DiDiTripReqBillInvoke_2", "fi-er-business"), out_approval_id));
                tripSyncLogParam.setStatus("A");
                return null;
            }
            //unix时间戳
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            HashMap<String, Object> signMap = new HashMap<String, Object>();
            signMap.put("client_id", client_id);
            signMap.put("company_id", company_id);
            signMap.put("access_token", access_token);
            signMap.put("approval_id", approval_id);
            signMap.put("timestamp", timestamp);
            // is_force is always 1 on cancel requests and is part of the signed fields.
            signMap.put("is_force", 1);
            String tripreqCloseSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));
            // The body is built straight from the signed map, so sent fields and signed fields are
            // identical; only "sign" is added afterward.
            JSONObject tripreqCloseObj = new JSONObject(signMap);
            tripreqCloseObj.put("sign", tripreqCloseSignKey);
            return tripreqCloseObj;
        }
        return null;
    }

    /**
     * Posts the converted payload and returns "200" on success or "300" on failure. A null payload
     * makes no request: it returns "300" when conversion set status "B", and "200" otherwise.
     */
    @Override
    protected String batPushProcess(Object value) {
        if (value == null) {
            String code = "200";
            if (tripSyncLogParam.getStatus().equals("B")) {
                code = "300";
            }
            return code;
        }
        // Circular-reference detection is off, so repeated nested objects are written out in full
        // instead of as fastjson "$ref" markers.
        String jsonStr = JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
        //推送api地址
        String url = "";
        String syncStatus = (String) getParams().get("syncStatus");
        // Create ("1", "3") and cancel ("2") use different endpoints; any other status leaves the
        // URL empty.
        switch (syncStatus) {
            case "1":
            case "3":
                url = ExternalConstants.DIDIURLMAP.get("approvalAddKey");
                break;
            case "2":
                url = ExternalConstants.DIDIURLMAP.get("approvalCancelKey");
                break;
        }
        tripSyncLogParam.setRequestdata(value);
        tripSyncLogParam.setRequesturl(url);
        // 执行请求，并将异常写入错误日志
        String result = HttpRetryServiceHelper.PostData(url, jsonStr);
        tripSyncLogParam.setResponsedata(result);
        JSONObject resultJsonObject = JSONObject.parseObject(result);
        List dataMappingList = new ArrayList();
        // Only errno 0 and errno 50506 count as handled. A missing or unparsable response, or any
        // other errno, sets status "B", returns "300" and saves no mapping.
        if (resultJsonObject == null || !(resultJsonObject.getIntValue("errno") == 0 || resultJsonObject.getIntValue("errno") == 50506)) {
            tripSyncLogParam.setStatus("B");
            return "300";
        } else {
            // For 50506 the existing DiDi approval id is read out of errmsg. The mapping is
            // replaced, and the bill is re-sent through the update endpoint with its own log
            // entry.
            if (resultJsonObject.getIntValue("errno") == 50506) {
                logger.info("didi update api");
                String errmsg = resultJsonObject.getString("errmsg");
                if (null == errmsg) {
                    logger.info("商旅集成，滴滴出差申请单同步：{}", resultJsonObject.toJSONString());
                    return "300";
                } else {
                    // Keeps the text from the last "(" (inclusive) up to the last ")" (exclusive).
                    // Example: "... (12345)" becomes "(12345", and the digit filter below then
                    // leaves "12345".
                    errmsg = errmsg.substring(errmsg.lastIndexOf("("), errmsg.lastIndexOf(")"));
                }
                if (null == errmsg) {
                    logger.info("商旅集成，滴滴出差申请单同步：{}", resultJsonObject.toJSONString());
                    return "300";
                }
                //从错误信息中提取滴滴侧已存在的出差申请单id
                StringBuilder sb = new StringBuilder();
                // Keeps only the digit characters, which become the DiDi approval id stored in the
                // mapping.
                for (char c : errmsg.toCharArray()) {
                    if (Character.isDigit(c)) {
                        sb.append(c);
                    }
                }
                // Old mapping rows for this bill are deleted before the new one is saved. That
                // save must finish before redealJson, because the update conversion looks the
                // approval id up in this mapping.
                dealData(jsonStr);
                TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("er_tripreq", supplier());
                String outdataid = sb.toString();
                JSONObject reqJson = JSONObject.parseObject(jsonStr);
                String out_approval_id = reqJson.getString("out_approval_id");
                TripSyncDataMappingObj.setNumber(out_approval_id);
                TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid));
                dataMappingList.add(TripSyncDataMappingObj);
                TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
                // 走更新api
                Object updateValue = redealJson();
                String updateJsonStr = JSON.toJSONString(updateValue, SerializerFeature.DisableCircularReferenceDetect);
                // 初始化日志对象
                TripSyncLogParam updateTripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
                String updateUrl = ExternalConstants.DIDIURLMAP.get("approvalUpdateKey");
                updateTripSyncLogParam.setRequestdata(updateValue);
                updateTripSyncLogParam.setBillno(out_approval_id);
                updateTripSyncLogParam.setRequesturl(updateUrl);
                // 执行请求，并将异常写入错误日志
                String updateResult = HttpRetryServiceHelper.PostData(updateUrl, updateJsonStr);
                updateTripSyncLogParam.setResponsedata(updateResult);
                JSONObject updateResultJsonObject = JSONObject.parseObject(updateResult);
                // A missing response or a non-zero errno from the update marks both log entries
                // "B".
                if(updateResultJsonObject==null||updateResultJsonObject.getIntValue("errno")!=0){
                    updateTripSyncLogParam.setStatus("B");
                    tripSyncLogParam.setStatus("B");
                }else{
                    updateTripSyncLogParam.setStatus("A");
                    tripSyncLogParam.setStatus("A");
                }
                // 将异常写入错误日志
                TripSyncLogUtils.saveErrorLog(Collections.singletonList(updateTripSyncLogParam));
                // The 50506 path returns here and never reaches the mapping save after the errno 0
                // branch.
                return "B".equals(tripSyncLogParam.getStatus()) ? "300" : "200";
            }
            tripSyncLogParam.setStatus("A");
            // For create ("1", "3") the bill's old mapping is deleted and replaced with
            // data.approval_id from the response. For cancel ("2") the list stays empty, and
            // saveTripSyncDataMapping receives an empty list.
            if (StringUtils.equals(syncStatus, "1") || StringUtils.equals(syncStatus, "3")) {
                dealData(jsonStr);
                TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("er_tripreq", supplier());
                JSONObject data = JSON.parseObject(JSON.toJSONString(resultJsonObject.get("data")));
                String outdataid = data.getString("approval_id");
                // The bill number is read back from the serialized request, not from the bill
                // model, so it equals the out_approval_id that was actually sent.
                String billNo= JSON.parseObject(JSON.toJSONString(value)).getString("out_approval_id");
                TripSyncDataMappingObj.setNumber(billNo);
                TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid));
                dataMappingList.add(TripSyncDataMappingObj);
            }
            TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);

        }
        return "200";
    }

    /**
     * Deletes this supplier's mapping rows for the bill number carried in the request JSON, inside
     * a required transaction. A delete failure marks the transaction for rollback and is rethrown
     * wrapped in a RuntimeException. A payload that parses to null deletes nothing.
     */
    private void dealData(String jsonStr) {
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        if (jsonObject == null) {
            return;
        }
        String applyNumber = jsonObject.getString("out_approval_id");
        try (TXHandle txHandle = TX.required()) {
            try {
                DeleteServiceHelper.delete("er_tripsync_datamapping", new QFilter[]{new QFilter("server", "=", supplier()), new QFilter("number", "=", applyNumber)});
            } catch (Exception e1) {
                txHandle.markRollback();
                throw new RuntimeException(e1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 中文转unicode
     *
     * @param s
     * @return {@link String}
     */
    private static String gbEncoding(String s) {
        //小于0xFF的字符，直接存储，不需要转换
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
     * Uses the inherited getInnerData as the source bill, so the update body is rebuilt from the
     * same bill that produced the create attempt.
     */
    private Object redealJson() {
        Object innerData = getInnerData();
        return convertPushBill(innerData, true);
    }

    /**
     * @description: 预算承担公司
     */
    private JSONObject setAccountEntity(TripReqbillModel reqbill){
        // Returns null, so no budget_center_list is sent, when the bill is null or the config
        // switch is 0. Otherwise it sends sequence 3 with the cost company as value and its id as
        // code.
        if(reqbill==null){
            return null;
        }
        //是否开启出差单据推滴滴侧实体字段的开关
        int paramValue = TripSyncConfigUtil.getIntValue("Dtrip_Accounting_entity_synchronization", 0, Arrays.asList(0,1));
        if (paramValue == 0) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sequence", 3);
        jsonObject.put("value", reqbill.getCostCompany());
        jsonObject.put("code", reqbill.getCostCompanyId());
        return jsonObject;
    }
}

/*
 * Pushes one meal application bill to the travel supplier and records the exchange in
 * tripSyncLogParam. getInnerData loads the bill named by the billId param and logs its bill number
 * or a not-found status. convert turns the bill into the request JSON through dealBillData, which
 * calls dealInnerStaffs for attendees and setBaseDataInfo for cost-center and settlement-org data.
 * batPushProcess posts the JSON and reduces the reply to "200" or "300". Each step returns null
 * when handed null, so a missing id or bill yields null instead of a request.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractMealApplicationBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.MealSceneEnum;

/**
 * 差旅壹号 用餐申请单推送
 */
public class TTripMealBillInvoke extends AbstractMealApplicationBillInvoke {
    private static final Log logger = LogFactory.getLog(TTripMealBillInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    @Override
    protected String function() {
        return "mealApplicationBillInvoke";
    }

    @Override
    protected Object getInnerData() {
        // With no billId nothing is logged. With an id but no bill found, status "B" and a message
        // naming the id are logged, and null is still returned.
        Object billId = getParams().get("billId");
        if (Objects.isNull(billId)) {
            return null;
        }
        DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "er_mealapplication_bill");
        if (info == null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("未找到ID为“%s”的用餐申请单数据。", "MeiTuanMealApplicationBillInvoke_0", "fi-er-business", new Object[0]), billId));
        } else {
            tripSyncLogParam.setBillno(info.getString("billno"));
        }
        return info;
    }

    @Override
    protected Object convert(Object info) {
        if (info == null) {
            return null;
        }
        return dealBillData((DynamicObject) info);
    }

    @Override
    protected String batPushProcess(Object value) {
        if (value == null) {
            return null;
        }

        JSONObject t = (JSONObject) value;
        // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
        // as $ref references.
        String jsonStr = JSON.toJSONString(t, SerializerFeature.DisableCircularReferenceDetect);
        String url = "";
        // Only syncStatus "1" selects an endpoint (addMealApproval). The request, URL and raw
        // response are all written to the sync log.
        String syncStatus = (String) this.getParams().get("syncStatus");
        switch (syncStatus) {
            case "1":
                url = TripCommonUtil.getTravelNoOneApiUrl("addMealApproval");
        }
        tripSyncLogParam.setRequestdata(value);
        tripSyncLogParam.setRequesturl(url);
        String result = HttpServiceHelper.PostData(url, jsonStr);
        tripSyncLogParam.setResponsedata(result);
        JSONObject jsonObject = JSONObject.parseObject(result);
        // "200" is returned only when the reply parses and successful is true; a null reply, an
        // unparseable reply or a false flag all give "300".
        if (jsonObject != null) {
            Boolean isSucess = jsonObject.getBoolean("successful");
            if (Boolean.TRUE.equals(isSucess)) {
                return "200";
            }
        }
        return "300";
    }

    private JSONObject dealBillData(DynamicObject dynamicObject) {
        JSONObject data = new JSONObject();
        // Takes its fields from the bill. applyState and mealApplyType are fixed at "1" and "3".
        data.put("applyId", dynamicObject.getString("billno"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        data.put("applicationTime", dateFormat.format(dynamicObject.getDate("bizdate")));
        data.put("applyState", "1");
        data.put("mealApplyType", "3");
        // Only the three listed scene codes are mapped to their enum display value; any other code
        // sends an empty travelType.
        int dinnerscene = dynamicObject.getInt("dinnerscene");
        String dinnerSceneName = "";
        if (dinnerscene == MealSceneEnum.WORK_DINNER.getCode()) {
            dinnerSceneName = MealSceneEnum.WORK_DINNER.getValue();
        } else if (dinnerscene == MealSceneEnum.GROUP_DINNER.getCode()) {
            dinnerSceneName = MealSceneEnum.GROUP_DINNER.getValue();
        } else if (dinnerscene == MealSceneEnum.BUSSINESS_DINNER.getCode()) {
            dinnerSceneName = MealSceneEnum.BUSSINESS_DINNER.getValue();
        }

        data.put("travelType", dinnerSceneName);
        data.put("applyReason", dynamicObject.getString("description"));
        // The bill must have a city, because its localized name is read without a null check.
        DynamicObject cityField = dynamicObject.getDynamicObject("cityfield");
        data.put("mealCity", cityField.getLocaleString("name").getLocaleValue());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        data.put("mealBeginTime", format.format(dynamicObject.getDate("startdate")));
        data.put("mealEndTime", format.format(dynamicObject.getDate("enddate")));
        data.put("mealMoney", dynamicObject.getBigDecimal("dinneramount"));
        JSONObject submitStaff = new JSONObject();
        submitStaff.put("empID", dynamicObject.get("creator.number"));
        submitStaff.put("staffName", dynamicObject.getLocaleString("creator.name").getLocaleValue());
        JSONObject applierStaff = new JSONObject();
        applierStaff.put("empID", dynamicObject.get("applier.number"));
        applierStaff.put("staffName", dynamicObject.getLocaleString("applier.name").getLocaleValue());
        // Reloads the same bill by its primary key with only internalusers, so its attendee
        // collection can be read.
        DynamicObject[] load = BusinessDataServiceHelper.load("er_mealapplication_bill", "internalusers", new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(dynamicObject))});
        JSONArray innerStaffJsonArray = new JSONArray();
        dealInnerStaffs(innerStaffJsonArray, load);
        data.put("mealStaffNames", innerStaffJsonArray);
        data.put("submitStaff", submitStaff);
        data.put("applicantStaff", applierStaff);
        // These supplier settings give setBaseDataInfo the syncreqbillsettleorg switch.
        Map<String, String> tripInfoDynamic = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        setBaseDataInfo(tripInfoDynamic, data, dynamicObject);


        // The single data object is wrapped in a one-element array under "data". A timestamp
        // requestid, the login token and version 0.0.1 are added alongside it.
        JSONArray dataJson = new JSONArray();
        dataJson.add(data);
        JSONObject resultJson = new JSONObject();
        resultJson.put("data", dataJson);
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String datestr = dataFormat.format(new Date());
        resultJson.put("requestid", datestr);
        resultJson.put("access_token", TravelNoOneSync.getLoginToken());
        resultJson.put("version", "0.0.1");
        return resultJson;
    }

    private void setBaseDataInfo(Map<String, String> tripInfoDynamic, JSONObject data, DynamicObject dynamicObject) {
        // This switch decides whether number fields or id fields are sent as costCenterNO and
        // regNO.
        boolean tripReqSyncIdFlag = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
        // The cost center is the bill's org.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_adminorg", "id,name,number", new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(dynamicObject.get("org")))});

        // 获取报销人的主职位部门
        DynamicObject[] userInfos = BusinessDataServiceHelper.load("bos_user",
                "id,number,entryentity.dpt,entryentity.ispartjob,entryentity.id",
                new QFilter[]{new QFilter("number", "=", dynamicObject.get("applier.number"))});

        // 申请单的申请人主职岗位部门对应的核算组织
        DynamicObject orgInfo = null;
        // Walks the applier's position entries. For every entry that is not part-time, the
        // department is resolved to its company when syncreqbillsettleorg is "1", and to its
        // accounting org otherwise. When several such entries exist, the last one resolved wins. A
        // failure is only logged and leaves orgInfo as it was.
        if (userInfos != null && userInfos.length > 0) {
            DynamicObjectCollection entryEntity = userInfos[0].getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject deptDynamicObject = entryEntity.get(i);
                boolean ispartjob = deptDynamicObject.getBoolean("ispartjob");
                if (!ispartjob){
                    Long id = ErCommonUtils.getPk(deptDynamicObject.get("dpt"));
                    try {
                        String param = tripInfoDynamic.get("syncreqbillsettleorg");
                        if ("1".equals(param)) {
                            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(id);
                            orgInfo = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name,number", new QFilter[]{new QFilter("id", "=", companyId)});
                        }
                        else {
                            Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(id);
                            orgInfo = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name,number", new QFilter[]{new QFilter("id", "=", accountOrgId)});
                        }
                    } catch (Exception e) {
                        logger.info("获取主职位核算组织失败"+e.getMessage());
                    }
                }
            }
        }


        JSONArray baseDataInfoDetail = new JSONArray();
        JSONObject detail= new JSONObject();
        // Both branches always send all four keys, using empty strings when data is missing. For
        // an org with id 100 and number "A01", costCenterNO is "A01" when the switch is on and 100
        // when it is off.
        if (tripReqSyncIdFlag){
            if (load != null && load.length > 0) {
                detail.put("costCenterNO",load[0].get("number"));
                detail.put("costCenterName",load[0].getLocaleString("name").getLocaleValue());
            }else {
                detail.put("costCenterNO","");
                detail.put("costCenterName","");
            }
            if(orgInfo != null){
                detail.put("regNO", orgInfo.get("number"));
                detail.put( "regName",orgInfo.getLocaleString("name").getLocaleValue());
            }else {
                detail.put("regNO","");
                detail.put("regName","");
            }
        }else {
            if (load != null && load.length > 0) {
                detail.put("costCenterNO",load[0].get("id"));
                detail.put("costCenterName",load[0].getLocaleString("name").getLocaleValue());
            }else {
                detail.put("costCenterNO","");
                detail.put("costCenterName","");
            }
            if(orgInfo != null){
                detail.put("regNO", orgInfo.get("id"));
                detail.put("regName",orgInfo.getLocaleString("name").getLocaleValue());
            }else {
                detail.put("regNO","");
                detail.put("regName","");
            }
        }

        baseDataInfoDetail.add(detail);
        data.put("approvalBaseDataInfos", baseDataInfoDetail);
    }

    /**
     * Gathers the fbasedataid key of every internalusers row into a set, so a user listed twice is
     * sent once. It then loads those bos_user records and appends empID and staffName for each. An
     * empty bill array, or no matching users, leaves the array empty.
     */
    private void dealInnerStaffs(JSONArray innerStaffJsonArray, DynamicObject[] load) {
        if (load == null || load.length == 0) {
            return;
        }
        Set<Long> userIdSet = new HashSet<>();
        for (DynamicObject row : load) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) row.get("internalusers");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                Long fbasedataid = ErCommonUtils.getPk(dynamicObject.get("fbasedataid"));
                userIdSet.add(fbasedataid);
            }
        }
        QFilter qFilter = new QFilter("id", "in", userIdSet);
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", "number,name", new QFilter[]{qFilter});
        if (userArr == null || userArr.length == 0) {
            return;
        }
        for (int i = 0; i < userArr.length; i++) {
            DynamicObject dynamicObject = userArr[i];
            JSONObject userJson = new JSONObject();
            userJson.put("empID", dynamicObject.get("number"));
            userJson.put("staffName", dynamicObject.getLocaleString("name").getLocaleValue());
            innerStaffJsonArray.add(userJson);
        }
    }
}

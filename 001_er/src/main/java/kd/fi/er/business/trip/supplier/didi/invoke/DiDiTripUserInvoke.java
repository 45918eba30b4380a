/*
 * Turns changed system users into signed member requests for the DIDI travel supplier, pushes
 * them, and keeps a number-to-outer-id mapping table in step. queryChangeInfo first applies
 * data-grant filtering to the sync parameters. getChangedUserMap then reads users changed since a
 * timestamp and splits them into "add", "edit" and "del" JSON arrays using the existing user and
 * department mappings, signing each entry with the configured key. batPushProcess posts each array
 * to the URL for its key, saves the returned mappings, and afterwards removes the mapping rows of
 * deleted members. The inherited tripSyncLogParam is shared by all these steps and collects
 * messages, status and the numbers of ungranted users.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractUserInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiOrgAndUserInvokeUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.SyncUserTypeEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.util.UserHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Declared on a set of JSON objects, yet the data passed between getInnerData, convert and
 * batPushProcess here is a Map from "add", "edit" or "del" to a JSONArray of signed requests.
 */
public class DiDiTripUserInvoke extends AbstractUserInvoke<Set<JSONObject>> {

    private static Log logger = LogFactory.getLog(DiDiTripUserInvoke.class);

    /**
     * The DIDI enum name is the key for every lookup in this class: the er_biz_info number, the
     * mapping table's server field, the grant servers and the service configuration.
     */
    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected Object getInnerData() {
        // Stores the supplier's er_biz_info row and its last people-sync timestamp in inherited
        // fields. It then fetches changes since that time as page 1 with size 1000000 and no sync
        // parameters.
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
                "lastsyncpeopletamp", new QFilter[]{new QFilter("number", "=", supplier())});
        lastSyncPeopleTamp = bizInfoObject.getString("lastsyncpeopletamp");
        return queryChangeInfo(lastSyncPeopleTamp, 1, 1000000, null);
    }

    /**
     * Paged variant taking the caller's change time, page index, page size and sync parameters,
     * which go straight to queryChangeInfo.
     */
    @Override
    protected Object getInnerData(String changeTime, Integer currPageIndex, Integer pageSize, Map<String, Object> param) {
        return queryChangeInfo(changeTime, currPageIndex, pageSize, param);
    }

    /**
     * 按变更时间查询变更人员，并先做数据授权判断
     */
    private Map<String, JSONArray> queryChangeInfo(String changeTime, Integer currPageIndex, Integer pageSize, Map<String, Object> param) {

        Map<String, Object> userParam = param;

        // A null parameter map is replaced so that judgeGrant can write the filtered userList into
        // it and the user query always gets a map.
        if (userParam == null) {
            userParam = new HashMap<>();
        }

        // Must run before the query, because it rewrites the userList that getChangedUserMap
        // passes on to UserHelper.
        judgeGrant(userParam);

        return getChangedUserMap(changeTime, currPageIndex, pageSize, userParam);
    }

    /**
     * 数据授权判断
     *
     * @param userParam 同步参数，授权过滤后的人员写回 userList
     */
    private void judgeGrant(Map<String, Object> userParam) {
        if (userParam == null) {
            return;
        }
        // Grant filtering applies only when grant servers exist for this supplier and the "didi"
        // parameter is "1". In every other case userList is left as the caller gave it.
        DynamicObjectCollection serverDys = TripUserGrantUtils.getServers(supplier());
        if (CollectionUtils.isNotEmpty(serverDys)) {
            Object value = userParam.getOrDefault("didi", "0");
            if (value == null || !"1".equals(value.toString())) {
                return;
            }
            DynamicObjectCollection infos = TripUserGrantUtils.queryUserGrantInfosByServer(Collections.singletonList(supplier()));
            // Collects the primary keys of all users granted to this supplier. When the caller
            // named users in userList, retainAll keeps only users that are both granted and
            // requested. Example: granted {1,2,3} and userList [2,5] leave {2}.
            Set<Long> set = infos.stream().map(dy -> ErCommonUtils.getPk(dy.get("grantuser"))).collect(Collectors.toSet());
            if (userParam.containsKey("userList")) {
                List<Long> userNos = (List<Long>) userParam.get("userList");
                set.retainAll(userNos);
            }

            // When no user is left, the requested users' numbers are joined with commas into the
            // log's billno so the ungranted people are visible. Nothing is recorded when userList
            // was absent.
            if (null == set || set.isEmpty()) {
                if (userParam.containsKey("userList")) {
                    List<Long> userNos = (List<Long>) userParam.get("userList");
                    Map<Object, DynamicObject> userInfos = BusinessDataServiceHelper.loadFromCache("bos_user", "number", new QFilter[]{
                            new QFilter("id", "in", userNos)
                    });
                    if (null != userInfos && !userInfos.isEmpty()) {
                        //记录未授权的人员编码
                        Set<String> userNames = userInfos.values().stream().map(v -> v.getString("number")).collect(Collectors.toSet());
                        tripSyncLogParam.setBillno(StringUtils.join(userNames, ","));
                    }
                }
            }

            // The filtered ids always replace userList, as an empty list when no user passed. The
            // query therefore sees the restricted set, not the original request.
            userParam.put("userList", set == null ? new ArrayList<>() : new ArrayList<>(set));
        }
    }


    /**
     * Builds an "add" entry for every user that UserHelper.getAllUserChangeInfos returns for the
     * page, whatever mappings already exist. It needs a cached token before it builds anything.
     */
    private Map<String, JSONArray> getAllUserInfos(Integer currPageIndex, Integer pageSize, Map<Object, Object> dataOrgMappingMap, Map<String, Object> param) {

        List<Map<String, Object>> userObjAlls = UserHelper.getAllUserChangeInfos(currPageIndex, pageSize, param);
        // Rows whose type is "4" are dropped before any request is built.
        userObjAlls = userObjAlls.stream().filter(m -> !"4".equals(m.get("type"))).collect(Collectors.toList());
        if (userObjAlls == null || userObjAlls.size() < 1) {
            SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(param);
            // The empty-data message is set only on the first page and only when the sync is not
            // per user. Later empty pages end quietly with null.
            if (currPageIndex == 1 && userTypeEnum != SyncUserTypeEnum.SYNC_BY_USER) {
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，全量更新，人员为空，请检查人员信息。", "DiDiTripUserInvoke_0", "fi-er-business", new Object[0]));
            }
            return null;
        }

        Map<String, JSONArray> postUserMap = new HashMap<>(16);

        // 1.根据唯一key查询系统参数配置信息
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        String signKey = supplierMap.get("reservedfield1");
        // Token is read for the current time. A null token sets log status "B", and for that
        // status batPushProcess answers 300 when it has no data.
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if (access_token == null) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，获取滴滴Token为空，请检查配置。", "DiDiTripUserInvoke_1", "fi-er-business", new Object[0]));
            tripSyncLogParam.setStatus("B");
            return null;
        }

        JSONArray addUserList = new JSONArray();

        // Reimbursement level numbers keyed by user id are read once for the whole page, so each
        // buildAddUserList call only does a map lookup.
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNumberNew(userObjAlls);

        for (Map userObjAll : userObjAlls) {
            buildAddUserList(userObjAll.get("id"), userObjAll.get("phone"), userObjAll.get("name"),
                    userObjAll.get("number"), userObjAll.get("dptId"), client_id, company_id, access_token, signKey, dataOrgMappingMap, addUserList, reimburseLevelMap,userObjAll.get("supernumber"));
        }

        postUserMap.put("add", addUserList);
        return postUserMap;
    }


    /**
     * Builds one signed add request. The map holds client id, company id, token, a timestamp in
     * seconds and a data field with the user JSON as a string, and the sign is taken over that
     * whole map. The entry appended is the same map with sign added.
     */
    private void buildAddUserList(Object id, Object phone, Object name, Object number, Object dptId, String client_id, String company_id, String access_token, String signKey, Map<Object, Object> dataOrgMappingMap, JSONArray addUserList, Map<Long, String> reimburseLevelMap,Object superNumber) {
        HashMap<String, Object> signParameterMap = new HashMap<>(16);
        signParameterMap.put("client_id", client_id);
        signParameterMap.put("company_id", company_id);
        signParameterMap.put("access_token", access_token);
        signParameterMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));

        // 2.组装调用滴滴接口的必需数据
        JSONObject userDataJsonObject = new JSONObject();
        userDataJsonObject.put("phone", phone);
        // Dashed phone numbers are sent in international form, each dash becoming a space:
        // "86-12345678" becomes "+86 12345678". Other phones pass through unchanged.
        if (phone != null && phone.toString().contains("-")) {
            userDataJsonObject.put("phone", "+" + phone.toString().replace("-", " "));
        }
        userDataJsonObject.put("realname", name);
        userDataJsonObject.put("employee_number", number);
        // Setting trip_Superior defaults to 0 and is read as 0 or 1. Only 1 sends the superior's
        // employee number, as an empty string when the user has none.
        int superior = TripSyncConfigUtil.getIntValue("trip_Superior", 0, Arrays.asList(0, 1));
        if (superior == 1){
            userDataJsonObject.put("immediate_superior_employee_number", superNumber == null ? "" : superNumber);
        }

        userDataJsonObject.put("is_remark", 2);
        Object budgetCenterId = dataOrgMappingMap.get(dptId);
        // Each setter below reads its own settings and may add nothing. They write distinct keys
        // (budget_center_id, out_legal_entity_id, out_rank_id, invoice_info), so their order does
        // not change the result.
        setBudgetCenterId(dataOrgMappingMap, dptId, userDataJsonObject, id);
        setAccountEntity(dptId, userDataJsonObject);
        setUserReimburseLevel(id,reimburseLevelMap,userDataJsonObject,dptId);
        userDataJsonObject.put("use_company_money",getUseCompanyMoney());
        setInvoceInfo(dptId,userDataJsonObject);
        // data must be put before genSign so the signature covers the serialized user JSON. Any
        // field put into userDataJsonObject after this line would be neither sent nor signed.
        signParameterMap.put("data", userDataJsonObject.toString());
        String addUserSign = DiDiServiceUtil.genSign(signParameterMap, signKey);

        JSONObject addUserObj = new JSONObject(signParameterMap);
        addUserObj.put("sign", addUserSign);
        addUserList.add(addUserObj);
    }

    /**
     * Adds invoice_info as a JSON string, not a nested object. It carries the department, its
     * company when one is found, the cost company, the standard cost center, and a taxpayer
     * subject equal to the cost company.
     */
    private static void setInvoceInfo(Object dptId,JSONObject userDataJsonObject) {
        // Without a department no invoice info is sent. dptId must be numeric here, or parseLong throws.
        if (dptId == null) {
            return;
        }
        Long deptid = Long.parseLong(dptId.toString());
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptid,true);
        DynamicObject std_costcenter = ErCostCenterUtil.getCostCenterByCostDept(deptid);
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptid);
        // Stays 0 when the department has no standard cost center, so stdCostcenterId is always
        // present in the output.
        Long stdCostcenterId = 0L;
        if(std_costcenter!=null){
            stdCostcenterId = std_costcenter.getLong("id");
        }

        JSONObject extJson = new JSONObject();
        extJson.put("deptId",dptId);
        if(null != companyId){
            extJson.put("companyId", companyId);
        }
        extJson.put("costCompanyId", costCompanyId);
        extJson.put("stdCostcenterId", stdCostcenterId);
        extJson.put("taxpayer_subject", costCompanyId);
        userDataJsonObject.put("invoice_info",extJson.toJSONString());
    }

    /**
     * Sets out_rank_id from the user's trimmed reimbursement level and the number of the
     * department's company, following setting dtrip_personnel_rank. An empty setting or "0" leaves
     * the field out.
     */
    private void setUserReimburseLevel(Object id, Map<Long, String> reimburseLevelMap, JSONObject userDataJsonObject, Object dptId) {

        String dtrip_personnel_rank  = TripSyncConfigUtil.getTripsyncSettingByKey("dtrip_personnel_rank");
        if(StringUtils.isEmpty(dtrip_personnel_rank)){
            return;
        }

        String reimbursenumber = reimburseLevelMap.get(Long.parseLong(id.toString()));

        if("0".equals(dtrip_personnel_rank)){
            return;
        }

        // The company is derived from the department and then loaded from bos_org for its number.
        // Without a department both values stay null, so only modes 2 and 4, or the plain
        // General-01 fallback of mode 5, can set a value.
        Long companyId = dptId == null ? null : CoreBaseBillServiceHelper.initCompanyByDept(Long.parseLong(dptId.toString()));
        DynamicObject dynamicObject = dptId == null ? null : BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                "id,name,number", new QFilter[]{
                        new QFilter("id", "in", companyId)
                });

        // With company number C01 and level L2, modes 1, 3 and 5 send "C01-L2" and modes 2 and 4
        // send "L2". Without a level, mode 3 sends "C01-General-01" if the company is known, modes
        // 4 and 5 send "General-01", and modes 1 and 2 send nothing. Mode 5 also sends
        // "General-01" when the company is unknown.
        switch (dtrip_personnel_rank){
            case "1":
                if(StringUtils.isNotEmpty(reimbursenumber)&&dynamicObject!=null){
                    userDataJsonObject.put("out_rank_id",dynamicObject.getString("number")+"-"+reimbursenumber.trim());
                }
                break;
            case "2":
                if(StringUtils.isNotEmpty(reimbursenumber)){
                    userDataJsonObject.put("out_rank_id",reimbursenumber.trim());
                }
                break;
            case "3":
                if(StringUtils.isNotEmpty(reimbursenumber) && dynamicObject!=null){
                    userDataJsonObject.put("out_rank_id",dynamicObject.getString("number")+"-"+reimbursenumber.trim());
                }else if(dynamicObject!=null){
                    userDataJsonObject.put("out_rank_id",dynamicObject.getString("number")+"-General-01");
                }
                break;
            case "4":
                if(StringUtils.isNotEmpty(reimbursenumber)){
                    userDataJsonObject.put("out_rank_id",reimbursenumber.trim());
                }else{
                    userDataJsonObject.put("out_rank_id","General-01");
                }
                break;
            case "5":
                if(StringUtils.isNotEmpty(reimbursenumber)&&dynamicObject!=null){
                    userDataJsonObject.put("out_rank_id",dynamicObject.getString("number")+"-"+reimbursenumber.trim());
                }else{
                    userDataJsonObject.put("out_rank_id","General-01");
                }
        }


    }

    /**
     * Same request as buildAddUserList plus member_id, the outer id mapped from the employee
     * number. A user with no mapping, or a call with an empty mapping map, adds no entry.
     */
    private void buildEditUserList(Object id, Object phone, Object name, Object number, Object dptId, String client_id, String company_id, String access_token, String signKey, Map<Object, Object> dataOrgMappingMap, Map<Object, Object> dataUserMappingMap, JSONArray editUserList, Map<Long, String> reimburseLevelMap,Object supernumber) {
        Object memberId = dataUserMappingMap.get(number);
        if (!(dataUserMappingMap == null || dataUserMappingMap.size() <= 0) && memberId != null) {
            HashMap<String, Object> signParameterMap = new HashMap<>(16);
            signParameterMap.put("client_id", client_id);
            signParameterMap.put("company_id", company_id);
            signParameterMap.put("access_token", access_token);
            signParameterMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
            signParameterMap.put("member_id", dataUserMappingMap.get(number));

            // 2.组装调用滴滴接口的必需数据
            JSONObject userDataJsonObject = new JSONObject();
            userDataJsonObject.put("phone", phone);
            if (phone != null && phone.toString().contains("-")) {
                userDataJsonObject.put("phone", "+" + phone.toString().replace("-", " "));
            }
            userDataJsonObject.put("is_remark", 2);
            userDataJsonObject.put("realname", name);
            userDataJsonObject.put("employee_number", number);
            int superior = TripSyncConfigUtil.getIntValue("trip_Superior", 0, Arrays.asList(0, 1));
            if (superior == 1){
                userDataJsonObject.put("immediate_superior_employee_number", supernumber == null ? "" : supernumber);
            }
            Object budgetCenterId = dataOrgMappingMap.get(dptId);
            setBudgetCenterId(dataOrgMappingMap, dptId, userDataJsonObject, id);
            setAccountEntity(dptId, userDataJsonObject);
            setUserReimburseLevel(id,reimburseLevelMap,userDataJsonObject,dptId);
            setInvoceInfo(dptId,userDataJsonObject);
            userDataJsonObject.put("use_company_money",getUseCompanyMoney());
            signParameterMap.put("data", userDataJsonObject.toString());


            String editUserSign = DiDiServiceUtil.genSign(signParameterMap, signKey);

            JSONObject editUserObj = new JSONObject(signParameterMap);
            editUserObj.put("sign", editUserSign);
            editUserList.add(editUserObj);
        }
    }


    /**
     * Builds one delete request whose member_id holds several outer ids joined by "_". It has no
     * data field, so the sign covers only the common parameters and member_id.
     */
    private void buildDelUserList(String client_id, String company_id, String access_token, String signKey, String userIdDelGroup, JSONArray delUserList) {
    	HashMap<String, Object> signParameterMap = new HashMap<>(16);
        signParameterMap.put("client_id", client_id);
        signParameterMap.put("company_id", company_id);
        signParameterMap.put("access_token", access_token);
        signParameterMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        signParameterMap.put("member_id", userIdDelGroup);
        String delUserSign = DiDiServiceUtil.genSign(signParameterMap, signKey);

        JSONObject delUserObj = new JSONObject(signParameterMap);
        delUserObj.put("sign", delUserSign);
        delUserList.add(delUserObj);
    }

    /**
     * 按变更时间查询变更人员，组装新增、修改、删除的数据;
     * 根据人员和组织的映射关系区分新增与修改，禁用或停用的人员组装为删除数据;
     *
     * @param changeTime 变更时间
     * @param currPageIndex 当前页
     * @param pageSize 每页条数
     * @param param 同步参数
     */
    private Map<String, JSONArray> getChangedUserMap(String changeTime, Integer currPageIndex, Integer pageSize, Map<String, Object> param) {

        // 通过变更时间、数据权限获取用户信息
        Date changeDate = TripCommonUtil.convertToDate(changeTime);
        // Rows come back per change, so one user may appear several times. changeTime is first
        // converted to a Date.
        List<Map<String, Object>> userChangeInfos = UserHelper.getUserInfosByTimeNew(currPageIndex, pageSize, changeDate, param);
        // On an empty result the message is set only on the first page, and null is returned
        // rather than an empty map.
        if (userChangeInfos == null || userChangeInfos.size() < 1) {
            if (currPageIndex == 1) {
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，差量更新，差量人员为空。", "DiDiTripUserInvoke_2", "fi-er-business", new Object[0]));
            }
            return null;
        }

        Map<String, JSONArray> postUserMap = new HashMap<>(16);

        // 1.根据唯一key查询系统参数配置信息
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        String signKey = supplierMap.get("reservedfield1");
        String access_token = "";

        /**
         * 2.循环全量数据组装新增、修改的数据，组装对应编码的list;
         */
        // 查询本次变更人员和所在部门已有的映射关系
        QFilter uFilter = new QFilter("server", "=", supplier());
        uFilter.and(new QFilter("datatype", "=", "bos_user"));
        Set<Object> numbers = userChangeInfos.stream().map(v -> v.get("number")).collect(Collectors.toSet());
        uFilter.and(new QFilter("number", "in", numbers));
        // Maps employee number to outer member id for changed users the supplier already knows.
        // This map decides add versus edit and supplies the ids for deletes.
        Map<Object, Object> dataUserMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "number", "outdataid");

        QFilter oFilter = new QFilter("server", "=", supplier());
        oFilter.and(new QFilter("datatype", "=", "bos_org"));
        // Rows without a department are left out. The resulting map links department id
        // (innerdataid) to the outer department id used for budget centers.
        Set<Long> onumbers = userChangeInfos.stream().filter(v -> null != v.get("dptId")).map(v -> Long.valueOf(v.get("dptId").toString())).collect(Collectors.toSet());
        oFilter.and(new QFilter("innerdataid", "in", onumbers));
        Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(oFilter, "innerdataid", "outdataid");

        JSONArray addUserList = new JSONArray();
        // Users whose number has no mapping yet are add candidates. All of their rows are kept
        // here, not only the latest one.
        List<Map<String, Object>> tmpUserChangeInfo = userChangeInfos.stream()
                .filter(userChangeObjMap -> !dataUserMappingMap.containsKey(userChangeObjMap.get("number")))
                .collect(Collectors.toList());

        // Levels are read for all changed users because both adds and edits use them. Adds then
        // keep enabled users only: a row is skipped when enable is "0" or isforbidden is "true",
        // and a missing value counts as enabled.
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNumberNew(userChangeInfos);

        // 循环全量data数据，组装新增的list
        tmpUserChangeInfo.stream().filter(userChangeObjMap ->
                (null == userChangeObjMap.get("enable") || !"0".equals(userChangeObjMap.get("enable").toString())) &&
                        (null == userChangeObjMap.get("isforbidden") || !"true".equals(userChangeObjMap.get("isforbidden").toString())))
                .forEach(userChangeObjMap -> buildAddUserList(userChangeObjMap.get("id"), userChangeObjMap.get("phone"), userChangeObjMap.get("name"),
                        userChangeObjMap.get("number"), userChangeObjMap.get("dptId"), client_id, company_id, access_token,
                        signKey, dataOrgMappingMap, addUserList, reimburseLevelMap, userChangeObjMap.get("supernumber")));

        // A key is put only for a non-empty array, so a map with no keys means there is nothing to
        // push.
        if (CollectionUtils.isNotEmpty(addUserList)) {
            postUserMap.put("add", addUserList);
        }


        // 按id分组，每组只取修改时间最新的一条
        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        // Grouping by id collapses repeated change rows so that edits and deletes use each user's
        // latest row. Rows without modifytime cannot win.
        userChangeInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach((key, valueList) -> {
            // Only the latest row per id is used for edits and deletes. An id without any row that
            // has a modifytime is skipped.
            valueList.stream().filter(v -> v.get("modifytime") != null).max(Comparator.comparing(v -> (Comparable<Object>) v.get("modifytime"))).ifPresent(maxTimeUserChangeInfos::add);
        });

        //排序
        sortList(maxTimeUserChangeInfos);

        // 循环全量data数据，组装修改的list
        JSONArray editUserList = new JSONArray();
        // After sortList orders the latest rows by the text of modifytime, oldest first, edits
        // take those that have a number, are already mapped and are still enabled.
        maxTimeUserChangeInfos
                .stream()
                .filter(userChangeObjMap -> userChangeObjMap.get("number") != null &&
                        dataUserMappingMap.containsKey(userChangeObjMap.get("number")) &&
                        (null == userChangeObjMap.get("enable") || !"0".equals(userChangeObjMap.get("enable").toString())) &&
                        (null == userChangeObjMap.get("isforbidden") || !"true".equals(userChangeObjMap.get("isforbidden").toString())))
                .collect(Collectors.toList())
                .forEach(userChangeObjMap -> buildEditUserList(userChangeObjMap.get("id"), userChangeObjMap.get("phone"), userChangeObjMap.get("name"),
                        userChangeObjMap.get("number"), userChangeObjMap.get("dptId"), client_id, company_id, access_token,
                        signKey, dataOrgMappingMap, dataUserMappingMap, editUserList, reimburseLevelMap, userChangeObjMap.get("supernumber")));

        if (CollectionUtils.isNotEmpty(editUserList)) {
            postUserMap.put("edit", editUserList);
        }

        // 启用了数据授权但未开启滴滴授权时，不推送新增和修改
        DynamicObjectCollection serverDys = TripUserGrantUtils.getServers(supplier());
        // When grant servers exist for the supplier and "didi" is absent or "0", the add and edit
        // arrays are dropped. The clear happens before deletes are assembled, so deletes are still
        // pushed.
        if (CollectionUtils.isNotEmpty(serverDys)) {

            Object value = (param) == null ? 0 : param.getOrDefault("didi", "0");
            if (value == null || "0".equals(value.toString())) {
                postUserMap.clear();
            }
        }

        // 组装删除数据List
        List<Map<String, Object>> delUserChangeInfos = new ArrayList<>();
        JSONArray delUserList = new JSONArray();
        // A latest row counts as a delete when it has a number and either enable is "0" or
        // isforbidden is "true". It does not need a mapping at this point.
        delUserChangeInfos = maxTimeUserChangeInfos.stream().filter(userChangeDO -> userChangeDO.get("number") != null &&
                (null != userChangeDO.get("enable") && "0".equals(userChangeDO.get("enable").toString()) ||
                null != userChangeDO.get("isforbidden") && "true".equals(userChangeDO.get("isforbidden").toString()))).collect(Collectors.toList());
        // 如果有删除或禁用
        if (delUserChangeInfos.size() > 0) {
        	// 每100个为一组，分组存放
            int size = delUserChangeInfos.size() / 100 + 1;
            // Group count is size/100 + 1. So 250 rows give groups of 100, 100 and 50, and exactly
            // 200 rows give a third, empty group, which sends nothing because its id string stays
            // empty.
            Map<Integer,List> userMapGroup = new HashMap(size);
            // 初始化分组
            for (int i = 0; i < size; i++) {
                userMapGroup.put(i,new ArrayList<>(100));
            }
            // 分组放数据
            for (int i = 0; i < delUserChangeInfos.size(); i++) {
                // Row i goes to group i/100, so row 130 lands in group 1.
                int index = i / 100;
                Object number = delUserChangeInfos.get(i).get("number");
                userMapGroup.get(index).add(number);
            }
            for (int i = 0; i < userMapGroup.size(); i++) {
            	List userMapGroupList = userMapGroup.get(i);
            	StringBuilder userIdSb = new StringBuilder();
                for (int j = 0; j < userMapGroupList.size(); j++) {
					String innerNumber = (String) userMapGroupList.get(j);
					// Numbers with no mapping or a zero outer id are skipped and produce no
					// delete. Mapped ids are joined with "_", so 11 and 12 give "11_12", which
					// dealWaitDelData later splits on "_".
					Long outerUserId = (Long) dataUserMappingMap.get(innerNumber);
					if(outerUserId == null || outerUserId == 0L) {//无对接表则不需要同步
						continue;
					}
					if("".equals(userIdSb.toString())) {
						userIdSb = userIdSb.append(outerUserId);
					}else {
						userIdSb = userIdSb.append("_").append(outerUserId);
					}
					
				}
                // A group whose members are all unmapped sends no request.
                if(StringUtils.isNotEmpty(userIdSb.toString())) {
                	buildDelUserList(client_id, company_id, access_token, signKey, userIdSb.toString(), delUserList);
                }
            }
            if (CollectionUtils.isNotEmpty(delUserList)) {
                postUserMap.put("del", delUserList);
            }
        }

        // Once rows were found, the map returned may be empty but is never null. batPushProcess
        // handles empty and null the same way.
        return postUserMap;
    }

    /**
     * Returns its input unchanged. queryChangeInfo already produces the signed request map, so
     * there is nothing to convert.
     */
    @Override
    protected Object convert(Object info) {
        return info;
    }

    @Override
    protected String batPushProcess(Object data) {
        // Unchecked cast: data is expected to be the map built by getChangedUserMap or
        // getAllUserInfos.
        Map<String, JSONArray> postUserJSONArrayMap = (Map<String, JSONArray>) data;
        if (postUserJSONArrayMap != null && postUserJSONArrayMap.size() > 0) {
            // The flag sits in an AtomicReference so the lambda can share it and pass it to
            // postChangeData. The result is 200 only if it is still true after every key.
            AtomicReference<Boolean> successflag = new AtomicReference<>(true);
            List<JSONArray> waitDelData = Lists.newArrayListWithCapacity(1);
            postUserJSONArrayMap.forEach((syncKey, postUserJSONArray) -> {
                String url = "";
                // Each key selects its endpoint from DIDIURLMAP. An unknown key leaves url empty,
                // and its array is skipped.
                switch (syncKey) {
                    case "add":
                        url = ExternalConstants.DIDIURLMAP.get("memberSingleKey");
                        break;
                    case "edit":
                        url = ExternalConstants.DIDIURLMAP.get("memberEditKey");
                        break;
                    case "del":
                        url = ExternalConstants.DIDIURLMAP.get("memberDelKey");
                        break;
                    default:
                        break;
                }
                if (StringUtils.isNotBlank(url)) {
                    Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
                    String signKey = supplierMap.get("reservedfield1");
                    RefObject<List<TripSyncLogParam>> refObject = new RefObject<>(new ArrayList<>(10));
                    // Posts the array with the supplier's sign key. The mappings it returns are
                    // saved at once, and per-request log entries come back through refObject and
                    // are added to the log list.
                    List<TripSyncDataMappingModel> dataMappingList = DiDiOrgAndUserInvokeUtil.postChangeData(successflag, syncKey,
                            "bos_user", postUserJSONArray, url,
                            supplier(), tripSyncLogParam, tripSyncLogParamList,
                            signKey, refObject);

                    TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
                    // Delete arrays are only queued here, and their mapping rows are removed after
                    // the loop, once every key is posted and its mappings saved. Map keys are
                    // unique, so at most one array is queued.
                    if (StringUtils.equals(syncKey, "del")) {
                        waitDelData.add(postUserJSONArray);
                    }

                    refObject.getValue().stream().forEach(e -> {
                        addTripSyncLogParam(e);
                    });
                }

            });

            //处理等待删除的数据
            dealWaitDelData(waitDelData);

            String code = "300";
            if (successflag.get()) {
                code = "200";
            }

            return code;
        } else {
            // With nothing to post the result is 200, or 300 when an earlier step set status "B",
            // as a missing token does.
            String code = "200";
            if(tripSyncLogParam.getStatus().equals("B")){
                code = "300";
            }
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，差量更新，差量人员为空。", "DiDiTripUserInvoke_2", "fi-er-business", new Object[0]));
            return code;
        }
    }

    /**
     * Returning true marks this supplier for page-by-page user sync.
     */
    @Override
    protected boolean syncUserByPage() {
        return true;
    }

    /**
     * Writes budget_center_id from the outer department mappings, and with an empty mapping map
     * the key is not written at all. When staff_budget_center_id is 1 (the default), the mode in
     * budget_center_id (default 1) picks the source. Otherwise the user's own department is used.
     */
    private void setBudgetCenterId(Map<Object, Object> dataOrgMappingMap, Object dptId, JSONObject userDataJsonObject, Object userId) {
        if (dataOrgMappingMap.isEmpty()) {
            return;
        }
        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
        /*
         * 0按照人员所在部门组
         * 1按责任人所在第一任职公司组
         * 2按人员所在主部门组
         * 3按核算主体组
         */
        Object budgetCenterId = null;
        int staff_budget_center_id = TripSyncConfigUtil.getIntValue("staff_budget_center_id", 1);
        if (1 == staff_budget_center_id) {
            switch (paramValue) {
                case 0:
                case 2:
                    // Modes 0 and 2 both look up the given department, parsed to Long. A missing
                    // department gives null.
                    budgetCenterId = dptId == null ? null : dataOrgMappingMap.get(Long.parseLong(dptId.toString()));
                    break;
                case 1:
                    budgetCenterId = defaultDeal(dataOrgMappingMap, userId, budgetCenterId);
                    break;
                case 3:
                    // Mode 3 uses the department's accounting org. It falls back to the first-post
                    // company when there is no department or no accounting org.
                    Long accountOrgId = dptId == null ? null : CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(Long.parseLong(dptId.toString())));
                    if (accountOrgId == null) {
                        budgetCenterId = defaultDeal(dataOrgMappingMap, userId, budgetCenterId);
                    } else {
                        budgetCenterId = dataOrgMappingMap.get(accountOrgId);
                    }
                    break;
            }
        } else {
            budgetCenterId = dptId == null ? null : dataOrgMappingMap.get(Long.parseLong(dptId.toString()));
        }
        userDataJsonObject.put("budget_center_id", budgetCenterId);
    }

    /**
     * Looks up the mapping for the company of the user's non-part-time department posts. With
     * several such posts the last in the entry list wins, even when its company has no mapping and
     * gives null. The passed-in value is returned when the user is not found or has no such post.
     */
    private static Object defaultDeal(Map<Object, Object> dataOrgMappingMap, Object userId, Object budgetCenterId) {
        DynamicObject userInfo = BusinessDataServiceHelper.loadSingle("bos_user", "id,number,entryentity.dpt,entryentity.ispartjob,entryentity.id", new QFilter[]{
                new QFilter("id", "=", Long.parseLong(userId.toString()))});
        if (userInfo == null) {
            return budgetCenterId;
        }
        DynamicObjectCollection entryEntity = userInfo.getDynamicObjectCollection("entryentity");
        int size = entryEntity.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            boolean ispartjob = dynamicObject.getBoolean("ispartjob");
            if (!ispartjob) {
                Long id = ErCommonUtils.getPk(dynamicObject.get("dpt"));
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(id);
                budgetCenterId = dataOrgMappingMap.get(companyId);
            }
        }
        return budgetCenterId;
    }

    /**
     * Setting dtrip_use_company_money is sent as 1 for true and 0 for false.
     */
    private Integer getUseCompanyMoney() {
        return TripSyncConfigUtil.getBoolean("dtrip_use_company_money") ? 1 : 0;
    }

    private void sortList(List<Map<String, Object>> maxTimeUserChangeInfos) {
        maxTimeUserChangeInfos.sort(
                Comparator.comparing(t -> String.valueOf(t.get("modifytime"))));
    }

    /**
     * Removes mapping rows for members just deleted. It splits each member_id on "_", maps the
     * outer ids back to employee numbers through the mapping table, and deletes this supplier's
     * er_tripsync_datamapping rows with those numbers.
     */
    private void dealWaitDelData(List<JSONArray> waitDelData) {
        if (CollectionUtils.isEmpty(waitDelData)) {
            return;
        }

        // Only the first array is read, since batPushProcess queues at most one, from the single
        // "del" key.
        JSONArray delJsonArray = waitDelData.get(0);
        List<String> outIdLists = Lists.newArrayListWithCapacity(16);

        for (Object o : delJsonArray) {
            JSONObject jsonObject = (JSONObject) o;
            String member_id = jsonObject.getString("member_id");
            if (StringUtils.isEmpty(member_id)) {
                continue;
            }

            String[] outIDs = member_id.split("_");
            outIdLists.addAll(Arrays.stream(outIDs).collect(Collectors.toList()));
        }

        logger.info("外部数据ID", outIdLists.size());
        QFilter tmpFilter = new QFilter("server", "=", supplier());
        tmpFilter.and(new QFilter("datatype", "=", "bos_user"));
        tmpFilter.and(new QFilter("outdataid", "in", outIdLists));
        List<Object> numbers = Lists.newArrayListWithCapacity(16);
        Map<Object, Object> dataUserMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(tmpFilter, "outdataid", "number");

        for (String outId : outIdLists) {
            // Outer ids are parsed to long before the lookup, so the mapping map is matched on
            // Long keys. A non-numeric id throws here.
            long outIdLong = Long.parseLong(outId);
            if (!dataUserMappingMap.containsKey(outIdLong)) {
                continue;
            }

            Object number = dataUserMappingMap.get(outIdLong);

            if (number != null && !StringUtils.isEmpty(number.toString())) {
                numbers.add(number);
            }
        }

        // Nothing is deleted when no outer id maps back to a number.
        if (CollectionUtils.isEmpty(numbers)) {
            return;
        }

        // The delete filters only on server and number, so every mapping row of this supplier that
        // carries those numbers is removed.
        DeleteServiceHelper.delete("er_tripsync_datamapping", new QFilter[]{
                new QFilter("server", "=", supplier()),
                new QFilter("number", "in", numbers)
        });
    }

    /**
     * Adds out_legal_entity_id, the department's accounting org, only when setting
     * Dtrip_Accounting_entity_synchronization is 1 and a department is given.
     */
    private void setAccountEntity(Object dptId, JSONObject userDataJsonObject) {
        if (userDataJsonObject == null || dptId == null) {
            return;
        }

        int paramValue = TripSyncConfigUtil.getIntValue("Dtrip_Accounting_entity_synchronization", 0, Arrays.asList(0, 1));
        if (paramValue == 0) {
            return;
        }

        userDataJsonObject.put("out_legal_entity_id", CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(Long.parseLong(dptId.toString()))));
    }
}

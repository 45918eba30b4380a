/*
 * Reads organisation-structure rows changed since the supplier's last sync stamp, or the orgs
 * named in params, and pushes them to the supplier as new, update, disable and enable batches.
 * getInnerData loads the stamp and calls queryChangeInfo, which builds a map from change-kind sign
 * to JSONArray; convert passes the map through unchanged, and batPushProcess maps each sign to an
 * API URL and posts it through TTripOrgAndUserInvokeUtil. The fields bizInfoObject,
 * lastSyncOrgTamp, params, tripSyncLogParam and tripSyncLogParamList come from the parent class
 * and are shared across these steps. Every queried org appears in both the new and the update
 * list, and also in exactly one of the disable or enable lists, depending on its freeze flag.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractOrgInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅壹号组织同步
 *
 */
public class TTripOrgInvoke extends AbstractOrgInvoke {

    private static Log logger = LogFactory.getLog(TTripOrgInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    @Override
    protected Object getInnerData() {
        // Looks up the supplier's business-info row by supplier name to read the last organisation
        // sync timestamp.
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncorgtamp", new QFilter[]{new QFilter("number", "=", supplier())});
        this.lastSyncOrgTamp = bizInfoObject.getString("lastsyncorgtamp");
        return queryChangeInfo();
    }

    /**
     * 查询组织变更信息
     *
     * @return key:变更类型 value:变更数据
     */
    private Map<String, JSONArray> queryChangeInfo() {
        Date changetime = TripCommonUtil.convertToDate(this.lastSyncOrgTamp);
        // Only rows of view 1 are read from the organisation structure.
        QFilter qFilter = new QFilter("view", "=", 1L);
        // An explicit orgList replaces the time window, so the listed orgs are sent whatever their
        // change times.
        if (null != params && null != params.get("orgList")) {
            qFilter.and(new QFilter("org", "in", params.get("orgList")));
        }else {
            // Without orgList, a row counts as changed if either its create or modify time is at
            // or after the stamp.
            QFilter createtimeFilter = new QFilter("createtime", ">=", changetime);
            QFilter modifytimeFilter = new QFilter("modifytime", ">=", changetime);
            QFilter timeFilter = createtimeFilter.or(modifytimeFilter);
            qFilter.and(timeFilter);
        }

        DynamicObjectCollection orgDOs = QueryServiceHelper.query("bos_org_structure",
                "number, org, org.name, parent, createtime, modifytime, isfreeze", new QFilter[]{qFilter}, "level");
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String companyId = supplierMap.get("orationid");
        String companyName = supplierMap.get("reservedfield1");

        // HashMap gives no fixed order among the four change kinds when they are pushed.
        Map<String, JSONArray> dataMap = new HashMap<>();
        JSONArray updateList = new JSONArray();
        JSONArray enableEntryList = new JSONArray();
        JSONArray newList = new JSONArray();
        JSONArray disableEntryList = new JSONArray();
        orgDOs.stream().forEach(v -> {
            // The same record goes into both the new and the update list, so the supplier receives
            // each org through both calls.
            buildNewMap(newList, v, companyId, companyName);
            buildNewMap(updateList, v, companyId, companyName);
            if (v.getBoolean("isfreeze")) {
                buildEnableOrg(disableEntryList, v);
            } else {
                buildEnableOrg(enableEntryList, v);
            }
        });
        // New and update lists are always put, even when empty; postChangeData then skips empty
        // arrays.
        dataMap.put(TTripOrgAndUserInvokeUtil.NEWSIGN, newList);
        buildEnableMap(dataMap, TTripOrgAndUserInvokeUtil.DISABLESIGN, disableEntryList, companyId, companyName);
        dataMap.put(TTripOrgAndUserInvokeUtil.UPDATESIGN, updateList);
        buildEnableMap(dataMap, TTripOrgAndUserInvokeUtil.ENABLESIGN, enableEntryList, companyId, companyName);
        return dataMap;
    }

    /**
     * Builds a department record whose superDeptNO is the parent org id as a string.
     */
    private void buildNewMap(JSONArray newList, DynamicObject v, String companyId, String companyName) {
        String parentDeptNO = String.valueOf(v.getLong("parent"));
        // A parent of 0 marks a top-level org, whose superior becomes the company ID; for example,
        // with companyId "C1" a root org gets superDeptNO "C1".
        if (v.getLong("parent") == 0) {
            parentDeptNO = companyId;
        }
        JSONObject newObj = new JSONObject();
        newObj.put("companyID", companyId);
        newObj.put("companyName", companyName);
        newObj.put("deptNO", v.getLong("org"));
        newObj.put("deptName", v.getString("org.name"));
        newObj.put("status", 1);
        newObj.put("superDeptNO", parentDeptNO);
        newList.add(newObj);
    }

    private void buildEnableOrg(JSONArray entryList, DynamicObject v) {
        JSONObject entryObj = new JSONObject();
        entryObj.put("outDeptNO", v.getLong("org"));
        entryObj.put("deptName", v.getString("org.name"));
        entryList.add(entryObj);
    }

    /**
     * Wraps the entries in one object holding the entry list and company fields, inside a
     * one-element array, and adds it only when there are entries.
     */
    private void buildEnableMap(Map map, String key, JSONArray entryList, String companyId, String companyName) {
        if (entryList != null && entryList.size() > 0) {
            JSONArray disableList = new JSONArray();
            JSONObject disableObj = new JSONObject();
            disableObj.put("deptInfoRequestBoList", entryList);
            disableObj.put("companyID", companyId);
            disableObj.put("companyName", companyName);
            disableList.add(disableObj);
            map.put(key, disableList);
        }
    }

    @Override
    protected Object convert(Object info) {
        return info;
    }

    @Override
    protected String batPushProcess(Object data) {
        Map<String, JSONArray> orgJSONArrayMap = (Map<String, JSONArray>) data;
        // An empty map is reported as "200" with a message, and no request is sent.
        if (orgJSONArrayMap == null || orgJSONArrayMap.size() <= 0) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，组织更新，组织为空。",
                    "MeiTuanTripOrgInvoke_0", "fi-er-business",
                    new Object[0]));
            return "200";
        }
        AtomicReference<Boolean> successflag = new AtomicReference<>(true);
        orgJSONArrayMap.forEach((key, value) -> {
            String url = "";
            // An unrecognised key leaves the URL blank and is skipped below.
            switch (key) {
                case TTripOrgAndUserInvokeUtil.NEWSIGN:
                    url = TripCommonUtil.getTravelNoOneApiUrl("adddepturlkey");
                    break;
                case TTripOrgAndUserInvokeUtil.UPDATESIGN:
                    url = TripCommonUtil.getTravelNoOneApiUrl("modifydepturlkey");
                    break;
                case TTripOrgAndUserInvokeUtil.DISABLESIGN:
                    url = TripCommonUtil.getTravelNoOneApiUrl("disabledepturlkey");
                    break;
                case TTripOrgAndUserInvokeUtil.ENABLESIGN:
                    url = TripCommonUtil.getTravelNoOneApiUrl("enabledepturlkey");
                    break;
            }
            if (StringUtils.isNotBlank(url)) {
                TTripOrgAndUserInvokeUtil.postChangeData(successflag, TTripOrgAndUserInvokeUtil.ORGSIGN, value, url, tripSyncLogParam, tripSyncLogParamList);
            }
        });
        // "300" is returned if any batch of any kind failed, otherwise "200"; exceptions from
        // posting propagate out of the forEach.
        String code = "300";
        if (successflag.get()) {
            code = "200";
        }
        return code;
    }
}

/*
 * Resolves department, company and organization IDs for trip field mapping. Its input is a map
 * that may hold billvalue, jsonvalue, dynamicObject and a params map. getSettleDept and
 * getSettleMain try sources in order: first the cost field of the matching apply bill, then an
 * explicit jsonvalue, then the department of the passenger, traveler or booker. getSettleMain
 * turns a department into its account org as a last step. Most lookups hand a loader to
 * ActionLocalCache under the class-name sub-keys below, and the single instance is created lazily
 * by the nested holder class.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class OrgPlugin {
    private static final Log logger = LogFactory.getLog(OrgPlugin.class);
    // attention: actionLocalCache sub-key make sure, don't putObject and return same key to define others
    public static final String USER_DYNAMIC_OBJECT_MAP = OrgPlugin.class.getName() + ".USER_DYNAMIC_OBJECT_MAP";

    /**
     * Holds the same text as USER_DYNAMIC_OBJECT_MAP, so both constants address one cache sub-key.
     */
    public static final String USER_COMPANY_DYNAMIC_OBJECT_MAP= OrgPlugin.class.getName() + ".USER_DYNAMIC_OBJECT_MAP";

    public static final String ORG_COMPANY_DYNAMIC_OBJECT_ORG= OrgPlugin.class.getName() + ".ORG_COMPANY_DYNAMIC_OBJECT_ORG";
    /**
     * Holder idiom: the JVM initializes loadClass, and so creates the shared OrgPlugin, on the
     * first getInstance call.
     */
    private static class loadClass{
        private static OrgPlugin service=new OrgPlugin();
    }

    public static OrgPlugin getInstance(){
        return  loadClass.service;
    }

    /**
     * 获取公司
     */
    public Long getCompany(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        // An absent billvalue becomes the text "0", which is still passed to getUser as the user
        // number.
        String usernumber=map.getOrDefault("billvalue",0).toString();
        Map<String,Object> params= (Map)map.get("params");
        UserPlugin userPlugin  = UserPlugin.getInstance();
        // The cache key here is the user number alone, while getDept prefixes the same kind of key
        // with the request trace ID.
        DynamicObject user=ActionLocalCache.get().get(OrgPlugin.USER_DYNAMIC_OBJECT_MAP, usernumber, () -> {
            return userPlugin.getUser(usernumber,params);
        });
        Long deptId=UserPlugin.getDept(user);
        // tripSyncLogParam must be non-null because its trace ID is part of the company cache key.
        return getCompanyByDeptId(deptId, tripSyncLogParam.getTraceid());
    }

    public static Long getCompanyByDeptId(Long deptId, String traceid){
        // The key is the department ID joined with the trace ID: dept 1001 and trace "abc" give
        // "1001abc", and a null deptId gives "nullabc". It lives under the same sub-key as the
        // user entries.
        return ActionLocalCache.get().get(OrgPlugin.USER_DYNAMIC_OBJECT_MAP, deptId+traceid, () -> {
            return CoreBaseBillServiceHelper.initCompanyByDept(deptId);
        });
    }

    /**
     * 获取部门
     */
    public Long getDept(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        String usernumber=map.getOrDefault("billvalue",0).toString();
        Map<String,Object> params= (Map)map.get("params");
        UserPlugin userPlugin  = UserPlugin.getInstance();
        DynamicObject user=ActionLocalCache.get().get(OrgPlugin.USER_DYNAMIC_OBJECT_MAP, RequestContext.get().getTraceId()+usernumber, () -> {
            return userPlugin.getUser(usernumber,params);
        });
        return UserPlugin.getDept(user);
    }

    /**
     * The text is matched against org.name in bos_org_structure, not a code field. The loaded row,
     * or null, is cached per trace ID plus text.
     */
    public static DynamicObject getOrgByNumber(String number){
        return ActionLocalCache.get().get(OrgPlugin.ORG_COMPANY_DYNAMIC_OBJECT_ORG, RequestContext.get().getTraceId()+number, () -> {
            return BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",new QFilter[]{new QFilter("org.name", "=", number)});
        });
    }

    /**
     * 获取结算部门（费用承担部门）ID
     */
    public Object getSettleDept(Map<String, Object> map,TripSyncLogParam tripSyncLogParam) {
        // Zero is the not-found result. The missing entity, an apply bill without costdept and an
        // unknown org name all end in 0L.
        Long settleDeptId = 0L;
        if(null == map.get("dynamicObject")){
            // Records status B and the localized message on the sync log instead of throwing.
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("“星驿对接功能”实体为空，请联系管理员。", "CheckingPlugin_08", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return settleDeptId;
        }
        //费用所属部门默认申请单上的费用承担部门
        settleDeptId = getApplyBillOrgId(map,"costdept");
        if(0L != settleDeptId){return settleDeptId;}
        //申请单上没有，在搜寻乘客或者预定人，乘机人的部门作为费用所属部门
        if(null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()){
            if(NumberUtils.isCreatable(map.get("jsonvalue").toString())){
                return NumberUtils.createNumber(map.get("jsonvalue").toString()).longValue();
            }else {
                String jsonvalue = map.get("jsonvalue").toString();
                // Both substrings must appear. Text {"deptId":5} returns 5 as fastjson parsed it,
                // which is an Integer rather than a Long.
                if(jsonvalue.contains("deptId") && jsonvalue.contains("{")){
                    JSONObject json = JSON.parseObject(jsonvalue);
                    return json.get("deptId");
                }
                DynamicObject org1 = getOrgByNumber(jsonvalue);
                return org1 == null ? settleDeptId : ErCommonUtils.getPk(org1);
            }
        } else {
            // With no jsonvalue, passengers and travelers are tried before the booker
            // (isBookUserId false).
            settleDeptId = getUserDeptId(map, false);
            return settleDeptId;
        }
    }

    /**
     * Picks a user ID from dynamicObject in this order: passeger, then sourcetravelerid, then
     * sourcebookedid. Each later field is tried only while the ID so far is null or "0", and
     * isBookUserId true limits the search to the booker field. The chosen ID goes to
     * UserPlugin.getUserById, and the result is that user's department, or 0L when no user is
     * found. dynamicObject must be non-null.
     */
    public static Long getUserDeptId(Map<String, Object> map, Boolean isBookUserId){
        Map<String, Object> params = (Map) map.get("params");
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        String userid = null;
        UserPlugin.getInstance();
        //乘机人或预定人
        if(!isBookUserId && dynamicObject.containsProperty("passeger") && null != dynamicObject.get("passeger")){
            logger.info("字段映射，费用承担公司乘客工号或ID：{}", dynamicObject.get("passeger"));
            Long pk = ErCommonUtils.getPk(dynamicObject.get("passeger"));
            userid = pk == null ? null : pk.toString();
        }
        // A pk of 0 becomes the text "0" and counts as missing, so the traveler field is still
        // tried.
        if(!isBookUserId && (null == userid || userid.equals("0")) && dynamicObject.containsProperty("sourcetravelerid") && null != dynamicObject.get("sourcetravelerid")){
            logger.info("字段映射，费用承担公司乘机人工号或ID：{}", dynamicObject.get("sourcetravelerid"));
            Long pk = ErCommonUtils.getPk(dynamicObject.get("sourcetravelerid"));
            userid = pk == null ? null : pk.toString();
        }
        if((null == userid || userid.equals("0")) && dynamicObject.containsProperty("sourcebookedid") && null != dynamicObject.get("sourcebookedid")){
            logger.info("字段映射，费用承担公司预订人工号或ID：{}", dynamicObject.get("sourcebookedid"));
            Long pk = ErCommonUtils.getPk(dynamicObject.get("sourcebookedid"));
            userid = pk == null ? null : pk.toString();
        }
        DynamicObject user = UserPlugin.getUserById(userid, params);
        if (null != user) {
            return UserPlugin.getDept(user);
        }
        return 0L;
    }

    /**
     * 经费来源单据公司
     */
    public Object getSettleMain(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        // The empty-entity case mirrors getSettleDept: status B, the same message, and 0L.
        Long settleMainId = 0L;
        if(null == map.get("dynamicObject")){
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("“星驿对接功能”实体为空，请联系管理员。", "CheckingPlugin_08", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return 0L;
        }
        //经费来源默认申请单上的费用承担公司
        settleMainId = getApplyBillOrgId(map,"costcompany");
        if(0L != settleMainId){return settleMainId;}

        if(null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()){
            if(NumberUtils.isCreatable(map.get("jsonvalue").toString())){
                return NumberUtils.createNumber(map.get("jsonvalue").toString()).longValue();
            }else {
                String jsonvalue=map.get("jsonvalue").toString();
                // Same three-way reading as getSettleDept, but the JSON key is costCompanyId.
                if(jsonvalue.contains("costCompanyId") && jsonvalue.contains("{")){
                    JSONObject json = JSON.parseObject(jsonvalue);
                    return json.get("costCompanyId");
                }
                DynamicObject org1 = getOrgByNumber(jsonvalue);
                return org1 == null ? settleMainId : ErCommonUtils.getPk(org1);
            }
        } else {//经费来源默认部门所在公司
            // Falls back to the department from getSettleDept, which may itself be the apply
            // bill's costdept or the user's department, and maps it to its account org. A
            // department value that is not integer text, such as "12.5" from JSON, makes
            // Long.parseLong throw NumberFormatException.
            Object id = getSettleDept(map,tripSyncLogParam);
            if(id == null){
                return 0L;
            }
            return  CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(Long.parseLong(id.toString())), true);
        }
    }
    /**
     * Looks up the apply bill in params.billMapping, a map from bill number to bill, using the
     * trimmed oabillnum of dynamicObject. It returns the pk of that bill's billfield value. Every
     * missing piece yields 0L: no params, no mapping, a blank number, no bill, no field or a null
     * pk. dynamicObject must be non-null once params carries billMapping.
     */
    public static Long getApplyBillOrgId(Map<String, Object> map, String billfield){
        Map<String, Object> params = (Map)map.get("params");
        Long orgId = 0L;
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if(null != params && null != params.get("billMapping")
                && dynamicObject.containsProperty("oabillnum")
                && null != dynamicObject.get("oabillnum") && !dynamicObject.getString("oabillnum").trim().isEmpty()){
            logger.info("字段映射，费用承担公司申请单号_getBillOrgId：{}", dynamicObject.getString("oabillnum"));
            Map<String, DynamicObject> dynamicObjectMap = (Map<String, DynamicObject>) params.get("billMapping");
            DynamicObject appbill = dynamicObjectMap.get(dynamicObject.getString("oabillnum").trim());
            if(null != appbill && appbill.containsProperty(billfield) && null != appbill.get(billfield)){
                Long pk = ErCommonUtils.getPk(appbill.get(billfield));
                return pk == null ? orgId : pk;
            }
        }
        return orgId;
    }

    /**
     * Returns null for a null or blank ID. When params holds orgMapping, the ID object itself is
     * the lookup key, so the key type must match: a Long 5 does not find a String "5". Otherwise
     * bos_org is queried by id.
     */
    public static DynamicObject getOrg(Object orgid, Map<String, Object> params){
        if(null == orgid || orgid.toString().trim().isEmpty()){return null;}
        if(null != params && null != params.get("orgMapping")){
            Map<String, DynamicObject> orgMapping = (Map<String, DynamicObject>) params.get("orgMapping");
            return orgMapping.get(orgid);
        } else {
            return BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("id", "=", orgid)});
        }
    }
}

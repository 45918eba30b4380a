/*
 * Resolves travel-sync field values about users from the bos_user entity: a user by number or id,
 * the user's main department, direct superior and company, a cost company and a
 * reimbursement-level label. Each method reads what it needs from a caller map: "jsonvalue",
 * "params", "dynamicObject", "bill" or "syncsetting". "params" may carry a "userMapping" map of
 * preloaded users, which replaces the bos_user query. Number-based and current-user lookups go
 * through ActionLocalCache under the string constants below. Department-based methods all funnel
 * into getDept, and companies are then derived from that department through OrgPlugin or
 * CoreBaseBillServiceHelper.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Shared single instance returned by getInstance; it has no instance fields, so the instance
 * carries no per-call state.
 */
public class UserPlugin {
    private static final Log logger = LogFactory.getLog(UserPlugin.class);
    /**
     * Region names passed to ActionLocalCache: users keyed by their number, and the current user
     * keyed by its id.
     */
    public static final String USER_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.UserPlugin.USER_DYNAMIC_OBJECT_MAP";
    public static final String USER_COMPANY_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.UserPlugin.USER_COMPANY_DYNAMIC_OBJECT_MAP";
    public static final String CURR_USER_MAP = "kd.fi.er.business.trip.v2.plugin.UserPlugin.CURRENT_USER_MAP";
    /**
     * Holder class: the instance is created once, when getInstance first touches this class, under
     * the JVM's class-initialization rules.
     */
    private static class loadClass {
        private static UserPlugin service = new UserPlugin();
    }
    public static UserPlugin getInstance() {
        return loadClass.service;
    }

    /**
     * Looks up a user by the number in "jsonvalue". getOrDefault yields 0 when the key is absent,
     * so a missing key becomes the number "0". A key that is present with a null value makes
     * toString fail, so the two-argument callers below test for that null first. The cache key is
     * the number alone, so within one action a user loaded with one params map is reused for
     * another.
     */
    public DynamicObject getUser(Map<String, Object> map) {
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        String usernumber=map.getOrDefault("jsonvalue",0).toString();
        return ActionLocalCache.get().get(USER_DYNAMIC_OBJECT_MAP, usernumber, () -> getUser(usernumber, params));
    }

    /**
     * 获取BOS用户主键
     * @param map
     * @return
     */
    public Long getUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Map.getOrDefault returns null only when "jsonvalue" is present with a null value; that
        // case returns 0 before getUser(map) calls toString. An absent key passes this test and is
        // looked up as number "0".
        if(null==map.getOrDefault("jsonvalue",0)){
            return 0L;
        }
        DynamicObject user=getUser(map);
        // 0 stands for "no user", whether the value was null or the number matched nobody.
        return user==null?0L:user.getLong("id");
    }

    /**
     * 获取BOS用户姓名
     * @param map
     * @return
     */
    public String getUserName(Map<String, Object> map,TripSyncLogParam tripSyncLogParam) {
        // Same null guard as the id getter; "" stands for no value or an unknown number.
        if(null==map.getOrDefault("jsonvalue",0)){
            return "";
        }
        DynamicObject user=getUser(map);
        return user==null?"":user.getString("name");
    }

    /**
     * 获取本部Id
     * @param map
     * @return
     */
    public Long getUserDept(Map<String, Object> map,TripSyncLogParam tripSyncLogParam) {
        Long deptId=0L;
        if(null==map.getOrDefault("jsonvalue",0)){
            return deptId;
        }
        DynamicObject user=getUser(map);
        if(null==user){
            return deptId;
        }
        // Main department via getDept. It stays 0 when jsonvalue is null or no user matches.
        return getDept(user);
    }

    /**
     * Returns the department id of the first entryentity row that is not a part-time post and has
     * a department, scanning in collection order. Example: rows [part-time dept 11, full-time dept
     * 22, full-time dept 33] give 22. No such row, or no collection, gives 0. The part-job methods
     * also apply it to "bill" objects, so those need the same entryentity layout.
     */
    public static Long getDept(DynamicObject user){
        Long deptId=0L;
        DynamicObjectCollection userEntrys=user.getDynamicObjectCollection("entryentity");
        if(null==userEntrys){
            return deptId;
        }
        for(DynamicObject userEntry:userEntrys){
            DynamicObject dept=userEntry.getDynamicObject("dpt");
            boolean isPartjob=userEntry.getBoolean("ispartjob");
            if(!isPartjob && null!=dept){
                deptId=dept.getLong("id");
                break;
            }
        }
        return deptId;
    }
    /**
     * 获取用户的直接主管工号
     * @param user
     * @return
     */
    public static String getSuperior(DynamicObject user) {
        String number="";
        DynamicObjectCollection userEntrys=user.getDynamicObjectCollection("entryentity");
        if(null==userEntrys){
            return number;
        }
        for(DynamicObject userEntry:userEntrys){
            DynamicObject dept=userEntry.getDynamicObject("dpt");
            boolean isPartjob=userEntry.getBoolean("ispartjob");
            if(!isPartjob && null!=dept && null!=userEntry.get("superior")){
                if(userEntry.get("superior") instanceof DynamicObject){
                    return userEntry.getDynamicObject("superior").getString("number");
                }else{
                    // ErCommonUtils.getPk extracts the key, and concatenating "" turns it into the
                    // string form that getUserById parses.
                    DynamicObject superior = getUserById(ErCommonUtils.getPk(userEntry.get("superior"))+"", new HashMap<String, Object>());
                    return null!=superior?superior.getString("number"):number;
                }
            }
        }
        return number;
    }
    /***
     * *@Description // 乘客所在公司
     * * @param map
     * *@return java.lang.Long
     * **/
    public Long getUserCompany(Map<String, Object> map,TripSyncLogParam tripSyncLogParam) {
        // Company in two steps: main department via getUserDept, then OrgPlugin.getCompanyByDeptId
        // with the trace id. A missing user passes department 0 on.
        Long deptId=getUserDept(map,tripSyncLogParam);
        return OrgPlugin.getCompanyByDeptId(deptId, tripSyncLogParam.getTraceid());
    }

    /**
     * 获取乘机人部门
     * @param map
     * @return
     */
    public Object getPassegerUserDept(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Long deptId=0L;
        // A jsonvalue that is non-blank, numeric and not zero is taken as a known department and
        // returned unchanged, not converted to Long: "1005" returns the string "1005". "0", "abc"
        // and blank fall through, and so does "1.5", because isCreatable accepts it but toLong
        // gives the default 0.
        if(null!=map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty() && NumberUtils.isCreatable(map.get("jsonvalue").toString()) && NumberUtils.toLong(map.get("jsonvalue").toString(), 0L)!=0){
            return map.get("jsonvalue");
        }
        // params must be present; otherwise 0 is returned before the bill is inspected.
        if(null==map.get("params")){
            return deptId;
        }
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if(null==dynamicObject){
            return deptId;
        }

        Map<String, Object> params = (Map<String, Object>)map.get("params");
        Long passegerId=0L;
        // The traveller id comes from "passeger" or "sourcetravelerid", whichever the entity type
        // declares. When both exist, the second check runs last and its value wins. A declared
        // field holding null returns 0 at once.
        if(dynamicObject.getDataEntityType().getProperties().containsKey("passeger")){
            if(null==dynamicObject.get("passeger")){
                logger.info("Passeger : 乘客赋值为null");
                return deptId;
            }
            passegerId=ErCommonUtils.getPk(dynamicObject.get("passeger"));
            if(null==passegerId){
                logger.info("Passeger : 乘客主键null");
                return deptId;
            }
        }
        if(dynamicObject.getDataEntityType().getProperties().containsKey("sourcetravelerid")){
            if(null==dynamicObject.get("sourcetravelerid")){
                logger.info("Passeger : 乘客赋值为null");
                return deptId;
            }
            passegerId=ErCommonUtils.getPk(dynamicObject.get("sourcetravelerid"));
            if(null==passegerId){
                logger.info("Passeger : 乘客主键null");
                return deptId;
            }
        }
        // Reached with 0 when the entity type declares neither field.
        if(passegerId==0){
            return deptId;
        }
        // Looked up through params, so a userMapping there must be keyed by the id string.
        DynamicObject user=getUserById(passegerId.toString(), params);
        if(null==user){
            logger.info("BookUser : 乘客不存在");
            return deptId;
        }
        return getDept(user);
    }
    /**
     * 获取预订人部门
     * @param map
     * @return
     */
    public Object getBookUserDept(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Long deptId=0L;
        if(null!=map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty() && NumberUtils.isCreatable(map.get("jsonvalue").toString()) && NumberUtils.toLong(map.get("jsonvalue").toString(), 0L)!=0){
            return map.get("jsonvalue");
        }
        if(null==map.get("params")){
            return deptId;
        }
        DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
        if(null==dynamicObject){
            return deptId;
        }

        Map<String, Object> params = (Map<String, Object>)map.get("params");
        //先取申请单上的组织
        deptId = OrgPlugin.getApplyBillOrgId(map,"org");
        // A nonzero org from OrgPlugin.getApplyBillOrgId short-circuits the lookup, so the
        // booker's own department is used only when that value is 0.
        if(0L != deptId.longValue()){
            return deptId;
        }
        // Otherwise the booker comes only from "sourcebookedid"; an entity type without that field
        // returns the 0 already held.
        if(!dynamicObject.getDataEntityType().getProperties().containsKey("sourcebookedid")){
            logger.info("BookUser : 没有预定人字段");
            return deptId;
        }
        if(null==dynamicObject.get("sourcebookedid")){
            logger.info("BookUser : 预定人赋值为null");
            return deptId;
        }

        Long bookedId=ErCommonUtils.getPk(dynamicObject.get("sourcebookedid"));
        if(null==bookedId){
            logger.info("BookUser : 预定人赋值主键null");
            return deptId;
        }
        DynamicObject user=getUserById(bookedId.toString(), params);
        if(null==user){
            logger.info("BookUser : 预定人不存在");
            return deptId;
        }
        return getDept(user);
    }
    /**
     * 获取预订人的公司
     * @param map
     * @return
     */
    public Object getBookUserCompany(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        // Same numeric jsonvalue shortcut as the department methods: a nonzero numeric value is
        // returned unchanged as the company.
        if(null!=map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty() && NumberUtils.isCreatable(map.get("jsonvalue").toString()) && NumberUtils.toLong(map.get("jsonvalue").toString(), 0L)!=0){
            return map.get("jsonvalue");
        }
        // A nonzero org from the application bill is treated as the department and resolved to
        // its company.
        Long deptId = OrgPlugin.getApplyBillOrgId(map,"org");
        if(0L != deptId){
            return OrgPlugin.getCompanyByDeptId(deptId, tripSyncLogParam.getTraceid());
        }
        // getBookUserDept re-runs the same jsonvalue test, which has already failed here, then its
        // own org and booker lookups. Its result is cast to Long and mapped to a company.
        deptId=(Long)getBookUserDept(map,tripSyncLogParam);
        if(deptId==null){
            return 0L;
        }
        return  OrgPlugin.getCompanyByDeptId(Long.parseLong(deptId.toString()), tripSyncLogParam.getTraceid());
    }

    /**
     * 根据用户工号获取用户对象
     * @param usernumber
     * @return
     */
    public DynamicObject getUser(Object usernumber,Map<String, Object> params){
        // A null or blank number returns null. Without a userMapping in params, the user is loaded
        // from bos_user by number via loadSingleFromCache. With one, only the mapping is
        // consulted, keyed by the number, and a number missing from it gives null without any
        // query.
        if (null == usernumber || usernumber.toString().trim().isEmpty()) {
            return null;
        } else {
            if(null == params || params.get("userMapping")==null){
                return BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("number", "=", usernumber)});
            }else{
                Map<String, DynamicObject> userMapping=(Map<String, DynamicObject>)params.get("userMapping");
                return userMapping.get(usernumber);
            }
        }
    }

    /**
     * 根据用户id获取用户对象
     * @param id
     * @return
     */
    public static DynamicObject getUserById(String id, Map<String, Object> params){
        // id must be decimal text: "0" returns null, and Long.parseLong throws
        // NumberFormatException for input such as "abc". A userMapping here is keyed by the id
        // string, e.g. "1001", not by a Long.
        if (null == id ||id.trim().isEmpty() || 0L==Long.parseLong(id)) {
            return null;
        } else {
            if(null == params || params.get("userMapping")==null){
                return BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("id", "=", Long.parseLong(id))});
            }else{
                Map<String, DynamicObject> userMapping=(Map<String, DynamicObject>)params.get("userMapping");
                return userMapping.get(id);
            }
        }
    }

    /**
     * 获取当前用户的姓名
     * @param map
     * @return
     */
    public String getCurrentUserName(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        // Every current-user getter uses the CURR_USER_MAP region keyed by the request's current
        // user id, so they all read the same user object. params reaches the lookup only through
        // this lambda.
        DynamicObject curruser =ActionLocalCache.get().get(CURR_USER_MAP, RequestContext.get().getCurrUserId() ,() -> getUserById(String.valueOf(RequestContext.get().getCurrUserId()),params));
        return curruser.getString("name");
    }

    /**
     * 获取当前用户的id
     * @param map
     * @return
     */
    public Object getCurrentUserId(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        // Read straight from the request context, without loading the user.
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 获取当前用户的number
     * @param map
     * @return
     */
    public String getCurrentUserNumber(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        DynamicObject curruser =ActionLocalCache.get().get(CURR_USER_MAP, RequestContext.get().getCurrUserId() ,() -> getUserById(String.valueOf(RequestContext.get().getCurrUserId()),params));
        return curruser.getString("number");
    }
    /**
     * 获取当前用户的手机号
     * @param map
     * @return
     */
    public String getCurrentUserPhone(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        DynamicObject curruser =ActionLocalCache.get().get(CURR_USER_MAP, RequestContext.get().getCurrUserId() ,() -> getUserById(String.valueOf(RequestContext.get().getCurrUserId()),params));
        return curruser.getString("phone");
    }
    /**
     * 获取当前用户的身份证号
     * @param map
     * @return
     */
    public String getCurrentUserIdCard(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        DynamicObject curruser =ActionLocalCache.get().get(CURR_USER_MAP, RequestContext.get().getCurrUserId() ,() -> getUserById(String.valueOf(RequestContext.get().getCurrUserId()),params));
        // The ID-card value comes from the same cached current-user object as the name, number and
        // phone.
        return curruser.getString("idcard");
    }
    /**
     * 获取当前用户的邮箱地址
     * @param map
     * @return
     */
    public String getCurrentUserEmail(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        DynamicObject curruser =ActionLocalCache.get().get(CURR_USER_MAP, RequestContext.get().getCurrUserId() ,() -> getUserById(String.valueOf(RequestContext.get().getCurrUserId()),params));
        return curruser.getString("email");
    }

    /**
     * 获取当前用户对象
     * @param map
     * @return
     */
    public DynamicObject getCurrentUser(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map<String, Object>)map.get("params");
        // Returns the cached user object itself, which the other current-user getters read single
        // fields from.
        return ActionLocalCache.get().get(CURR_USER_MAP, RequestContext.get().getCurrUserId() ,() -> getUserById(String.valueOf(RequestContext.get().getCurrUserId()),params));
    }

    /**
     * 获取兼职部门
     * @param map
     * @return
     */
    public String getPartJobDptId(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        String partJobdpt="";
        DynamicObject bill=(DynamicObject) map.get("bill");
        // "bill" is treated as a user-shaped object with an entryentity, so the result is its main
        // non-part-time department id as text, or "0" if there is none.
        return getDept(bill).toString();
    }
    /**
     * 获取兼职的费用承担公司
     * @param map
     * @return
     */
    public Object getPartJobCostCompanyId(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Long deptId=0L;
        DynamicObject bill = (DynamicObject) map.get("bill");
        deptId=getDept(bill);
        // The department is mapped to its accounting org through CoreBaseBillServiceHelper with
        // the flag true. A null result becomes "", which the name and tax-number getters test for
        // as blank.
        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(deptId, Boolean.valueOf(true));
        if(null==accountOrgId){
            return "";
        }
        return accountOrgId;
    }
    /**
     * 获取兼职费用承担方的公司名称
     * @param map
     * @return
     */
    public Object getPartJobCostCompanyName(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Object companyId=getPartJobCostCompanyId(map,tripSyncLogParam);
        if(null==companyId || companyId.toString().trim().isEmpty()){
            return "";
        }
        // companyId is a Long at this point, so its text parses back to the same id.
        DynamicObject org= OrgPlugin.getOrg(Long.parseLong(companyId.toString()), (Map<String, Object>)map.get("params"));
        if(null==org){
            return "";
        }
        return  org.getString("name");
    }
    /**
     * 获取兼职费用承担方的公司税号
     * @param map
     * @return
     */
    public Object getPartJobCostCompanyTaxregnum(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Object companyId=getPartJobCostCompanyId(map,tripSyncLogParam);
        if(null==companyId || companyId.toString().trim().isEmpty()){
            // Unlike the name getter, a missing company yields null rather than "".
            return null;
        }
        DynamicObject org=OrgPlugin.getOrg(Long.parseLong(companyId.toString()), (Map<String, Object>)map.get("params"));
        if(null==org){
            return null;
        }
        return  org.getString("ftaxregnum");
    }
    /**
     * 获取兼职所在部门的公司id
     * @param map
     * @return
     */
    public String getPartJobCompanyId(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        Long deptId=0L;
        DynamicObject bill=(DynamicObject) map.get("bill");
        deptId=getDept(bill);
        Long companyByDeptId = OrgPlugin.getCompanyByDeptId(deptId, tripSyncLogParam.getTraceid());
        // A null company is reported as the text "0".
        return companyByDeptId==null?"0":String.valueOf(companyByDeptId);
    }
    /**
     * 获取兼职的直接主管工号
     * @param map
     * @return
     */
    public String getPartJobSuperior(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        DynamicObject bill=(DynamicObject) map.get("bill");
        // Superior of the "bill" object, chosen by getSuperior's first-eligible-row rule.
        return getSuperior(bill);
    }

    /**
     * 获取其它信息参数
     */
    public Object getExtInfo(Map<String, Object> map,TripSyncLogParam tripSyncLogParam){
        //兼职部门
        String deptId = getPartJobDptId(map, tripSyncLogParam);
        //所在公司
        Long companyId=OrgPlugin.getCompanyByDeptId(Long.parseLong(deptId), tripSyncLogParam.getTraceid());
        // deptId is the text from getPartJobDptId, at least "0", so these parses succeed. Company,
        // cost company and cost centre are all derived from that one department.
        Long costCompanyId=CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(deptId), Boolean.valueOf(true));

        //费用归属成本中心
        DynamicObject std_costcenter = ErCostCenterUtil.getCostCenterByCostDept(Long.parseLong(deptId));
        // Stays 0 when no cost centre is found for the department.
        Long stdCostcenterId = 0L;
        if (std_costcenter != null)
        {
            stdCostcenterId = std_costcenter.getLong("id");
        }
        // Serialized with deptId as text and the other three as numbers. Since fastjson omits null
        // values by default, a null companyId or costCompanyId is left out of the output.
        JSONObject extJson = new JSONObject();
        extJson.put("deptId", deptId);
        extJson.put("companyId", companyId);
        extJson.put("costCompanyId", costCompanyId);
        extJson.put("stdCostcenterId", stdCostcenterId);
        return extJson.toJSONString();
    }

    @Deprecated
    public Object getPositionLevelName(Map<String, Object> map,TripSyncLogParam tripSyncLogParam) {
        // The configuration key defaults to "qtrip_personnel_rank" when the map has no
        // syncsetting. The same string is also the cache region and key for the configured mode.
        String syncsetting =map.get("syncsetting")!=null?map.get("syncsetting").toString(): "qtrip_personnel_rank";
        DynamicObject user=(DynamicObject)map.get("bill");
        String employeeNumber = user.getString("number");
        Long dept = getDept(user);
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
        long userId = user.getLong("id");
        paramMap.put("id",userId);
        // The company for the level query comes from the main department via initCompanyByDept.
        // The same id loads the org whose number becomes the prefix.
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(dept);
        paramMap.put("companyId",companyId);
        // Levels come back keyed by user id. An empty map is only logged, and the switch below
        // falls back according to the mode.
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNew(Collections.singletonList(paramMap));
        if(reimburseLevelMap.isEmpty()){
            logger.info("日志记录排查:对应员工ID{}公司ID{}未获取到报销级别数据",userId,companyId);
        }
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in",companyId)});
        if(company ==null){
            logger.info("日志记录排查:员工{}根据公司ID{}未获取到公司数据",employeeNumber,companyId);
        }
        String result = "";
        // Mode read from TripSyncConfigUtil with 2 passed as the default value, and cached per
        // action under the syncsetting key.
        int intValue= (int)ActionLocalCache.get().get(syncsetting, syncsetting,() -> TripSyncConfigUtil.getIntValue(syncsetting,2));
        // Modes, with level L3 and company number C01 as example: 1 gives "C01-L3", or "" if
        // either is missing. 2 gives "L3" or "". 3 gives "C01-L3", else the localized "%s-普通员工"
        // filled with C01 when only the company is known, else "". 4 gives "L3" or the localized
        // "普通员工". 5 gives "C01-L3" or "普通员工". Any other value behaves like 2.
        switch (intValue) {
            case 1:
                if(!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company !=null){
                    result= company.getString("number")+"-"+reimburseLevelMap.get(userId);
                }
                break;
            case 2:
                if(!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))){
                    result = reimburseLevelMap.get(userId);
                }
                break;
            case 3:
                if(!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company !=null){
                    result= company.getString("number")+"-"+reimburseLevelMap.get(userId);
                }else if(company !=null){
                    result= String.format(ResManager.loadKDString("%s-普通员工", "UserPlugin_0", "fi-er-business", new Object[0]),company.getString("number"));
                }
                break;
            case 4:
                if(!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))){
                    result= reimburseLevelMap.get(userId);
                }else{
                    result=ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business", new Object[0]);
                }
                break;
            case 5:
                if(!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))&& company !=null){
                    result= company.getString("number")+"-"+reimburseLevelMap.get(userId);
                }else{
                    result=ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business", new Object[0]);
                }
                break;
            default:
                if(!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))){
                    result = reimburseLevelMap.get(userId);
                }
                break;
        }
        return result;
    }
}

/*
 * Synchronizes employee data to a travel supplier, one run per call to execute, which returns
 * "200" on full success and "300" otherwise. execute takes a distributed lock and loads the
 * supplier's er_biz_info record. It builds a query map and then either pages through
 * getInnerData(changeTime, page, size, map) or makes one getInnerData() call, handing each
 * converted result to batPushProcess. Error log params gather in a thread-local list that the page
 * loop saves and clears after each page; the run-level tripSyncLogParam is saved in the finally
 * block only if nothing was saved earlier. Only a fully successful run writes the sync stamps
 * back, either the global one with every org entry or just the synced orgs.
 */
package kd.fi.er.business.trip.service.function;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.UserModel;
import kd.fi.er.business.trip.service.DataServiceHelper;
import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.SyncUserTypeEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.UserHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 获取人员信息的抽象类，集成获取变化人员信息的查询功能
 * 根据传入的参数可获取,用户列表，部门列表，获取所有变化人员
 */
@SdkDeprecated
public abstract class AbstractUserInvoke<T>  extends OutPutFunctionTemp {

    private static Log logger = LogFactory.getLog(AbstractUserInvoke.class);

    /**
     * Set by execute to the full er_biz_info record; the no-arg getInnerData replaces it with a
     * record loaded with only lastsyncpeopletamp.
     */
    protected DynamicObject bizInfoObject = null;

    /**
     * Last sync time as stored on er_biz_info; execute passes it as the changeTime of every paged
     * query.
     */
    protected String lastSyncPeopleTamp;

    /**
     * Rows per page for the paged queries, also the divisor in getUserTotal.
     */
    private Integer pageSize = 1000;

    /**
     * Per-thread buffer of error log params, filled by the page loop and addTripSyncLogParam.
     * execute removes it in its finally block, so a later get on the same thread starts from a new
     * empty list.
     */
    private static ThreadLocal<List<TripSyncLogParam>> logListThreadLocal = new ThreadLocal<List<TripSyncLogParam>>(){
        @Override
        protected List<TripSyncLogParam> initialValue() {
            return new ArrayList<TripSyncLogParam>(10);
        }
    };


    /**
     * 原始数据获取
     * 人员处理 传入的值含userList时按当前用户单独加锁，根据用户id获取用户信息
     * 按组织同步时由业务配置生成orgList，根据组织和变化时间获取人员信息
     * @param objects 查询条件 第一个参数为Map，如 userList
     * @return 200 成功，300 失败
     */
    public String execute(Object... objects) {
        // Turns false on any exception or non-"200" push code; it decides both the return value
        // and whether the sync stamps are updated.
        boolean success = true;
        Map<String,Object> map = null;
        if (objects!=null && objects.length>0){
            // Only the first argument is read, and it must be a Map or the cast fails.
            map = (Map<String,Object>)objects[0];
        }
        // True once error logs have been persisted, so the finally block does not save the
        // run-level param a second time.
        boolean beforeSaveLog = false;
        this.tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        String lockKey = TripCommonUtil.getUserSyncLockKey(supplier());
        // A user-specific sync appends the current user id, so it uses a separate key from the
        // supplier-wide sync and from other users' syncs.
        if(map != null && map.containsKey("userList")){
            lockKey = lockKey+RequestContext.get().getCurrUserId();
        }
        // tryLock does not wait; if it fails the else branch returns "300", and try-with-resources
        // releases the lock on every exit.
        try (DLock dLock = DLock.create(lockKey);) {
            if (dLock.tryLock()){
                //获取bizInfo对象，同步成功后更新最后一次同步的时间
                DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncpeopletamp,syncusertype, entryentity.org, entryentity.lastsyncstamp,entryentity.entrystatus", new QFilter[]{new QFilter("number", "=", this.supplier())});
                this.bizInfoObject = bizInfo;
                // 获取上一次更新的时间
                String stamp = bizInfo.getString("lastsyncpeopletamp");
                String syncusertype = bizInfo.getString("syncusertype");
                // Sync type "2" syncs by organization: the orgList comes from active entries, it
                // is skipped when a userList is given, and putIfAbsent keeps an orgList the caller
                // supplied.
                if("2".equals(syncusertype)){
                    List<Map<Long,Date>> orgList=getOrgLastSyncDateList(bizInfo);
                    if(map==null){
                        map=new HashMap<>(2);
                    }
                    if(!map.containsKey("userList")){
                        map.putIfAbsent("orgList", orgList);
                    }


                }
                // For these two suppliers a missing map is created with updatetime true, so the
                // global stamp is refreshed on success. deleteflag is always added, and since
                // paged getInnerData only checks that the key is present, getChargePeopleNew is
                // always used.
                if(supplier().equals(Supplier.CHAILVYIHAO.name()) || supplier().equals(Supplier.XIECHENG.name())){
                    if(null==map){
                        map=new HashMap<>(2);
                        map.put("updatetime",true);
                    }
                    map.put("deleteflag",false);
                }
                this.lastSyncPeopleTamp=stamp;
                tripSyncLogParamList = new LinkedList<>();
                if(syncUserByPage()){
                    bizInfo.getDate("lastsyncpeopletamp");
                    int pageIndex = 1;
                    Long time = System.currentTimeMillis();
                    // Stops only when a page comes back null or as an empty Set, or when a fetch
                    // throws. Provided the query yields an empty Set past the end, 2500 users give
                    // pages 1–3 with data and page 4 ends the loop.
                    while(true){
                        TripSyncLogParam param = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
                        Object data = null;
                        try {
                            data = getInnerData(stamp, pageIndex, pageSize, map);
                            logger.info("商旅集成，人员同步到第{}页，总耗时 : {}", pageIndex, (System.currentTimeMillis() - time));
                            if(data == null || (data instanceof Set && ((Set) data).size() == 0)){
                                break;
                            }
                        }catch (Exception e){
                            success = false;
                            logger.error("商旅集成，人员同步:", e);
                            param.setRequestdata(data);
                            tripSyncLogParam.setRequestdata(data);
                            tripSyncLogParam.setMessage(e);
                            tripSyncLogParam.setStatus("B");
                            param.setStatus("B");
                            param.setBillno(tripSyncLogParam .getBillno());
                            param.setMessage(e);
                            logListThreadLocal.get().add(param);
                            TripSyncLogUtils.saveErrorLog(logListThreadLocal.get());
                            beforeSaveLog = true;
                            break;
                        }
                        try {
                            data = convert(data);
                            String code = batPushProcess((T)data);
                            if (!"200".equals(code)) {
                                success = false;
                            }
                            pageIndex++;
                        } catch (Exception e) {
                            success = false;
                            logger.error("商旅集成，人员同步:", e);
                            param.setRequestdata(data);
                            tripSyncLogParam.setRequestdata(data);
                            tripSyncLogParam.setMessage(e);
                            tripSyncLogParam.setStatus("B");
                            param.setBillno(tripSyncLogParam.getBillno());
                            param.setStatus("B");
                            param.setMessage(e);
                            logListThreadLocal.get().add(param);
                            pageIndex++;
                        }
                        if(!beforeSaveLog && CollectionUtils.isNotEmpty(logListThreadLocal.get())){
                            beforeSaveLog = true;
                        }
                        // Saving and clearing on each pass means each page's errors, including
                        // those from addTripSyncLogParam, are written once.
                        TripSyncLogUtils.saveErrorLog(logListThreadLocal.get());
                        logListThreadLocal.get().clear();
                    }
                }
                else{
                    // The single-call path hands logging to handleErrorLog, which gets a null code
                    // if the call threw. Setting the flag first keeps the finally block from also
                    // saving. The exception is rethrown, so no stamp is updated.
                    beforeSaveLog = true;
                    String code = null;
                    try {
                        Object innerData = getInnerData();
                        innerData = convert(innerData);
                        code = batPushProcess((T) innerData);
                        if (!"200".equals(code)) {
                            success = false;
                        }
                    } catch (Exception e) {
                        this.setErrorMsg(e);
                        logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
                        throw e;
                    } finally {
                        this.handleErrorLog(code);
                    }
                }
                // A run with any failed page keeps the old stamps, so the next incremental run
                // queries from the same time again.
                if(success){
                    updateLastsyncPeopleTamp(bizInfo,map);
                }
            }else{
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，获取商旅用户同步锁失败，请耐心等待其他同步任务结束后重试。", "AbstractUserInvoke_0", "fi-er-business", new Object[0]));
                return  "300";
            }
        }finally {
            logListThreadLocal.remove();
            if(!beforeSaveLog && tripSyncLogParam.getRealMessage() != null){
                List<TripSyncLogParam> list = new ArrayList<>(1);
                list.add(tripSyncLogParam);
                TripSyncLogUtils.saveErrorLog(list);
            }
        }
        return success ? "200" : "300";
    }


    private void updateLastsyncPeopleTamp(DynamicObject obj,Map<String,Object> map){
        Date date = new Date();
        // One Date is used for both the global string stamp and the entry stamps so they match.
        // With a map that has no updatetime flag, only an orgList leads to a save, and only for
        // those orgs; if there is neither, nothing is written.
        if(map==null || (null!=map.get("updatetime") && (Boolean) map.get("updatetime"))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(date);
            obj.set("lastsyncpeopletamp",currentTime);
            updateLastsyncPeopleTampByOrg(obj,date,null);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
        else{
            if(map.get("orgList")!=null){
                updateLastsyncPeopleTampByOrg(obj,date,(List<Map<Long,Date>>) map.get("orgList"));
                SaveServiceHelper.save(new DynamicObject[]{obj});
            }
        }
    }


    /**
     * 内部数据查询 根据变化人员接口获取
     */
    @Override
    protected Object getInnerData() {
        // Reloads only lastsyncpeopletamp, which replaces the fuller record execute loaded, and
        // drops users with a blank employee id. A null result from the helper is returned as null.
        this.bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncpeopletamp", new QFilter[]{new QFilter("number", "=", this.supplier())});
        // 获取上一次更新的时间
        this.lastSyncPeopleTamp = this.bizInfoObject.getString("lastsyncpeopletamp");
        Set<UserModel> userModelSet = DataServiceHelper.getUsers(lastSyncPeopleTamp);
        if (userModelSet != null){
            userModelSet = userModelSet.stream().filter(user -> StringUtils.isNotBlank(user.getEmployeeID())).collect(Collectors.toSet());
        }
        return userModelSet;
    }

    @Override
    protected String function() {
        // Used as the function name in every TripSyncLogParam created here.
        return "userInvoke";
    }


    /**
     * 根据用户总数计算分页同步的总页数
     */
    protected Integer getUserTotal(Date changeTime,Map<String,Object> map){
        // Picks the same count source as paged getInnerData, then rounds up: 2500 users give
        // 2500/1000 + 1 = 3 pages, 2000 give 2 and 0 give 0.
        Integer total = 0;
        SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(map);
        if(userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER){
            total = UserHelper.getCount(map);
        }
        else if(userTypeEnum == SyncUserTypeEnum.SYNC_BY_ORG) {
            total = UserHelper.getCountByTime(changeTime,map);
        }
        else if(TripCommonUtil.isInitTime(changeTime)){
            total = UserHelper.getCount(map);
        }
        else{
            total = UserHelper.getCountByTime(changeTime,map);
        }
        return (total % this.pageSize == 0 ? (total/this.pageSize) : (total/this.pageSize + 1));
    }

    /**
     * Routing order: a deleteflag key wins, then by-user mode fetches the full list and by-org
     * mode fetches changes since changeTime. Otherwise an init-time changeTime fetches everything
     * and any other value fetches only the changes.
     */
    protected Object getInnerData(String changeTime, Integer pageIndex, Integer pageSize , Map<String, Object> map){
        if(null != map && null != map.get("deleteflag")){
            return UserDao.getInstance().getChargePeopleNew(pageIndex,pageSize,changeTime,map);
        }
        SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(map);
        if(userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER){
            return UserDao.getInstance().getChargePeopleTotal(pageIndex,pageSize,map);
        }
        else if(userTypeEnum == SyncUserTypeEnum.SYNC_BY_ORG) {
            return UserDao.getInstance().getChargePeople(pageIndex, pageSize, changeTime, map);
        }
        else if(TripCommonUtil.isInitTime(TripCommonUtil.convertToDate(changeTime))){
            return UserDao.getInstance().getChargePeopleTotal(pageIndex,pageSize,map);
        }
        else{
            return UserDao.getInstance().getChargePeople(pageIndex, pageSize, changeTime, map);
        }
    }

    protected boolean syncUserByPage() {
        // false sends execute down the single-call branch; returning true enables the paged loop.
        return false;
    }

    protected void addTripSyncLogParam(TripSyncLogParam logParam){
        // Null is ignored; a queued param gets the current trace id and is persisted at the end of
        // the current page.
        if(logParam != null){
            logParam.setTraceid(RequestContext.get().getTraceId());
            logListThreadLocal.get().add(logParam);
        }
    }

    private boolean isDelete(Map<String,Object> map){
        return UserHelper.getSyncType(map) == SyncUserTypeEnum.SYNC_BY_INCREMENT;
    }


    /**
     * A null orgList stamps every entry; otherwise only entries whose org pk is a key in orgList
     * are stamped. For example [{101:d1},{205:d2}] stamps orgs 101 and 205 with date, and d1 and
     * d2 are not used. A null collection changes nothing.
     */
    private void updateLastsyncPeopleTampByOrg(DynamicObject bizInfo, Date date,List<Map<Long,Date>> orgList){
        DynamicObjectCollection collection = bizInfo.getDynamicObjectCollection("entryentity");
        if(orgList==null && collection!=null){
            collection.stream().forEach( entry -> entry.set("lastsyncstamp",date));
        }
        else if(collection!=null && orgList!=null){
            List<Long> orgIds=new ArrayList<>(1);
            for(Map<Long,Date> map:orgList){
                orgIds.addAll(map.keySet());
            }
            collection.stream().filter(entry->orgIds.contains(ErCommonUtils.getPk(entry.get("org")))).forEach(entry -> entry.set("lastsyncstamp",date));
        }
    }

    /**
     * Entries with status "0" or no org are left out. Each kept entry becomes its own one-key map
     * of org pk to its lastsyncstamp, which may be null, so the same org on two entries yields two
     * maps.
     */
    private List<Map<Long,Date>> getOrgLastSyncDateList(DynamicObject bizInfo){
        DynamicObjectCollection collection = bizInfo.getDynamicObjectCollection("entryentity");
        List<Map<Long,Date>> list=new ArrayList<>();
        for(DynamicObject d:collection){
            if(!"0".equals(d.getString("entrystatus")) && d.get("org")!=null){
                Map<Long,Date> orgMap=new HashMap<>(2);
                orgMap.put(ErCommonUtils.getPk(d.get("org")),d.getDate("lastsyncstamp"));
                list.add(orgMap);
            }
        }
        return list;
    }

}

/*
 * Pushes local data to the remote side in batches under the same optional lock scheme as the pull
 * flow: a DLock plus a cache marker with a timeout of 1800. doExecute loops through querycriteria,
 * fieldmapping, batpush and ignoreex, and adds a clone of each pass's log entry to
 * tripSyncLogParamList. execute's finally block saves those entries, sends request-bill sync
 * messages from them, updates the last-sync stamp, and then releases the marker and the lock.
 */
package kd.fi.er.business.trip.v2.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.template.AbstractPushInvoke;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 分布式同步
 * 配置流
 */
public class PushInvoke extends AbstractPushInvoke {
    private static Log logger = LogFactory.getLog(PushInvoke.class);

    @SdkDeprecated
    public Object execute(Map<String, Object> params) {
        logger.info("PushInvoke execute>>>>>>>>>>>>>>>>>>>开始");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        setParams(params);
        initSyncLogParamList();
        // 拼装锁
        String lockKey = TripCommonUtil.getSyncLockKey(params,"push");
        List<Object> objs = new ArrayList<>(1);
        boolean locked = false;
        DLock dLock = null;
        try {
             // 没有额外锁
            if (null == lockKey) {
                objs = doExecute();
                return objs;
            }
            // 锁校验: the distributed lock makes checking and marking the key one step, so two runs
            // started together cannot both take it
            dLock = DLock.create(lockKey);
            // On a failed lock, a fresh entry is marked "B" here; the return still goes through
            // finally, which saves it.
            if (!dLock.tryLock() || null != cache.get(lockKey)) {
                initSyncLogParam();
                tripSyncLogParam.setStatus("B");
                logger.info("商旅集成分布式锁：{}", lockKey);
                logger.info(String.format("尝试获取锁失败%s。", lockKey));
                tripSyncLogParam.setMessage(
                        ResManager.loadKDString("尝试获取锁失败。", "AbstractOrderInvoke_1", "fi-er-business"));
                tripSyncLogParamList.add(tripSyncLogParam.clone());
                return objs;
            } else {
                cache.put(lockKey, lockKey, 1800);
                locked = true;
            }
            // 执行业务逻辑
            objs = doExecute();
            return objs;
       } catch (KDBizException e) {
            // A fresh entry is created because the failure may come before doExecute has created
            // one.
            initSyncLogParam();
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                    String.format(ResManager.loadKDString("系统异常%1$s%2$s", "AbstractPushInvoke_0", "fi-er-business"),
                            lockKey, ThrowableHelper.toString(e)));
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            logger.error("商旅集成,系统异常:{}", ThrowableHelper.toString(e));
        }finally {
            // Order matters: entries are saved first, then sent from the same list, and only then
            // is the stamp updated. A KDBizException from any call skips the calls after it.
            try {
                handleErrorLog();
                sendReqMsg();
                updateLastsyncTamp();
            } catch (KDBizException e) {
                logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
            }
            if (locked && null != cache.get(lockKey)) {
                cache.remove(lockKey);
            }
            if (null != dLock) {
                dLock.unlock();
            }
        }
        return objs;
    }

    /**
     * Requires params to carry a "fieldmap" DynamicObject whose function reference has a number.
     * Messages are sent only when that number is er_reqbill or er_dailyvehiclebill.
     */
    private void sendReqMsg() {
        DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        String functionNumber = fieldmap.getDynamicObject("function").getString("number");
        if (functionNumber.equals("er_reqbill") || functionNumber.equals("er_dailyvehiclebill")) {
            TripSyncLogUtils.sendReqSyncMsgNew(tripSyncLogParamList, params);
        }
    }

    /**
     * 执行业务逻辑
     */
    private List<Object> doExecute() {
        List<Object> objs = new ArrayList<>(8);
        // trip_isdev is read once, so a change made during the run does not affect it.
        boolean isDev = TripSyncConfigUtil.getBoolean("trip_isdev");
        try {
            while (!discontinue()) {
                Object result = null;
                // 为每次循环创建一个执行日志
                initSyncLogParam();
                // 1：构建请求参数，并保存
                Long queryStart = System.currentTimeMillis();
                result=querycriteria();
                logger.info("字段映射 push {} 查询耗费：{}", tripSyncLogParam.getTraceid(), (System.currentTimeMillis() - queryStart));
                // A null query result ends the run. The entry is logged only if it carries a
                // message, so a run with nothing to push leaves no entry.
                if (result == null) {
                    if(null != tripSyncLogParam.getMessage() && (! tripSyncLogParam.getMessage().isEmpty()))
                        // 异常没有正常请求返回记录
                        tripSyncLogParamList.add(tripSyncLogParam.clone());
                    return objs;
                }
                Long mappingStart = System.currentTimeMillis();
                // 字段映射
                result = fieldmapping(result);
                logger.info("字段映射 push {} 映射耗费：{}", tripSyncLogParam.getTraceid(), (System.currentTimeMillis() - mappingStart));
                // Unlike the pull flow, a null mapping result skips only this batch; the loop goes
                // on to the next query.
                if (result == null) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    continue;
                }
                Long pushStart = System.currentTimeMillis();
                // 2：推送，并保存
                result = batpush(result);
                logger.info("字段映射 push {} 请求耗费：{}", tripSyncLogParam.getTraceid(), (System.currentTimeMillis() - pushStart));
                // A "B" status after batpush stops the loop, with the raw push result included in
                // objs.
                if ("B".equals(tripSyncLogParam.getStatus())) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    objs.add(result);
                    return objs;
                }
                objs.add(result);
                // 结果信息判定是够成功，异常过滤
                Long filterStart = System.currentTimeMillis();
                JSONObject res=ignoreex(result);
                logger.info("字段映射 push {} 过滤异常耗费：{}", tripSyncLogParam.getTraceid(), (System.currentTimeMillis() - filterStart));
                // A non-empty result from ignoreex marks this entry "B" but does not stop the
                // loop. The entry's message is then replaced with the whole push result as JSON.
                if (res != null && !res.isEmpty()) {
                    tripSyncLogParam.setStatus("B");
                }
                tripSyncLogParam.setMessage(JSON.toJSONString(result));
                // 记录日志
                tripSyncLogParamList.add(tripSyncLogParam.clone());
                // 开发模式只执行一次
                if (isDev) {
                    return objs;
                }
            }
        } catch (Exception e) {
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            setErrorMsg(e);
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            return objs;
        } finally {
            // The shared map is cleared on every exit from the loop, including after an exception.
            concurrentHashMap.clear();
        }
        return objs;
    }
    @Override
    protected void setQueryMap(Map query) {
    }

}

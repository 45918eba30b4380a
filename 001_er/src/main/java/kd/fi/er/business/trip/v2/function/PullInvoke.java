/*
 * Pulls remote data in batches and runs each batch through query, pull, filter, mapping and save
 * steps. execute builds a lock key from params; with no key it runs doExecute without a lock.
 * Otherwise it needs both the DLock and an absent cache marker, then sets the marker for 1800 and
 * runs. doExecute adds a clone of each iteration's log entry to tripSyncLogParamList, and
 * execute's finally block saves them with handleErrorLog before removing the marker and unlocking.
 * The collected results go back to the caller in objs.
 */
package kd.fi.er.business.trip.v2.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.template.AbstractPullInvoke;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 分布式主动拉数据
 */
public class PullInvoke extends AbstractPullInvoke {
    private static final Log logger = LogFactory.getLog(PullInvoke.class);

    public Object execute(Map<String, Object> params){
        // This cache is shared across nodes; the marker stored under lockKey tells other runs that
        // this sync is in progress.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        logger.info("PullInvoke execute>>>>>>>>>>>>>>>>>>>开始");
        setParams(params);
        initSyncLogParamList();
        // 拼装锁
        String lockKey = TripCommonUtil.getSyncLockKey(params,"pull");
        // locked is set only after this run stores the marker, so finally never removes a marker
        // left by another run.
        boolean locked = false;
        DLock dLock = null;
        List<Object> objs = new ArrayList<>();
        try {
            // 没有额外锁
            if (null == lockKey) {
                objs = doExecute();
                return objs;
            }
            // The entry is created here so a failed lock has one to mark; doExecute creates a new
            // one for each loop pass.
            initSyncLogParam();
            // 锁校验: the distributed lock makes checking and marking the key one step, so two runs
            // started together cannot both take it
            dLock = DLock.create(lockKey);
            // The run is skipped if either the DLock is held elsewhere or a marker from another
            // run has not yet expired or been removed.
            if (!dLock.tryLock() || null != cache.get(lockKey)) {
                logger.info("商旅集成分布式锁：{}", lockKey);
                tripSyncLogParam.setStatus("B");
                logger.info(String.format("尝试获取锁失败%s。", lockKey));
                tripSyncLogParam.setMessage(
                        ResManager.loadKDString("尝试获取锁失败。", "AbstractOrderInvoke_1", "fi-er-business"));
                tripSyncLogParamList.add(tripSyncLogParam.clone());
                try {
                    handleErrorLog();
                    updateLastsyncTamp();
                } catch (KDBizException e) {
                    logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
                }
                return objs;
            } else {
                // The marker is stored with a timeout of 1800, so a marker left by a run that
                // never reached finally is not kept forever.
                cache.put(lockKey, lockKey, 1800);
                locked = true;
            }
            objs = doExecute();
            return objs;
        } catch (KDBizException e) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                    String.format(ResManager.loadKDString("系统异常%1$s%2$s", "AbstractPushInvoke_0", "fi-er-business"),
                            lockKey, ThrowableHelper.toString(e)));
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            logger.error("商旅集成,系统异常:{}", ThrowableHelper.toString(e));
        }finally {
            try {
                handleErrorLog();
            } catch (KDBizException e) {
                logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
            }
            // The marker is removed only if this run set it and it still exists; the DLock is
            // released separately below.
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
     * Loops until discontinue() is true or a step ends the run. Each pass takes data from
     * "input_data", then "test_data", and only otherwise from querycriteria plus batpull.
     */
    private List<Object> doExecute() {
        List<Object> objs = new ArrayList<>();
         try {
            while (!discontinue()) {
                // 为每次循环创建一个执行日志
                initSyncLogParam();
                Object result;
                Long queryStart = System.currentTimeMillis();
                // With supplied data, no remote call is made, and the loop ends after one pass
                // (see the returns on input_data below).
                if (null != params.get("input_data")) {
                    result = params.get("input_data");
                    tripSyncLogParam.setResponsedata(result);
                } else if (null != params.get("test_data")) {
                    // TODO:不加环境标记，此处可能为生产环境提供错误的测试数据
                    result = params.get("test_data");
                    tripSyncLogParam.setResponsedata(result);
                } else {
                    // 1：构建请求参数，并保存
                    result = querycriteria();
                    logger.info("字段映射 pull {} 查询耗费：{}", tripSyncLogParam.getTraceid(), (System.currentTimeMillis() - queryStart));
                    // A null query result means there is nothing to pull; the entry is logged and
                    // the run stops.
                    if (null == result) {
                        tripSyncLogParamList.add(tripSyncLogParam.clone());
                        return objs;
                    }
                    Long pullStart = System.currentTimeMillis();
                    // 2：批量拉取，并保存
                    result = batpull(result);
                    logger.info("字段映射 pull {} 请求耗费：{}", tripSyncLogParam.getTraceid(), (System.currentTimeMillis() - pullStart));
                }
                // 3.1：字段过滤，并保存
                // 无数据或异常不需过滤
                if ("B".equals(tripSyncLogParam.getStatus()) || tripSyncLogParam.getMessage().contains("NotData")) {
                    // 记录日志
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    objs.add(result);
                    return objs;
                }
                Long filterStart = System.currentTimeMillis();
                result = filterdata(result);
                logger.info("字段映射 pull {} 数据过滤耗费：{}", tripSyncLogParam.getTraceid(), (System.currentTimeMillis() - filterStart));
                // Null after filtering means this batch has nothing to save. For example, with no
                // input_data and businessIsContinue true, the loop goes on to the next pull;
                // otherwise the run stops.
                if (null == result) {
                    // 记录日志
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    if (discontinue()) {
                        return objs;
                    }
                    if (businessIsContinue()) {
                        // 推送情况直接返回
                        if (null != params.get("input_data")) {
                            return objs;
                        }
                    } else {
                        return objs;
                    }

                } else {
                    // The filtered batch is added before mapping, so it is returned even if
                    // mapping or saving fails.
                    objs.add(result);
                    // 3.2：字段映射,单据生成，并保存
                    Long mappingStart = System.currentTimeMillis();
                    result = fieldmapping(result);
                    logger.info("字段映射 pull {} 映射耗费：{}", tripSyncLogParam.getTraceid(), (System.currentTimeMillis() - mappingStart));
                    if (null == result) {
                        tripSyncLogParamList.add(tripSyncLogParam.clone());
                        return objs;
                    }
                    Long saveStart = System.currentTimeMillis();
                    // 4：保存单据，并保存
                    saveInfos(result);
                    logger.info("字段映射 pull {} 保存耗费：{}", tripSyncLogParam.getTraceid(), (System.currentTimeMillis() - saveStart));
                    // 记录日志
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    // A single pass is enough for supplied data, for the trip_isdev setting, or
                    // when businessIsContinue answers false.
                    if (null != params.get("input_data")) {
                        return objs;
                    }
                    if (TripSyncConfigUtil.getBoolean("trip_isdev")) {
                        return objs;
                    }
                    if (!businessIsContinue()) {
                        return objs;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in a step is recorded on the current entry with setErrorMsg and logged,
            // and the loop stops.
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            setErrorMsg(e);
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            return objs;
        }
        return objs;
    }

    /**
     * 业务系统是否继续
     */
    public Boolean businessIsContinue() {
        return true;
    }

}

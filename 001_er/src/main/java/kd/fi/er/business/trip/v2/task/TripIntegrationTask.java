/*
 * Runs as a scheduled job that starts a trip integration run for the service named by the job's
 * "number" parameter, marking the call as scheduled. Any exception is caught and logged, so the
 * scheduler never sees the run fail.
 */
package kd.fi.er.business.trip.v2.task;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.utils.ThrowableHelper;

public class TripIntegrationTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(TripIntegrationTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("商旅集成,调度任务执行开始：{}", JSON.toJSONString(map));
        try {
            //获取参数
            if (null == map.get("number") || map.get("number").toString().isEmpty()) {
                logger.info("商旅集成,调度任务,number为空。");
                return;
            }
            JobInfo job = new JobInfo();
            job.setRunByLang(Lang.get());

            String number = map.getOrDefault("number", "").toString();
            Map<String, Object> params = new HashMap<>();
            // Only this flag is put in params; the other three arguments to invoke are passed as
            // null.
            params.put("isScheduledTask", true);
            TripCommonUtil.invoke(null, null, null, number, params);
        } catch (Exception e) {
            logger.error("商旅集成,调度任务执行失败:{}", ThrowableHelper.toString(e));
        }
        logger.info("商旅集成,调度任务执行结束。");
    }
}

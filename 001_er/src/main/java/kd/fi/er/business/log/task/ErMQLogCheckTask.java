/*
 * Scheduled task that loads every pending MQ log row, oldest first, and republishes each one to
 * the fi region. Rows that publish successfully are deleted one by one. Failures are logged and
 * left for the next run. After the loop the table is queried again; if it is empty, the schedule's
 * status is set to 0 and saved. enableMQLogSchedule sets the status back to 1, so the task runs
 * only while a backlog exists.
 */
package kd.fi.er.business.log.task;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.messagepublish.ErMessagePublisher;
import kd.fi.er.business.messagepublish.ErMqConstants;

/**
 * 重发发送失败的MQ消息（er_mqlog，按创建时间先后）。重发成功的记录删除；没有待重发记录时停用本调度。
 * 调度（sch_schedule，编码ER_MQLOG_CHECK）的status：1启用，0停用。
 */
public class ErMQLogCheckTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ErMQLogCheckTask.class);

    private static final String SCHEDULE_ENTITY = "sch_schedule";

    private static final String SCHEDULE_NUMBER = "ER_MQLOG_CHECK";

    /** 消息的区域 */
    private static final String REGION = "fi";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // An empty filter array loads every row. The sort on createtime replays messages in the
        // order they were logged; the queue name comes from MESSAGEDATA and the JSON body from
        // MESSAGEDATA_TAG.
        DynamicObject[] mqLogs = BusinessDataServiceHelper.load(ErMqConstants.ER_MQLOG.entityID,
                String.join(",", ErMqConstants.ER_MQLOG.MESSAGEDATA, ErMqConstants.ER_MQLOG.MESSAGEDATA_TAG,
                        ErMqConstants.ER_MQLOG.CREATETIME), new QFilter[0], ErMqConstants.ER_MQLOG.CREATETIME);
        for (DynamicObject mqLog : mqLogs) {
            String queue = mqLog.getString(ErMqConstants.ER_MQLOG.MESSAGEDATA);
            // Text that is not valid JSON makes parse throw, which ends this run. Rows already
            // deleted stay deleted, and the rest wait for the next run.
            Object content = JSON.parse(mqLog.getString(ErMqConstants.ER_MQLOG.MESSAGEDATA_TAG));
            if (ErMessagePublisher.publishMessageToMq(REGION, queue, content, false)) {
                // Deleted by primary key only after a successful publish, so a failed message
                // keeps its row and its place in time order.
                DeleteServiceHelper.delete(ErMqConstants.ER_MQLOG.entityID, new QFilter[]{new QFilter("id", "=", mqLog.getPkValue())});
            } else {
                logger.info("重发MQ消息失败，queue:" + queue);
            }
        }
        // The table is counted again instead of counting deletions, so rows added during the run
        // keep the schedule enabled.
        if (BusinessDataServiceHelper.load(ErMqConstants.ER_MQLOG.entityID, "id", new QFilter[0]).length == 0) {
            DynamicObject schedule = getMQLogScheduleDO();
            schedule.set("status", "0");
            SaveServiceHelper.save(new DynamicObject[]{schedule});
        }
    }

    /**
     * 重发调度；还没有时为新的、停用状态的调度（未保存）
     */
    public static DynamicObject getMQLogScheduleDO() {
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(SCHEDULE_ENTITY, "number,status",
                new QFilter[]{new QFilter("number", "=", SCHEDULE_NUMBER)});
        // No schedule record yet: a new one with this number and status 0 is returned unsaved, and
        // the caller decides which status to save it with.
        if (schedule == null) {
            schedule = BusinessDataServiceHelper.newDynamicObject(SCHEDULE_ENTITY);
            schedule.set("number", SCHEDULE_NUMBER);
            schedule.set("status", "0");
        }
        return schedule;
    }

    /**
     * 启用重发调度
     */
    public static OperationResult enableMQLogSchedule() {
        OperationResult result = new OperationResult();
        try {
            DynamicObject schedule = getMQLogScheduleDO();
            schedule.set("status", "1");
            SaveServiceHelper.save(new DynamicObject[]{schedule});
            result.setSuccess(true);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}

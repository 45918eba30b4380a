/*
 * Scheduled task that attaches plane ticket order images to travel reimbursement bills. It selects
 * er_planebill rows from the last 90 days by orderdate with isattachment "0", isreimburse "1" and
 * a non-empty download link. It then calls ImageServiceHelper.upload on each with false as the
 * second argument.
 */
package kd.fi.er.business.trip.task.common;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 差旅订单影像同步到差旅报销单附件
 *
 * 只处理机票订单
 */
public class SyncImageToReimburseAttTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(SyncImageToReimburseAttTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Date date = new Date();
        // Unlike the invoice cloud task, this filter does not check ticket status, and the query
        // does not select reimbursenum.
        QFilter qFilter = new QFilter("isattachment", "=", "0")
                .and(new QFilter("downloadlink", "!=", ""))
                .and(new QFilter("downloadlink", "!=", null))
                .and(new QFilter("isreimburse", "=", "1"))
                .and(new QFilter("orderdate", ">=", TripCommonUtil.addDayByDate(date,-90)))
                .and(new QFilter("orderdate", "<=", date));

        DynamicObjectCollection planebills = QueryServiceHelper.query("er_planebill",
                "id,server,ordernum,oabillnum,downloadlink", new QFilter[] { qFilter });
        if(null == planebills){
            return;
        }
        // Failures are caught per bill, so a failed upload is logged and the loop moves on to the
        // next bill.
        for(DynamicObject planebill : planebills){
            try {
                ImageServiceHelper.upload(planebill, false);
            }catch (Exception e) {
                logger.error("订单影像同步到差旅报销单附件,调度任务执行失败:", e);
            }
        }
    }
}

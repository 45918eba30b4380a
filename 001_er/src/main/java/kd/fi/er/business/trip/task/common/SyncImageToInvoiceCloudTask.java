/*
 * Scheduled task that sends plane ticket order images to the invoice cloud. It selects
 * er_planebill rows from the last 90 days that are USED, not yet pushed, reimbursed and have a
 * download link. Each row is passed to ImageServiceHelper.syncImageToInvoiceCloud.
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
 * 发票云影像同步
 *
 */
public class SyncImageToInvoiceCloudTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(SyncImageToInvoiceCloudTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Date date = new Date();
        // The window runs by orderdate from 90 days before now up to now. Both empty and null
        // download links are excluded.
        QFilter qFilter = new QFilter("ticketstatus", "=", "USED")
                .and(new QFilter("ispushinvoicecloud", "=", "0"))
                .and(new QFilter("downloadlink", "!=", ""))
                .and(new QFilter("downloadlink", "!=", null))
                .and(new QFilter("isreimburse", "=", "1"))
                .and(new QFilter("orderdate", ">=", TripCommonUtil.addDayByDate(date,-90)))
                .and(new QFilter("orderdate", "<=", date));

        DynamicObjectCollection planebills = QueryServiceHelper.query("er_planebill",
                "id,server,ordernum,oabillnum,downloadlink,reimbursenum",
                new QFilter[] { qFilter });
        if(null == planebills){
            return;
        }
        // Each bill has its own try, so a failed bill is logged and the remaining bills still run.
        for(DynamicObject planebill : planebills){
            try {
                ImageServiceHelper.syncImageToInvoiceCloud(planebill);
            }catch (Exception e) {
                logger.error("机票订单影像同步到发票云,调度任务执行失败:", e);
            }
        }
    }
}

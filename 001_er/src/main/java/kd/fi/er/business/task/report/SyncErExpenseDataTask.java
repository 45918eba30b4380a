/*
 * Scheduled task that picks a full or incremental expense sync from the earliest lastsynctime
 * across all status records. With no record or no time set it calls syncAll; otherwise it calls
 * syncUpdated from that earliest time, so changes since the oldest bill type's last run are
 * covered.
 */
package kd.fi.er.business.task.report;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

public class SyncErExpenseDataTask extends AbstractTask {

	private static Log logger = LogFactory.getLog(SyncErExpenseDataTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		Date inputBeginDate = null;
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_expensedata_sync_time",
				"min(lastsynctime) as lastsynctime", new QFilter[] {});
		if (dynamicObject != null) {
			inputBeginDate = dynamicObject.getDate("lastsynctime");
		}
		if (inputBeginDate == null) {
			SyncReimburseExpense.syncAll();
		} else {
			SyncReimburseExpense.syncUpdated(inputBeginDate);
		}
		logger.info("结束执行同步费用报销数据");
	}

}

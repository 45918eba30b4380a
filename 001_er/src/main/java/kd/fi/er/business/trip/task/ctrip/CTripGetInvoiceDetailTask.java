/*
 * Fetches invoice details for XIECHENG invoice order bills, either on a schedule or dispatched by
 * hand through executeTask. When that supplier is enabled, execute loads er_invoiceorderbill rows
 * with invoicestatus 2 and the XIECHENG server value. It groups their ids by accountid and passes
 * the whole map to the CTripService getInvoiceDetail in a single call. A failure of that call is
 * logged and not rethrown.
 */
package kd.fi.er.business.trip.task.ctrip;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class CTripGetInvoiceDetailTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(CTripGetInvoiceDetailTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> reqParams) throws KDException {

		Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());

		if (!isEnble) {
			logger.info("商旅集成,携程服务商未启用,调度任务未执行");
			return;
		}

		logger.info("商旅集成,携程发票接收,调度任务开始,executeGetInvoiceDetailTask");

		QFilter allotStatusFilter = new QFilter("invoicestatus", "=", "2");
		QFilter serverFilter = new QFilter("server", "=", Supplier.XIECHENG.getValue());

		// The two filters are combined with and(), so a bill must match both the status and the
		// server.
		DynamicObject[] invoiceOrders = ErDaoFactory.getInstance("er_invoiceorderbill").query(allotStatusFilter.and(serverFilter));

		ITripService tripService = TripServiceFactory.getTripService("CTripService");

		if (null == invoiceOrders || invoiceOrders.length == 0) {
			return;
		}

		// Ids are grouped per account, e.g. bills (a1,1), (a1,2), (a2,3) become {a1:[1,2],
		// a2:[3]}.
		Map<String, List<Object>> params = Stream.of(invoiceOrders)
				.collect(Collectors.groupingBy(v -> v.getString("accountid"),
						Collectors.mapping(v -> v.get("id"), Collectors.toList())));

		logger.info("商旅集成,携程发票接收,调度任务入参:" + JSON.toJSONString(params));

		if (null != params && params.size() != 0) {
			try {
				tripService.getInvoiceDetail(params);
			} catch (Exception e) {
				logger.error("商旅集成,携程发票接收,调度任务失败:", e);
			}
		}

	}

	/**
	 * 手动执行
	 *
	 */
	public static void executeTask() {
		// Builds a business job that runs this class under the current language and user, then
		// hands it to the job client to execute.
		JobInfo jobInfo = new JobInfo();
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setId("GetInvoiceDetailTask");
		jobInfo.setName(ResManager.loadKDString("获取携程发票定时任务", "CTripGetInvoiceDetailTask_0", "fi-er-business", new Object[0]));
		jobInfo.setJobType(JobType.BIZ);
		jobInfo.setTaskClassname(CTripGetInvoiceDetailTask.class.getName());//定时执行的类
		// The current context's user id must parse as a long, or this throws before dispatch.
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		JobClient.dispatch(jobInfo);
	}
}

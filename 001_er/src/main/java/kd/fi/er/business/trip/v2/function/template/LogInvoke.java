/*
 * Collects and stores sync log entries for a travel-integration run and advances the last-sync
 * timestamps on the service-provider record. The shared params map must hold the "fieldmap"
 * field-mapping object. The expected order is: setParams, then initSyncLogParamList, then
 * initSyncLogParam per call (with setErrorMsg on failure), and finally handleErrorLog and
 * updateLastsyncTamp over the collected list. handleErrorLog writes er_trip_log records on a
 * background thread. updateLastsyncTamp saves the earliest entry time to the er_biz_info record,
 * and only when no entry has status "B". The static helpers validate a field mapping, read a stop
 * flag and return select-field strings for queries.
 */
package kd.fi.er.business.trip.v2.function.template;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 商旅集成同步日志处理
 *
 */
public class LogInvoke {

	private static Log logger = LogFactory.getLog(LogInvoke.class);

	/**
	 * Stays null until initSyncLogParamList runs. handleErrorLog and updateLastsyncTamp iterate it
	 * directly, so that call must come first.
	 */
	protected List<TripSyncLogParam> tripSyncLogParamList = null;

	/**
	 * Entry for the current call. setErrorMsg writes to it without a null check, so
	 * initSyncLogParam must run before it.
	 */
	protected TripSyncLogParam tripSyncLogParam = null;

	/**
	 * Keys read in this class are "fieldmap", "entryentity.dpt.id" and "isScheduledTask".
	 */
	protected Map params;

	public Map getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	/**
	 * 初始化同步日志列表
	 */
	public void initSyncLogParamList() {
		tripSyncLogParamList = new LinkedList<>();
	}

	/**
	 * 初始化同步日志参数
	 */
	public void initSyncLogParam() {
		// A bare entry is created first, so each early return below still leaves a status "B"
		// entry carrying an explanatory message rather than a null entry.
		tripSyncLogParam = new TripSyncLogParam();

		DynamicObject filemapping = (DynamicObject) params.get("fieldmap");
		if (null == filemapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
			return;
		}
		String number = filemapping.getString("number");
		DynamicObject dfunction = filemapping.getDynamicObject("function");
		if (null == dfunction) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅字段映射[%s]，星翰对接功能未配置。", "AbstractPullInvoke_09", "fi-er-business", number));
			return;
		}
		DynamicObject server = filemapping.getDynamicObject("server");
		if (null == server) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅字段映射“%s”，未设置服务商。", "AbstractPullInvoke_12", "fi-er-business", number));
			return;
		}

		String functionname = filemapping.getDynamicObject("function").getLocaleString("name").getLocaleValue();// 功能名
		String functiontype = filemapping.getDynamicObject("function").getString("number");
		String servername = filemapping.getDynamicObject("server").getLocaleString("name").getLocaleValue();// 服务商名称

		// Replaces the bare entry with one keyed by the request trace id, so all entries from one
		// request share a batch number.
		tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), servername, functionname,
				functiontype);
		tripSyncLogParam.setRequesturl(filemapping.getString("url"));
		// updateLastsyncTamp later takes the earliest of these times across the list.
		tripSyncLogParam.setSynctime(new Date());
		tripSyncLogParam.setServernumber(filemapping.getDynamicObject("server").getString("number"));
		tripSyncLogParam.setFunctionnumber(functiontype);
	}

	/**
	 * 默认处理所有错误异常信息，根据子方法的异常，再做处理
	 *
	 * @param e
	 */
	public void setErrorMsg(Exception e) {
		// Overwrites any earlier status and message with the full exception text.
		tripSyncLogParam.setStatus("B");
		tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
	}

	/**
	 * 异步保存同步日志
	 */
	public void handleErrorLog() {
		DynamicObject filemapping = (DynamicObject) params.get("fieldmap");
		// Without a mapping nothing is queued, and even the list is not saved.
		if (null == filemapping){
			return;
		}
		// When the mapping has no function, the task below still logs the entry count but returns
		// before inserting anything.
		final String function = filemapping.getDynamicObject("function") == null ? null
				: filemapping.getDynamicObject("function").getString("id");
		// The entries are copied so that the background task works on a snapshot and is unaffected
		// by later changes to tripSyncLogParamList.
		List<TripSyncLogParam> loglist = new ArrayList<>();
		loglist.addAll(tripSyncLogParamList);
		// Runs asynchronously under ER_LOG_TASK with the caller's RequestContext, so this method
		// returns before any record is written.
		ThreadService.execute(new Runnable() {
			@Override
			public void run() {
				if (null == loglist || loglist.size() < 1) {
					return;
				}
				logger.info("商旅集成，日志保存：loglist:{},traceid:{}", loglist.size(), loglist.get(0).getTraceid());
				if (function == null || function.isEmpty()){
					return;
				}
				MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_trip_log");
				List<DynamicObject> list = new ArrayList<>();
				for (TripSyncLogParam logParam : loglist) {
					DynamicObject triplog = new DynamicObject(entityType);
					// Successful entries of the er_biz_info function are not persisted; their
					// failed entries are.
					if ("er_biz_info".equals(logParam.getFunctiontype())
							&& logParam.getStatus().equals("A")) {
						continue;
					}
					triplog.set("traceid", logParam.getTraceid());// 同步批次号
					triplog.set("server", logParam.getServer());// 服务商名称
					triplog.set("function", logParam.getFunction());// 功能
					triplog.set("servernumber", logParam.getServernumber());// 服务商编号
					triplog.set("functionnumber", logParam.getFunctionnumber());// 功能编号
					triplog.set("status", logParam.getStatus());// 状态
					// message holds the form produced by genErrorStr, while message_tag holds the
					// full text. The same split applies to requestdata, responsedata and billno
					// below.
					triplog.set("message", TripSyncLogUtils.genErrorStr(logParam.getMessage()));// 错误提示信息
					triplog.set("message_tag", logParam.getMessage());// 上面字段内容溢出
					triplog.set("requesturl", logParam.getRequesturl());// 请求地址
					triplog.set("requestdata", TripSyncLogUtils.genJsonStr(logParam.getRequestdata()));// 请求参数
					triplog.set("requestdata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getRequestdata()));// 请求参数上面字段内容溢出
					triplog.set("responsedata", TripSyncLogUtils.genJsonStr(logParam.getResponsedata()));
					triplog.set("responsedata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getResponsedata()));
					triplog.set("billno", TripSyncLogUtils.genErrorStr(logParam.getBillno()));
					triplog.set("billno_tag", logParam.getBillno());
					triplog.set("username", "");
					triplog.set("opname", "");
					// Copies the billno value already set on this record, that is, the genErrorStr
					// form.
					triplog.set("opdesc", triplog.getString("billno"));// 单据编号
					triplog.set("fieldmappingnumber", filemapping.getString("number"));// 字段映射编号
					triplog.set("fieldmappingname", filemapping.getLocaleString("name").getLocaleValue());// 名称
					list.add(triplog);
				}
				// Insert failures are only logged at info level and never reach the caller.
				LogORM logORM = LogORM.create();
				try {
					logORM.insert(list);
				} catch (Exception e) {
					logger.info("商旅集成,日志保存异常：{}", ThrowableHelper.toString(e));
				}
			}

		}, TaskType.ER_LOG_TASK, RequestContext.get());
	}

	/**
	 * 最后同步时间戳
	 */
	protected void updateLastsyncTamp() {
		DynamicObject filemapping = (DynamicObject) params.get("fieldmap");
		logger.info("字段映射,updateLastsyncTamp----开始");
		if (null == filemapping){
			logger.info("字段映射,updateLastsyncTamp----filemapping为空");
			return;
		}

		// A non-null org id limits a per-organization update to the entry of that org.
		Object orgId = params.get("entryentity.dpt.id");
		boolean isScheduledTask = (Boolean)params.getOrDefault("isScheduledTask", false);

		// Manual runs need an org id; scheduled runs proceed without one.
		if (!isScheduledTask && orgId == null){
			logger.info("字段映射,updateLastsyncTamp---非调度不进行更新");
			return;
		}

		Date syncTime = null;
		// Any failed entry aborts the whole update. Otherwise syncTime ends at the earliest
		// synctime, e.g. entries at 10:00, 09:30 and 10:15 give 09:30. On the first pass, the
		// comparison with itself is false.
		for (TripSyncLogParam syncLogParam : tripSyncLogParamList) {
			if ("B".equals(syncLogParam.getStatus())) {
				logger.info("字段映射,updateLastsyncTamp----存在失败不更新时间戳");
				return;
			}

			if(null == syncTime) {
				syncTime = syncLogParam.getSynctime();
			}
			if(null != syncTime && syncLogParam.getSynctime().before(syncTime)) {
				syncTime = syncLogParam.getSynctime();
			}
		}

		// An empty list leaves syncTime null, so nothing is loaded or saved.
		if(null != syncTime) {
			String functionNumber = filemapping.getDynamicObject("function").getString("number");
			Long serverId = filemapping.getDynamicObject("server").getLong("id");
			// The provider record is reloaded by the id taken from the mapping.
			DynamicObject server = BusinessDataServiceHelper.loadSingle("er_biz_info",
					new QFilter[] { new QFilter("id", "=", serverId) });
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Header fields receive this formatted string, while entry rows receive the Date
			// itself.
			String currentTime = sdf.format(syncTime);
			logger.info(String.format("最后差量同步%1$s时间戳lastsynctamp = %2$s",
					filemapping.getDynamicObject("function").getString("name"), currentTime));
			switch (functionNumber) {
				case "bos_user":
					// 人员字段映射
					String syncusertype = server.getString("syncusertype");
					DynamicObjectCollection entryentity = server.getDynamicObjectCollection("entryentity");
					// With syncusertype "1", the people timestamp and every entry row are stamped.
					// Otherwise only the row whose org matches orgId is stamped; it is saved there
					// and the method returns.
					if ("1".equals(syncusertype)) {
						server.set("lastsyncpeopletamp", currentTime);
						for (DynamicObject dynamicObject : entryentity) {
							dynamicObject.set("lastsyncstamp", syncTime);
						}
					}else{
						// A scheduled run without an org returns here, so no save happens for this
						// branch.
						if (orgId == null){
							return;
						}
						for (DynamicObject dynamicObject : entryentity) {
							if (orgId.equals(ErCommonUtils.getPk(dynamicObject.getDynamicObject("org")))) {
								logger.info("字段映射,updateLastsyncTamp---更新分录时间戳:{},orgid:{}", TripCommonUtil.DateToStr(syncTime), orgId);
								dynamicObject.set("lastsyncstamp", syncTime);
								SaveServiceHelper.save(new DynamicObject[] { server });
								return;
							}
						}
					}
					// Reached when no row matched orgId; the save below then stores the record
					// without a timestamp change.
					break;
				case "bos_org_structure":
					// 部门字段映射
					server.set("lastsyncorgtamp", currentTime);
					break;
				// Has no break, but it falls into default, which only breaks.
				case "bos_org":
					// 只有滴滴才配置“开账户的组织”可以进行时间戳的设置
					if (Supplier.DIDI.name().equals(server.getString("number"))) {
						server.set("lastsyncaccountorgtamp", currentTime);
					}
				default:
					break;
			}
			// Saves header timestamp changes for bos_user type "1", bos_org_structure and bos_org.
			// For other function numbers, it saves the record unchanged.
			SaveServiceHelper.save(new DynamicObject[] { server });
		}
	}

	/**
	 * Checks in order: source data, mapping, mapping entries, function, then primary key. The
	 * first failure sets status "B" with a message on the given entry and returns FALSE.
	 */
	public static Boolean checkFieldmap(Object datas, TripSyncLogParam tripSyncLogParam, Map params) {
		if (null == datas) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射源单数据为空。", "AbstractPullInvoke_16", "fi-er-business"));
			return Boolean.FALSE;
		}

		if (null == params.get("fieldmap")) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
			return Boolean.FALSE;
		}
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		String number = fieldmapping.getString("number");
		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		if (null == fieldmapentry) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅字段映射[%s],字段映射分录未配置。", "AbstractPullInvoke_17", "fi-er-business", number));
			return Boolean.FALSE;
		}
		DynamicObject dfunction = fieldmapping.getDynamicObject("function");
		if (null == dfunction) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅字段映射[%s]，星翰对接功能未配置。", "AbstractPullInvoke_09", "fi-er-business", number));
			return Boolean.FALSE;
		}

		// The primary key is derived from the mapping entries; a null result counts as not
		// configured.
		String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
		if (null == primarykey) {
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	/**
	 * Reads the boolean config flag "trip_discontinue" through TripSyncConfigUtil.
	 */
	public static Boolean discontinue() {
		return TripSyncConfigUtil.getBoolean("trip_discontinue");
	}

	/**
	 * 查询单据字段
	 *
	 * @return
	 */
	public static String selectReqFields() {
		StringBuilder sb = new StringBuilder();
		sb.append("billno, company, org,costcompany,costdept, currency, tripentry, ");
		sb.append("tripentry.from, ");
		sb.append("tripentry.to, ");
		sb.append("tripentry.startdate, ");
		sb.append("tripentry.enddate,");
		sb.append("tripentry.travelers");
		return sb.toString();
	}

	/**
	 * 查询单据字段
	 *
	 * @return
	 */
	public static String selectVehicleFields() {
		StringBuilder sb = new StringBuilder();
		sb.append("billno, company, org,costcompany,costdept,  vehicletype,billstatus");
		return sb.toString();
	}

	/**
	 * 查询单据字段
	 *
	 * @return
	 */
	public static String selectApplyFields() {
		StringBuilder sb = new StringBuilder();
		sb.append("billno, company, org,costcompany,costdept, currency, reimbursetype");
		return sb.toString();
	}

	/**
	 * 查询单据字段
	 *
	 * @return
	 */
	public static String selectMealFields() {
		StringBuilder sb = new StringBuilder();
		sb.append("billno, company, org,costcompany,costdept, currency, dinnerscene");
		return sb.toString();
	}

	/**
	 * 查询人员字段
	 *
	 *必填项
	 * 人员编号-number
	 * 人员名称-name
	 * 岗位名称-position
	 * 人员分录_id-id
	 * 人员分录_部门-dpt
	 * 人员分录_是否兼职-ispartjob
	 *
	 * @return
	 */
	public static String userSelectFields() {
		StringBuilder sb = new StringBuilder();
		sb.append("id,number,name,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob");
		return sb.toString();
	}
}

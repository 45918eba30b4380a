/*
 * Static helpers for the travel integration that send application bills, sign-ons and lookups to
 * external travel suppliers by one of two routes: a standard ITripService, reached through the
 * supplier-name maps filled in the static block, or the configurable er_trip_fieldmapping records
 * run by invoke. reqBillPush derives a sync status from the bill status and hands off to reqPush,
 * which sets per-supplier parameters and mapping numbers. For the XIECHENG supplier, reqPush may
 * then call tripBudgetPush. For MEIYA, reqBillPush first writes ActionLocalCache entries that
 * reqPush reads, so that write must come before the call. Other helpers read supplier setup and
 * user permissions to show or hide booking panels, decide which bills and product types a supplier
 * receives, filter flattened JSON against configured conditions, and build lock keys, signature
 * strings and date values.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.messagepublish.ErMessagePublisher;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.mq.TripSyncMqConstants;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ExternalConstants;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 商旅云中通用工具类
 *
 */
public class TripCommonUtil {

	private static final Log logger = LogFactory.getLog(TripCommonUtil.class);

	/**
	 * Cache region name under which getDValueByfield keeps one RowDataModel per bill, keyed by
	 * entity name and bill id.
	 */
	public static final String BILL_DYNAMIC_OBJECT_BILLNO = "kd.fi.er.business.trip.util.TripCommonUtil.getDValueByfield.REQ_BILL_DYNAMIC_OBJECT_BILLNO";// 对不同单据参数实体行模型缓存
	/**
	 * The string constants below are function identifiers. tripReqBillInvoke, for instance, is the
	 * function that existsTripServicePlugin looks for in a supplier's plugin entries.
	 * getInvokeClassMap gives a localized label to every one of them except disableInvoke.
	 */
	public static final String disableInvoke = "disableInvoke";

	public static final String orgInvoke = "orgInvoke";
	/**
	 * Also forms the setting number that checkUserSync looks up, as supplierName + "_userInvoke".
	 */
	public static final String userInvoke = "userInvoke";

	public static final String tripReqBillInvoke = "tripReqBillInvoke";
	public static final String dailyVehicleBillInvoke = "dailyVehicleBillInvoke";

	public static final String loginInvoke = "loginInvoke";
	public static final String orderInvoke = "orderInvoke";
	public static final String imageInvoke = "imageInvoke";
	public static final String checkingInvoke = "checkingInvoke";
	public static final String invoiceSendInvoke = "invoiceSendInvoke";
	public static final String invoiceReceiveInvoke = "invoiceReceiveInvoke";
	public static final String orderUpdateInvoke = "orderUpdateInvoke";
	public static final String mealApplicationBillInvoke = "mealApplicationBillInvoke";
	/**
	 * Its value is budgetInvoke, not the field's name, so any lookup by value must use that
	 * string.
	 */
	public static final String tripBudgetInvoke = "budgetInvoke";
	public static final String AUTO_OPENED_INVOKE = "autoOpenedInvoke";

	/**
	 * Builds a fresh map on every call, from function identifier to localized display label, so a
	 * caller may change the result freely. It holds 16 entries. Two of them, tripCityInvoke and
	 * tripCarRegulationInvoke, are keyed by literals that have no constant.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,String> getInvokeClassMap() {
		Map<String, String> invokeClassMap = new HashMap<>(16);
		invokeClassMap.put(orgInvoke, ResManager.loadKDString("组织", "TripCommonUtil_0", "fi-er-business", new Object[0]));
		invokeClassMap.put(userInvoke, ResManager.loadKDString("人员", "TripCommonUtil_1", "fi-er-business", new Object[0]));
		invokeClassMap.put(tripReqBillInvoke,
				ResManager.loadKDString("出差申请单", "TripCommonUtil_2", "fi-er-business", new Object[0]));
		invokeClassMap.put(dailyVehicleBillInvoke,
				ResManager.loadKDString("用车申请单", "TripCommonUtil_4", "fi-er-business", new Object[0]));
		invokeClassMap.put(loginInvoke, ResManager.loadKDString("登录", "TripCommonUtil_5", "fi-er-business", new Object[0]));
		invokeClassMap.put(orderInvoke, ResManager.loadKDString("订单", "TripCommonUtil_6", "fi-er-business", new Object[0]));
		invokeClassMap.put(imageInvoke,
				ResManager.loadKDString("影像信息", "TripCommonUtil_7", "fi-er-business", new Object[0]));
		invokeClassMap.put(checkingInvoke, ResManager.loadKDString("结算单", "TripCommonUtil_8", "fi-er-business", new Object[0]));
		invokeClassMap.put(invoiceSendInvoke,
				ResManager.loadKDString("开票申请", "TripCommonUtil_9", "fi-er-business", new Object[0]));
		invokeClassMap.put(invoiceReceiveInvoke,
				ResManager.loadKDString("发票接收", "TripCommonUtil_10", "fi-er-business", new Object[0]));
		invokeClassMap.put(mealApplicationBillInvoke,
				ResManager.loadKDString("用餐申请单", "TripCommonUtil_11", "fi-er-business", new Object[0]));
		invokeClassMap.put("tripCityInvoke", ResManager.loadKDString("城市更新", "TripCommonUtil_12", "fi-er-business", new Object[0]));
		invokeClassMap.put("tripCarRegulationInvoke",
				ResManager.loadKDString("出差用车制度", "TripCommonUtil_13", "fi-er-business", new Object[0]));
		invokeClassMap.put(tripBudgetInvoke, ResManager.loadKDString("预算落地", "TripCommonUtil_14", "fi-er-business", new Object[0]));
		invokeClassMap.put(AUTO_OPENED_INVOKE,
				ResManager.loadKDString("商旅自助开通", "TripCommonUtil_15", "fi-er-business", new Object[0]));
		invokeClassMap.put(orderUpdateInvoke, ResManager.loadKDString("订单t+2", "TripCommonUtil_16", "fi-er-business",new Object[0]));
		return invokeClassMap;
	}
	
	/**
	 * Field names listed as not to be copied. The list is wrapped unmodifiable, so names can be
	 * added or removed only in this literal.
	 */
	@SuppressWarnings("unchecked")
	public static final List<String>	NotCopyField						= Collections.unmodifiableList(
			Lists.newArrayList("id","createtime","creator","auditor","reimbursestatus","billstatus","isconfirm","noticetimes","billstatusname"));
	
	/**
	 * Maps a property name to the value that counts as not expected for it. The static block
	 * replaces the initial map with an unmodifiable one that holds only settlementamount mapped to
	 * BigDecimal.ZERO.
	 */
	public static Map<String,Object> notExpectedValueMap = new HashMap<>(16);
    static {
        Map<String,Object>	 propAndNotExpectedMap = new HashMap<>(16);
        propAndNotExpectedMap.put("settlementamount", BigDecimal.ZERO);
        notExpectedValueMap = Collections.unmodifiableMap(propAndNotExpectedMap);
    }
	
	//	服务商
	public static final String	CTripName			= "CTripService";
	/**
	 * Each *Name constant is a standard service name, and the matching *Class constant is the
	 * implementation class name paired with it in standTripSrevice.
	 */
	public static final String	CTripClass			= "kd.fi.er.business.trip.supplier.ctrip.CTripService";

	public static final String	ETripName			= "ETripService";
	public static final String	ETripClass			= "kd.fi.er.business.trip.supplier.zte.ETripService";
	
	public static final String	TTripName			= "TTripService";
	public static final String	TTripClass			= "kd.fi.er.business.trip.supplier.travelno1.TTripService";

	public static final String	DiDiTripName     	= "DiDiTripService";
	public static final String	DiDiTripClass     	= "kd.fi.er.business.trip.supplier.didi.DiDiTripService";
	
	public static final String	MeiTuanTripName     	= "MeiTuanTripService";
	public static final String	MeiTuanTripClass     	= "kd.fi.er.business.trip.supplier.meituan.MeiTuanTripService";	

	/**
	 * Standard service name to implementation class name. It is filled once in the static block
	 * and handed out as is by getStandtripsrevice.
	 */
	private static final Map<String, String> standTripSrevice ;
	/**
	 * Supplier enum name to standard service name. reqPush resolves a supplier through this map
	 * before calling TripServiceFactory.getTripService, and a supplier absent here gets null,
	 * which the last branch of reqPush takes as the cue to use field mapping instead.
	 */
	private static final Map<String, String> standTripName ;
	public static final String TABAP = "tabap";
	/**
	 * Compared with the form's model type in setTirpFlexVisible, where it switches on the combined
	 * mobile rules for the XIECHENG supplier.
	 */
	public static final String MOBILEFORM = "mobileform";
	/**
	 * 商旅接口的接入方式-标准产品接入
	 */
	static
	{
		// Both maps are filled here, at class load, and no other code in this class puts into
		// them. The standard suppliers are therefore fixed at XIECHENG, ZHONGXING, CHAILVYIHAO,
		// DIDI and MEITUAN.
		standTripSrevice = new HashMap<>(16);
		//商旅接口的接入方式-标准产品接入
		standTripName = new HashMap<>(16);
		//商旅接口 - 标准产品接入方式的方法标识
		
		standTripSrevice.put(CTripName, CTripClass);
		standTripSrevice.put(ETripName, ETripClass);
		standTripSrevice.put(TTripName, TTripClass);
		standTripSrevice.put(DiDiTripName, DiDiTripClass);
		standTripSrevice.put(MeiTuanTripName, MeiTuanTripClass);
		
		// Trace: Supplier.XIECHENG.name() maps to CTripName, which standTripSrevice maps to the
		// CTripService class name.
		standTripName.put(Supplier.XIECHENG.name(), CTripName);
		standTripName.put(Supplier.ZHONGXING.name() , ETripName);
		standTripName.put(Supplier.CHAILVYIHAO.name(), TTripName);
		standTripName.put(Supplier.DIDI.name(), DiDiTripName);
		standTripName.put(Supplier.MEITUAN.name(), MeiTuanTripName);
	}
	
	/**
	 * 获取服务商信息
	 * 
	 * @param number
	 *            服务商编码
	 * @return
	 */
	@SdkDeprecated
	@SuppressWarnings("unchecked")
	public static Map<String, String> getTripServiceInfo(String number) {
		// Reads the supplier record from the cache with only these fields and round-trips it
		// through JSON to return a plain map. Returns null when no er_biz_info record has this
		// number. The cast is unchecked, so each value is whatever the JSON deserializer produced
		// for that field.
		String selectProperties = "appkey,name,appsecurity,orationid,reservedfield1,reservedfield2,reservedfield3,reservedfield4,reservedfield5,setcostorg,syncreqbillsettleorg,rsakey";
		String entity = "er_biz_info";
		QFilter filter = new QFilter("number", "=", number);
		QFilter[] qFilters = new QFilter[] { filter };
		DynamicObject cacheObject = BusinessDataServiceHelper.loadSingleFromCache(entity, selectProperties, qFilters);
		if (cacheObject != null) {
			Map<String, String> returnMap = new HashMap<>();
			String json = SerializationUtils.toJsonString(cacheObject);
			returnMap = (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
			return returnMap;
		}
		return null;
	}

	/**
	 * 获取服务商信息
	 * 
	 * @param numbers 服务商编码集合
	 * @return
	 */
	public static Map<Object, DynamicObject> getTripServiceInfoDOMap(Set<String> numbers) {
		// Loads every er_biz_info record whose number is in the set, keyed by primary key. invoke
		// takes the first value when it needs a single supplier from this result.
		String entity = "er_biz_info";
		QFilter filter = new QFilter("number", "in", numbers);
		QFilter[] qFilters = new QFilter[] { filter };
		return BusinessDataServiceHelper.loadFromCache(entity, qFilters);
	}

	/**
	 * 获取服务商插件信息
	 * 
	 * @param number
	 *            服务商编码
	 * @return
	 */
	public static DynamicObject getTripServicePluginInfo(String number) {
		// Returns the whole plugin record, entry rows included, or null when no plugin record has
		// this number.
		QFilter filter = new QFilter("number", "=", number);
		QFilter[] qFilters = new QFilter[] { filter };
		return BusinessDataServiceHelper.loadSingleFromCache("er_biz_info_plugin", qFilters);
	}
	
	/**
	 * 获取服务商插件配置
	 * 
	 */
	public static Map<String, String> initExtInvokeMap(String tripName) {
		// Gives the same result as getTripServicePluginDetailInfo for the given supplier number.
		return getTripServicePluginDetailInfo(tripName);
	}
	
	/**
	 * 获取服务商插件信息
	 * 
	 * @param number
	 *            服务商编码
	 * @return 功能与插件类路径的映射
	 */
	public static Map<String, String> getTripServicePluginDetailInfo(String number) {
		QFilter filter = new QFilter("number", "=", number);
		QFilter[] qFilters = new QFilter[] { filter };
		// A record already placed in the action-local cache under bizInfo_dataEntity takes
		// priority and is used as is. The number filter applies only when the cache holds nothing
		// under that key.
		Object cachedPluginInfo = ActionLocalCache.get().get("bizInfo_dataEntity");
		DynamicObject dynamicObject;
		if (cachedPluginInfo != null) {
			dynamicObject = (DynamicObject) cachedPluginInfo;
		} else {
			dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info_plugin", qFilters);
		}
		// Never returns null: a missing record or an empty entry table yields an empty map.
		Map<String, String> pluginMap = new HashMap<String, String>(16);
		if (dynamicObject == null)
		{ 
			return pluginMap;
		}
		//标准服务商，配置加载类信息
		DynamicObjectCollection pluginDetails = dynamicObject.getDynamicObjectCollection("entryentity");
		if (null == pluginDetails || pluginDetails.size() < 1)
		{
			return pluginMap;
		}
		for (DynamicObject pluginDetail : pluginDetails) {
			String function = pluginDetail.getString("function");
			String classpath = pluginDetail.getString("classpath");
			boolean enable = pluginDetail.getBoolean("enable");
			// Only enabled rows that have both a function and a classpath count, and the classpath
			// is trimmed. When two rows share a function, the later row wins because put
			// overwrites.
			if (StringUtils.isNotBlank(function) && StringUtils.isNotBlank(classpath) && enable) {
				pluginMap.put(function, classpath.trim());
			}
		}
		return pluginMap;
	}
	/**
	 * 判断服务商插件中是否配置了指定功能--true:有,false ：无
	 * 
	 * @param number
	 *            服务商编码
	 * @param function
	 * @return
	 */
	public static Boolean existsTripServicePlugin(String number, String function) {
		// True when some plugin record for this supplier has an entry row with this function.
		// Unlike getTripServicePluginDetailInfo, the row's enable flag and classpath play no part
		// here.
		QFilter numberFilter = new QFilter("number", "=", number);
		QFilter functionFilter = new QFilter("entryentity.function", "=", function);
		QFilter[] qFilters = new QFilter[] { numberFilter, functionFilter };
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info_plugin", qFilters);
		if (dynamicObject == null)
		{
			return Boolean.FALSE;
		}
		else
		{
			return Boolean.TRUE;
		}
	}


	/**
	 * 超链接点击后，打开指定的单据
	 *
	 * @param ordernum
	 *            订单号
	 * @param formNumber
	 *            单据元数据
	 */
	@SdkDeprecated
	public static void openOrderBill(String ordernum, String formNumber, IFormView view) {
		logger.info(String.format("商旅集成,差旅报销单的订单超链接点击。订单号: %s, 订单元数据: %s", ordernum, formNumber));

		// 查询真实订单单据标识
		QFilter[] filters = new QFilter[] { new QFilter("ordernum", "=", ordernum) };
		// Looks up the order id by order number in the given entity and uses only the one row
		// returned. A missing order shows a tip and opens nothing.
		DynamicObject trueOrderBill = QueryServiceHelper.queryOne(formNumber, "id", filters);
		if (trueOrderBill == null) {
			String tips = ResManager.loadKDString("该订单不存在。", "TripReimBillOrderEdit_2", "fi-er-formplugin",
					new Object[0]);
			view.showTipNotification(tips);
			return;
		}
		long trueOrderBillId = trueOrderBill.getLong("id");

		// 打开真实订单
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId(formNumber);
		billShowParameter.setStatus(OperationStatus.VIEW);
		billShowParameter.setPkId(trueOrderBillId);
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billShowParameter.setHasRight(true);
		billShowParameter.setCustomParam("checkRightAppId", "tra");
		view.showForm(billShowParameter);
	}

	/**
	 * Pushes one application bill to the named supplier, choosing parameters and the mapping or
	 * service per supplier. A status of 2 marks an update and any other value a new push, and each
	 * supplier encodes that in its own status value. Every path returns false, so success or
	 * failure is not reported through the return value.
	 */
	@SdkDeprecated
	@SuppressWarnings("unchecked")
	public static boolean reqPush(String billno, String billId, String server, String status) {
		// server must not be null, since equals is called on it. For XIECHENG, a configured
		// tripReqBillInvoke plugin means the standard service alone is used. Otherwise field
		// mapping runs first, with the standard service as a fallback.
		if (server.equals(Supplier.XIECHENG.name())) {
		    //标识 预算是否落地成功
		    boolean isReqPushSuccess = Boolean.FALSE;
			if (existsTripServicePlugin(server, TripCommonUtil.tripReqBillInvoke)) {
				//标准接口服务
				String tripServiceName = getStandtripname().get(server);
				ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
				String code = iTripService.synReqbillToTrip(billId, String.valueOf(status));
				// The standard service reports success as the string 200. Any other code leaves
				// the push unsuccessful and skips the budget step.
				isReqPushSuccess = "200".equals(code);
			} else {
				// Field-mapping status for this supplier: a status of 2 becomes 0 and everything
				// else becomes 1.
				Map<String,Object> params = new HashMap<>(2);
				params.put("status", "1");
				if (status.equals("2")) {
					params.put("status",  "0");
				}
				params.put("billno", billno);
				// The C_BUDGET mapping is read only to test its enable flag. While it is enabled,
				// neither branch below counts the push as successful, so tripBudgetPush is
				// skipped.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_trip_fieldmapping",
						new QFilter[] { new QFilter("number", "=", TripMappingNumber.C_BUDGET.getCode()) });
				Object list = TripCommonUtil.invoke(server, "er_tripreqbill", null, null, params);
				// Only the first result map decides the outcome. invoke adds result maps in the
				// order the mappings ran, which is ascending synctype.
				if (null != list && list instanceof List) {
					List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
					Map<String, Object> result = ls.get(0);
					// A missing or false success flag sends the same bill through the standard
					// service as a fallback.
					if (null != result && (boolean) result.getOrDefault("success", Boolean.FALSE)) {
						// json入参转json
						isReqPushSuccess = checkCTripReqResult(result) && (null == dynamicObject
								|| (!dynamicObject.getBoolean("enable")));
					} else {
						// 映射调用失败时使用标准接口服务
						String tripServiceName = getStandtripname().get(server);
						ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
						String code = iTripService.synReqbillToTrip(billId, String.valueOf(status));
						isReqPushSuccess = "200".equals(code) && (null == dynamicObject
								|| (!dynamicObject.getBoolean("enable")));
					}					
				}
			}
            // tripBudgetPush acts only for XIECHENG with status 1, so a successful update (status
            // 2) pushes no budget.
            if (isReqPushSuccess) {
                tripBudgetPush(billId, billno, server, status);
            }
		}
		// 商旅网关同步单据
		else if (Supplier.GAODE.name().equals(server)) {
			// billId must parse as a long. A bill with no datamapping row is sent with sync type
			// 1, and a bill with one or more rows with sync type 2. The status parameter follows
			// the 1-or-0 rule.
			QFilter qFilter = new QFilter("innerdataid", "=", Long.parseLong(billId));
			DynamicObjectCollection dataMapping = QueryServiceHelper.query("er_tripsync_datamapping", "outdataid",
					new QFilter[] { qFilter });
			HashMap<String, Object> params = new HashMap<>(16);
			params.put("id", billId);
			params.put("billno", billno);
			params.put("status", "1");
			if (status.equals("2")) {
				params.put("status", "0");
			}
			if (dataMapping == null || dataMapping.size() == 0) {
				GtripFieldMappingInvoke.syncReqBill(null, "1", params);
			} else {
				GtripFieldMappingInvoke.syncReqBill(null, "2", params);
			}

		} else if ((Supplier.TONGCHENG.name().equals(server)) || (Supplier.QICHENG.name().equals(server))) {
			// 商旅网关同步单据
			HashMap<String, Object> params = new HashMap<>(16);
			// For these two suppliers an update keeps status 2, and the mapping is chosen by
			// supplier and function only.
			params.put("id", billId);
			params.put("billno", billno);
			params.put("status", "1");
			if (status.equals("2")) {
				params.put("status", "2");
			}
			TripCommonUtil.invoke(server, "er_tripreqbill", null, null, params);

		} else if (Supplier.ALI.name().equals(server)) {
			HashMap<String, Object> params = Maps.newHashMapWithExpectedSize(16);
			params.put("id", billId);
			params.put("billno", billno);
			// This supplier receives status 4 for an update and 1 for a new push.
			params.put("status", "1");
			if (status.equals("2")) {
				params.put("status", "4");
			}
			TripCommonUtil.invoke(server, "er_tripreqbill", null, null, params);
		}

		else if (Supplier.FANJIA.name().equals(server)) {
			HashMap<String, Object> params = Maps.newHashMapWithExpectedSize(16);
			params.put("id", billId);
			params.put("billno", billno);
			params.put("status", "1");
			// The status parameter stays 1 here. New versus update is expressed by the mapping
			// number instead: FJ_SYNC_REQBILL_UPDATE for status 2 and FJ_SYNC_REQBILL otherwise. A
			// mapping number restricts invoke to that single mapping.
			if (status.equals("2")) {
				TripCommonUtil.invoke(server, "er_tripreqbill", null,
						TripMappingNumber.FJ_SYNC_REQBILL_UPDATE.getCode(), params);
			} else {
				TripCommonUtil.invoke(server, "er_tripreqbill", null,
						TripMappingNumber.FJ_SYNC_REQBILL.getCode(), params);
			}
		} else if (Supplier.MEITUAN_NEW.name().equals(server)) {
			HashMap<String, Object> params = Maps.newHashMapWithExpectedSize(16);
			params.put("id", billId);
			params.put("billno", billno);
			// This supplier receives status -1 for an update.
			params.put("status", "1");
			if (status.equals("2")) {
				params.put("status", "-1");
			}
			TripCommonUtil.invoke(server, "er_tripreqbill", null, null, params);
		} else if (Supplier.MEIYA.name().equals(server)) {
			HashMap<String, Object> params = Maps.newHashMapWithExpectedSize(16);
            // The status argument is ignored in this branch. The operation and bill type come from
            // ActionLocalCache entries that reqBillPush writes beforehand, defaulting to submit
            // and er_tripreqbill when absent.
            ActionLocalCache localCache = ActionLocalCache.get();
            String operationType = (String) localCache.getDefaultIfNull("SyncReq.operationType", "submit");
            String billType = (String) localCache.getDefaultIfNull("SyncReq.billType", "er_tripreqbill");
            String synctype = "1";
            // The sync type and the integer status start at 1 and 4 and are changed by the tables
            // below. For example, an application bill with closebill sends sync type 2 with status
            // 9, and a reimbursement bill submit also sends 2 with 9.
            int applicationStatus = 4;
            if ("er_tripreqbill".equals(billType)) {
                switch (operationType) {
                    case "submit":
                    case "audit":
                    case "triprevoke":
                        break;
                    case "unsubmit":
                    case "invalidbtn":
                    case "tripchange":
                    case "noapproval":
                    case "unaudit":
                        synctype = "2";
                        applicationStatus = 8;
                        break;
                    case "closebill":
                        synctype = "2";
                        applicationStatus = 9;
                        break;
                    default:
                        break;
                }
            } else if ("er_tripreimbursebill".equals(billType)) {
                // For reimbursement bills, operations not listed keep sync type 1 and status 4.
                // Bill types other than the two checked here keep those starting values too.
                switch (operationType) {
                    case "submit":
                        synctype = "2";
                        applicationStatus = 9;
                        break;
                    case "unsubmit":
                    case "invalidbtn":
                    case "noapproval":
                    case "unaudit":
                        synctype = "2";
                        applicationStatus = 4;
                        break;
                    default:
                        break;
                }
            }

            // Unlike the other branches, this one puts the status as an Integer rather than a
            // string.
            params.put("status", applicationStatus);
            params.put("id", billId);
            params.put("billno", billno);
            // A non-null synctype narrows invoke to the mappings with that sync type.
            TripCommonUtil.invoke(server, "er_tripreqbill", synctype , null, params);
		}
		// This check continues the chain above. Only suppliers not handled there reach the else
		// branch.
		else if (server.equals(Supplier.ALIQIYEMA.getValue())) {
			// 商旅网关同步单据
			HashMap<String, Object> params = Maps.newHashMapWithExpectedSize(16);
			// This supplier is compared by getValue rather than name. Two mapping numbers run in
			// turn, the application sync and then its quota sync, with the same params and no
			// status. invoke puts fieldmap into params, so the second call replaces the first
			// call's value.
			params.put("billno", billno);
			params.put("id", billId);
			TripCommonUtil.invoke(server, "er_tripreqbill", null,
					TripMappingNumber.ALIQYM_SYNCTRIPAPPLY_NEW.getCode(), params);
			TripCommonUtil.invoke(server, "er_tripreqbill", null,
					TripMappingNumber.ALIQYM_SYNCTRIPAPPLYQUOTA_NEW.getCode(), params);

		} else {
			// 有标准接口服务的使用标准接口，否则走字段映射
			String tripServiceName = getStandtripname().get(server);
			
			// With no standard service for this supplier, the bill goes through field mapping with
			// status 1, or 2 for an update. Otherwise the standard service runs, and its return
			// code is not checked.
			if(null == tripServiceName || tripServiceName.trim().isEmpty()){
				HashMap<String, Object> params = Maps.newHashMapWithExpectedSize(16);
				params.put("id", billId);
				params.put("billno", billno);
				params.put("status", "1");
				if (status.equals("2")) {
					params.put("status", "2");
				}
				TripCommonUtil.invoke(server, "er_tripreqbill", null, null, params);
			}else{
				ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
				iTripService.synReqbillToTrip(billId, String.valueOf(status));
			}
		}

		return false;
	}

	/**
	 * 出差申请单推送商旅平台
	 * 
	 * @param billno
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	public static boolean reqBillPush(String billno, DynamicObject bill, String number,
			ITripService tripService) {

		// Bill status B or E sends a new push (sync status 1), and every other status sends an
		// update (2). The method returns false except when the MEIYA branch finds nothing to push,
		// where it returns true.
		String billstatus = bill.getString("billstatus");
		String syncstatus = "1";
		// B-已提交 E-审批通过 同步新增，其余状态同步更新
		if (!("B".equals(billstatus)) && !("E".equals(billstatus))) {
			syncstatus = "2";
		}

		if (number.equals(Supplier.XIECHENG.name())) {
			// 标识 预算是否落地成功
			boolean isReqPushSuccess = Boolean.FALSE;
			// Follows the XIECHENG branch of reqPush, except that the caller's tripService is used
			// and the bill id is passed as a long.
			if (TripCommonUtil.existsTripServicePlugin(number, TripCommonUtil.tripReqBillInvoke)) {
				// 标准接口服务
				String code = tripService.synReqbillToTrip(bill.getLong("id"), syncstatus);
				isReqPushSuccess = "200".equals(code);
			} else {

				Map<String,Object> params = new HashMap<>(2);
				params.put("billno", billno);
				// istool is the flag getSyncLockKey reads to put tool into the sync lock key.
				params.put("istool", true);
				// 更新时携程状态传0
				if ("2".equals(syncstatus)) {
					params.put("status", "0");
				} else {
					params.put("status", syncstatus);
				}
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
						"er_trip_fieldmapping",
						new QFilter[] { new QFilter("number", "=", TripMappingNumber.C_BUDGET.getCode()) });

				Object list = TripCommonUtil.invoke(number, "er_tripreqbill", null, null, params);
				if (null == list || !(list instanceof List)) {
					isReqPushSuccess = Boolean.FALSE;
				} else {
					List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
					Map<String, Object> result = ls.get(0);
					// An empty or failed first result falls back to the standard service. Success
					// then also needs the C_BUDGET mapping to be missing or disabled.
					if (null == result || !(boolean) result.getOrDefault("success", Boolean.FALSE)) {
						String code = tripService.synReqbillToTrip(bill.getLong("id"), syncstatus);
						isReqPushSuccess = "200".equals(code) && (null == dynamicObject
								|| (!dynamicObject.getBoolean("enable")));
					} else {
						// json入参转json
						isReqPushSuccess = checkCTripReqResult(result) && (null == dynamicObject
								|| (!dynamicObject.getBoolean("enable")));
					}
				}

			}
			// syncstatus is passed on, so only a new push (1) reaches the budget step inside
			// tripBudgetPush.
			if (isReqPushSuccess) {
				tripBudgetPush(bill.getLong("id"), billno, number, syncstatus);
			}
		}

		else if (number.equals(Supplier.TONGCHENG.name()) || Supplier.ALI.name().equals(number) || (Supplier.QICHENG.name()).equals(number) || (Supplier.FANJIA.name()).equals(number) || Supplier.MEITUAN_NEW.name().equals(number)
				|| Supplier.GAODE.name().equals(number)) {
			// 商旅网关同步单据
			reqPush(billno, String.valueOf(bill.getLong("id")), number, syncstatus);
		} else if (Supplier.MEIYA.name().equals(number)) {

            // Decides the MEIYA operation type from whether a datamapping row exists and from the
            // bill status, then stores it in ActionLocalCache for reqPush to read. These puts must
            // happen before the reqPush call below.
            boolean exists = QueryServiceHelper.exists("er_tripsync_datamapping",
                new QFilter[]{new QFilter("innerdataid", "=", bill.getLong("id"))});
            ActionLocalCache localCache = ActionLocalCache.get();
            if (exists) {
                if (!"B".equals(billstatus) && !"E".equals(billstatus)) {
                    if ("I".equals(billstatus)) {
                        localCache.put("SyncReq.operationType", "closebill");
                    } else {
                        localCache.put("SyncReq.operationType", "unsubmit");
                    }
                } else {
                    localCache.put("SyncReq.operationType", "submit");
                }
            } else {
                if ("B".equals(billstatus) || "E".equals(billstatus)) {
                    localCache.put("SyncReq.operationType", "submit");
                } else {
					logger.info("商旅集成，美亚出差申请单同步，关联数据映射中不存在且单据状态不为BE，无需推送。");
                    return true;
                }
            }
            localCache.put("SyncReq.billType", "er_tripreqbill");
            reqPush(billno, String.valueOf(bill.getLong("id")), number, syncstatus);
        }

		// This check continues the chain above. ALIQIYEMA is pushed only once the status is E.
		// Suppliers not handled above are pushed through tripService when a tripReqBillInvoke
		// plugin exists and through reqPush otherwise.
		else if (number.equals(Supplier.ALIQIYEMA.getValue())) {
			// Bills of this supplier in any status other than E are not pushed at all.
			String status = bill.getString("billstatus");
			if (status.equals("E")) {
				reqPush(billno, String.valueOf(bill.getLong("id")), number, syncstatus);
			}
		} else {
			// 有插件配置时使用标准接口服务，否则按服务商推送
			if (TripCommonUtil.existsTripServicePlugin(number, TripCommonUtil.tripReqBillInvoke)) {
				// The service's return code is not checked in this branch.
				tripService.synReqbillToTrip(bill.getLong("id"), syncstatus);
			} else {
				reqPush(billno, String.valueOf(bill.getLong("id")), number, syncstatus);
			}
		}

		return false;
	}

	/**
	 * 实现 服务商标准接口方案 - 映射方案设计 java执行方法
	 * 
	 * @param server
	 *            根据 服务商实体er_biz_info.number来比对值
	 * @param function
	 *            根据 字段映射实体er_trip_fieldmapping.function来比对值
	 * @param synctype
	 *            根据 字段映射实体er_trip_fieldmapping.synctype来比对值
	 * @param number
	 *            根据 字段映射实体er_trip_fieldmapping.number来比对值
	 * @param params
	 *            传递参数
	 * @return 调用结果列表
	 */
	@SdkDeprecated
	@SuppressWarnings({ "unchecked" })
	public static Object invoke(String server, String function, String synctype, String number,
			Map<String, Object> params) {
		// Runs every enabled field mapping that matches the arguments and returns a list of result
		// maps, each with success and msg keys or whatever the invoked class adds. A non-null
		// number selects mappings by number alone, ignoring server, function, synctype, porttype
		// and extraFilters. params is shared with every invoked class and is changed here, since
		// fieldmap is set to the mapping being run.
		List<Map<String, Object>> list = new ArrayList<>();
		QFilter enableFilter = new QFilter("enable", "=", true);
		if (null != number) {
			enableFilter.and(new QFilter("number", "=", number));
		} else {		
			if (null != server) {
				enableFilter.and(new QFilter("server.number", "=", server));
			} else {
				// A null server matches the mappings whose server field equals 0L. In that case
				// the supplier may instead come from input_data, further below.
				enableFilter.and(new QFilter("server", "=", 0L));
			}
			if (null != function) {
				enableFilter.and(new QFilter("function", "=", function));
			}
			if (null != synctype) {
				enableFilter.and(new QFilter("synctype", "=", synctype));
			}
			if (params.containsKey("porttype")) {
				enableFilter.and(new QFilter("porttype", "=", params.get("porttype")));
			}
			if (params.containsKey("extraFilters") && params.get("extraFilters") instanceof QFilter[]) {
			    QFilter[] extraFilters = (QFilter[]) params.get("extraFilters");
			    // More than five extra filters are ignored as a whole rather than truncated; six
			    // filters, for example, add none.
			    if (extraFilters.length <= 5) {
                    for(QFilter extraFilter : extraFilters) {
                        enableFilter.and(extraFilter);
                    }
                }
            }
		}
		DynamicObject[] dynamicObjects = ErOrm.load("er_trip_fieldmapping", new QFilter[] { enableFilter });
		// No match gives a single failure entry. It names the supplier by its er_biz_info name, or
		// by the raw server value when no supplier record has that number.
		if (null == dynamicObjects || dynamicObjects.length == 0) {
			Map<String, Object> result = new HashMap<>(16);
			DynamicObject serverData = QueryServiceHelper.queryOne("er_biz_info", "name",
					new QFilter[] { new QFilter("number", "=", server) });
			result.put("success", Boolean.FALSE);
			result.put("msg",
					ResManager.loadKDString("商旅集成,服务商{%s}功能对应的字段映射不存在或已禁用。", "TripCommonUtil_04", "fi-er-business", new Object[] {
							(serverData == null ? server : serverData.getString("name")) }));
			list.add(result);
		} else {
			DynamicObject bizinfo = null;
			if (null == server) {
				// With no server argument, the supplier number is read from the input_data JSON at
				// tripSync.service and set on every loaded mapping before it runs. The change is
				// made on the loaded objects only; nothing is saved here.
				if(null != params.get("input_data")){
					JSONObject jsonObject = JSON.parseObject(params.get("input_data").toString());
					String service = jsonObject.getJSONObject("tripSync").getString("service");
					Set<String> strSet = new HashSet<>(1);
					strSet.add(service);
					Map<Object, DynamicObject> tripServiceInfoDOMap = getTripServiceInfoDOMap(strSet);
					if(null != tripServiceInfoDOMap && !tripServiceInfoDOMap.isEmpty()){
						bizinfo = tripServiceInfoDOMap.values().iterator().next();
					}
				}
			}		 
			// Mappings run in ascending numeric synctype order, with a blank or null synctype
			// counting as 0. For example, synctypes 2, blank and 1 run as blank, 1, 2. A
			// non-numeric synctype makes Integer.parseInt throw.
			Stream<DynamicObject> sortedMappings = Arrays.stream(dynamicObjects)
					.sorted(Comparator.comparing(o -> Integer.parseInt(null != o.getString("synctype") && !"".equals(o.getString("synctype").trim()) ? o.getString("synctype") : "0")));
			Iterator<DynamicObject> iterator = sortedMappings.iterator();

			// The supplier enable check can be turned off with judgeServerIsEnable. Its value is
			// read through toString, so only text equal to true, ignoring case, keeps the check
			// on.
			Boolean judgeServerIsEnable = (Boolean) (params.containsKey("judgeServerIsEnable")
					? Boolean.valueOf(params.get("judgeServerIsEnable").toString())
					: true);
			while (iterator.hasNext()) {
				DynamicObject fieldmapping = iterator.next();
				if(null != bizinfo){
					fieldmapping.set("server_id",ErCommonUtils.getPk(bizinfo));
					fieldmapping.set("server", bizinfo);
				}
				// For the C_BUDGET mapping with status 0, the thread sleeps ten seconds before the
				// mapping runs, blocking the caller. An interrupt ends the wait early and is only
				// logged.
				if (TripMappingNumber.C_BUDGET.getCode().equals(fieldmapping.getString("number"))) {
					if ((null != params.get("status")) && "0".equals(params.get("status"))) {
						// 携程 扣减额度用sleep.
						try {
							Thread.sleep(10000);
						} catch (KDBizException | InterruptedException e) {
							logger.info("预算落地，按携程要求延迟10s");
						}
					}
				}

				Map<String, Object> result = new HashMap<>(16);
				// Each of these checks adds one failure entry for the skipped mapping and moves on
				// to the next mapping.
				if (!"1".equals(fieldmapping.getString("enable"))) {
					result.put("success", Boolean.FALSE);
					result.put("msg", ResManager.loadKDString("商旅集成,字段映射{%s}未启用。",
							"TripCommonUtil_05", "fi-er-business",
							new Object[] { fieldmapping.getString("number") }));
					list.add(result);
					continue;
				} else if (judgeServerIsEnable && (null != fieldmapping.getDynamicObject("server"))
						&& (!fieldmapping.getDynamicObject("server").getBoolean("enable"))) {
					result.put("success", Boolean.FALSE);
					result.put("msg", ResManager.loadKDString("商旅集成,字段映射{%s}对应服务商未启用。",
							"TripCommonUtil_07", "fi-er-business",
							new Object[] { fieldmapping.getString("number") }));
					list.add(result);
					continue;
				}
				// Overwritten for each mapping, so after the loop params holds the last mapping
				// that reached this point.
				params.put("fieldmap", fieldmapping);
				String classforname = fieldmapping.getString("classforname");
				// Only a classforname containing # is handed to TripClassUtil.invokeClass,
				// together with the shared list and this mapping's result map. Any other value
				// yields a format-error entry.
				if (null != classforname && classforname.contains("#")) {
					TripClassUtil.invokeClass(params, list, result,classforname);
				} else {
					result.put("msg", ResManager.loadKDString("商旅集成,字段映射{%s}接口插件格式不正确。",
							"TripCommonUtil_06", "fi-er-business", new Object[] { fieldmapping.getString("number") }));
					result.put("success", Boolean.FALSE);
					list.add(result);
				}
			}
		}
		return list;
	}

	//按单据实体缓存行模型，计算字段表达式的值
	@SdkDeprecated
	public static Object getDValueByfield(DynamicObject bill, String field) {
		// Evaluates a field expression with the bill as the active row. The RowDataModel is kept
		// in ActionLocalCache under BILL_DYNAMIC_OBJECT_BILLNO, with a key of entity name,
		// underscore and bill id, e.g. er_tripreqbill_42. The lambda supplies a model built from
		// that entity's metadata.
		RowDataModel rowModel = ActionLocalCache.get().get(BILL_DYNAMIC_OBJECT_BILLNO,
				bill.getDataEntityType().getName() + "_" + bill.getString("id"), () -> {
					String function = bill.getDataEntityType().getName();
					MainEntityType type = EntityMetadataCache.getDataEntityType(function);
					return new RowDataModel(function, type);
				});
		ExpressionParameter calcParameter = new ExpressionParameter(field, rowModel, null);
		calcParameter.setActiveRow(bill);
		return CalcExprParser.getExpressionValue(calcParameter);
	}

	/**
	 * 商旅云和第三方服务商对接,判断是否有启用的服务商,用于集成界面的页签展示
	 * 
	 * @return
	 */
	@SdkDeprecated
	public static Boolean getEnbleServer() {
		// 1.启用(可用)2.禁用(不可用)
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// True when at least one er_biz_info record has enable equal to 1.
		QFilter[] qFilters = new QFilter[] { enableFilter };
		boolean isExistsServer = QueryServiceHelper.exists("er_biz_info", qFilters);
		return isExistsServer;
	}

	/**
	 * 用于判断第三方服务商（ZHONGXING，XIECHENG，travelnoone等）启用状态
	 * 
	 * @return
	 */
	@SdkDeprecated
	public static Boolean isEnbleServer(String number) {
		// 1.启用(可用)2.禁用(不可用)
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// True only when a record with this number exists and is enabled, so an unknown number
		// gives false.
		QFilter numberFilter = new QFilter("number", "=", number);
		QFilter[] qFilters = new QFilter[] { enableFilter, numberFilter };
		boolean isExistsServer = QueryServiceHelper.exists("er_biz_info", qFilters);
		return isExistsServer;
	}

	/**
	 * 用于判断第三方服务商（ZHONGXING，XIECHENG，travelnoone等）启用状态
	 * 
	 * @return
	 */
	public static Map<String, Boolean> isEnbleServer(List<String> numbers) {
		// Every requested number starts as false and turns true only when its record exists and is
		// enabled, so unknown numbers stay false and duplicates share one key. A single cached
		// load covers the whole list.
		Map<String, Boolean> booleanMap = new HashMap<>(numbers.size());
		for (String number : numbers) {
			booleanMap.put(number, false);
		}
		QFilter numberFilter = new QFilter("number", "in", numbers);
		QFilter[] qFilters = new QFilter[] { numberFilter };
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_biz_info", qFilters);
		if (null != dynamicObjectMap) {
			Iterator<DynamicObject> iterator = dynamicObjectMap.values().iterator();
			while (iterator.hasNext()) {
				DynamicObject dynamicObject = iterator.next();
				for (String number : numbers) {
					if ((null != number) && number.equals(dynamicObject.getString("number"))) {
						if (dynamicObject.getBoolean("enable")) {
							booleanMap.put(number, true);
						}
					}
				}

			}
		}
		return booleanMap;
	}

	/**
	 * 商旅云集成 按服务商及功能权限控制页签显隐
	 * 
	 */
	public static void controlBusinessTrealPanleHiding(IFormView view) {
		// Permissions for all known suppliers come from one call. Each supplier's map of function
		// keys to control keys then goes through setTirpFlexVisible, which hides what is not
		// available and records the panels that stay visible.
		Map<String, String> supplierKeyMap = Supplier.getSupplierKeyMap();
		Map<String, Map<String, Boolean>> map = TripCommonUtil
				.getTripBusinessServerTrialOrg(supplierKeyMap.values().stream().collect(Collectors.toList()));
		// Insertion order matters here: the first supplier recorded, in the call order below
		// starting with ZHONGXING, becomes the active tab.
		Map<String, String> activeTabMap = new LinkedHashMap<>();
		// 众信
		Map<String, String> beeMap = new HashMap<>(16);
		// domair, intair, hotel, inthotel, car, train, home and flexpanel are the fixed names that
		// setTirpFlexVisible looks up. The values are control keys on this form, and a supplier
		// simply omits the functions it lacks.
		beeMap.put("domair", "flex_beedomair");
		beeMap.put("intair", "flex_beeintair");
		beeMap.put("hotel", "flex_beehotel");
		beeMap.put("train", "flex_beetrain");
		beeMap.put("car", "flex_beecar");
		beeMap.put("flexpanel", "beetabpageap");
		// map.get returns null for a supplier missing from the Supplier.getSupplierKeyMap values,
		// and setTirpFlexVisible then hides that supplier's whole panel.
		activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.ZHONGXING.name(), beeMap, activeTabMap,
				map.get(Supplier.ZHONGXING.name()));
		// 携程
		Map<String, String> corpMap = new HashMap<>(16);
		corpMap.put("domair", "flex_corpdomair");
		corpMap.put("intair", "flex_corpintair");
		corpMap.put("hotel", "flex_corphotel");
		corpMap.put("inthotel", "flex_corpinthotel");
		corpMap.put("car", "flex_corpcar");
		corpMap.put("train", "flex_corptrain");
		corpMap.put("flexpanel", "corptabpageap");
		corpMap.put("home", "flex_corphome");
		activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.XIECHENG.name(), corpMap, activeTabMap,
				map.get(Supplier.XIECHENG.name()));
		// 差旅壹号
		Map<String, String> travelnooneMap = new HashMap<>(16);
		travelnooneMap.put("domair", "flex_travelnoonedomair");
		travelnooneMap.put("hotel", "flex_travelnoonehotel");
		travelnooneMap.put("car", "flex_travelnoonecar");
		travelnooneMap.put("train", "flex_travelnoonetrain");
		travelnooneMap.put("flexpanel", "travelnoonetabpageap");
		activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.CHAILVYIHAO.name(), travelnooneMap, activeTabMap,
				map.get(Supplier.CHAILVYIHAO.name()));
		// 滴滴
		Map<String, String> didiMap = new HashMap<>(16);
		didiMap.put("car", "flex_didicar");
		didiMap.put("home", "flex_didihome");
		didiMap.put("flexpanel", "diditabpageap");
		activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.DIDI.name(), didiMap, activeTabMap,
				map.get(Supplier.DIDI.name()));
        // 高德
        Map<String, String> gaodeMap = new HashMap<>(16);
        gaodeMap.put("car", "flex_gaodecar");
        gaodeMap.put("flexpanel", "gaodetabpageap");
        activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.GAODE.name(), gaodeMap, activeTabMap,
                map.get(Supplier.GAODE.name()));

		// 同程
		Map<String, String> dtgMap = new HashMap<>(16);
		dtgMap.put("flexpanel", "tongchengtab");
		dtgMap.put("domair", "flex_dtg_plane_in");
		dtgMap.put("intair", "flex_dtg_plane_out");
		dtgMap.put("hotel", "flex_dtg_hotel_in");
		dtgMap.put("inthotel", "flex_dtg_hotel_out");
		dtgMap.put("car", "flex_dtg_car");
		dtgMap.put("train", "flex_dtg_train");
		dtgMap.put("home", "flex_dtg_home");
		activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.TONGCHENG.name(), dtgMap, activeTabMap,
				map.get(Supplier.TONGCHENG.name()));
		// 阿里
		Map<String, String> aliMap = new HashMap<>(16);
		aliMap.put("flexpanel", "alitab");
		aliMap.put("domair", "flex_ali_plane");
		aliMap.put("hotel", "flex_ali_hotel");
		aliMap.put("car", "flex_ali_car");
		aliMap.put("train", "flex_ali_train");
		aliMap.put("home", "flex_ali_home");
		activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.ALI.name(), aliMap, activeTabMap, map.get(Supplier.ALI.name()));
		// QICHENG
		Map<String, String> qMap = new HashMap<>(16);
		qMap.put("domair", "flex_qichengdomair");
		qMap.put("intair", "flex_qichengintair");
        qMap.put("hotel", "flex_qichengdomhotel");
        qMap.put("train", "flex_qichengtrain");
        qMap.put("car", "flex_qichengcar");
		qMap.put("flexpanel", "qichengtabpageap");
		qMap.put("home", "flex_qichenghome");
		activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.QICHENG.name(), qMap, activeTabMap, map.get(Supplier.QICHENG.name()));
		// FANJIA
        Map<String, String> fjMap = new HashMap<>(16);
        fjMap.put("domair", "flex_fjdomair");
        fjMap.put("intair", "flex_fjintair");
        fjMap.put("hotel", "flex_fjdomhotel");
        fjMap.put("train", "flex_fjtrain");
        fjMap.put("car", "flex_fjcar");
        fjMap.put("flexpanel", "fjtabpageap");
		fjMap.put("home", "flex_fjhome");
        activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.FANJIA.name(), fjMap, activeTabMap,
            map.get(Supplier.FANJIA.name()));

		// 美亚
        Map<String, String> myMap = new HashMap<>(16);
        myMap.put("flexpanel", "meiyatab");
		myMap.put("domair", "flex_meiya_plane");
        myMap.put("hotel", "flex_meiya_hotel");
        myMap.put("train", "flex_meiya_train");
		myMap.put("home", "flex_meiya_home");
        activeTabMap = TripCommonUtil.setTirpFlexVisible(view, Supplier.MEIYA.name(), myMap, activeTabMap,
            map.get(Supplier.MEIYA.name()));

		if (null != activeTabMap && activeTabMap.size() > 0) {
			Tab tab = (Tab) view.getControl("tabap");
			// Activates the tab recorded first. When no panel stayed visible, the active tab is
			// left as it was.
			tab.activeTab(activeTabMap.get(activeTabMap.keySet().toArray()[0]));
		}
	}

	/**
	 * 判断当前登录人是不是试用机构，根据机构控制菜单
	 * 
	 * @return
	 */
	@SdkDeprecated
	public static Set<Boolean> getTrialTripBusniessOrgSet() {
		// Collects the distinct permission values across all suppliers. The set is {false} when
		// nothing is usable, {true} when everything is, and holds both otherwise. It is empty when
		// no supplier has any function keys.
		Map<String, String> supplierKeyMap = Supplier.getSupplierKeyMap();
		// set去除重复值
		Set<Boolean> trialTripBusniessOrgSet = new HashSet<>();
		// 根据服务商，获取当前服务商试用机构
		Map<String, Map<String, Boolean>> map = TripCommonUtil
				.getTripBusinessServerTrialOrg(supplierKeyMap.values().stream().collect(Collectors.toList()));
		// 汇总所有服务商的功能启用值
		for (Map.Entry<String, String> supplierEntry : supplierKeyMap.entrySet()) {
			// Never null, because the list overload puts a map, possibly empty, for every supplier
			// passed in.
			Map<String, Boolean> params = map.get(supplierEntry.getValue());
			Collection<Boolean> mapvalue = params.values();
			trialTripBusniessOrgSet.addAll(mapvalue);
		}
		return trialTripBusniessOrgSet;
	}

	/**
	 * 动态添加单据收藏页签，页签显隐
	 * 
	 * @param view
	 * @return
	 */
	public static Map<String, String> setTirpFlexVisible(IFormView view, String server, Map<String, String> tmcMap, Map<String, String> activeTabMap) {
		// Looks up permissions for this one supplier. That overload fills keys only for ZHONGXING,
		// CHAILVYIHAO, XIECHENG, DIDI and MEITUAN, so any other supplier gets an empty map and its
		// panel is hidden.
		Map<String, Boolean> map = TripCommonUtil.getTripBusinessServerTrialOrg(server);
		if ((null == map || map.size() <= 0)) {
			// 无服务商，隐藏页面
			view.setVisible(false, tmcMap.get("flexpanel"));
		} else {
			String modelType = view.getFormShowParameter().getFormConfig().getModelType();
			// On a mobile form the XIECHENG rules combine. The air control is hidden only when
			// both domestic and international air are off, and the hotel control only when both
			// hotel kinds are off.
			if (MOBILEFORM.equals(modelType) && Supplier.XIECHENG.name().equals(server)) {
				if (null != map.get("enabledomestic") && !map.get("enabledomestic") && null != tmcMap.get("domair")
						&& !map.get("enableinternational") && null != tmcMap.get("intair")) {
					view.setVisible(false, "flex_corpdomair");
				}
				if (null != map.get("enabledomestic") && !map.get("enablehotel") && null != tmcMap.get("hotel")
						&& !map.get("enableinternationalhotel") && null != tmcMap.get("inthotel")) {
					view.setVisible(false, "flex_corphotel");
				}
			} else {
				// Elsewhere each function hides its own control. A function with no key in map, or
				// a control with no entry in tmcMap, is left untouched.
				if (null != map.get("enabledomestic") && !map.get("enabledomestic") && null != tmcMap.get("domair")) {
					view.setVisible(false, tmcMap.get("domair"));
				}
				if (null != map.get("enableinternational") && !map.get("enableinternational") && null != tmcMap.get("intair")) {
					view.setVisible(false, tmcMap.get("intair"));
				}
				if (null != map.get("enablehotel") && !map.get("enablehotel") && null != tmcMap.get("hotel")) {
					view.setVisible(false, tmcMap.get("hotel"));
				}
				if (null != map.get("enableinternationalhotel") && !map.get("enableinternationalhotel")
						&& null != tmcMap.get("inthotel")) {
					view.setVisible(false, tmcMap.get("inthotel"));
				}
			}
			if (null != map.get("enablecar") && !map.get("enablecar") && null != tmcMap.get("car")) {
				view.setVisible(false, tmcMap.get("car"));
			}
			if (null != map.get("enabletrain") && !map.get("enabletrain") && null != tmcMap.get("train")) {
				view.setVisible(false, tmcMap.get("train"));
			}
			// Even when some controls remain, the whole panel is hidden if every value in map is
			// false. Only a panel that stays visible is offered as the active tab.
			boolean isActiveVisible = getServerMapValueSet(view, map, tmcMap.get("flexpanel"));
			if (isActiveVisible) {
				activeTabMap.put(server, tmcMap.get("flexpanel"));
			}
		}
		return activeTabMap;
	}

	/**
	 * 动态添加单据收藏页签，页签显隐
	 * 
	 * @param view
	 * @return
	 */
	public static Map<String, String> setTirpFlexVisible(IFormView view, String server, Map<String, String> tmcMap, Map<String, String> activeTabMap,
			Map<String, Boolean> map) {
		// Same rules as the overload above, but with the permission map passed in and a home
		// control added. A null or empty map hides the panel.
		if ((null != map) && map.size() > 0) {
			String modelType = view.getFormShowParameter().getFormConfig().getModelType();
			if (MOBILEFORM.equals(modelType) && Supplier.XIECHENG.name().equals(server)) {
				if (null != map.get("enabledomestic") && !map.get("enabledomestic") && null != tmcMap.get("domair")
						&& !map.get("enableinternational") && null != tmcMap.get("intair")) {
					view.setVisible(false, "flex_corpdomair");
				}
				if (null != map.get("enabledomestic") && !map.get("enablehotel") && null != tmcMap.get("hotel")
						&& !map.get("enableinternationalhotel") && null != tmcMap.get("inthotel")) {
					view.setVisible(false, "flex_corphotel");
				}
			} else {
				if (null != map.get("enabledomestic") && !map.get("enabledomestic") && null != tmcMap.get("domair")) {
					view.setVisible(false, tmcMap.get("domair"));
				}
				if (null != map.get("enableinternational") && !map.get("enableinternational") && null != tmcMap.get("intair")) {
					view.setVisible(false, tmcMap.get("intair"));
				}
				if (null != map.get("enablehotel") && !map.get("enablehotel") && null != tmcMap.get("hotel")) {
					view.setVisible(false, tmcMap.get("hotel"));
				}
				if (null != map.get("enableinternationalhotel") && !map.get("enableinternationalhotel")
						&& null != tmcMap.get("inthotel")) {
					view.setVisible(false, tmcMap.get("inthotel"));
				}
			}
			if (null != map.get("enablecar") && !map.get("enablecar") && null != tmcMap.get("car")) {
				view.setVisible(false, tmcMap.get("car"));
			}
			if (null != map.get("enablehome") && !map.get("enablehome") && null != tmcMap.get("home")) {
				view.setVisible(false, tmcMap.get("home"));
			}
			if (null != map.get("enabletrain") && !map.get("enabletrain") && null != tmcMap.get("train")) {
				view.setVisible(false, tmcMap.get("train"));
			}
			boolean isActiveVisible = getServerMapValueSet(view, map, tmcMap.get("flexpanel"));
			if (isActiveVisible) {
				activeTabMap.put(server, tmcMap.get("flexpanel"));
			}
		} else {
			// 无服务商，隐藏页面
			view.setVisible(false, tmcMap.get("flexpanel"));
		}
		return activeTabMap;
	}

	/**
	 * 功能启用值全部为false时隐藏页签
	 * 
	 * @param serverMap
	 * @return 页签是否可见
	 */
	public static boolean getServerMapValueSet(IFormView view, Map<String, Boolean> serverMap, String flexpanel) {
		// Hides the panel only when every value is false. For example, {enablecar=false,
		// enablehome=true} gives the set {false, true}, and the panel stays. An empty map leaves
		// an empty set, so the panel is kept visible.
		boolean isActiveVisible = true;
		// 用set去重，判断是否全部为同一个值
		Set serverMapValueSet = new HashSet<>(serverMap.size());
		for (Map.Entry<String, Boolean> entry : serverMap.entrySet()) {
			Boolean serverMapValue = entry.getValue();
			serverMapValueSet.add(serverMapValue);
		}
		if (serverMapValueSet.size() == 1 && serverMapValueSet.contains(false)) {
			// 无可用功能，隐藏页面
			view.setVisible(false, flexpanel);
			isActiveVisible = false;
		}
		return isActiveVisible;
	}

	/**
	 * @param server
	 *            需要判断的服务商
	 * @return 返回当前人员各功能是否可用
	 */
	public static Map<String, Boolean> getTripBusinessServerTrialOrg(String server) {
		// 当前用户
		Long userId = CommonServiceHelper.getCurrentUserID();
		// Returns an empty map when the supplier is disabled or unknown. For an enabled supplier
		// it maps that supplier's permission keys, such as bee_intair for ZHONGXING, to common
		// keys such as enableinternational. A permission missing from functionMap counts as false,
		// and this overload sets no home keys.
		Map<String, Boolean> parmsMap = new HashMap<>(16);
		Boolean isExistsServer = isEnbleServer(server);
		// 是否存在启用的服务商
		if (isExistsServer) {
			Map<String, Boolean> functionMap = TrialOrgServiceHelper.functionPermissionToUseNew(userId, false);
			if (Supplier.ZHONGXING.name().equals(server)) {
				parmsMap.put("enableinternational", functionMap.getOrDefault("bee_intair", Boolean.FALSE));
				parmsMap.put("enabledomestic", functionMap.getOrDefault("bee_domair", Boolean.FALSE));
				parmsMap.put("enablehotel", functionMap.getOrDefault("bee_hotel", Boolean.FALSE));
				parmsMap.put("enabletrain", functionMap.getOrDefault("bee_train", Boolean.FALSE));
				parmsMap.put("enablecar", functionMap.getOrDefault("bee_car", Boolean.FALSE));
			}
			if (Supplier.CHAILVYIHAO.name().equals(server)) {
				parmsMap.put("enabledomestic", functionMap.getOrDefault("travelnoone_domair", Boolean.FALSE));
				parmsMap.put("enablehotel", functionMap.getOrDefault("travelnoone_hotel", Boolean.FALSE));
				parmsMap.put("enablecar", functionMap.getOrDefault("travelnoone_car", Boolean.FALSE));
				parmsMap.put("enabletrain", functionMap.getOrDefault("travelnoone_train", Boolean.FALSE));
				parmsMap.put("enablemeal", functionMap.getOrDefault("travelnoone_meal", Boolean.FALSE));
			}
			if (Supplier.XIECHENG.name().equals(server)) {
				parmsMap.put("enabledomestic", functionMap.getOrDefault("corp_domair", Boolean.FALSE));
				parmsMap.put("enableinternational", functionMap.getOrDefault("corp_intair", Boolean.FALSE));
				parmsMap.put("enablehotel", functionMap.getOrDefault("corp_hotel", Boolean.FALSE));
				parmsMap.put("enableinternationalhotel", functionMap.getOrDefault("corp_inthotel", Boolean.FALSE));
				parmsMap.put("enablecar", functionMap.getOrDefault("corp_car", Boolean.FALSE));
				parmsMap.put("enabletrain", functionMap.getOrDefault("corp_train", Boolean.FALSE));
			}
			if (Supplier.DIDI.name().equals(server)) {
				parmsMap.put("enablecar", functionMap.getOrDefault("didi_car", Boolean.FALSE));
			}
			if (Supplier.MEITUAN.name().equals(server)) {
				parmsMap.put("enabledinner", functionMap.getOrDefault("meituan_dinner", Boolean.FALSE));
			}
		}
		return parmsMap;
	}

	/**
	 * @param servers
	 *            需要判断的服务商集合
	 * @return 返回当前人员在各服务商下各功能是否可用
	 */
	public static Map<String, Map<String, Boolean>> getTripBusinessServerTrialOrg(List<String> servers) {
		// 当前用户
		Long userId = CommonServiceHelper.getCurrentUserID();
		// Unlike the single-supplier overload, every supplier gets an entry, and a disabled
		// supplier gets all its keys set to false rather than an empty map. setTirpFlexVisible
		// then hides its panel because every value is false. Permissions and enable flags are read
		// once for the whole list.
		Map<String, Map<String, Boolean>> serverParmsMap = new HashMap<>(16);
		// 服务商是否启用
		Map<String, Boolean> booleanMap = isEnbleServer(servers);
		Map<String, Boolean> functionMap = TrialOrgServiceHelper.functionPermissionToUseNew(userId, false);

		for (String server : servers) {
			Map<String, Boolean> parmsMap = new HashMap<>(16);
			// A supplier absent from the isEnbleServer result counts as disabled.
			Boolean isEnble = booleanMap.getOrDefault(server, Boolean.FALSE);
			if (Supplier.ZHONGXING.name().equals(server)) {
				parmsMap.put("enableinternational",
						isEnble ? functionMap.getOrDefault("bee_intair", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enabledomestic",
						isEnble ? functionMap.getOrDefault("bee_domair", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehotel",
						isEnble ? functionMap.getOrDefault("bee_hotel", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enabletrain",
						isEnble ? functionMap.getOrDefault("bee_train", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablecar", isEnble ? functionMap.getOrDefault("bee_car", Boolean.FALSE) : Boolean.FALSE);
			}
			if (Supplier.CHAILVYIHAO.name().equals(server)) {
				parmsMap.put("enabledomestic",
						isEnble ? functionMap.getOrDefault("travelnoone_domair", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehotel",
						isEnble ? functionMap.getOrDefault("travelnoone_hotel", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablecar",
						isEnble ? functionMap.getOrDefault("travelnoone_car", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enabletrain",
						isEnble ? functionMap.getOrDefault("travelnoone_train", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablemeal",
						isEnble ? functionMap.getOrDefault("travelnoone_meal", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehome",
						isEnble ? functionMap.getOrDefault("travelnoone_home", Boolean.FALSE) : Boolean.FALSE);
			}
			if (Supplier.XIECHENG.name().equals(server)) {
				parmsMap.put("enabledomestic",
						isEnble ? functionMap.getOrDefault("corp_domair", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enableinternational",
						isEnble ? functionMap.getOrDefault("corp_intair", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehotel",
						isEnble ? functionMap.getOrDefault("corp_hotel", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enableinternationalhotel",
						isEnble ? functionMap.getOrDefault("corp_inthotel", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablecar", isEnble ? functionMap.getOrDefault("corp_car", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enabletrain",
						isEnble ? functionMap.getOrDefault("corp_train", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehome",
						isEnble ? functionMap.getOrDefault("corp_home", Boolean.FALSE) : Boolean.FALSE);
			}
			if (Supplier.DIDI.name().equals(server)) {
				parmsMap.put("enablecar", isEnble ? functionMap.getOrDefault("didi_car", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehome",
						isEnble ? functionMap.getOrDefault("didi_home", Boolean.FALSE) : Boolean.FALSE);
			}
			if (Supplier.MEITUAN.name().equals(server)) {
				parmsMap.put("enabledinner",
						isEnble ? functionMap.getOrDefault("meituan_dinner", Boolean.FALSE) : Boolean.FALSE);
			}
			if (Supplier.MEITUAN_NEW.name().equals(server)) {
				parmsMap.put("enabledinner", isEnble ? functionMap.getOrDefault("mt_dinner", Boolean.FALSE) : Boolean.FALSE);
			}
			if (Supplier.GAODE.name().equals(server)) {
				parmsMap.put("enablecar", isEnble ? functionMap.getOrDefault("gaode_car", Boolean.FALSE) : Boolean.FALSE);
			}
			if (Supplier.TONGCHENG.name().equals(server)) {
				parmsMap.put("enabledomestic",
						isEnble ? functionMap.getOrDefault("dtg_plane_in", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enableinternational",
						isEnble ? functionMap.getOrDefault("dtg_plane_out", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehotel",
						isEnble ? functionMap.getOrDefault("dtg_hotel_in", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enableinternationalhotel",
						isEnble ? functionMap.getOrDefault("dtg_hotel_out", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablecar", isEnble ? functionMap.getOrDefault("dtg_car", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enabletrain",
						isEnble ? functionMap.getOrDefault("dtg_train", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehome",
						isEnble ? functionMap.getOrDefault("dtg_home", Boolean.FALSE) : Boolean.FALSE);
			}

			if (Supplier.ALI.name().equals(server)) {
				parmsMap.put("enabledomestic",
						isEnble ? functionMap.getOrDefault("ali_plane", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehotel",
						isEnble ? functionMap.getOrDefault("ali_hotel", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablecar", isEnble ? functionMap.getOrDefault("ali_car", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enabletrain",
						isEnble ? functionMap.getOrDefault("ali_train", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehome",
						isEnble ? functionMap.getOrDefault("ali_home", Boolean.FALSE) : Boolean.FALSE);
			}


            if (Supplier.QICHENG.name().equals(server)) {
                parmsMap.put("enableinternational",
                        isEnble ? functionMap.getOrDefault("qicheng_intair", Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enabledomestic",
                        isEnble ? functionMap.getOrDefault("qicheng_domair", Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablehotel",
                        isEnble ? functionMap.getOrDefault("qicheng_domhotel", Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enabletrain",
                        isEnble ? functionMap.getOrDefault("qicheng_train", Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablecar",
                        isEnble ? functionMap.getOrDefault("qicheng_car", Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablehome",
                        isEnble ? functionMap.getOrDefault("qicheng_home", Boolean.FALSE) : Boolean.FALSE);
            }

            if (Supplier.FANJIA.name().equals(server)) {
                parmsMap.put("enableinternational",
                    isEnble ? functionMap.getOrDefault("fj_intair", Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enabledomestic",
                    isEnble ? functionMap.getOrDefault("fj_domair", Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablehotel",
                    isEnble ? functionMap.getOrDefault("fj_domhotel", Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enabletrain",
                    isEnble ? functionMap.getOrDefault("fj_train", Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablecar",
                    isEnble ? functionMap.getOrDefault("fj_car", Boolean.FALSE) : Boolean.FALSE);
                parmsMap.put("enablehome",
                    isEnble ? functionMap.getOrDefault("fj_home", Boolean.FALSE) : Boolean.FALSE);
			}

			if (Supplier.MEIYA.name().equals(server)) {
                parmsMap.put("enabledomestic",
                    isEnble ? functionMap.getOrDefault("meiya_plane", Boolean.FALSE) : Boolean.FALSE);
				parmsMap.put("enablehotel", isEnble ? functionMap.getOrDefault("meiya_hotel", Boolean.FALSE) :
					Boolean.FALSE);
				parmsMap.put("enabletrain", isEnble ? functionMap.getOrDefault("meiya_train", Boolean.FALSE) :
					Boolean.FALSE);
				parmsMap.put("enablehome", isEnble ? functionMap.getOrDefault("meiya_home", Boolean.FALSE) :
					Boolean.FALSE);
            }

			// A supplier with no key table above still gets an empty map, which setTirpFlexVisible
			// treats as no supplier.
			serverParmsMap.put(server, parmsMap);
		}
		return serverParmsMap;
	}

	/**
	 * 根据组织获取商旅预定控制设置
	 * 
	 * @param orgId
	 * @param server
	 * @return 商旅控制设置
	 */
	@SdkDeprecated
	public static DynamicObject getTripControlSettings(Long orgId,String server) {
		// Picks the enabled control settings for this supplier that the org may use under
		// base-data sharing. loadSingleFromCache returns a single record.
		QFilter enabledServerFilter = new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("server", "=",server));
		String selectProperties = "id,server,domairdatectrl,domaircityctrl,domairroundtripctrl,domairdiscountctrl,domairbookcountctrl,intlairdatectrl,intlaircityctrl,intlairroundtripctrl,intlairdiscountctrl,intlairbookcountctrl,hoteldatectrl,hotelcityctrl,maxstarclass,mixstarclass,dayroomcount,hotelbookcountctrl,cardatectrl,carcityctrl,carbookcountctrl,domairtrippeoplectrl,hoteltrippeoplectrl,cartrippeoplectrl,endcityrule,startcityrule,traindatectrl,traincityctrl,trainroundtripctrl,traintrippeoplectrl";
		String entity = "er_tripcontrolsettings";
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripcontrolsettings", orgId);
		return BusinessDataServiceHelper.loadSingleFromCache(entity, selectProperties, new QFilter[] { enabledServerFilter, baseDataFilter });
	}

	/**
	 * 用于获取商旅申请单相关信息(日常用车)
	 * 
	 * @param billId
	 * @return
	 */
	public static Map<String, Object> getBusinessSectionInfoByDaily(Long billId) {
		// Builds booking parameters from a vehicle bill and the current user. Returns null when
		// the bill number, either city or either date is missing. Dates are formatted yyyy-MM-dd.
		QFilter qFilter = new QFilter("id", "=", billId);
		DynamicObject tripReqBillInfo = QueryServiceHelper.queryOne("er_dailyvehiclebill",
				"id,costcompany.name,company.name,description,billno,startdate,enddate,createtime,from,to,vehiclecity.id,vehiclecity.name", new QFilter[] { qFilter });
		Map<String, Object> urlDataMap = new HashMap<>(16);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		String billno = tripReqBillInfo.getString("billNo");
		String fromCity = tripReqBillInfo.getString("from");
		String toCity = tripReqBillInfo.getString("to");
		Date fromDate = tripReqBillInfo.getDate("startdate");
		Date toDate = tripReqBillInfo.getDate("enddate");
		if (billno != null && fromCity != null && toCity != null && fromDate != null && toDate != null) {

			// Company names are optional and are simply left out of the map when absent.
			if (tripReqBillInfo.getString("costcompany.name") != null) {
				String costCompanyName = tripReqBillInfo.getString("costcompany.name");
				urlDataMap.put("costcompany", costCompanyName);
			}
			if (tripReqBillInfo.getString("company.name") != null) {
				String companyName = tripReqBillInfo.getString("company.name");
				urlDataMap.put("company", companyName);
			}
			// The employee number and name come from the current request user, not from the bill.
			RequestContext requestContext = RequestContext.get();
			QFilter[] userFilters = new QFilter[] { new QFilter("id", "=", Long.valueOf(requestContext.getUserId())) };
			DynamicObject userObject = QueryServiceHelper.queryOne("bos_user", "id,number,name", userFilters);

			urlDataMap.put("applyBillNumber", billno);
			urlDataMap.put("employeeNumber", userObject.get("number").toString());
			urlDataMap.put("employeeName", userObject.get("name").toString());
			urlDataMap.put("from", fromCity);
			urlDataMap.put("to", toCity);
			urlDataMap.put("startDate", df.format(fromDate));
			urlDataMap.put("endDate", df.format(toDate));
			return urlDataMap;

		} else {
			return null;
		}

	}

	/**
	 * 用于获取商旅申请单相关信息(出差申请单)
	 * 
	 * @param billId
	 * @return
	 */
	@SdkDeprecated
	public static Map<String, Object> getBusinessSectionInfo(Long billId) {
		// Same shape as the vehicle version, but for a trip application. It adds the first
		// itinerary row's from and to city ids and the isloan flag, and loads the bill with only
		// the listed fields.
		DynamicObject tripReqBillInfo = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill",
				"billNo,isloan,rfrom,rfirstto,rstartdate,rfirstenddate,costcompany,company,tripentry.from,tripentry.to");
		Map<String, Object> urlDataMap = new HashMap<>(16);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String billno = tripReqBillInfo.getString("billNo");
		String fromCity = tripReqBillInfo.getString("rfrom");
		String toCity = tripReqBillInfo.getString("rfirstto");
		Date fromDate = tripReqBillInfo.getDate("rstartdate");
		Date toDate = tripReqBillInfo.getDate("rfirstenddate");

		DynamicObjectCollection tripentry = tripReqBillInfo.getDynamicObjectCollection("tripentry");
		if (billno != null && fromCity != null && toCity != null && fromDate != null && toDate != null) {
			// Only the first itinerary row supplies fromId and toId.
			if (tripentry != null && tripentry.get(0) != null) {
				DynamicObject firstTripentry = tripentry.get(0);
				Long fromId = firstTripentry.getDynamicObject("from").getLong("id");
				Long toId = firstTripentry.getDynamicObject("to").getLong("id");
				urlDataMap.put("fromId", fromId);
				urlDataMap.put("toId", toId);
			}
			DynamicObject costCompany = tripReqBillInfo.getDynamicObject("costcompany");
			if (costCompany != null) {
				String costCompanyName = costCompany.getString("name");
				urlDataMap.put("costcompany", costCompanyName);
			}
			DynamicObject company = tripReqBillInfo.getDynamicObject("company");
			if (company != null) {
				String companyName = company.getString("name");
				urlDataMap.put("company", companyName);
			}
			RequestContext requestContext = RequestContext.get();
			QFilter[] userFilters = new QFilter[] { new QFilter("id", "=", Long.valueOf(requestContext.getUserId())) };
			DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name",
					userFilters);

			urlDataMap.put("applyBillNumber", billno);
			urlDataMap.put("employeeNumber", userObject.get("number").toString());
			urlDataMap.put("employeeName", userObject.get("name").toString());
			urlDataMap.put("from", fromCity);
			urlDataMap.put("to", toCity);
			urlDataMap.put("startDate", df.format(fromDate));
			urlDataMap.put("endDate", df.format(toDate));
			urlDataMap.put("isloan", tripReqBillInfo.getBoolean("isloan"));
			return urlDataMap;

		} else {
			return null;
		}

	}
	
	/**
	 * 根据key点击打开指定页面
	 * 
	 * @param view
	 * @param paraMap
	 */
	@SdkDeprecated
	public static void openTripPage(IFormView view, Map<String, Object> paraMap) {
		// A key in the form's custom parameters wins over the key in paraMap. The branches are
		// tested in order and the first match runs. Some suppliers are matched by exact key and
		// others by substring, and a key matching nothing opens nothing.
		FormShowParameter parameter = view.getFormShowParameter();
		String key = (String) parameter.getCustomParams().get("key");
		if (key == null) {
			key = (String) paraMap.get("key");
		}
		// bee_ and corp_ keys go through openURL, which picks the standard service; the comparison
		// ignores case.
		if ("bee_domair".equalsIgnoreCase(key)) {
			openURL("bee", "domair", paraMap, view);
		} else if ("bee_intair".equalsIgnoreCase(key)) {
			openURL("bee", "intair", paraMap, view);
		} else if ("bee_hotel".equalsIgnoreCase(key)) {
			openURL("bee", "hotel", paraMap, view);
		} else if ("bee_train".equalsIgnoreCase(key)) {
			openURL("bee", "train", paraMap, view);
		} else if ("bee_car".equalsIgnoreCase(key)) {
			openURL("bee", "car", paraMap, view);
		} else if ("corp_domair".equalsIgnoreCase(key)) {
			openURL("corp", "domair", paraMap, view);
		} else if ("corp_intair".equalsIgnoreCase(key)) {
			openURL("corp", "intair", paraMap, view);
		} else if ("corp_inthotel".equalsIgnoreCase(key)) {
			openURL("corp", "inthotel", paraMap, view);
		} else if ("corp_hotel".equalsIgnoreCase(key)) {
			openURL("corp", "hotel", paraMap, view);
		} else if ("corp_car".equalsIgnoreCase(key)) {
			openURL("corp", "car", paraMap, view);
		} else if ("corp_train".equalsIgnoreCase(key)) {
			openURL("corp", "train", paraMap, view);
		}else if ("corp_home".equalsIgnoreCase(key)) {
			openURL("corp", "home", paraMap, view);
		}else if (null != key && key.contains("travelnoone")) {
			Map<String, String> travelnooneMap = Maps.newHashMapWithExpectedSize(16);
			travelnooneMap.put("travelnoone_domair", "domair");
			travelnooneMap.put("travelnoone_hotel", "hotel");
			travelnooneMap.put("travelnoone_car", "car");
			travelnooneMap.put("travelnoone_train", "train");
			travelnooneMap.put("travelnoone_meal", "meal");
			travelnooneMap.put("travelnoone_list", "orderlist");
			travelnooneMap.put("travelnoone_home", "home");
			String businessType = travelnooneMap.get(key);
			if (businessType != null) {
				openURL(Supplier.CHAILVYIHAO.name(), businessType, paraMap, view);
			}
		} else if (null != key && key.contains("didi")) {
			// Only didi_plane and didi_home are mapped here. The current user's data is first
			// merged into paraMap, which changes the caller's map.
			Map<String, Object> huiTongMap = Maps.newHashMapWithExpectedSize(16);
			huiTongMap.put("didi_plane", "domair");
			huiTongMap.put("didi_home", "home");
			Map<String, Object> paramMap = CommonServiceHelper
					.getUserMap(CommonServiceHelper.getCurrentUserID());
			if (!paramMap.isEmpty())
				paraMap.putAll(paramMap);
			Object businessType = huiTongMap.get(key);
			if (businessType != null) {
				openURL(Supplier.DIDI.name(), businessType.toString(), paraMap, view);
			}
		} else if (null != key && StringUtils.isNotEmpty(key) && key.contains("dtg")) {
			Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
			// When applyBillNumber is present, each booking key switches to its bill-linked
			// entrance code and the bill number is passed as entranceParam. For example, dtg_train
			// uses 55 without a bill and 551 with one.
			Object billNo = paraMap.get("applyBillNumber");
			map.put("isPC", paraMap.get("isPC"));
			boolean isProductHome = true;
			if (billNo != null) {
				isProductHome = false;
			}
			switch (key) {
				case "dtg_home":
					map.put("entrance", 0);
					break;
				case "dtg_plane_in":
					map.put("entrance", 11);
					if(!isProductHome){
						map.put("entrance", 111);
						map.put("entranceParam",billNo);
					}
					break;
				case "dtg_plane_out":
					map.put("entrance", 22);
					if(!isProductHome){
						map.put("entrance", 221);
						map.put("entranceParam",billNo);
					}
					break;
				case "dtg_hotel_in":
					map.put("entrance", 33);
					if(!isProductHome){
						map.put("entrance", 331);
						map.put("entranceParam",billNo);
					}
					break;
				case "dtg_hotel_out":
					map.put("entrance", 44);
					if(!isProductHome){
						map.put("entrance", 441);
						map.put("entranceParam",billNo);
					}
					break;
				case "dtg_train":
					map.put("entrance", 55);
					if(!isProductHome){
						map.put("entrance", 551);
						map.put("entranceParam",billNo);
					}
					break;
				case "dtg_car":
					map.put("entrance", 66);
					if(!isProductHome){
						map.put("entrance", 661);
						map.put("entranceParam",billNo);
					}
					break;
				case "dtg_list":
					map.put("entrance", 80);
					break;
				default:
					break;
			}
			map.put("view", view);
			// Passing the DTG_LOGIN mapping number makes invoke run that mapping alone. The server
			// argument then serves only to name the supplier in the not-found message.
			TripCommonUtil.invoke(Supplier.TONGCHENG.getValue(), null, null, TripMappingNumber.DTG_LOGIN.getCode(),
					map);

		} else if (null != key && StringUtils.isNotEmpty(key) && key.contains("ali")) {
			Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
			Object billNo = paraMap.get("applyBillNumber");
			// isPC defaults to false when absent, and action_type and type start at 7 and 1. For
			// example, ali_hotel gives 10 and 3 on PC and 1 and 3 on mobile.
			Boolean isPC = false;
			if (paraMap.get("isPC") != null) {
				isPC = (Boolean) paraMap.get("isPC");
			}
			int action_type = 7;
			int type = 1;
			switch (key) {
				case "ali_home":
					action_type = isPC ? 7 : 4;
					break;
				case "ali_plane":
					action_type = isPC ? 10 : 1;
					type = 1;
					break;
				case "ali_hotel":
					action_type = isPC ? 10 : 1;
					type = 3;
					break;
				case "ali_train":
					action_type = isPC ? 10 : 1;
					type = 2;
					break;
				case "ali_car":
					action_type = 1;
					type = 4;
					break;
				case "ali_list":
					action_type = 14;
					break;
				default:
					break;
			}

			map.put("action_type", action_type);
			map.put("type", type);
			map.put("applyBillNumber", billNo);
			map.put("itinerary_id", billNo);
			map.put("view", view);
			TripCommonUtil.invoke(Supplier.ALI.getValue(), "er_triplogin", null, null, map);
		} else if (null != key && StringUtils.isNotEmpty(key) && key.contains("qicheng_")) {
			Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
			//来下申请单传值
			Object billNo = paraMap.get("applyBillNumber");
			// businessType is the key with qicheng_ removed, so qicheng_hotel gives hotel.
			map.put("businessType", key.replace("qicheng_", ""));
			map.put("client", RequestContext.get().getClient());
            map.put("isPC", paraMap.get("isPC") != null && (Boolean) paraMap.get("isPC"));
			map.put("oaBillNum", billNo);
			try {
				if (key.contains("domair") || key.contains("intair") || key.contains("train")
                    || key.contains("car")) {
                    // City names are trimmed and URL-encoded as UTF-8. Hotel keys use the
                    // destination as cityName and the trip dates as check-in and check-out.
                    if (null != paraMap.get("from")) {
                        map.put("departName", URLEncoder.encode(((String) paraMap.get("from")).trim(), StandardCharsets.UTF_8.name()));
                    }
                    if (null != paraMap.get("to")) {
                        map.put("arriveName", URLEncoder.encode(((String) paraMap.get("to")).trim(), StandardCharsets.UTF_8.name()));
                    }
                    map.put("departDate", paraMap.get("startDate"));
                    map.put("returnDate", paraMap.get("endDate"));
                }
                if (key.contains("hotel")) {
                    if (null != paraMap.get("to")) {
                        map.put("cityName", URLEncoder.encode(((String) paraMap.get("to")).trim(), StandardCharsets.UTF_8.name()));
                    }
                    map.put("checkInDate", paraMap.get("startDate"));
                    map.put("checkOutDate", paraMap.get("endDate"));
                }
			} catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this catch is not expected to run.
                throw new RuntimeException(e);
            }
			// view is added only after logging, which keeps the form view object out of the JSON
			// log line; the fj_ branch below does the same.
			logger.info("qicheng 单点参数：{}", JSON.toJSONString(map));
			map.put("view", view);
			TripCommonUtil.invoke(Supplier.QICHENG.getValue(), "er_triplogin", null, null,
					map);
		} else if (null != key && StringUtils.isNotEmpty(key) && key.contains("fj_")) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            //来下申请单传值
            Object billNo = paraMap.get("applyBillNumber");
            map.put("client", RequestContext.get().getClient());
            // device is PC only when isPC is true, and MOBILE otherwise, including when isPC is
            // absent.
            map.put("device", paraMap.get("isPC") != null && (Boolean) paraMap.get("isPC") ? "PC" :
                "MOBILE");
            map.put("applicationNumber", billNo);
            // Both air keys give FLIGHT, hotel gives HOTEL, and train and car give their
            // uppercased suffix, so fj_train gives TRAIN. Other fj_ keys, such as fj_home, send no
            // page.
            if (key.contains("domair") || key.contains("intair")) {
                map.put("page", "FLIGHT");
            } else if (key.contains("hotel")) {
                map.put("page", "HOTEL");
            } else if (key.contains("train") || key.contains("car")) {
                map.put("page", key.replace("fj_", "").toUpperCase(Locale.ROOT));
            }
            logger.info("fj 单点参数：{}", JSON.toJSONString(map));
            map.put("view", view);
            TripCommonUtil.invoke(Supplier.FANJIA.getValue(), "er_triplogin", null, null,
                map);
        } else if (null != key && StringUtils.isNotEmpty(key) && key.contains("meiya")) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            // 来下申请单传值
            Object billNo = paraMap.get("applyBillNumber");

            Boolean isPC = false;
            if (paraMap.get("isPC") != null) {
                isPC = (Boolean) paraMap.get("isPC");
            }
            // pageCode defaults to I; for example, meiya_hotel gives HC on PC and H on mobile. The
            // bill number is sent both as applyBillNumber and as orderNo.
            String pageCode = "I";
            switch (key) {
                case "meiya_home":
                    pageCode = "I";
                    break;
                case "meiya_plane":
                    pageCode = isPC ? "FI" : "F";
                    break;
                case "meiya_hotel":
                    pageCode = isPC ? "HC" : "H";
                    break;
                case "meiya_train":
                    pageCode = isPC ? "TI" : "T";
                    break;
                case "meiya_list":
                    pageCode = "L"; // 订单列表
                    break;
                default:
                    break;
            }
            map.put("pageCode", pageCode);
            map.put("applyBillNumber", billNo);
            map.put("orderNo", billNo);
            map.put("view", view);
			map.put("isPC", isPC);

            TripCommonUtil.invoke(Supplier.MEIYA.getValue(), "er_triplogin",
                null, null, map);
        } else if (null != key && StringUtils.isNotEmpty(key) && key.contains("mt_")) {
			// Unlike the other branches, this one fills and sends the caller's paraMap itself.
			// isPC is forced to false, and the current user's staff number and name are added.
			paraMap.put("key", key);
			paraMap.put("isPC", false);
			Map<String, Object> userObject = UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId()));
			paraMap.put("staffNum", userObject.get("number"));
			paraMap.put("staffName", userObject.get("name"));
			paraMap.put("view", view);
			TripCommonUtil.invoke(Supplier.MEITUAN_NEW.getValue(), "er_triplogin", null, null, paraMap);
		}
	}

	/**
	 * OPENURL跳转
	 *
	 * @param businessSys
	 * @param businessType
	 */
	public static void openURL(String businessSys, String businessType, Map<String, Object> params, IFormView view) {
		// params is changed in place. businessType and view are always added, and for some
		// suppliers the current user's number is added too.
		params.put("businessType", businessType);
		params.put("view", view);

		String tripflag = "";
		// bee and corp are the short names passed by openTripPage; the supplier enum names are
		// accepted as well.
		if (businessSys.equals("bee") || businessSys.equals(Supplier.ZHONGXING.name())) {
			tripflag = ETripName;
		} else if (businessSys.equals("corp") || businessSys.equals(Supplier.XIECHENG.name())) {
			tripflag = CTripName;
		} else if (businessSys.equals(Supplier.CHAILVYIHAO.name())) {
			// For CHAILVYIHAO, a missing employeeNumber is filled under the key number. The
			// MEITUAN branch below fills employeeNumber itself instead.
			if (params.get("employeeNumber") == null) {
				// 用户ID
				QFilter[] qFilters = new QFilter[] { new QFilter("id", "=", CommonServiceHelper.getCurrentUserID()) };
				DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number", qFilters);
				params.put("number", userObject.getString("number"));
			}
			tripflag = TTripName;
		} else if (businessSys.equals(Supplier.DIDI.name())) {
			tripflag = DiDiTripName;
		} else if (businessSys.equals(Supplier.MEITUAN.name())) {
			if (params.get("employeeNumber") == null) {
				// 用户ID
				QFilter[] qFilters = new QFilter[] { new QFilter("id", "=", CommonServiceHelper.getCurrentUserID()) };
				DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number", qFilters);
				params.put("employeeNumber", userObject.getString("number"));
			}
			tripflag = MeiTuanTripName;
		}
		// A businessSys that matches none of the branches leaves tripflag empty, and the factory
		// is asked for that empty name.
		ITripService tripService = TripServiceFactory.getTripService(tripflag);
		tripService.login(params);

	}

	/**
	 * 判断当前登录人是不是审批者，用于商旅云集成中打开商旅平台审批列表
	 *
	 * @param userID
	 * @return result：true是审批者，false不是审批者
	 */
	@SdkDeprecated
	public static boolean isCurrentUserLeader(Long userID) {
		// True when the user manages at least one org; no approval data is consulted.
		boolean result = false;
		List<Long> orgList = UserServiceHelper.getMangedOrgsOfUser(userID);
		if (orgList.size() > 0) {
			result = true;
		}
		return result;
	}

    /**
     * Returns a map with the single key isdeductible, as the text true or false. It is true when
     * any of the supplier's invoice settings for this operation type has isdeductible true, and
     * false otherwise, including when no setting matches.
     */
    public static Map<String, String> getInvoiceInfoByOperation(String server, String operationtype) {
        List<Map<String, String>> invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(server, null);
        Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
        List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(operationtype);
        Map<String, String> invoiceSetMap = Maps.newHashMapWithExpectedSize(16);

        boolean isdeductible = false;
        if (invoiceSetByOperation != null) {
            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                // Once one setting is deductible, later settings are not parsed.
                if (!isdeductible) {
                    isdeductible = Boolean.parseBoolean(invoiceSet.get("isdeductible"));
                }
            }
        }
        invoiceSetMap.put("isdeductible", String.valueOf(isdeductible));
        return invoiceSetMap;
    }

    @SdkDeprecated
    public static String getTravelNoOneApiUrl(String urlSign) {
		// The supplier's reservedfield2 holds the base URL, and the path for urlSign from
		// ExternalConstants.TRAVELNOONEURLMAP is appended to it. An empty string comes back when
		// the supplier record or that field is missing.
		Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
		String url;
		if (null != supplierMap && supplierMap.size() >= 1) {
			if (null != supplierMap.get("reservedfield2")) {
				url = supplierMap.get("reservedfield2") + ExternalConstants.TRAVELNOONEURLMAP.get(urlSign);
				logger.info(String.format("商旅集成,差旅壹号接口url,接口[%s],对应的url: %s", urlSign, url));
				return url;
			}
		}
		return "";
	}

	/**
	 * 判断基础设置是否配置完成
	 *
	 * @param key
	 * @return
	 */
	public static boolean validateBizInfo(String key, IFormView view) {
		// Returns true, meaning the caller should cancel, when the key names an enabled supplier
		// whose appsecurity, appkey or reservedfield1 is empty. Every matching supplier is
		// checked, so several notifications can appear for one key.
		boolean isCancel = false;
		Map<String, String> serevrMap = Maps.newHashMapWithExpectedSize(16);
		serevrMap.put("bee", Supplier.ZHONGXING.getValue());
		serevrMap.put("corp", Supplier.XIECHENG.getValue());
		serevrMap.put("travelnoone", Supplier.CHAILVYIHAO.getValue());
		serevrMap.put("gaode", Supplier.GAODE.getValue());
		Iterator<Map.Entry<String, String>> it = serevrMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String serverKey = entry.getKey();
			// The match is by substring, so a key such as corp_hotel selects the XIECHENG supplier
			// through corp.
			if (key.contains(serverKey)) {
				String number = serevrMap.get(serverKey);
				Boolean isExistsServer = isEnbleServer(number);
				if (isExistsServer) {
					Map<String, String> paraMap = TripCommonUtil.getTripServiceInfo(number);
					if(null != paraMap && (paraMap.get("appsecurity").isEmpty() || paraMap.get("appkey").isEmpty()
							|| paraMap.get("reservedfield1").isEmpty())){
						view.showErrorNotification(ResManager.loadKDString("服务商配置错误，请联系管理员。", "TripCommonUtil_3",
								"fi-er-business", new Object[0]));
						isCancel = true;
					}
				}
			}
		}
		return isCancel;
	}
	
	/**
     * 已废弃，不做任何处理
     */
	@Deprecated
	public static void pushReqbillToMQ(Object reqBill, String approveType, String syncStatus, String operationType) {
	}
	
	/**
     * 提交申请单时，将单据信息推到MQ
     *
     * @param billtype
     * @param approveType
     * @param syncStatus
     */
	@SdkDeprecated
	public static void pushReqbillToMQ(String billtype, Long paramBillId, String operationType, String approveType,
			String syncStatus) {
		// The message carries the bill type, the id and the three flags; no bill fields are
		// included.
		Map<String, Object> msgMap = Maps.newHashMapWithExpectedSize(16);
		msgMap.put("billType", billtype);
		msgMap.put("billId", paramBillId);
		msgMap.put("operationType", operationType);
		msgMap.put("approveType", approveType);
		msgMap.put("syncStatus", syncStatus);
		ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripsync.tripReqBill.push", msgMap);
	}


    /**
     * 提交用车申请单时，将单据信息推到MQ
     *
     * @param billtype
     * @param syncStatus
     */
    public static void pushDailyVehicleBillToMQ(String billtype, Long paramBillId, String operationType, String syncStatus) {
        // Same message shape as pushReqbillToMQ without approveType, sent on the daily vehicle
        // topic.
        Map<String, Object> msgMap = Maps.newHashMapWithExpectedSize(16);
        msgMap.put("billType", billtype);
        msgMap.put("billId", paramBillId);
        msgMap.put("operationType", operationType);
        msgMap.put("syncStatus", syncStatus);
        ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripsync.dailyvehiclebill.push", msgMap);
    }

	/**
	 * 
	 * @param billType
	 * @param paramBillId
	 * @param operationType
	 * @param syncStatus
	 *            1-新增 2-更新 3-取消
	 */
	public static void pushDailyApplBill(String billType, Long paramBillId, String operationType, String syncStatus) {
		// Checks every Supplier constant by its enum name, one query each. When none is enabled,
		// nothing is sent.
		Set<String> serverSet = new HashSet<>();
		for (Supplier key : Supplier.values()) {
			String server = key.name();
			if (isEnbleServer(server)) {
				serverSet.add(server);
			}
		}
		if (serverSet.isEmpty()) {
			logger.info("商旅集成,用车申请单同步,没有启用的服务商");
			return;
		}

		Set<Long> applyBillIds = new HashSet<>();
		applyBillIds.add(paramBillId);
		// A public reimbursement bill is traced back to its source er_dailyapplybill bills, and
		// those are pushed instead. A reimbursement bill with no source bills of that type returns
		// early. For any other bill type, the given id is taken as an application bill id.
		if ("er_publicreimbursebill".equals(billType)) {
			// 查找报销单的源申请单
			Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper
					.findSourceBills("er_publicreimbursebill", new Long[] { paramBillId });
			if (sourceBillMap == null || sourceBillMap.size() < 1)
			{
				return;
			}
			applyBillIds = sourceBillMap.get("er_dailyapplybill");
		}
		if (applyBillIds == null || applyBillIds.size() < 1)
		{
			return;
		}
		DynamicObject[] applyBills = QueryServiceHelper.query("er_dailyapplybill",
				"id,reimbursetype,billno,company,org", new QFilter[] {  new QFilter("id", "in", applyBillIds)}).toArray(new DynamicObject[0]);
		if (applyBills == null || applyBills.length == 0) {
			logger.error("费用申请单同步,费用申请单不存在" + paramBillId);
			return;
		}
		// Each enabled supplier is tried against each application bill. The meeting branch needs a
		// company and that company's meeting-to-trip parameter switched on, while the ALIQIYEMA
		// branch needs only a company.
		for (String server : serverSet) {
			for (DynamicObject applyBill : applyBills) {
				Object companyId = applyBill.get("company");
				Object dept = applyBill.get("org"); 
				if (companyId != null && SystemParamterUtil.getMeettingToTrip(ErCommonUtils.getPk(companyId))) {
					// 会议费和招待费都同步
					logger.info("费用申请单同步,会议费、招待费开启商旅预订");
					Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
					String billno = applyBill.getString("billno");
					params.put("billno", billno);
					if (server.equals(Supplier.CHAILVYIHAO.getValue())) {
						// 新增
						if ("1".equals(syncStatus)) {
							TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill",
									syncStatus, null, params);
						}
						// 更新或取消
						else if ("2".equals(syncStatus) || "3".equals(syncStatus)) {
							// Cancel (3) sends validStatus 1 and update (2) sends 2, through the
							// fixed mapping number T_UpdateMeetOrEntertain. Because a mapping
							// number is given, invoke ignores the function and synctype arguments.
							params.put("data.validStatus", "3".equals(syncStatus) ? 1 : 2);
							TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", "2",
									"T_UpdateMeetOrEntertain", params);
						}
					}

					if (server.equals(Supplier.MEITUAN_NEW.getValue())) {
						Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
						orgIdAndCompanyIdMap.put("orgId", ErCommonUtils.getPk(dept));
						orgIdAndCompanyIdMap.put("companyId", ErCommonUtils.getPk(companyId));
						if (!TripCommonUtil.checkIsNeedBill(server, orgIdAndCompanyIdMap, "er_dailyapplybill")) {
							logger.info("当前申请单{},服务商{},申请单同步类型不符合要求", billno, server);
							// A bill failing the check is skipped, and later bills and suppliers
							// are still processed.
							continue;
						}
						TripCommonUtil.invoke(Supplier.MEITUAN_NEW.getValue(), "er_dailyapplybill", null,
								null, params);
					}
				}

				if (companyId != null && server.equals(Supplier.ALIQIYEMA.getValue())) {
					Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
					String billno = applyBill.getString("billno");
					params.put("billno", billno);
					params.put("id", applyBill.getLong("id"));

					Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
					orgIdAndCompanyIdMap.put("orgId", ErCommonUtils.getPk(dept));
					orgIdAndCompanyIdMap.put("companyId", ErCommonUtils.getPk(companyId));
					if (!TripCommonUtil.checkIsNeedBill(server, orgIdAndCompanyIdMap, "er_dailyapplybill")) {
						logger.info("当前申请单{},服务商{},申请单同步类型不符合要求", billno, server);
						continue;
					}
					// New (1) and cancel (3) both send the application mapping and then its quota
					// mapping. Update (2) sends only the update mapping.
					if ("1".equals(syncStatus) || "3".equals(syncStatus)) {
						TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), "er_dailyapplybill", null,
								TripMappingNumber.ALIQYM_SYNCDAILYAPPLY_NEW.getCode(), params);
						TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), "er_dailyapplybill", null,
								TripMappingNumber.ALIQYM_SYNCDAILYAPPLYQUOTA_NEW.getCode(), params);
					}
					// 再次更新
					else if ("2".equals(syncStatus)) {
						TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), "er_dailyapplybill", null,
								TripMappingNumber.ALIQYM_SYNCDAILYAPPLY_UPDATE.getCode(), params);
					}
				}
			}
		}
	}

	/**
	 * 字符串转化成为Date
	 *
	 * @param time
	 * @return
	 */
	@SdkDeprecated
	public static Date convertToDate(String time) {
		// Chooses the pattern by input length: 23 characters as yyyy-MM-dd HH:mm:ss.SSS, 19
		// without millis, 16 without seconds, 10 as yyyy-MM-dd and 7 as yyyy-MM. Any other length,
		// or null or empty input, gives null, and a parse error is logged and also gives null.
		Date date = null;
		if ((time != null) && !time.isEmpty()) {
			try {
				if (time.length() == 23) {
					date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(time);
				}
				if (time.length() == 19) {
					date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
				} else if (time.length() == 16) {
					date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
				} else if (time.length() == 10) {
					date = new SimpleDateFormat("yyyy-MM-dd").parse(time);
				} else if (time.length() == 7) {
					date = new SimpleDateFormat("yyyy-MM").parse(time);
				} else if (time.length() == 12) {
					date = new SimpleDateFormat("yyyy-MM-dd").parse(time);
				}
			} catch (ParseException e) {
				logger.error("商旅集成,String转化成为Date失败:", e);

			}
			return date;
		}
		return date;
	}

	/**
	 * 日期字符串转换成为时间戳
	 *
	 * @param date_str
	 * @param format
	 * @return
	 */
	public static String date2TimeStamp(String date_str, String format) {
		// Returns epoch milliseconds as text. Any failure, including null or unparseable input, is
		// logged and gives an empty string.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return String.valueOf(sdf.parse(date_str).getTime());
		} catch (Exception e) {
			logger.error("商旅集成,日期格式字符串转换成时间戳失败:", e);
		}
		return "";
	}

	/**
	 * 在指定日期加天数
	 *
	 * @param date
	 * @param i
	 * @return
	 */
	public static Date addDayByDate(Date date, int i) {
		// Calendar.add rolls over months and years, and a negative i moves back. For example,
		// adding 1 to the last day of a month gives the first day of the next month.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, i);
		return c.getTime();
	}

	/**
	 * Adds i hours, with Calendar rolling the day, month and year over as needed.
	 */
	public static Date addDayByHour(Date date, int i) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.HOUR_OF_DAY, i);
		return c.getTime();
	}

	/**
	 * 日期转字符串
	 *
	 * @param date
	 * @param format
	 * @return
	 */
	@SdkDeprecated
	public static String date2TimeStamp(Date date, String format) {
		// Although it shares a name with the parser above, this overload formats a date. A null
		// date or a bad pattern is logged and gives an empty string.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(date);
		} catch (Exception e) {
			logger.error("商旅集成,日期转字符串失败:", e);
		}
		return "";
	}

	/**
	 * 字符串转Date
	 */
	@SdkDeprecated
	public static Date strToDate(String string, String formatStr) {
		// Empty or null text gives null without parsing, and a parse failure is logged and also
		// gives null.
		Date date = null;
		if (StringUtils.isNotEmpty(string)) {
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
			try {
				date = sdf.parse(string);
			} catch (ParseException e) {
				logger.error("商旅集成,字符串转日期失败:", e);
			}
		}
		return date;
	}

	/**
	 * 将字符串转换成日期
	 *
	 * @param str
	 * @param pattern
	 * @param locale
	 * @return
	 */
	@SdkDeprecated
	public static Date strToDate(String str, String pattern, Locale locale) {
		// A null text or pattern gives null. The locale governs month and day names that the
		// pattern contains.
		if (str == null || pattern == null) {
			return null;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
			return format.parse(str);
		} catch (ParseException e) {
			logger.error("商旅集成,字符串转日期失败:", e);
		}
		return null;
	}

	/**
	 * 获取上个月精确到月yyyy-MM
	 * 
	 * @return
	 */
	public static String getLastMonth() {
		// The current month minus one, formatted yyyy-MM; in January this gives December of the
		// previous year.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		return sdf.format(c.getTime());
	}

	/**
	 * 获取上个月的当前时间
	 * 
	 * @return
	 */
	public static Date getLastMonthDate() {
		// Now minus one month, keeping the time of day. Calendar.add pins the day to the shorter
		// month, so the 31st of a month whose previous month has 30 days becomes the 30th.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		return c.getTime();
	}

    /**
     * 获取当月第一天的日期，格式：yyyy-MM-dd
     *
     * @return
     */
    public static String getMonthFirstDay() {
		Calendar calendar = Calendar.getInstance();
		// Sets the day to the month's smallest actual day, which is 1.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		SimpleDateFormat firstDay = new SimpleDateFormat("yyyy-MM-dd");
		return firstDay.format(calendar.getTime());
	}

	/**
	 * 获取上个月的第一天
	 * 
	 * @return
	 */
	public static String getLastMonthFirstDay() {
		Calendar cal = Calendar.getInstance();
		// The month moves back before the day is set to 1, so the current day of the month cannot
		// cause an overflow.
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/**
	 * 获取上个月的第一天
	 * 
	 * @return
	 */
	public static String getLastMonthFirstDay(Date date) {
		// A null date gives an empty string. Otherwise the result is the first day of the previous
		// month, formatted yyyy-MM-dd.
		Calendar cal = Calendar.getInstance();
		if (null == date) {
			return "";
		}
		cal.setTime(date);
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/**
	 * 获取日期所在月份的第一天
	 * 
	 * @param date
	 * @return
	 */
	public static String getMonthFirstDayByDate(Date date) {
		// A null date gives an empty string. getMonthFirstDay(Date) below returns the same result
		// for the same input.
		Calendar cal = Calendar.getInstance();
		if (null == date) {
			return "";
		}
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/**
	 * 获取指定日期上个月的最后一天
	 * 
	 * @param date
	 * @return
	 */
	public static String getLastMonthLastDay(Date date) {
		Calendar cal = Calendar.getInstance();
		if (null == date) {
			return "";
		}
		cal.setTime(date);
		cal.add(Calendar.MONTH, -1);
		// The month moves back before the last day is looked up, so getActualMaximum applies to
		// the previous month, e.g. 29 for a leap-year February.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/**
	 * 获取日期所在月份的最后一天
	 * 
	 * @param date
	 * @return
	 */
	public static String getMonthLastDayByDate(Date date) {
		Calendar cal = Calendar.getInstance();
		if (null == date) {
			return "";
		}
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/**
	 * 获取日期所在月份第一天
	 * 
	 * @param date
	 * @return
	 */
	public static String getMonthFirstDay(Date date) {
		Calendar cal = Calendar.getInstance();
		if (null == date) {
			return "";
		}
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/**
	 * 获取日期所在月份最后一天
	 * 
	 * @param date
	 * @return
	 */
	public static String getMonthLastDay(Date date) {
		Calendar cal = Calendar.getInstance();
		if (null == date) {
			return "";
		}
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Returns the last day of the month set to its final millisecond, in the long pattern, so
		// it can close a date range inclusively.
		cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(cal.getTime());
	}

	/**
	 * 获取上个月的最后一天
	 * 
	 * @return
	 */
	public static String getLastMonthLastDay() {
		// Based on the current time; the month moves back first, so the last day comes from the
		// previous month's actual length.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/**
	 * 上个月第一天
	 * 
	 * @param date
	 * @return
	 */
	public static String getLastMonthFirstDayInLongDateFormat(Date date) {
		Calendar cal = Calendar.getInstance();
		if (null == date) {
			return "";
		}
		cal.setTime(date);
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
        // Gives midnight of the previous month's first day. getLastMonthLastDayInLongDateFormat
        // gives the last millisecond of that month's last day, so the pair covers the whole month.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(cal.getTime());
	}

	/**
	 * 上个月最后一天
	 * 
	 * @param date
	 * @return
	 */
	public static String getLastMonthLastDayInLongDateFormat(Date date) {
		Calendar cal = Calendar.getInstance();
		if (null == date) {
			return "";
		}
		cal.setTime(date);
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(cal.getTime());
	}

	/**
	 * 取指定日期的前一天
	 * 
	 * @param date
	 * @return
	 */
	public static Date getLastDay(Date date) {
		// Calendar.add crosses month and year boundaries, so the first day of a month gives the
		// last day of the previous one.
		Calendar c = Calendar.getInstance();
		c.setTime(date); // 设置当前日期
		c.add(Calendar.DATE, -1); // 日期减1
		return c.getTime();
	}

	/**
	 * 获取指定时间n月之前/之后
	 * 
	 * @param delayMonth 为-1表示前一个月，为1表示后一个月
	 * @return
	 */
	public static Date delayByMonth(Date date, int delayMonth) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH);
		// In lenient mode, setting a month above 11 or below 0 rolls the year, e.g. month 11 plus
		// 1 gives month 0 of the next year. Unlike add, set does not pin the day, so day 31 moved
		// into a 30-day month rolls into the month after.
		cal.set(Calendar.MONTH, month + delayMonth);
		return cal.getTime();
	}

	/**
	 * 日期格式字符串转化成字符串
	 * 
	 * @param str
	 * @param dataFormat
	 * @param dataFormat2
	 * @return
	 */
	public static String dateStr2DateStr(String str, String dataFormat, String dataFormat2) {
		// Empty input or a parse failure gives an empty string, and the failure is logged.
		if (StringUtils.isEmpty(str)) {
			return "";
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dataFormat);
		SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(dataFormat2);
		try {
			Date parse = simpleDateFormat.parse(str);
			return simpleDateFormat2.format(parse);
		} catch (ParseException e) {
			logger.error("商旅集成,日期字符串转日期字符串失败:", e);

			return "";
		}
	}

	/**
	 * 时间戳转日期字符串
	 *
	 * @param seconds
	 * @param format
	 * @return
	 */
	public static String timeStamp2DateStr(String seconds, String format) {
		if ((seconds == null) || (seconds.isEmpty()) || seconds.equals("null")) {
			return "";
		}
		// A 10-digit value is taken as seconds and gets three zeros appended to become
		// milliseconds. Other lengths are read as milliseconds, and non-numeric text makes
		// Long.parseLong throw.
		if (seconds.length() ==10){
			seconds=seconds+"000";
		}
		// A null or empty format defaults to yyyy-MM-dd HH:mm:ss.
		if (format == null || format.isEmpty()) {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(Long.parseLong(seconds)));
	}

	/**
	 * 时间戳转date
	 *
	 * @param seconds
	 * @param format
	 * @return
	 */
	public static Date timeStamp2Date(String seconds, String format) {
		// The text goes back through convertToDate, which picks its pattern by length. A format
		// whose output length it does not know gives null; the 19-character default works.
		return convertToDate(timeStamp2DateStr(seconds, format));
	}

	/**
	 * 根据日期字符串获取上个月的第一天
	 *
	 * @param str
	 * @return
	 */
	public static Date getLastMonthFirstDayByStr(String str) {
		// convertToDate's rules apply to the input. The time of day is kept while the date moves
		// to the first day of the previous month.
		Date date = convertToDate(str);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * Date转化为String yyyy-MM-dd HH:mm:ss
	 *
	 * @param date
	 * @return
	 */
	@SdkDeprecated
	public static String DateToStr(Date date) {
		// A null date gives an empty string rather than throwing.
		if (date == null) {
			return "";
		}
		String format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		return sdf.format(date);
	}

    /**
     * Date转化为String yyyy-MM-dd
     *
     * @param date
     * @return
     */
    public static String DateToShortStr(Date date) {
        if (date == null) {
            return "";
        }
        String format = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        return sdf.format(date);
    }

	/**
	 * 商旅接口的接入方式-标准产品接入
	 */
	public static Map<String, String> getStandtripsrevice() {
		// Returns the static map itself, not a copy, so a caller's changes affect every later
		// lookup.
		return standTripSrevice;
	}

	/**
	 * 商旅接口 - 标准产品接入方式的方法标识
	 */
	@SdkDeprecated
	public static Map<String, String> getStandtripname() {
		// Returns the live static map that reqPush reads; changes made through it apply to all
		// later pushes.
		return standTripName;
	}

	/**
	 * Returns the er_tripsync_setting record numbered supplier plus _userInvoke whose value is the
	 * string true. Returns null when the setting is absent or its value is not true.
	 */
	public static DynamicObject checkUserSync(String supplierName){
		QFilter qFilter = new QFilter("number", "=", supplierName + "_"
				+ userInvoke);
		QFilter valueQFilter = new QFilter("value", "=", "true");
		return BusinessDataServiceHelper.loadSingle("er_tripsync_setting",
				"number, value", new QFilter[] { qFilter, valueQFilter });
	}

	/**
	 * Null, or any date before the fixed LocalDate cutoff, counts as an unset initial time and
	 * gives true.
	 */
	public static boolean isInitTime(Date date) {
		if(null == date || date.before(ErCommonUtils.getDateFromLocalDate(LocalDate.of(2000, 1, 1)))){
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a per-account key from the account id, then _fi_er_usersync_, then the supplier, so
	 * each account gets its own lock for the same supplier.
	 */
	public static String getUserSyncLockKey(String supplier) {
		return new StringBuilder(100).append(CacheKeyUtil.getAcctId()).append("_fi_er_usersync_")
        .append(supplier).toString();
	}
	
	/**
	 * Builds the lock key for one mapping run, or returns null when no lock should be taken. Null
	 * params, notDeedLock true, or a mapping function listed in the trip_nolock_form setting all
	 * give null. Otherwise params must hold a fieldmap whose function and server are set.
	 */
	public static String getSyncLockKey(Map<String, Object> params, String type) {
		String tool = "";
		if(null == params){
			return null;
		}
		if(null != params.get("notDeedLock") && (Boolean)params.getOrDefault("notDeedLock", false)){
			return null;
		}else if (null != params && null != params.get("istool") && (Boolean)params.getOrDefault("istool", false)){
			// Tool-driven pushes, where istool is true as reqBillPush sets it, get a different key
			// from the same mapping run any other way.
			tool = "tool";
		}
		DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
		String function = fieldmapping.getDynamicObject("function").getString("number"); 
		String number = fieldmapping.getString("number"); 
		// trip_nolock_form is a comma-separated list matched exactly, so any spaces become part of
		// the names.
		String trip_nolock_form = TripSyncConfigUtil.getTripsyncSettingByKey(
				"trip_nolock_form");
		if(null != trip_nolock_form 
				&& Arrays.stream(trip_nolock_form.split(",")).anyMatch(b -> b.equals(function)) ){
			return null;
		}
		String server = fieldmapping.getDynamicObject("server").getString("number");
		// The parts are joined with no separator. For example, tool, type push, server ALI,
		// function er_tripreqbill and number X give the account id followed by
		// _fi_er_sync_toolpushALIer_tripreqbillX.
		return new StringBuilder(100).append(CacheKeyUtil.getAcctId()).append("_fi_er_sync_")
        .append(tool).append(type).append(server).append(function).append(number).toString();
	}

    /**
     * 判断出差申请单在商旅平台下过订单
     *
     * @param id
     * @param entryId
     * @return
     */
	@SdkDeprecated
    public static boolean checkTripExistOrder(Long id, Long entryId) {
        // A null or zero value for either id gives false before any query runs.
        if (id == null || id == 0 || entryId == null || entryId == 0) {
            return false;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_tripreqbill", "billno", new QFilter[]
            {new QFilter("id", "=", id)});
        if (dynamicObject == null) {
            return false;
        }
        String billno = dynamicObject.getString("billno");
		// Orders link back by the application bill number and by tripid, which holds the itinerary
		// row id as text. A hit in any one of the four order entities is enough.
		QFilter oabillnum = new QFilter("oabillnum", "=", billno);
		QFilter tripID = new QFilter("tripid", "=", String.valueOf(entryId));
		QFilter[] qFilters = new QFilter[]{oabillnum,tripID};
        List<String> entityNums = Arrays.asList("er_planebill", "er_hotelbill", "er_vehiclebill", "er_trainbill");
        for (String number : entityNums) {
            DynamicObject planeBill = QueryServiceHelper.queryOne(number, "id", qFilters);
            if (planeBill != null) {
                return true;
            }
        }
        return false;
	}

    /**
	 * 提交餐补申请时，将单据信息推到MQ
	 *
	 * @param billType
	 * @param billId
	 * @param syncStatus
	 */
	public static void pushMealApplicationBillToMQ(String billType, Long billId, String operationType,
			String syncStatus) {
		// Same message fields as the vehicle push, sent on the meal application topic from
		// TripSyncMqConstants.
		Map<String, Object> msgMap = new HashMap<>(4);
		msgMap.put("billType", billType);
		msgMap.put("billId", billId);
		msgMap.put("operationType", operationType);
		msgMap.put("syncStatus", syncStatus);
		ErMessagePublisher.publishMessageToMq("fi", TripSyncMqConstants.MEAL_APPLICATIONBILL_PUSH, msgMap);
	}


	/**
	 *
	 * 获取基础资料下的类型
	 * @param type
	 * @param queryfield
	 * @return
	 */
	public static DynamicProperty getDataTye(DynamicObjectType type, String queryfield) {
		// Resolves a dotted path to its property, descending through basedata, entry and
		// multi-basedata properties one segment at a time. For example, company.name is not found
		// directly, so the lookup recurses into the company basedata type with name.
		DynamicProperty property = type.getProperty(queryfield);
		if (queryfield.contains(".") && null == property) {
			String[] parts = queryfield.split("\\.");
			String firstPart = parts[0];
			StringBuilder newfields = new StringBuilder();
			// Rejoins the remaining segments and cuts the trailing dot before the recursive call,
			// so a.b.c continues with b.c.
			for (int i=1;i<parts.length;i++){
				newfields.append(parts[i]);
				newfields.append(".");
			}
			DynamicProperty subproperty = type.getProperty(firstPart);
			// When the first segment is some other kind of property, or does not exist, the method
			// returns the null from the direct lookup.
			if (subproperty instanceof BasedataProp) {
				DynamicObjectType dynamicObjectType = ((BasedataProp) subproperty).getDynamicComplexPropertyType();
				return getDataTye(dynamicObjectType,newfields.substring(0,newfields.toString().length() - 1));
			} else if (subproperty instanceof EntryProp) {
				DynamicObjectType dynamicObjectType = ((EntryProp) subproperty).getDynamicCollectionItemPropertyType();
				return getDataTye(dynamicObjectType,newfields.substring(0,newfields.toString().length() - 1));
			} else if (subproperty instanceof MulBasedataProp){
				DynamicObjectType dynamicObjectType = ((MulBasedataProp) subproperty).getDynamicCollectionItemPropertyType();
				return getDataTye(dynamicObjectType,newfields.substring(0,newfields.toString().length() - 1));
			}
		}
		return property;
	}

	/**
	 * 返回数据映射中的主键字段
	 * @param dynamicObjects
	 * @return
	 */
	public static String getPkeyByMapsource(DynamicObjectCollection dynamicObjects) {
		// Returns the field of the first active row (mapstatus 1) that is flagged as primary key,
		// or null when there is none.
		if(null == dynamicObjects){
			return null;
		}
		for (DynamicObject dynamicObject : dynamicObjects) {
			if(!"1".equals(dynamicObject.getString("mapstatus"))){
				continue;
			}
			String field ="";
			// Field preference is mapsourcefieldext, then mapsourcefield, then maptargetfield.
			if (StringUtils.isNotEmpty(dynamicObject.getString("mapsourcefield"))){
				field = dynamicObject.getString("mapsourcefield");
			} else {
				field = dynamicObject.getString("maptargetfield");
			}
			if (StringUtils.isNotEmpty(dynamicObject.getString("mapsourcefieldext"))){
				field = dynamicObject.getString("mapsourcefieldext");
			}
			Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
			if (mapprimarykey){
				return field ;
			}
		}
		return null;
	}

	/**
	 * 发票类型转换：1、4、82 转为 1，2、81 转为 2，其余返回 9999
	 *
	 * @param invoiceType
	 * @return
	 */
	public static Integer dealInvoiceType(Integer invoiceType) {
		// A null type also gives 9999.
		Integer[] invoice = {1,2,4,82,81};
		if((null != invoiceType) && Arrays.asList(invoice).contains(invoiceType)){
			switch (invoiceType) {
				case 1:
				case 4:
				case 82:
					return 1;
				case 2:
				case 81:
					return 2;
				default:
					return 9999;
			}
		}
		return 9999;
	}

	/**
	 * Rewrites a path ending in .id under a multi-basedata property so that it ends in
	 * .fbasedataid, e.g. mulorg.id becomes mulorg.fbasedataid. Every other path, including one the
	 * type resolves directly, comes back unchanged. Only the first segment is checked.
	 */
	public static String isMulBasedataProp(DynamicObjectType type, String queryfield) {
		DynamicProperty property = type.getProperty(queryfield);
		if (queryfield.contains(".") && null == property) {
			String[] parts = queryfield.split("\\.");
			String firstPart = parts[0];
			DynamicProperty subproperty = type.getProperty(firstPart);
			if (subproperty instanceof MulBasedataProp) {
				if(queryfield.endsWith(".id")){
					StringBuilder stringBuilder = new StringBuilder(queryfield);
					//将末尾的.id替换为.fbasedataid
					int index = stringBuilder.lastIndexOf(".id");
					int length = stringBuilder.length();
					stringBuilder.replace(index,length,".fbasedataid");
					return stringBuilder.toString();
				}
			}
		}
		return queryfield;
	}

	/**
	 * 更新服务商指定组织的人员最后同步时间
	 *
	 * @param serverNumber
	 * @param orgId
	 * @param syncTime
	 */
	public static void updateLastsyncPeopleTampByOrg(String serverNumber, Long orgId, Date syncTime) {
		// Sets lastsyncstamp on the first entry row for the org and saves the whole supplier
		// record. When no row matches, nothing is saved.
		DynamicObject server = BusinessDataServiceHelper.loadSingle("er_biz_info",
				"entryentity,entryentity.org,entryentity.lastsyncstamp",
				new QFilter[] { new QFilter("number", "=", serverNumber) });
		DynamicObjectCollection entryentity = server.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryentity) {
			if (orgId.equals(ErCommonUtils.getPk(entry.getDynamicObject("org")))) {
				entry.set("lastsyncstamp", syncTime);
				SaveServiceHelper.save(new DynamicObject[] { server });
				return;
			}
		}
	}

	/**
	 * 费用类型映射到商旅预定产品类型
	 *
	 * @param reimbursetype
	 * @return
	 */
	public static String getReimburseType(String reimbursetype) {
		// Any other reimbursement type gives an empty string.
		String reimburseType = "";
		if ("meetting".equals(reimbursetype) || "meetting_bill".equals(reimbursetype)){
			reimburseType = "7"; //会议费
		} else if("entertainment".equals(reimbursetype) || "entertainment_bill".equals(reimbursetype)){
			reimburseType = "6"; //招待费
		}
		return reimburseType;
	}

	/**
	 * 按key后缀打开对应的字段映射登录
	 * @param view
	 * @param key
	 * @param server
	 */
	public static void openFieldMappingLogin(IFormView view, String key, String server) {
		// The key suffix picks the login function; an unknown suffix leaves it empty. The result
		// list from invoke is not used.
		String formid = "";
		if (key.endsWith("_car")) {
			formid = "er_trip_vehiclelogin";
		}
		if (key.endsWith("_list")) {
			formid = "er_trip_orderlogin";
		}
		if (key.endsWith("_domair")) {
			formid = "er_trip_planelogin";
		}
		if (key.endsWith("_hotel")) {
			formid = "er_trip_hotellogin";
		}
		if (key.endsWith("_train")) {
			formid = "er_trip_trainlogin";
		}
		Map<String, Object> params = new HashMap<>(1);
		params.put("view", view);
		TripCommonUtil.invoke(server, formid, null, null, params);
	}

	/**
	 * Removes parts of a JSON object that fail configured conditions. jsonMap holds the same data
	 * flattened to path keys such as data.items.[2].price, and each failing key marks its array
	 * element. The marked elements are then emptied in json in place. json is cleared entirely
	 * when a key outside any array fails, or when every counted key of an array failed. The
	 * filters are first split into a bracketed group and plain conditions.
	 */
	public static void filter(Map<String, Object> jsonMap, List<Map<String, String>> filters,JSONObject json) {

		//需要删除的key
		Set<String> deletekeys = new HashSet<>(jsonMap.size());
		//无括号的过滤器
		List<Map<String, String>> nobfilters = new ArrayList<>(filters.size());
		//有括号的过滤器
		List<Map<String, String>> bfilters = new ArrayList<>(filters.size());

		Boolean isbracket =false;
		Map<String, String> andMap = new HashMap<>(16);
		for (int z = 0; z < filters.size(); z++) {
			Map<String, String> filter = filters.get(z);
			String leftbracket = filter.get("leftbracket");
			String rightbracket = filter.get("rightbracket");
			// seq records each filter's position, which getaBoolean uses to find the condition
			// right after the closing bracket. This writes into the caller's filter maps.
			filter.put("seq",z+"");
			if ("(".equals(leftbracket)) {
				bfilters.add(filter);
				isbracket = true;
				// andMap keeps the logic on each side of the bracket. fandor is the logic of the
				// filter before the opening bracket, or the text null when the bracket opens the
				// list. landor is the logic on the closing filter, or null when that filter is
				// last. Only one group is stored, so a later group overwrites these keys.
				andMap.put("fandor",z == 0 ? "null" : filters.get(z-1).get("logic"));
				andMap.put("fseq",z+"");
			} else if (isbracket){
				bfilters.add(filter);
				if (")".equals(rightbracket)) {
					isbracket = false;
					andMap.put("landor",z == (filters.size() - 1) ? "null" : filters.get(z).get("logic"));
					andMap.put("lseq",z+"");
				}
			} else {
				nobfilters.add(filter);
			}
		}

		Iterator<Map.Entry<String, Object>> jsoniterator = jsonMap.entrySet().iterator();
		Map<String,Integer> keynumMap = new HashMap<>(8);
		Map<String,Integer> delkeynumMap = new HashMap<>(8);
		while (jsoniterator.hasNext()){
			Map.Entry<String, Object> jnext  = jsoniterator.next();
			String jkey = jnext.getKey();
			String zkey  = JsonHelper.getZeroKey(jkey);
			Object jvalue = jnext.getValue();
			// 取到最后一个数组元素为止的key作为删除键，并统计数组下的key数量
			String curLastkey = jkey;
			// For a key inside an array, curLastkey is cut just after the last index, and the
			// array's own name is counted. For example, data.items.[2].price gives curLastkey
			// data.items.[2]. and counts one key under items.
			if (jkey.contains("].")){
				curLastkey = jkey.substring(0,jkey.lastIndexOf("].") + 2);
				String numkey = curLastkey.substring(0,curLastkey.lastIndexOf(".["));
				numkey = numkey.substring(numkey.lastIndexOf(".") + 1);
				Integer num = keynumMap.get(numkey) == null ? 0:keynumMap.get(numkey);
				keynumMap.put(numkey,num + 1);
			}
			// A null value is compared as an empty string, which is what the is null condition
			// tests for.
			if (null == jvalue){
				jvalue = "";
			}
			// Once an element is marked, its remaining keys skip evaluation but still count toward
			// their array's deleted total.
			if (deletekeys.contains(curLastkey)){
				if (curLastkey.contains("].")){
					String numkey = curLastkey.substring(0,curLastkey.lastIndexOf(".["));
					numkey = numkey.substring(numkey.lastIndexOf(".") + 1);
					Integer num = delkeynumMap.get(numkey) == null ? 0:delkeynumMap.get(numkey);
					delkeynumMap.put(numkey,num + 1);
				}
				continue;
			}

			Boolean iscondition = true;
			Set<Boolean> isconditions = new HashSet<>();
			// Bracketed conditions run first. When they hold and the bracket is joined by or on
			// either side, the plain conditions are skipped and the key is kept. Otherwise the
			// plain conditions run on top of the bracket result, sharing the same set of outcomes.
			iscondition = getaBoolean(bfilters, zkey, jvalue, iscondition, isconditions, andMap);
			if (iscondition && ("or".equals(andMap.get("fandor")) || "or".equals(andMap.get("landor")))){
				isconditions.clear();
			} else {
				iscondition = getaBoolean(nobfilters, zkey, jvalue, iscondition, isconditions, andMap);
			}
			// A failing key marks its whole element for deletion, or the key itself when it is
			// outside any array.
			if (!iscondition){
				deletekeys.add(curLastkey);
				if (curLastkey.contains("].")){
					String numkey = curLastkey.substring(0,curLastkey.lastIndexOf(".["));
					numkey = numkey.substring(numkey.lastIndexOf(".") + 1);
					Integer num = delkeynumMap.get(numkey) == null ? 0:delkeynumMap.get(numkey);
					delkeynumMap.put(numkey,num + 1);
				}
			}
		}

		//数组下的key全部需要删除时，删除整个数组
		Iterator<Map.Entry<String, Integer>> iterator = delkeynumMap.entrySet().iterator();
		while (iterator.hasNext()){
			Map.Entry<String, Integer> next = iterator.next();
			String key = next.getKey();
			Integer value = next.getValue();
			// When every counted key under an array name failed, the bare name is added. Having no
			// bracket, it clears json below. Arrays are compared by name without their path, so
			// two arrays with the same name anywhere in the JSON share one count.
			if (keynumMap.get(key).equals(value)){
				deletekeys.add(key);
			}
		}

		//倒序排序，先删除子级
		Long start = System.currentTimeMillis();
		// Keys sort in reverse string order, so a longer path comes before its parent prefix, e.g.
		// a.[0].b.[1]. before a.[0].
		Set<String> sortedSet = new TreeSet<>((o1, o2) -> {
			return o2.compareTo(o1);
		});
		sortedSet.addAll(deletekeys);
		for (String deletekey : sortedSet) {
			Object current  = json;
			String[] keyarr = deletekey.split("\\.");
			//无[]
			if (!deletekey.contains("]")){
				// A deletion key with no index means the whole object fails, so json is emptied
				// and the loop stops.
				json.clear();
				break;
			}
			// lasterarrkey is the name of the innermost array, e.g. items in data.items.[2]., and
			// the walk below clears the element at the index that follows that name.
			String lasterarrkey = deletekey.substring(0,deletekey.lastIndexOf(".["));
			lasterarrkey = lasterarrkey.substring(lasterarrkey.lastIndexOf(".") + 1);
			Boolean  islastkey = false;
			for (int i = 0; i < keyarr.length; i++) {
				String s = keyarr[i];
				if (s.contains("]")){
					String index = s.replaceAll("\\[","");
					index = index.replaceAll("]","");
					// Elements are emptied, not removed, so the indexes in the other deletion keys
					// stay valid.
					if (islastkey){
						((JSONObject)((JSONArray)current).get(Integer.parseInt(index))).clear();
					} else {
						current = ((JSONArray)current).get(Integer.parseInt(index));
					}
				} else if (current instanceof JSONObject){
					islastkey = s.equals(lasterarrkey);
					current = ((JSONObject)current).get(s);
				} else if (current instanceof JSONArray){
					islastkey = s.equals(lasterarrkey);
				}
			}
		}
	}

	/**
	 * Folds the conditions of the given filters that target this key into one result, starting
	 * from the incoming iscondition. Filters on other fields are skipped, so a key that no filter
	 * names keeps the incoming value. Under or, the first true outcome returns at once. Under and,
	 * all outcomes so far must be true, and the set is cleared after a true result.
	 */
	public static Boolean getaBoolean(List<Map<String, String>> bfilters, String zkey, Object jvalue, Boolean iscondition, Set<Boolean> isconditions, Map<String, String> andMap) {
		Boolean isBracket = false;
		for (int i = 0; i < bfilters.size(); i++) {
			Map<String, String> filter = bfilters.get(i);
			String field = filter.get("field");
			String fvalue = filter.get("value");
			String seq = filter.get("seq");
			String filtercondition = filter.get("condition");
			String filterleftbracket = filter.get("leftbracket");
			String filterlogic = filter.get("logic");
			//filter里的key为二级key
			String zfield = JsonHelper.getZeroKey(field);
			if (zfield.equals(zkey)) {
				iscondition = getIscondition(jvalue, iscondition, fvalue, filtercondition);
				String logic = filterlogic;
				if ("(".equals(filterleftbracket)) {
					isBracket = true;
				}
				// The joining logic comes from the previous filter inside a bracket, from landor
				// for the filter right after the closing bracket, and from the previous filter
				// otherwise; the first filter uses its own. For example, with price > 100 (or) and
				// price < 10 and a value of 5, the first is false and the second true under or, so
				// the result is true.
				if (isBracket) {
					// 括号内取上一个条件的逻辑符
					if (i != 0) {
						logic = bfilters.get(i - 1).get("logic");
					}
				} else if (null != andMap.get("lseq") && !andMap.get("lseq").trim().isEmpty()
						&& Integer.parseInt(seq) - Integer.parseInt(andMap.get("lseq")) == 1) {
					// 紧跟右括号后的条件，取括号后的逻辑符
					logic = andMap.get("landor");
				} else if (i != 0) {
					logic = bfilters.get(i - 1).get("logic");
				}
				andMap.put("andor", filterlogic);
				// isconditions is shared with the caller, so outcomes from the bracket pass carry
				// over into the plain pass.
				isconditions.add(iscondition);
				if ("or".equals(logic)) {
					//有一个成立即可。
					iscondition = isconditions.contains(true);
					if (iscondition) {
						//当前存在有一个成立的情况,则结束
						return iscondition;
					}
				} else {
					//isconditions 均为true,为true
					iscondition = !isconditions.contains(false);
					if (iscondition){
						isconditions.clear();
					}
				}
			}
		}
		return iscondition;
	}

	/**
	 * Evaluates one condition against the value's text; a null condition means equality. An
	 * unknown condition returns the incoming result unchanged.
	 */
	public static Boolean getIscondition(Object jvalue, Boolean iscondition, String fvalue, String filtercondition) {
		if (null == filtercondition) {
			iscondition = jvalue.toString().equals(fvalue);
		} else {
			switch (filtercondition) {
				case "=":
					iscondition = jvalue.toString().equals(fvalue);
					break;
				case ">":
					// Date values are compared with fvalue parsed as yyyy-MM-dd HH:mm:ss. Other
					// values are compared as BigDecimal, so non-numeric text makes the constructor
					// throw.
					if (jvalue instanceof Date) {

						iscondition = ((Date) jvalue).after(strToDate(fvalue, "yyyy-MM-dd HH:mm:ss"));
					} else {
						iscondition = new BigDecimal(jvalue.toString()).compareTo(new BigDecimal(fvalue)) > 0 ;
					}
					break;
				case "<":
					if (jvalue instanceof Date) {
						iscondition = ((Date) jvalue).before(strToDate(fvalue, "yyyy-MM-dd HH:mm:ss"));
					} else {
						iscondition = new BigDecimal(jvalue.toString()).compareTo(new BigDecimal(fvalue)) < 0 ;
					}
					break;
				case "!=":
					iscondition = !jvalue.toString().equals(fvalue);
					break;
				// in takes fvalue as a comma-separated list matched exactly; entries are not
				// trimmed.
				case "in":
					iscondition = Arrays.asList(fvalue.split(",")).contains(jvalue.toString());
					break;
				// Blank text counts as null, including the empty string that filter substitutes
				// for a null value.
				case "is null":
					iscondition = jvalue.toString().trim().isEmpty();
					break;
				case "is not null":
					iscondition = !jvalue.toString().trim().isEmpty();
					break;
				default:
					break;
			}
		}
		return iscondition;
	}

    /**
     * 集团启用的服务商有一个即可预订
     * @return
     */
	@SdkDeprecated
	public static Boolean reqBookIsEnableServer(boolean isPc) {
		// 1.启用(可用)2.禁用(不可用)
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// Gathers the numbers of enabled suppliers that are not standard Supplier values and adds
		// a fixed list of nine standard numbers. It then reports whether any enabled supplier has
		// one of those numbers. Both branches add the same nine numbers in a different order, so
		// isPc does not change the result.
		List<String> stdServers = Arrays.stream(Supplier.values()).map(Supplier::getValue)
				.collect(Collectors.toList());
		Map<Object, DynamicObject> allServers = BusinessDataServiceHelper.loadFromCache("er_biz_info",
				"number", new QFilter[] { enableFilter });
		List<String> serverNumbes = allServers.values().stream().map(v -> v.getString("number"))
				.collect(Collectors.toList());
		serverNumbes.removeAll(stdServers);
		QFilter numberFilter = null;
		if (!isPc) {
			serverNumbes
					.addAll(Arrays.asList("CHAILVYIHAO", "ZHONGXING",
							"XIECHENG", "DIDI", "TONGCHENG",
							"ALI", "QICHENG", "FANJIA",
                        "MEIYA"));
			numberFilter = new QFilter("number", "in", serverNumbes);
		} else {
			serverNumbes.addAll(Arrays.asList("CHAILVYIHAO", "DIDI",
					"ZHONGXING", "XIECHENG", "TONGCHENG",
					"ALI", "QICHENG", "FANJIA", "MEIYA"));
			numberFilter = new QFilter("number", "in", serverNumbes);
		}
		QFilter[] qFilters = new QFilter[] { enableFilter, numberFilter };
		return reqBtnIsVisible(qFilters);
	}

	/**
	 * 判断是否存在满足条件的服务商
	 */
	public static Boolean reqBtnIsVisible(QFilter[] qFilters) {
		// A plain existence test on er_biz_info with the caller's filters.
		boolean isExistsServer = QueryServiceHelper.exists("er_biz_info", qFilters);
		return isExistsServer;
	}

	/**
	 * Budget step after a successful application push, run only for XIECHENG with status 1. It
	 * waits ten seconds, then tries the C_BUDGET field mapping. Only when that fails and the
	 * budget interface setting is on does it call budgetPush on the standard service.
	 */
	public static void tripBudgetPush(Object billId, String billno, String server, String status) {
        if (!server.equals(Supplier.XIECHENG.name())) {
            return ;
        }
        if (!"1".equals(status)) {
            return ;
        }
        try {
            // Blocks the calling thread for ten seconds. An interrupt ends the wait early and is
            // only logged.
            Thread.sleep(10000);
        } catch (KDBizException | InterruptedException e) {
            logger.info("预算落地，按携程要求延迟20s");
        }
        Map<String,Object> params = new HashMap<>();
        params.put("billno", billno);
        Object list = TripCommonUtil.invoke(server, "er_tripreqbill", null,
                TripMappingNumber.C_BUDGET.getCode(), params);

        JSONObject result = checkMappingInvokeResult(list);
        // A successful mapping result ends the method here, with no standard-service call.
        if (result != null) {
            return ;
        }

        boolean isEnable = TripSyncConfigUtil.getBoolean("Ctrip_budget_interface");
        if (!isEnable) {
            return ;
        }
        ITripService cTripService = TripServiceFactory.getTripService(TripCommonUtil.CTripName);
        cTripService.budgetPush(billId, status);
    }

    @SuppressWarnings("unchecked")
    public static JSONObject checkMappingInvokeResult(Object list) {
        // Returns the first result map wrapped as JSON when its success flag is true, and null
        // otherwise. A non-list argument also gives null. An empty list makes get(0) throw.
        if (!(list instanceof List)) {
            return null;
        }

        List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
        Map<String, Object> result = ls.get(0);
        if (result == null || !(boolean) result.getOrDefault("success",
                Boolean.FALSE)) {
            return null;
        }
        return new JSONObject(result);
    }

    /**
     *
     * @param result
     * @return
     */
    public static boolean checkCTripReqResult(Map<String, Object> result) {
        // Callers reach this only after seeing success true, so it repeats that check through
        // fastjson's boolean conversion.
        JSONObject jsonObject = new JSONObject(result);
        return jsonObject.getBoolean("success");
    }
    
    /**
     * 获取traceidindex参数
     * @param map 商旅消息队列
     * @param tripSyncLogParam 同步参数
     * @return
     */
    public static String getTraceidIndex(Map<String, Object> map,TripSyncLogParam tripSyncLogParam) {
    	// Prefixes the trace id with the mapping number when the message params carry a fieldmap,
    	// so number M1 and trace id T give M1T. Otherwise it returns the plain trace id.
    	DynamicObject fieldmapping = getFieldmap(map, tripSyncLogParam);
    	if(null == fieldmapping || null == fieldmapping.getString("number")){
    		return tripSyncLogParam.getTraceid();
    	}
    	return fieldmapping.getString("number") + tripSyncLogParam.getTraceid();
    }
	/**
	 * Pulls params.fieldmap out of a queue message map, and any missing level gives null.
	 * tripSyncLogParam plays no part in the lookup.
	 */
	@SuppressWarnings("unchecked")
	public static DynamicObject getFieldmap(Map<String, Object> map,TripSyncLogParam tripSyncLogParam) {
    	if(!map.containsKey("params")){
    		return null;
    	}
	 	Object paramsob = map.get("params");
    	Map<String, Object> params = (Map<String, Object>) paramsob;
    	if(!map.containsKey("params")){
    		return null;
    	}
    	if(!params.containsKey("fieldmap")){
    		return null;
    	}
    	DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
    	if(null == fieldmapping){
    		return null;
    	}
		return fieldmapping;
	}

	/**
	 * 订单号含‘-’时，取‘-’之前的部分
	 * @param orderBills
	 * @return
	 */
    public static Set<String> getOrderNums(Set<String> orderBills) {
		// Keeps the part before the first hyphen, so A100-2 and A100-3 both become A100 and
		// collapse into one entry. Numbers without a hyphen pass through unchanged.
		Iterator<String> iterator = orderBills.iterator();
		Set<String> orderNumSet = Sets.newHashSetWithExpectedSize(16);
		while(iterator.hasNext()){
			String ordernum = iterator.next();
			int i = ordernum.indexOf("-");
			if(ordernum.contains("-")){
				String newOrderNum = ordernum.substring(0, i);
				orderNumSet.add(newOrderNum);
			} else {
				orderNumSet.add(ordernum);
			}
		}
		return orderNumSet;
	}

	/**
	 * 获取服务商可预订产品类型
	 * @param serverNum
	 * @return
	 */
	public static String getBookAbleProducts(String serverNum, Map<String, Long> orgIdAndCompanyIdMap, String formId) {
		// Returns a comma-separated list of bookable product types for a supplier and form. The
		// supplier's syncapplybilltype decides: 1 gives the form's default list, 2 uses the first
		// control row, and any other value matches rows by org, then by company. Any exception,
		// such as a missing supplier record, is logged and gives the default.
		String defaultValue = "";
		if ("er_tripreqbill".equals(formId)) {
			defaultValue = "1,2,3,4,5,6";
		}
		if ("er_dailyvehiclebill".equals(formId)) {
			defaultValue = "6";
		}
		if ("er_dailyapplybill".equals(formId)) {
			defaultValue = "7";
		}
		try {
			DynamicObject serverData = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info","syncapplybilltype,id,applybilltypeentity.applybillorg,applybilltypeentity.applybilltype,applybilltypeentity.bookproducts", new QFilter[] { new QFilter("number", "=", serverNum) });
			// 1:全量同步
			int applyBillType = serverData.getInt("syncapplybilltype");
			if (applyBillType == 1) {
				return defaultValue;
			}
			DynamicObjectCollection entity = serverData.getDynamicObjectCollection("applybilltypeentity");
			if (applyBillType == 2) {
				if (CollectionUtils.isEmpty(entity)) {
					return "";
				}
				// 返回控制的第一条数据
				DynamicObject dynamicObject = entity.get(0);
				// Mode 2 gives an empty string when the first row does not list this form.
				// Otherwise it gives that row's products cleaned by dealResult, even if the result
				// is empty.
				if (checkFormId(formId, entity)) {
					return "";
				}
				return dealResult(dynamicObject.getString("bookproducts"));
			}
			// 按组织控制
			if (CollectionUtils.isEmpty(entity)) {
				return "";
			}
			// Org mode gives an empty string when there are no rows, or when neither an org id nor
			// a company id is given.
			if (orgIdAndCompanyIdMap.isEmpty()) {
				return "";
			}
			Long orgId = orgIdAndCompanyIdMap.get("orgId");
			Long companyId = orgIdAndCompanyIdMap.get("companyId");
			if (orgId == null && companyId == null) {
				return "";
			}
			Boolean orgIsNull = Boolean.FALSE;
			if (orgId == null) {
				orgIsNull = Boolean.TRUE;
			}
			// fitOrgList is shared by both passes, and getResult reads its first element, so a row
			// matched by org stays the one used in the company pass. For example, an org match
			// with empty products falls through, comes back empty again, and gives the default.
			List<DynamicObject> fitOrgList = Lists.newArrayListWithCapacity(16);
			if (!orgIsNull) {
				String reslut = getResult(formId, entity, orgId, fitOrgList);
				if (!StringUtils.isEmpty(reslut)) {
					return reslut;
				}
			}
			// An empty company result, including no match at all, gives the default list.
			String result = getResult(formId, entity, companyId, fitOrgList);
			if (!StringUtils.isNotEmpty(result)) {
				return defaultValue;
			}
			return result;
		} catch (Exception ex) {
			logger.error("获取可预订产品类型失败", ex);
		}
		return defaultValue;
	}

	/**
	 * Adds the first row that lists the form and contains the id among its orgs to fitOrgList,
	 * then returns the products of that list's first row. Returns null when the list stays empty.
	 * Rows without orgs or form types are skipped.
	 */
	private static String getResult(String formId, DynamicObjectCollection entity, Long id,
			List<DynamicObject> fitOrgList) {
		for (DynamicObject dynamicObject : entity) {
			// 判断组织是否存在
			DynamicObjectCollection orgCollection = dynamicObject.getDynamicObjectCollection("applybillorg");
			if (orgCollection.isEmpty()) {
				continue;
			}
			DynamicObjectCollection applyBillTypeCollection = dynamicObject.getDynamicObjectCollection("applybilltype");
			if (applyBillTypeCollection.isEmpty()) {
				continue;
			}
			List<String> formIds = applyBillTypeCollection.stream()
					.filter(obj -> obj != null && obj.get("fbasedataid_id") != null)
					.map(obj -> obj.get("fbasedataid_id").toString()).collect(Collectors.toList());
			// 判断当前formid是否存在
			if (!formIds.contains(formId)) {
				continue;
			}
			List<DynamicObject> orgFitResult = Lists.newArrayList();
			orgFitResult = orgCollection.stream().filter(
					org -> org != null && org.get("fbasedataid") != null
							&& id.equals(ErCommonUtils.getPk(org.get("fbasedataid"))))
					.collect(Collectors.toList());
			// 组织匹配则取该行
			if (!orgFitResult.isEmpty()) {
				fitOrgList.add(dynamicObject);
				break;
			}
		}
		// 存在匹配行时返回其可预订产品
		if (CollectionUtils.isNotEmpty(fitOrgList)) {
			DynamicObject dynamicObject = fitOrgList.get(0);
			return dealResult(dynamicObject.getString("bookproducts"));
		}
		return null;
	}

	/**
	 * Drops empty segments, so ,1,,3 gives 1,3.
	 */
	private static String dealResult(String products) {
		if (StringUtils.isEmpty(products)) {
			return "";
		}
		String[] productsArr = products.split(",");
		List<String> list = Arrays.stream(productsArr).filter(StringUtils::isNotEmpty)
				.collect(Collectors.toList());
		return String.join(",", list);
	}

	/**
	 * Decides, under the supplier's syncapplybilltype, whether a bill should be synced. Mode 1
	 * always syncs, mode 2 syncs when the first control row lists the form, and mode 3 syncs when
	 * the first row matching the org, or else the company, lists the form. A null or empty id map,
	 * any other mode and any exception all give true.
	 */
	public static boolean checkIsNeedBill(String serverNum, Map<String, Long> orgIdAndCompanyIdMap, String formId) {
		try {
			if (orgIdAndCompanyIdMap == null || orgIdAndCompanyIdMap.isEmpty()) {
				return Boolean.TRUE;
			}
			DynamicObject serverData = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info","syncapplybilltype,id,applybilltypeentity.applybillorg,applybilltypeentity.applybilltype,applybilltypeentity.bookproducts", new QFilter[] { new QFilter("number", "=", serverNum) });
			// 1:全量同步
			int applyBillType = serverData.getInt("syncapplybilltype");
			if (applyBillType == 1) {
				return Boolean.TRUE;
			}
			DynamicObjectCollection entity = serverData.getDynamicObjectCollection("applybilltypeentity");
			if (applyBillType == 2) {
				if (CollectionUtils.isEmpty(entity)) {
					return Boolean.FALSE;
				}
				if (checkFormId(formId, entity)) {
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			} else if (applyBillType == 3) {
				Long orgId = orgIdAndCompanyIdMap.get("orgId");
				Long companyId = orgIdAndCompanyIdMap.get("companyId");
				if (orgId == null && companyId == null) {
					return Boolean.TRUE;
				}
				Boolean orgIsNull = Boolean.FALSE;
				if (orgId == null) {
					orgIsNull = Boolean.TRUE;
				}
				if (!orgIsNull) {
					Map<String, Boolean> resultMap = getBooleanResult(formId, entity, orgId);
					// An org match always comes with the form flag set, so this returns true. With
					// no org match, the company decides.
					if (resultMap.get("org")) {
						return resultMap.get("form");
					}
				}
				Map<String, Boolean> res = getBooleanResult(formId, entity, companyId);
				return res.get("form");
			}
		} catch (Exception ex) {
			logger.error("判断申请单是否需要同步 错误", ex);
		}
		return Boolean.TRUE;
	}

	/**
	 * Both flags turn true together, and only on a row that contains the org and lists the form. A
	 * row with the org but not the form is passed over, and the search goes on.
	 */
	private static Map<String, Boolean> getBooleanResult(String formId, DynamicObjectCollection entity, Long orgId) {
		boolean isOrg = Boolean.FALSE;
		boolean isFormId = Boolean.FALSE;
		for (DynamicObject dynamicObject : entity) {
			// 判断组织是否存在
			DynamicObjectCollection orgCollection = dynamicObject.getDynamicObjectCollection("applybillorg");
			if (orgCollection.isEmpty()) {
				continue;
			}
			DynamicObjectCollection applyBillTypeCollection = dynamicObject.getDynamicObjectCollection("applybilltype");
			if (applyBillTypeCollection.isEmpty()) {
				continue;
			}
			List<DynamicObject> orgFitResult = Lists.newArrayList();
			orgFitResult = orgCollection.stream().filter(
					org -> org != null && org.get("fbasedataid") != null
							&& orgId.equals(ErCommonUtils.getPk(org.get("fbasedataid"))))
					.collect(Collectors.toList());
			// 组织不匹配则跳过
			if (orgFitResult.isEmpty()) {
				continue;
			}
			List<String> formIds = applyBillTypeCollection.stream()
					.filter(obj -> obj != null && obj.get("fbasedataid_id") != null)
					.map(obj -> obj.get("fbasedataid_id").toString()).collect(Collectors.toList());
			// 判断当前formid是否存在
			if (formIds.contains(formId)) {
				isOrg = Boolean.TRUE;
				isFormId = Boolean.TRUE;
				break;
			}
		}
		Map<String, Boolean> resultMap = Maps.newHashMapWithExpectedSize(2);
		resultMap.put("org", isOrg);
		resultMap.put("form", isFormId);
		return resultMap;
	}

	/**
	 * Returns true when the form is not allowed, meaning the first row lists no form types or does
	 * not list this one, and false when it does. Callers treat true as a reason to reject.
	 */
	private static boolean checkFormId(String formId, DynamicObjectCollection entity) {
		// 取第一条数据
		DynamicObject dynamicObject = entity.get(0);
		// 判断单据类型是否存在
		DynamicObjectCollection applyBillTypeCollection = dynamicObject.getDynamicObjectCollection("applybilltype");
		if (applyBillTypeCollection.isEmpty()) {
			return Boolean.TRUE;
		}
		List<String> formIds = applyBillTypeCollection.stream()
				.filter(obj -> obj != null && obj.get("fbasedataid_id") != null)
				.map(obj -> obj.get("fbasedataid_id").toString()).collect(Collectors.toList());
		// 判断当前formid是否存在
		if (!formIds.contains(formId)) {
			return Boolean.TRUE;
		}
		return false;
	}

	/**
	 * Builds the string to sign. sign is removed from the caller's map, the remaining entries are
	 * sorted by key and joined as key=value with &, empty keys are skipped and null values are
	 * written as empty. For example, b=2, a=1, sign=x gives a=1&b=2. Values are not encoded, and
	 * no hash is computed here.
	 */
	public static String genSign(Map<String, Object> params) {
		// sign 不参与签名
		params.remove("sign");
		StringBuilder buf = new StringBuilder();
		try {
			List<Map.Entry<String, Object>> infoIds = new ArrayList<Map.Entry<String, Object>>(params.entrySet());
			// 对所有传入参数按照字段名的Unicode顺序排序
			Collections.sort(infoIds, new Comparator<Map.Entry<String, Object>>() {
				@Override
				public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
					return (o1.getKey()).compareTo(o2.getKey());
				}
			});
			for (Map.Entry<String, Object> item : infoIds) {
				// 字段名
				if (null == item.getKey() || item.getKey().isEmpty()) {
					continue;
				}
				String key = item.getKey();
				// 字段值
				String val = null == item.getValue() ? "" : item.getValue().toString();

				if (buf.toString().isEmpty()) {
					buf.append(key).append("=").append(val);
				} else {
					buf.append("&").append(key).append("=").append(val);
				}

			}
			logger.info("商旅推送:生成签名前字符串：{}",buf.toString());
		} catch (TripException e) {
			throw new KDBizException(String.format(ResManager.loadKDString("商旅集成,获取签名失败:%s", "TripCommonUtil_03",
					"fi-er-business", new Object[0]), e));
		}
		return buf.toString();
	}

}

/*
 * Connects expense bills to an external target system through the isc/iscb integration services,
 * and installs integration resources from packaged register files. Most settings come from the
 * key/value entries of the cached er_isc_setting record via getISCSettingValue, including mapping
 * rule numbers, budget scheme numbers and connection or data-source numbers. Bills are converted
 * to target maps by the translate service and serialized with zero budget defaults, while facade
 * calls use callService when a data-source number is set and callFacadeService otherwise. The
 * import path runs checkExistBefore, which prepares a self connection and data source, then
 * importDTS, which imports the files and then enables and executes the registered triggers and
 * flows. Register contents are read once, in the static blocks of the two nested classes.
 */
package kd.fi.er.business.isc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.fileservice.ErFileUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members and no instance state, apart from the public mutable jsonuri field.
 */
public class IscHelper {

	private static final Log logger = LogFactory.getLog(IscHelper.class);
	/**
	 * Entity of isc data-copy triggers; checkExistBefore loads them and enableDts runs "enable" on
	 * them.
	 */
	private static final String TRIGGER_ENTITY = "isc_data_copy_trigger";
	/**
	 * Entity of isc service flows; checkExistBefore loads them and enableDts runs "release" on
	 * them.
	 */
	private static final String SERVICEFLOW_ENTITY = "isc_service_flow";
	/**
	 * Key used twice: inside the register JSON files and in the map returned by checkExistBefore.
	 */
	private static final String DATATRIGGER = "dataTrigger";
	private static final String SERVICEFLOW = "serviceFlow";
	private static final String EXECUTENOW = "executeNow";
	/**
	 * Callback id of the overwrite confirmation; importConfirmCallBack acts only on this id.
	 */
	public static final String ACTIONID_ISOVERRIDEIMPORT = "isOverrideImport";
	private static final String TRIPREQBILL = "er_tripreqbill";
	private static final String TRIPREQLOANBILL = "er_triploanbill";
	private static final String TRIPREIMBILL_GRID = "er_tripreimbill_grid";
	/**
	 * er_isc_setting entry key whose value is the connection number used by the callFacadeService
	 * path.
	 */
	private static final String ISC_DB_LINK_NUMBER = "isc_database_link_number";
	/**
	 * er_isc_setting entry key whose value is the data-source number; when present it selects the
	 * callService path.
	 */
	private static final String ISC_DB_SOURCE_NUMBER = "isc_data_source_number";
	public static final String IS_QUERY_EAS_BUDGET_NOW = "is_query_eas_budget_now";
	private static final String SYNC_EAS_COMMON_FACADE = "facade://com.kingdee.eas.cp.bc.app.FetchDataFacade:syncData4ng";
	private static final String SYNC_EAS_GETAPPROVE = "facade://com.kingdee.eas.cp.bc.app.FetchDataFacade:getApprove";
	/**
	 * Parameter map keys under which doEASFacade passes the method name and its payload.
	 */
	private static final String SYNC_EAS_COMMON_FACADE_METHOD = "method";
	private static final String SYNC_EAS_COMMON_FACADE_DATA = "dataJson";

	public static final String EAS_METHOD_CHECKBUDGET = "checkEASBillBudget";

	public static final String EAS_METHOD_CHECKBUDGETWITHRETURN = "checkEASBillBudgetReturn";

	public static final String EAS_METHOD_CHECKBUDGETAFTERBGRETURN = "checkEASBillBudgetAfterBgReturn";

	public static final String EAS_METHOD_QUERYBUDGET = "queryEASBillBudget";

	public static final String EAS_METHOD_QUERYBUDGET_BTN = "btnQueryEASBillBudget";

	/**
	 * Set to "bill" or "report" by checkExistBefore on each call, depending on the current form.
	 */
	public static String jsonuri = " ";


	/**
	 * Finds the rule number for the bill type, then asks findMappingValue for the mapped id.
	 * Returns the whole result map only on success; returns null when no rule is configured, when
	 * the service reports failure or when it throws (the exception is logged).
	 */
	@SdkDeprecated
	public static Map<String, Object> getEasId(String entityName, Object businessKey) {
		
		String rulenumber = getRuleNumber(entityName, businessKey);

		if (StringUtils.isNotEmpty(rulenumber)) {
			int extendType = 2;
			try {
				Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
						"isc", 
						"iscb",
						"ISCDataCopyService", 
						"findMappingValue",
						new Object[] { rulenumber, businessKey.toString(), extendType });
				logger.info("结束调用集成服务云findMappingValue");
				// Success must be exactly Boolean.TRUE; a string "true" or a missing flag counts
				// as failure.
				if (!Boolean.TRUE.equals(result.get("success"))) {
					return null;
				}
				return result;
			} catch (Exception e) {
				logger.error("EAS集成,报错", e);
				return null;
			}
		}

		return null;
	}
	/**
	 * For er_tripreqbill, only the isloan field is loaded so the setting key can switch to the
	 * loan variant; every other entity name is used directly as the key.
	 */
	private static String getRuleNumber(String entityName, Object businessKey) {
		if (TRIPREQBILL.equals(entityName)) {
			DynamicObject reqbill = BusinessDataServiceHelper.loadSingle(businessKey, TRIPREQBILL,
					"isloan");
			entityName = getKeyInISCSetting(reqbill);
		}
		return getISCSettingValue(entityName);
	}

	/**
	 * Maps a bill to its setting key: a trip request with isloan true gives er_triploanbill, and
	 * any other bill gives its own type name.
	 */
	@SdkDeprecated
	public static String getKeyInISCSetting(DynamicObject billDo) {
		String entityName = billDo.getDynamicObjectType().getName();
		if (TRIPREQBILL.equals(entityName)) {
			boolean isTripReqLoan = billDo.getBoolean("isloan");
			if (isTripReqLoan)
				entityName = TRIPREQLOANBILL;
		}
		return entityName;
	}

	/**
	 * Prefers the share-budget scheme; otherwise it reads key + "_isc_eas_budget". For example, a
	 * loan trip request reads "er_triploanbill_isc_eas_budget". The result is null when neither
	 * entry is set.
	 */
	@SdkDeprecated
	public static String getEasBgIscNumber(DynamicObject billDo) {
		String entityName = getKeyInISCSetting(billDo);

		String easBgIscNumber;
		if ( (easBgIscNumber=getEasShareBgIscNumber(billDo)) == null ) {
			easBgIscNumber = getISCSettingValue(entityName + "_isc_eas_budget");
		}

		logger.info(String.format("单据%s获取到的预算启动方案编码为：%s", (billDo.getDataEntityType().getDisplayName().getLocaleValue()), easBgIscNumber));

		return easBgIscNumber;
	}

	/**
	 * Detects a share scheme by a marker substring; iscNumber must not be null or contains throws.
	 */
	public static boolean isEasShareBudget(String iscNumber) {
		//分摊启动方案关键词
		return iscNumber.contains("_share(IERP-EAS)");
	}
	
	/**
	 * Returns the share-budget scheme number only when the bill has an isbeforeshare field set to
	 * true and key + "_eas_shareBudget" has a non-empty value. Otherwise it logs the reason and
	 * returns null. Example: er_tripreimbursebill with billkind "1" reads
	 * "er_tripreimbill_grid_eas_shareBudget".
	 */
	public static String getEasShareBgIscNumber(DynamicObject billDo) {
		String entityName = getKeyInISCSetting(billDo);

		DynamicObjectType billDt = billDo.getDynamicObjectType();
		DataEntityPropertyCollection billProperties = billDt.getProperties();
		// The property checks come before the field reads, so bill types lacking billkind or
		// isbeforeshare skip the branch instead of being read.
		if ( StringUtils.equalsIgnoreCase(entityName, "er_tripreimbursebill") 
				&& billProperties.get("billkind") != null 
				&& billDo.getString("billkind").equals("1") ) {
			//差旅费报销单切换为行程分录
			entityName = "er_tripreimbill_grid";
		}

		String result = null;
		if ( billProperties.get("isbeforeshare") != null 
				&& billDo.getBoolean("isbeforeshare") ) {
			String shareBgIscNumber = getISCSettingValue(entityName + "_eas_shareBudget");
			// An empty configured value is treated the same as a missing one.
			if ( shareBgIscNumber != null && !shareBgIscNumber.isEmpty() ) {
				logger.info(String.format("IscHelper>>>[iscSetting key=%s]已启用分摊预算查询，对应的集成方案编码为：%s", 
						entityName, shareBgIscNumber));
				result = shareBgIscNumber;
			} else {
				logger.info(String.format("IscHelper>>>[iscSetting key=%s]已启用分摊预算查询，但未找到相应的预算集成方案。", 
						entityName));
			}
		} else {
			logger.info(String.format("IscHelper>>>[iscSetting key=%s]未启用分摊预算查询。", entityName));
		}

		return result;
	}

	/**
	 * Looks up the single cached settings record numbered "setting", loading only its entry keys
	 * and values. The entries are scanned in order and the first matching key wins. Returns null
	 * when there is no record or no matching key.
	 */
	@SdkDeprecated
	public static String getISCSettingValue(String key) {
		// 获取集成配置
		DynamicObject setting =

				BusinessDataServiceHelper.loadSingleFromCache("er_isc_setting", "id,entryentity.key,entryentity.value",
						new QFilter[] { new QFilter("number", "=", "setting") });

		if (setting == null)
			return null;

		DynamicObjectCollection collection = setting.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < collection.size(); i++) {
			if (collection.get(i).get("key").equals(key))
				return collection.get(i).getString("value");
		}

		return null;
	}

	/**
	 * Copies the key/val rows of the er_config_webservice record with slnName "eas" into a map,
	 * where a later duplicate key overwrites an earlier one. Returns an empty map, never null,
	 * when nothing is configured.
	 */
	public static Map<String, Object> getErLinkMap() {
		Map<String, Object> map = Maps.newHashMap();

		QFilter qFilter = new QFilter("slnName", "=", "eas");
		QFilter[] filters = new QFilter[] { qFilter };
		DynamicObject dbConfig = BusinessDataServiceHelper.loadSingleFromCache("er_config_webservice",
				"id, f7propery.key, f7propery.val", filters);
		if (null != dbConfig) {
			DynamicObjectCollection coll = dbConfig.getDynamicObjectCollection("f7propery");
			if (coll != null && coll.size() > 0) {
				for (DynamicObject obj : coll) {
					map.put(obj.getString("key"), obj.getString("val"));
				}
			}
		}
		return map;
	}

	/**
	 * Asks the isc service for the connection behind a trigger number, passing false as its second
	 * argument, and then hands the result to buildIscLinkMap. Returns null if the call throws or
	 * finds nothing.
	 */
	public static Map<String, Object> getIscLinkMap(String iscNumber) {
		DynamicObject linkInfo = null;
		try {
			linkInfo = (DynamicObject) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
					"getConnInfoByTriggerNumber", new Object[] { iscNumber, false });
		} catch (Exception e) {
			logger.error(String.format("EAS集成,根据方案编码%s,调用集成云未获取到目标系统连接信息,异常信息:", iscNumber), e);
			return null;
		}

		if (linkInfo == null) {
			logger.info("EAS集成,根据方案编码未获取到目标系统连接信息");
			return null;
		}

		return buildIscLinkMap(linkInfo);
	}

	/**
	 * Flattens a connection record into the parameter map, with slnName fixed to "eas" and
	 * language to "l2". Example: server_ip "host" and server_port "80" give ip_port "host:80".
	 * Returns null for a null record, an unreadable record, or settings without a dbtype.
	 */
	@SdkDeprecated
	public static Map<String, Object> buildIscLinkMap(DynamicObject linkInfo) {

		if (linkInfo == null)
			return null;

		Map<String, Object> map = Maps.newHashMap();
		try {
			// concat throws on a null ip or port; the catch below turns that into a null result.
			Object ip_port = linkInfo.getString("server_ip").concat(":").concat(linkInfo.getString("server_port"));
			map.put("ip_port", ip_port);
			map.put("userName", linkInfo.get("user"));
			map.put("password", linkInfo.get("password"));
			map.put("slnName", "eas");
			map.put("dcName", linkInfo.get("data_center"));
			map.put("language", "l2");
			map.put("http_protocal", linkInfo.get("http_protocal"));
		} catch (Exception e) {
			logger.error("EAS集成,集成云连接配置不正确,请检查连接配置。异常信息:", e);
			return null;
		}

		// 获取集成设置
		DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_isc_setting", "dbtype",
				new QFilter[] { new QFilter("number", "=", "setting") });

		// dbType is required, so a missing settings record or an unset dbtype makes the whole map
		// null even when the link fields are valid.
		if (setting == null || setting.get("dbtype") == null) {
			logger.info("EAS集成,集成云设置[er_isc_setting]功能未设置数据库类型");
			return null;
		} else {
			map.put("dbType", setting.get("dbtype"));
		}

		return map;
	}

	/**
	 * Converts the bill to a plain map and sends it to translate as a one-element list. Returns
	 * the first element of the "data" list in the reply. Throws KDBizException when the reply is
	 * null or empty, or when its success flag is not true.
	 */
	private static Map<String, Object> buildTargetBillMap(DynamicObject srcBill, String number) {

		logger.info("EAS集成,苍穹根据集成方案编码转换EAS单据实体,集成方案编码:" + number);
		
		DynamicObject newSrcBill = srcBill; 

		logger.info("EAS集成,苍穹单据实体为:" + SerializationUtils.toJsonString(newSrcBill));

		Map<String, Object> srcBillMap = DynamicObjConverToMapUtil.convertDynamicObjToMap(newSrcBill);

		logger.info("EAS集成,苍穹单据简要实体为:" + SerializationUtils.toJsonString(srcBillMap));

		List srcBillList = new ArrayList<>();
		srcBillList.add(srcBillMap);

		Map<String, Object> convertBillMap = (Map<String, Object>) DispatchServiceHelper
				.invokeBizService("isc", "iscb", "ISCDataCopyService", "translate", new Object[] { 
						number, srcBillList });

		if (convertBillMap == null || convertBillMap.size() < 1)
			throw new KDBizException(
					ResManager.loadKDString("根据集成方案编码转换EAS单据实体失败，转换后实体为空。", "IscHelper_0", "fi-er-business", new Object[0]));

		// parseBoolean over String.valueOf accepts both Boolean true and the string "true" in any
		// case; null or anything else is failure.
		if (!Boolean.parseBoolean(String.valueOf(convertBillMap.get("success")))) {
			Object msg = convertBillMap.get("msg");
			String errorMsg = null;
			if (msg != null) {
				errorMsg = String.valueOf(msg);
			}

			throw new KDBizException(String.format(
					ResManager.loadKDString("苍穹根据集，方案编码转换EAS单据实体失败，异常信息:%s。", "IscHelper_1", "fi-er-business", new Object[0]),
					errorMsg));
		}

		// Only one source bill was sent, so only the first translated element is read.
		Map<String, Object> targetBillMap = (Map<String, Object>) ((List) convertBillMap.get("data")).get(0);

		logger.info("EAS集成,转换后的EAS单据实体为:" + SerializationUtils.toJsonString(targetBillMap));

		return targetBillMap;
	}

	/**
	 * Edits the translated map in place before serializing it. A null budgetDo on the header
	 * becomes zero; in each entry the id is removed and a null budgetDo or budgetDoOri becomes
	 * zero.
	 */
	@SdkDeprecated
	public static String buildTargetBillJson(DynamicObject srcBill, String number) {
		
		Map<String, Object> targetBillMap = buildTargetBillMap(srcBill, number);

		// 默认值 0
		if (targetBillMap.get("budgetDo") == null) {
			targetBillMap.put("budgetDo", BigDecimal.valueOf(0.0));
		}

		if (targetBillMap.get("entries") != null) {
			List<Map<String, Object>> entrys = (List<Map<String, Object>>) targetBillMap.get("entries");
			for (Map entry : entrys) {
				if (entry.get("id") != null) {
					entry.remove("id");
				}

				// 默认值 0
				if (entry.get("budgetDo") == null) {
					entry.put("budgetDo", BigDecimal.valueOf(0.0));
				}

				// 默认值 0
				if (entry.get("budgetDoOri") == null) {
					entry.put("budgetDoOri", BigDecimal.valueOf(0.0));
				}

			}
		}

		return SerializationUtils.toJsonString(targetBillMap);
	}

	

	/**
	 * Wraps the method name and payload under the "method" and "dataJson" keys, then calls the
	 * common sync facade.
	 */
	@SdkDeprecated
	public static Object doEASFacade(String method, Object dataJson) {

		// 构建调用参数
		Map<String, Object> paramsMap = new HashMap<>(2);
		paramsMap.put(SYNC_EAS_COMMON_FACADE_METHOD, method);
		paramsMap.put(SYNC_EAS_COMMON_FACADE_DATA, dataJson);
		return doEASBudgetFacade(SYNC_EAS_COMMON_FACADE, paramsMap);
	}

	/**
	 * When a data-source number is configured, calls IscMetaSchemaService.callService with a null
	 * fourth argument and returns its reply. Otherwise it needs a connection number and calls
	 * callFacadeService, throwing KDBizException if that number is blank.
	 */
	private static Object doEASBudgetFacade(String facade, Map<String, Object> paramsMap) {

		String ds_number = getISCSettingValue(ISC_DB_SOURCE_NUMBER);
		Object responseData = null;
		if (!StringUtils.isBlank(ds_number)) {
			responseData = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscMetaSchemaService",
					"callService", new Object[] { ds_number, facade, paramsMap, null });
			logger.info("EAS集成,执行目标系统facade,新接口返回信息为:" + SerializationUtils.toJsonString(responseData));
			return responseData;
		}

		// 获取集成设置
		String cn_number = getISCSettingValue(ISC_DB_LINK_NUMBER);
		if (StringUtils.isBlank(cn_number)) {
			throw new KDBizException(ResManager.loadKDString("在“集成云设置>连接配置”中不存在对应编码的配置项，请联系管理员。", "IscHelper_2",
					"fi-er-business", new Object[0]));
		}

		responseData = DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
				"callFacadeService", new Object[] { cn_number, facade, paramsMap });
		logger.info("EAS集成,执行目标系统facade,旧接口返回信息为:" + SerializationUtils.toJsonString(responseData));
		return responseData;
	}

	/**
	 * Unlike doEASBudgetFacade, always takes the connection-number path and never checks the
	 * data-source setting.
	 */
	private static Object doEASWorkFlowFacade(String facade, Map<String, Object> paramsMap) {

		Object responseData = null;

		// 获取集成设置
		String cn_number = getISCSettingValue(ISC_DB_LINK_NUMBER);
		if (StringUtils.isBlank(cn_number)) {
			throw new KDBizException(ResManager.loadKDString("在“集成云设置>连接配置”中不存在对应编码的配置项，请联系管理员。", "IscHelper_2",
					"fi-er-business", new Object[0]));
		}

		responseData = DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
				"callFacadeService", new Object[] { cn_number, facade, paramsMap });
		logger.info("EAS集成,执行目标系统facade,旧接口返回信息为:" + SerializationUtils.toJsonString(responseData));
		return responseData;
	}
	
	private static String getDataSourceNumber(String cn_number) {

		Map<Object, DynamicObject> isc_data_source = BusinessDataServiceHelper.loadFromCache("isc_data_source",
				null);
		Optional<DynamicObject> dataSourceDbLink = isc_data_source.values().stream().filter(d -> {
			DynamicObject dblink = d.getDynamicObject("dblink");
			return (dblink != null) && cn_number.equals(dblink.getString("number"));
		}).findFirst();

		if (dataSourceDbLink.isPresent()) {
			String ds_number = dataSourceDbLink.get().getString("number");
			DynamicObject er_isc_setting =

					BusinessDataServiceHelper.loadSingle("er_isc_setting",
							new QFilter[] { new QFilter("number", "=", "setting") });
			DynamicObjectCollection entryentity = er_isc_setting.getDynamicObjectCollection("entryentity");
			DynamicObject addNew = entryentity.addNew();
			addNew.set("key", ISC_DB_SOURCE_NUMBER);
			addNew.set("value", ds_number);
			addNew.set("desc",
					ResManager.loadKDString("集成云【数据源管理列表】EAS数据源的编码", "IscHelper_14", "fi-er-business", new Object[0]));
			SaveServiceHelper.save(new DynamicObject[] { er_isc_setting });

			return ds_number;
		}

		return null;
	}

	/**
	 * 获取eas单据审批流
	 */
	public static String getEasApproves(String easId) {
		// 构建调用参数
		Map<String, Object> paramsMap = new HashMap<>(1);
		// The approval query is keyed by billId. A null reply gives null; any other reply is
		// returned as its toString.
		paramsMap.put("billId", easId);
		Object approves = doEASWorkFlowFacade(SYNC_EAS_GETAPPROVE, paramsMap);
		return approves == null ? null : approves.toString();
	}

	/**
	 * Picks the readable part of an exception text. It starts after the last "BgControlException:"
	 * (19 chars) or, failing that, after the last "Exception:" (10 chars), or at 0 if neither is
	 * found. It stops before the first "at" and takes at most 200 chars. Example:
	 * "x.BgControlException: over budget at y" yields " over budget ". Blank input gives "".
	 */
	@SdkDeprecated
	public static String getExceptionDescription(String error) {
		if (StringUtils.isBlank(error))
			return "";
		int start = error.lastIndexOf("BgControlException:");
		if (start == -1) {
			start = error.lastIndexOf("Exception:");
			start = start == -1 ? 0 : start + 10;
		} else {
			start = start + 19;
		}

		String substring = error.substring(start);
		int end = substring.indexOf("at");
		if (end == -1 || end > 200) {
			end = substring.length() > 200 ? 200 : substring.length();
		}

		return error.substring(start, start + end);
	}

	/**
	 * Runs the isc flow flowNumber with the inputs [connection number, method, targetJson]. Throws
	 * KDBizException before any call when the connection number is blank.
	 */
	@SdkDeprecated
	public static Object execBudgetService(String flowNumber, String method, String targetJson) {
		Object responseData = null;
		// 获取集成设置
		String cn_number = getISCSettingValue(ISC_DB_LINK_NUMBER);
		if (StringUtils.isBlank(cn_number)) {
			throw new KDBizException(ResManager.loadKDString("在“集成云设置>连接配置”中不存在对应编码的配置项，请联系管理员。", "IscHelper_2",
					"fi-er-business", new Object[0]));
		}
		List<Object> inputs = Lists.newArrayList(new Object[] { cn_number, method, targetJson });
		Map<String, Object> responseDataMap = doISCFlowService(flowNumber, inputs);
		// The branch depends on errorCode equalling the string "false". That value raises
		// KDException carrying the response message; any other value, including null, reads
		// budgetResult from the output map.
		if (!"false".equals(responseDataMap.get("errorCode"))) {
			Map<String, Object> output = (Map<String, Object>) responseDataMap.get("output");
			responseData = output.get("budgetResult");
		} else {
			throw new KDException(new ErrorCode("", ""),
					new Object[] { (String) responseDataMap.get("message") });
		}
		return responseData;
	}

	/**
	 * Returns the raw execute reply without checking it; callers read errorCode, output and
	 * message from it.
	 */
	private static Map<String, Object> doISCFlowService(String flowNumber, List<Object> inputs) {

		logger.info(String.format("doISCFlowService :flowNumber:%s,inputs:%s", flowNumber,
				StringUtils.join(new List[] { inputs })));
		Map<String, Object> responseData = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
				"IscFlowService", "execute", new Object[] { flowNumber, inputs });
		logger.info("执行iscflow,返回信息为:" + SerializationUtils.toJsonString(responseData));
		return responseData;
	}

	/**
	 * Acts only when the confirmation raised by checkExistBefore closes with Yes; any other
	 * callback or result does nothing.
	 */
	public static void importConfirmCallBack(MessageBoxClosedEvent evt, IFormView view) throws IOException {
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		if (StringUtils.equals(IscHelper.ACTIONID_ISOVERRIDEIMPORT, callBackId)
				&& MessageBoxResult.Yes.equals(result)) {
			importDTS(view);
		}
	}

	/**
	 * Makes sure a self-type database link exists by creating a preset one when none matches the
	 * fixed dum_link value. It tests the link with the "test" operation. If the test passes, it
	 * creates the KDIERP data source or points the existing ones at the link. Returns an empty
	 * string on success, otherwise the test's failure messages joined by newlines.
	 */
	public static String checkISCSelfishConnection() {
		String failureMsg = "";

		// 获取当前账套连接 dum_link:0COJ5GJ+UJWT
		String dataBaseLinkEntityId = "isc_database_link";
		Map<Object, DynamicObject> dataBaseLinksDO = BusinessDataServiceHelper.loadFromCache(dataBaseLinkEntityId, "",
				new QFilter[] { new QFilter("dum_link", "=", "0COJ5GJ+UJWT") });
		DynamicObject dataBaseLinkDO = null;
		if (dataBaseLinksDO.size() < 1) {
			// 未找到当前账套连接，新增1条
			MainEntityType dataBaseLinkDT = MetadataServiceHelper.getDataEntityType(dataBaseLinkEntityId);
			DynamicObject dataBaseLinkDTO = new DynamicObject(dataBaseLinkDT);
			dataBaseLinkDTO.set("number", "PREINS_SELF");
			dataBaseLinkDTO.set("name", ResManager.loadKDString("预置当前账套连接", "IscHelper_10", "fi-er-business", new Object[0]));
			dataBaseLinkDTO.set("database_type", "self");
			dataBaseLinkDTO.set("dum_link", "0COJ5GJ+UJWT");
			dataBaseLinkDTO.set("isv", "kingdee.fi.er");
			Object[] dataBaseLinkDOs = SaveServiceHelper.save(dataBaseLinkDT, new Object[] { dataBaseLinkDTO });
			if (dataBaseLinkDOs.length == 1) {
				dataBaseLinkDO = (DynamicObject) dataBaseLinkDOs[0];
				logger.info(
						"IscHelper>>>checkISCSelfishConnection:" + "没有找到自连接类型的连接配置。新创建的连接配置pk：" + ErCommonUtils.getPk(dataBaseLinkDO));
			}
		} else {
			// With several matching links, the first in the cached map's value order is used.
			dataBaseLinkDO = dataBaseLinksDO.values().toArray(new DynamicObject[0])[0];
			logger.info("IscHelper>>>checkISCSelfishConnection:" + "使用客户自己的自连接类型连接配置。pk：" + ErCommonUtils.getPk(dataBaseLinkDO));
		}
		// 测试连接可用性
		failureMsg = outputFailureMsg(OperationServiceHelper.executeOperate("test", dataBaseLinkEntityId,
				new Object[] { ErCommonUtils.getPk(dataBaseLinkDO) }, OperateOption.create()), null);
		if (failureMsg.isEmpty()) {
			// 连接可用，使用当前账套连接去创建1个对应的自身数据源管理
			String dataSourceManageEntityId = "isc_data_source";
			DynamicObject[] dataSourceManageDOs = BusinessDataServiceHelper.load(dataSourceManageEntityId,
					"number,name,dblink,enable", new QFilter[] { new QFilter("number", "=", "KDIERP") });
			if (dataSourceManageDOs == null || dataSourceManageDOs.length == 0) {
				MainEntityType dataSourceManageDT = MetadataServiceHelper.getDataEntityType(dataSourceManageEntityId);
				DynamicObject dataSourceManageDO = new DynamicObject(dataSourceManageDT);
				dataSourceManageDO.set("number", "KDIERP");
				dataSourceManageDO
						.set("name", ResManager.loadKDString("预置当前苍穹", "IscHelper_11", "fi-er-business", new Object[0]));
				dataSourceManageDO.set("dblink", dataBaseLinkDO);
				dataSourceManageDO.set("enable", "1");
				dataSourceManageDOs = new DynamicObject[] { dataSourceManageDO };
			} else {
				DynamicObject finalDataBaseLinkDO = dataBaseLinkDO;
				// A copy is needed because the lambda can only capture an effectively final
				// variable.
				Arrays.stream(dataSourceManageDOs).forEach(e -> e.set("dblink", finalDataBaseLinkDO));
			}
			// The save runs in a required transaction. A failure marks it for rollback and is
			// rethrown as a KDException with code TXException. The outer catch rethrows anything
			// from the block, that exception included, as a new TXException KDException.
			try (TXHandle txHandle = TX.required()) {
				try {
					SaveServiceHelper.save(dataSourceManageDOs);
				} catch (Exception e) {
					txHandle.markRollback();
					throw new KDException(new ErrorCode("TXException", e.getMessage()), new Object[0]);
				}
			} catch (Exception e) {
				throw new KDException(new ErrorCode("TXException", e.getMessage()), new Object[0]);
			}
		}

		return failureMsg;
	}

	/**
	 * Returns the existing triggers and flows whose numbers appear in the register, under the
	 * dataTrigger and serviceFlow keys. A missing key means none was found. When neither kind
	 * exists, it imports at once; when some exist and isShowMsg is true, it asks before
	 * overwriting. If the self connection check fails, it shows the error and returns an empty
	 * map.
	 */
	public static Map<String, DynamicObject[]> checkExistBefore(IFormView view, boolean isShowMsg) throws IOException {
		Map<String, DynamicObject[]> existDtsMap = new HashMap<>();
		// 判断导入的是报表还是单据
		boolean isBill = false;
		if ("bos_list".equals(view.getFormShowParameter().getFormId())
				&& "er_contractbill".equals(((ListShowParameter) view.getFormShowParameter()).getBillFormId())) {
			jsonuri = "bill";
			// 合同单的初始化方案，只用于本次导入，报表注册表的注册项不变
			isBill = true;
		} else {
			jsonuri = "report";
		}
		// 检查当前账套自身数据连接以及对应的数据源
		String selfishConnectionMsg = checkISCSelfishConnection();
		if (!selfishConnectionMsg.isEmpty()) {
			view.showErrorNotification(
					String.format(
							ResManager.loadKDString("创建自身数据源连接失败，原因如下：\n%1$s", "IscHelper_9", "fi-er-business",
									new Object[0]),
							selfishConnectionMsg));
			return existDtsMap;
		}
		JSONArray dataTrigger = isBill ? dtsBillRegister.dataTrigger : dtsRegister.dataTrigger;
		// The bill register may lack serviceFlow, so it falls back to an empty array; the report
		// register is used as is.
		JSONArray serviceFlow = isBill ? Optional.ofNullable(dtsBillRegister.serviceFlow).orElseGet(JSONArray::new) : dtsRegister.serviceFlow;
		// 检查trigger是否存在
		logger.info("IscHelper#checkExistBefore>>>" + dataTrigger.toJSONString());
		DynamicObject[] dataTriggerDO = BusinessDataServiceHelper.load(TRIGGER_ENTITY,
				"id,number,enable,trigger_type,expired_time",
				new QFilter[] { new QFilter("number", "in", dataTrigger) });
		if (dataTriggerDO.length != 0) {
			existDtsMap.put(DATATRIGGER, dataTriggerDO);
		}
		logger.info("IscHelper#checkExistBefore>>>" + serviceFlow.toJSONString());
		// 检查serviceFlow是否存在
		DynamicObject[] serviceFlowDO = BusinessDataServiceHelper.load(SERVICEFLOW_ENTITY, "id",
				new QFilter[] { new QFilter("number", "in", serviceFlow) });
		if (serviceFlowDO.length != 0) {
			existDtsMap.put(SERVICEFLOW, serviceFlowDO);
		}
		// 不存在则直接导入
		if (dataTriggerDO.length == 0 && serviceFlowDO.length == 0) {
			importDTS(view);
		}
		// 存在则提示覆盖导入
		if (isShowMsg && (dataTriggerDO.length != 0 || serviceFlowDO.length != 0)) {
			view.showConfirm(
					ResManager.loadKDString("是否覆盖导入？", "IscHelper_7", "fi-er-business", new Object[0]),
					ResManager.loadKDString(
							"检测到系统中已经存在启动方案及服务流程，若选择覆盖导入则会将以前数据集成方案的修改清除掉。请谨慎操作。点击“确定”将会覆盖导入，“取消”则不导入。",
							"IscHelper_8", "fi-er-business", new Object[0]),
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(ACTIONID_ISOVERRIDEIMPORT));
		}

		return existDtsMap;
	}

	/**
	 * Chooses the "bill" or "report" folder from the current form, checks the folder, and imports
	 * its files. Because && short-circuits, nothing is executed when enabling fails, and the
	 * success message needs both steps to pass.
	 */
	private static void importDTS(IFormView view) throws IOException {
		String uri = "";
		if ("bos_list".equals(view.getFormShowParameter().getFormId())
				&& "er_contractbill".equals(((ListShowParameter) view.getFormShowParameter()).getBillFormId())) {
			uri = "bill";
		} else {
			uri = "report";
		}
		ErFileUtils.checkFileExists(uri + "/");
		// 导入
		ErFileUtils.impoortDTSFile(uri);

		if (enableDts(view) && executeDtsNow(uri)) {
			view.showMessage(ResManager.loadKDString("报表一键初始化成功。", "IscHelper_5", "fi-er-business", new Object[0]));
		}
	}

	/**
	 * Loads report/dtsRegister.json once, on first use of the class, into trigger numbers, flow
	 * numbers and the executeNow lists. If this initializer fails, Java reports
	 * ExceptionInInitializerError and the class cannot be used afterwards.
	 */
	public static class dtsRegister {
		// 启动方案的number
		static JSONArray dataTrigger;
		// 服务流程的number
		static JSONArray serviceFlow;
		// 种子单据直接执行启动
		static JSONObject executeNow;
		static {
			// 获取启动方案的number
			String dtsRegisterJSONStr = ErFileUtils
					.readFile(ErFileUtils.checkFileExists("report" + "/" + "dtsRegister.json"));
			JSONObject dtsRegster = (JSONObject) JSONObject.parse(dtsRegisterJSONStr);
			dataTrigger = (JSONArray) dtsRegster.get(DATATRIGGER);
			serviceFlow = (JSONArray) dtsRegster.get(SERVICEFLOW);
			executeNow = (JSONObject) dtsRegster.get(EXECUTENOW);
		}
	}
	
	/**
	 * Same as dtsRegister, but reads bill/dtsRegister.json.
	 */
	public static class dtsBillRegister {
		// 启动方案的number
		static JSONArray dataTrigger;
		// 服务流程的number
		static JSONArray serviceFlow;
		// 种子单据直接执行启动
		static JSONObject executeNow;
		static {
			// 获取启动方案的number
			String dtsRegisterJSONStr = ErFileUtils
					.readFile(ErFileUtils.checkFileExists("bill" + "/" + "dtsRegister.json"));
			JSONObject dtsRegster = (JSONObject) JSONObject.parse(dtsRegisterJSONStr);
			dataTrigger = (JSONArray) dtsRegster.get(DATATRIGGER);
			serviceFlow = (JSONArray) dtsRegster.get(SERVICEFLOW);
			executeNow = (JSONObject) dtsRegster.get(EXECUTENOW);
		}
	}

	/**
	 * Queries the objects again with isShowMsg false, so freshly imported triggers and flows are
	 * included. It then enables the triggers and releases the flows. Returns true only when both
	 * operations succeed or when trigger failures are only ignored codes.
	 */
	private static boolean enableDts(IFormView view) throws IOException {
		Map<String, DynamicObject[]> existDtsMap = checkExistBefore(view, false);

		// 启动启动方案
		DynamicObject[] dataTriggerDO = existDtsMap.get(DATATRIGGER);
		OperationResult enableDataTriggerResult = OperationServiceHelper.executeOperate("enable", TRIGGER_ENTITY,
				dataTriggerDO, OperateOption.create());
		if (!enableDataTriggerResult.isSuccess()) {
			// 忽略 errorcode_001 的错误，其他错误需提示
			String failureMsg = outputFailureMsg(enableDataTriggerResult,
					errorInfo -> !errorInfo.getErrorCode().equals("errorcode_001"));
			if (!failureMsg.isEmpty()) {
				view.showErrorNotification(String.format(
						ResManager.loadKDString("启动方案启用失败，原因如下：\n%1$s", "IscHelper_4", "fi-er-business", new Object[0]),
						failureMsg));
				return false;
			}
		}

		// 启动服务流程
		DynamicObject[] serviceFlowDO = existDtsMap.get(SERVICEFLOW);
		
		OperationResult enableSerivceFlowResult = OperationServiceHelper.executeOperate("release", SERVICEFLOW_ENTITY,
				serviceFlowDO, OperateOption.create());
		// A failed release returns false whether or not it produced a message; a notification is
		// shown only when there is text.
		if (!enableSerivceFlowResult.isSuccess()) {
			String failureMsg = outputFailureMsg(enableSerivceFlowResult, null);
			if (!failureMsg.isEmpty()) {
				view.showErrorNotification(String.format(
						ResManager.loadKDString("服务流程启用失败，原因如下：\n%1$s", "IscHelper_6", "fi-er-business", new Object[0]),
						failureMsg));
				return false;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs every executeNow trigger through ISCDataCopyService.execute and starts every flow
	 * through IscFlowService.start; each call runs, even after earlier failures. Succeeds only
	 * when every number gives a non-null result. Example: 3 triggers with one null trigger_number
	 * gives 2 against 3, so false.
	 */
	private static boolean executeDtsNow(String uri) {
		JSONObject executeNowJSONObject = "bill".equals(uri) ? dtsBillRegister.executeNow : dtsRegister.executeNow;
		// 直接执行启动方案
		JSONArray dataTriggerNumbers = (JSONArray) executeNowJSONObject.get(DATATRIGGER);
		List<String> dataTriggerExecuteResults = dataTriggerNumbers.stream().map(number -> {
			Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
					"ISCDataCopyService", "execute", new Object[] { number, null, null });
			if (result != null) {
				return (String) result.get("trigger_number");
			}
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toList());

		// 直接执行服务流程
 		JSONArray serviceFlowNumbers = (JSONArray) executeNowJSONObject.get(SERVICEFLOW);
 		List<Long> serviceFlowExecuteResults = serviceFlowNumbers.stream()
		.map(number -> {
		return (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
						new Object[] { number });
		}).filter(Objects::nonNull).collect(Collectors.toList());
 		
		return dataTriggerNumbers.size() == dataTriggerExecuteResults.size()
				&& serviceFlowNumbers.size() == serviceFlowExecuteResults.size();
	}

	/**
	 * Only validation errors are read. A null predicate keeps every error, and the result is ""
	 * when none remain.
	 */
	private static String outputFailureMsg(OperationResult operationResult, Predicate<OperateErrorInfo> predicate) {
		return operationResult.getValidateResult().getValidateErrors().stream()
				.flatMap(e -> e.getAllErrorInfo().stream())
				.filter(Optional.ofNullable(predicate).orElseGet(() -> (errorInfo -> true))).map(OperateInfo::getMessage)
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Passes the resource text to importResourceWithPattern with the flag true.
	 */
	public static void readDts(String str) {
		// 导入数据
		DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResourceWithPattern",
				new Object[] { str, true });
	}

	/**
	 * Splits the file name on dots and matches a whole segment. "a.dts" and "a.dts.bak" match;
	 * "adts" and "a.DTS" do not.
	 */
	public static boolean isDtsFile(File file) {
		return Arrays.asList(file.getName().split("\\.")).contains("dts");
	}

	/**
	 * True when the preset data source with the fixed id below can be loaded.
	 */
	public static boolean isIntegratedWithEAS() {
		return getPresetDataSourceOfEAS() != null;
	}

	public static DynamicObject getPresetDataSourceOfEAS() {
		return getPresetDataSource(646975250281566208L);
	}
	
    public static boolean isIntegratedWithXK() {
		return getPresetDataSourceOfXK() != null;
	}

	public static DynamicObject getPresetDataSourceOfXK() {
		return getPresetDataSource(772210344872678400L);
	}

	/**
	 * Cached single load by primary key; gives null when no such record exists.
	 */
	private static DynamicObject getPresetDataSource(long id) {
		return BusinessDataServiceHelper.loadSingleFromCache("isc_data_source",
				new QFilter[]{new QFilter("id", "=", id)});
	}

	/**
	 * 是否显示异常堆栈详细信息
	 */
	public static boolean isShowIscAllExcepetion() {
		//true：显示异常堆栈详细信息
		//false:显示部分异常堆栈信息
		//默认：false
		String isShowIscAllExcepetion = ErStdConfig.get("isShowIscAllExcepetion");
		// A blank or missing config gives false. Otherwise parseBoolean gives true only for "true"
		// in any case, so "yes" or "1" gives false.
		if(org.apache.commons.lang.StringUtils.isNotBlank(isShowIscAllExcepetion)) {
			return Boolean.parseBoolean(isShowIscAllExcepetion);
		}
		return false;
	}
}

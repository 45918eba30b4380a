/*
 * Pulls travel settlement records through PullInvoke and wraps its mapping and save steps with
 * bulk lookups and companion writes. fieldmapping first runs beforeCheckingQuery. That method
 * scans the incoming JSON for order numbers, OA bill numbers and user numbers, loads the matching
 * records in a few queries and puts lookup maps into the shared params map. saveInfos reads those
 * maps: in one new transaction it saves the mapped records, mirrors them into er_allcheckingbill
 * and updates order flags, and afterwards it builds monthly er_checkingbill statements. execute
 * removes the lookup maps from params once the inherited flow returns. Subclasses can override
 * getChecknum to change how records group into statements, and collectionByCompany, which is empty
 * here, to adjust each new statement.
 */
package kd.fi.er.business.trip.v2.server;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.JsonHelper;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 结算单收发公共类
 *
 */
public abstract class CheckingCommonInvoke extends PullInvoke {
	private static final Log logger = LogFactory.getLog(CheckingCommonInvoke.class);
	/**
	 * Cache region that beforeCheckingQuery passes to ActionLocalCache when it fetches invoice
	 * settings. The key inside the region is the supplier number joined with the log trace id, so
	 * each cached entry belongs to one supplier and one trace.
	 */
	public static final String SERVER_INVOICE_MAP = "kd.fi.er.business.trip.util.TripCommonUtil.SERVER_INVOICE_MAP";

	/**
	 * Runs the inherited pull flow, then drops the lookup maps that beforeCheckingQuery put into
	 * params so they do not stay in params after this call. invoiceSetting is not among the
	 * removed keys and stays in params.
	 */
	@Override
	public Object execute(Map<String, Object> map) {
		Object execute = super.execute(map);
		params.remove("userMapping");
		params.remove("billMapping");
		params.remove("allorderMapping");
		params.remove("allcheckingMapping");
		params.remove("orderMapping");
		params.remove("checkingMapping");
		params.remove("checkMapping");
		return execute;
	}

	/**
	 * 原始数据转换成必要字段<br>
	 * 先查询创建结算单所需的基础数据
	 *
	 * @param data 原始数据
	 */
	@Override
	protected Object fieldmapping(Object data) {
		Long time = System.currentTimeMillis();
		// The lookups must run before super.fieldmapping, so that the maps are already in params
		// when mapping starts and when saveAllChecking and saveOrder read them later.
		beforeCheckingQuery(data);
		logger.info("字段映射保存结算单基础数据查询耗费：{}", System.currentTimeMillis() - time);
		return super.fieldmapping(data);
	}

	/**
	 * 保存数据<br>
	 * 在事务中保存结算单、汇总结算单及订单<br>
	 *
	 * @param infos fieldmapping(Object data)生成的 DynamicObject
	 */
	@Override
	protected List<DynamicObject> saveInfos(Object infos) {
		Long time = System.currentTimeMillis();
		List<DynamicObject> list = null;
		// requiresNew opens a separate transaction. The record save, the summary copies and the
		// order flags therefore commit or roll back as one unit, apart from any transaction the
		// caller holds.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				list = super.saveInfos(infos);
				saveAllChecking(list);
				saveOrder(list);
			} catch (Exception e) {
				// A failure in any of the three saves marks the transaction for rollback before
				// rethrowing. The outer catch wraps whatever escapes again, including this
				// exception.
				txHandle.markRollback();
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Statements are built outside the transaction, after the saves above. They are skipped
		// when input_data is present or when needCreateCheckingBill holds anything other than "1";
		// a missing flag counts as "1".
		if (null != params && null == params.get("input_data") && "1".equals(params.getOrDefault("needCreateCheckingBill", "1"))) {
			saveCheckBill(list);
		}
		logger.info("字段映射保存结算单全部耗费：{}", System.currentTimeMillis() - time);
		return list;
	}

	@Override
	public boolean isComfirmUpdate(DynamicObject checkbill) {
		Boolean confirmedDataModified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
		// An existing record may be overwritten in two cases: when the confirmed_data_modified
		// switch is on, or when its billstatus is not "C" (case ignored). A refused update is only
		// logged, with its order number.
		Boolean comfirmUpdate = confirmedDataModified || !"C".equalsIgnoreCase(checkbill.getString("billstatus"));
		if (!comfirmUpdate) {
			logger.info("商旅集成,结算单保存,已审核的结算单,不再重新接收,结算单编号:" + checkbill.getString("ordernum"));
		}
		return comfirmUpdate;
	}

	/**
	 * 查询创建结算单时需要的数据
	 *
	 */
	public void beforeCheckingQuery(Object data) {

		//校验字段映射
		if (!checkFieldmap(data, this.tripSyncLogParam, this.params)) {
			// When the field-map check fails, no lookup maps are added to params. saveOrder and
			// saveAllChecking both handle absent maps without failing.
			return;
		}
		// The mapping definition supplies the entry list that drives the scan, the supplier used
		// in the statement filter and the target entity type, which the ordernum value is
		// converted to.
		DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
		String number = fieldmapping.getString("number");
		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		DynamicObject server = fieldmapping.getDynamicObject("server");
		DynamicObject dfunction = fieldmapping.getDynamicObject("function");
		String function = dfunction.getString("id");
		MainEntityType type = EntityMetadataCache.getDataEntityType(function);

		//查询主键
		String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
		if (null == primarykey) {
			this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。",
					"AbstractPullInvoke_01", "fi-er-business", number));
			this.tripSyncLogParam.setStatus("B");
			return;
		}
		String lastkey = "";
		// pkey is the key looked up in the flattened JSON map below. When pkey contains "]",
		// lastkey keeps everything before its last ".[", and getJkey then combines lastkey and
		// pkey to form each source field's key.
		String pkey = JsonHelper.getZeroKey(primarykey);
		if (pkey.contains("]")) {//如[*].Id
			lastkey = pkey.substring(0, pkey.lastIndexOf(".["));
		}
		Map<String, Object> jsonToMap = new LinkedHashMap<>();
		// The raw data is flattened into path-to-value pairs. The LinkedHashMap keeps the
		// insertion order, which getAddKey walks through.
		JsonHelper.convertJsonToMap(data, "", jsonToMap);
		// Without a value for the primary key nothing can be prefetched, so the log gets status B
		// and params receive no maps.
		if (null == jsonToMap.get(pkey)) {
			logger.info("字段映射的数据内容，不含主键:{}", pkey);
			this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，没有查询到符合条件的数据。",
					"AbstractPullInvoke_14", "fi-er-business", number));
			this.tripSyncLogParam.setStatus("B");
			return;
		}
		Set<Object> oaBillNoSet = new HashSet<>();
		Set<Object> userNumSet = new HashSet<>();
		Set<Object> orderNumSet = new HashSet<>();
		// Each pass reads one record's fields, and getAddKey then moves pkey on; the loop ends
		// when it returns null or empty. If discontinue() is true, the method leaves before any
		// lookup map is stored.
		do {
			if (discontinue()) {
				return;
			}
			DynamicObject dynamicObject = new DynamicObject(type);
			Object pkValue = "";
			for (DynamicObject datamap : fieldmapentry) {
				// Only entries with mapstatus "1" take part. When either extension field is
				// filled, mapsourcefieldext replaces the source field, even if it is empty itself.
				if (!"1".equals(datamap.getString("mapstatus"))) continue;
				String maptargetfield = datamap.getString("maptargetfield");
				String mapsourcefield = datamap.getString("mapsourcefield");
				String maptype = datamap.getString("maptype");
				//有扩展映射时使用扩展来源字段
				if ((null != datamap.getString("maptypeext") && !datamap.getString("maptypeext").isEmpty()) ||
						null != datamap.getString("mapsourcefieldext") && !datamap.getString("mapsourcefieldext").isEmpty()) {
					mapsourcefield = datamap.getString("mapsourcefieldext");
				}
				// Entries without a target field are skipped, as are entries with maptype "1" and
				// a blank source.
				if (StringUtils.isEmpty(maptargetfield) || ("1".equals(maptype) && StringUtils.isBlank(mapsourcefield)))
					continue;//非常量时序号为空跳过
				// Only these target fields matter for the lookups. Traveller and booker values go
				// into one user set. The values are trimmed, blank or non-string values are
				// ignored, and the sets drop duplicates.
				switch (maptargetfield) {
					case "passeger":
					case "sourcetravelerid":
					case "sourcebookedid":
						String userField = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
						Object userNumValue = jsonToMap.get(userField);
						if (userNumValue instanceof String && org.apache.commons.lang3.StringUtils.isNotBlank(((String) userNumValue).trim())) {
							userNumSet.add(((String) userNumValue).trim());
						}
						break;
					case "oabillnum":
						//OA单据编号
						String oafield = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
						Object oaBillNumValue = jsonToMap.get(oafield);
						if (oaBillNumValue instanceof String && org.apache.commons.lang3.StringUtils.isNotBlank(((String) oaBillNumValue).trim())) {
							oaBillNoSet.add(((String) oaBillNumValue).trim());
						}
						break;
					case "ordernum":
						// ordernum is resolved with getDvalue and getObjectByType as in normal
						// mapping. The scratch dynamicObject is only a holder for the converted
						// value and is never saved. Only non-blank string values are collected,
						// and they are not trimmed.
						Object dvalue = this.getDvalue(lastkey, pkey, jsonToMap, pkValue, dynamicObject, datamap);
						Object v =
								this.getObjectByType(type, maptargetfield, dvalue);
						dynamicObject.set(maptargetfield, v);
						if (dvalue != null && dvalue instanceof String && org.apache.commons.lang3.StringUtils.isNotBlank((String) dvalue)) {
							orderNumSet.add(dvalue);
						}
						break;
					default:
						break;
				}
			}
			pkey = JsonHelper.getAddKey(pkey, jsonToMap, JsonHelper.getPatch(pkey, ""));

		} while (null != pkey && !pkey.isEmpty());

		// Each map is keyed by a number string and filled below. Every one of them, plus
		// checkMapping, is published in params at the end of the method.
		Map<String, DynamicObject> userMapping = new HashMap<>();
		Map<String, DynamicObject> billMapping = new HashMap<>();

		Map<String, DynamicObject> allorderMapping = new HashMap<>();
		Map<String, DynamicObject> orderMapping = new HashMap<>();

		Map<String, DynamicObject> allcheckingMapping = new HashMap<>();
		Map<String, DynamicObject> checkingMapping = new HashMap<>();
		Map<String, DynamicObject> checkMapping = new HashMap<>();

		//为提升性能load可一次获取多个对象，所以先查询所有可能数据
		QFilter qFilter;
		// All order and summary lookups depend on order numbers. When no order number was
		// collected, allorderMapping, orderMapping, allcheckingMapping and checkingMapping stay
		// empty.
		if (!orderNumSet.isEmpty()) {
			qFilter = new QFilter("ordernum", "in", orderNumSet);
			//汇总订单
			DynamicObject[] allorderbills = ErOrm.load("er_allorderbill", new QFilter[]{qFilter});
			if (null != allorderbills) {
				for (DynamicObject orderbill : allorderbills) {
					allorderMapping.put(orderbill.getString("ordernum"), orderbill);
				}
				// 隔离订单
				QFilter finalQFilter = qFilter;
				// Each summary order's orderformid is used as an entity name. The entity is loaded
				// once per distinct name with the same ordernum filter, and the results fill
				// orderMapping keyed by orderNum.
				Arrays.stream(allorderbills).collect(Collectors.groupingBy(dynamic -> {
					return dynamic.get("orderformid");
				})).forEach((key, dynamicObjects) -> {
					DynamicObject[] orders = ErOrm.load((String) key, new QFilter[]{finalQFilter});
					for (DynamicObject order : orders) {
						orderMapping.put(order.getString("orderNum"), order);
					}
				});
			}

			//查询汇总结算单
			DynamicObject[] allcheckingbills = ErOrm.load("er_allcheckingbill", new QFilter[]{qFilter});
			if (null != allcheckingbills) {
				for (DynamicObject checkingbill : allcheckingbills) {
					allcheckingMapping.put(checkingbill.getString("ordernum"), checkingbill);
				}
				// 隔离结算单
				QFilter finalQFilter = qFilter;
				// The checkingformid field that saveAllChecking writes is used here to load the
				// detailed records back, once per entity name, into checkingMapping keyed by
				// ordernum.
				Arrays.stream(allcheckingbills).collect(Collectors.groupingBy(dynamic -> {
					return dynamic.getString("checkingformid");
				})).forEach((key, dynamicObjects) -> {
					DynamicObject[] checkings = ErOrm.load(key, new QFilter[]{finalQFilter});
					for (DynamicObject checking : checkings) {
						checkingMapping.put(checking.getString("ordernum"), checking);
					}
				});
			}
		}

		// The statement filter always matches the supplier number. A billnum prefix is added when
		// bill_id is given: bill_id "A1" matches "A1" and "A1-02". A periodstartdate match is
		// added when beginDate can be read.
		qFilter = new QFilter("server", "=", server.getString("number"));
		// 加入批次号
		if (null != this.params.get("bill_id")) {
			qFilter.and("billnum", "like", this.params.get("bill_id") + "%");
		}
		if (null != this.params.get("beginDate")) {
			Date beginDate = null;
			String beginDateStr = this.params.get("beginDate").toString();
			// beginDate is accepted as a Date, as a string containing "-" (read by convertToDate),
			// or as an eight-character yyyyMMdd string. Any other form leaves it null, and then no
			// period filter is added.
			if (this.params.get("beginDate") instanceof Date) {
				beginDate = (Date) this.params.get("beginDate");
			}
			if (this.params.get("beginDate") instanceof String) {
				if (beginDateStr.contains("-")) { // 2023-01-01
					beginDate = TripCommonUtil.convertToDate(beginDateStr);
				} else if (beginDateStr.length() == 8) { // 20230101
					// The string is split at offsets 0-4, 4-6 and 6-8, and the month is reduced by
					// one because Calendar months count from zero. The time of day is still the
					// current one at this point and is reset below.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, Integer.parseInt(beginDateStr.substring(0, 4)));
					cal.set(Calendar.MONTH, Integer.parseInt(beginDateStr.substring(4, 6)) - 1);
					cal.set(Calendar.DATE, Integer.parseInt(beginDateStr.substring(6, 8)));
					beginDate = cal.getTime();
				}
			}
			if (null != beginDate) {
				// The date is normalised to day 1 of its month at 00:00:00.000, so any day in a
				// month filters on that month's first day. This matches saveCheckBill, which
				// writes the month's first day into periodstartdate.
				Calendar cal = Calendar.getInstance();
				cal.setTime(beginDate);
				cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				qFilter.and("periodstartdate", "=", cal.getTime());
			}
		}
		DynamicObject[] checkbills = ErOrm.load("er_checkingbill", new QFilter[]{qFilter});
		if (null != checkbills) {
			for (DynamicObject checkbill : checkbills) {
				// Statements are keyed by billnum. When two statements share a billnum, the later
				// one loaded replaces the earlier one.
				checkMapping.put(checkbill.getString("billnum"), checkbill);
			}
		}

		// OA numbers are searched across several request entities with the same filter. A number
		// found in more than one entity ends up holding the record of the entity loaded last,
		// because put overwrites.
		if (!oaBillNoSet.isEmpty()) {
			qFilter = new QFilter("billno", "in", oaBillNoSet);

			//添加其他单据类型
			DynamicObject[] reqbills = ErOrm.load("er_tripreqbill", new QFilter[]{qFilter});
			if (null != reqbills) {
				for (DynamicObject reqbill : reqbills) {
					billMapping.put(reqbill.getString("billno"), reqbill);
					oaBillNoSet.remove(reqbill.getString("billno"));
				}
			}
			DynamicObject[] dailyVehicleBills = ErOrm.load("er_dailyvehiclebill", new QFilter[]{qFilter});
			if (null != dailyVehicleBills) {
				for (DynamicObject dailyVehicleBill : dailyVehicleBills) {
					// Records without a billno are skipped here, so a blank key never enters
					// billMapping.
					if (org.apache.commons.lang3.StringUtils.isNotBlank(dailyVehicleBill.getString("billno"))) {
						billMapping.put(dailyVehicleBill.getString("billno"), dailyVehicleBill);
						oaBillNoSet.remove(dailyVehicleBill.getString("billno"));
					}
				}
			}

			DynamicObject[] dailyApplyBills = ErOrm.load("er_dailyapplybill", new QFilter[]{qFilter});
			if (null != dailyApplyBills) {
				for (DynamicObject dailyApplybill : dailyApplyBills) {
					if (org.apache.commons.lang3.StringUtils.isNotBlank(dailyApplybill.getString("billno"))) {
						billMapping.put(dailyApplybill.getString("billno"), dailyApplybill);
						oaBillNoSet.remove(dailyApplybill.getString("billno"));
					}
				}
			}

			DynamicObject[] mealApplyBills = ErOrm.load("er_mealapplication_bill", new QFilter[]{qFilter});
			if (null != mealApplyBills) {
				for (DynamicObject mealApplyBill : mealApplyBills) {
					if (StringUtils.isNotBlank(mealApplyBill.getString("billno"))) {
						billMapping.put(mealApplyBill.getString("billno"), mealApplyBill);
					}
				}
			}
			DynamicObject[] applyBills = ErOrm.load("er_dailyapplybill", new QFilter[]{qFilter});
			if (null != applyBills) {
				for (DynamicObject applyBill : applyBills) {
					if (org.apache.commons.lang3.StringUtils.isNotBlank(applyBill.getString("billno"))) {
						billMapping.put(applyBill.getString("billno"), applyBill);
					}
				}
			}
		}


		//查找用户信息
		if (!userNumSet.isEmpty()) {
			// Each user is stored under both its number and its id, so the map can be queried with
			// either form.
			QFilter userQFilter = new QFilter("number", "in", userNumSet);
			DynamicObject[] users = ErOrm.load("bos_user", new QFilter[]{userQFilter});
			if (null != users) {
				for (DynamicObject user : users) {
					userMapping.put(user.getString("number"), user);
					userMapping.put(user.getString("id"), user);
				}
			}
		}

		this.params.put("userMapping", userMapping);
		this.params.put("billMapping", billMapping);
		this.params.put("allorderMapping", allorderMapping);
		this.params.put("allcheckingMapping", allcheckingMapping);
		this.params.put("orderMapping", orderMapping);
		this.params.put("checkingMapping", checkingMapping);

		// Invoice settings are fetched through ActionLocalCache under SERVER_INVOICE_MAP.
		// getInvoiceSetting is passed as the loader for the key made of the supplier number and
		// the trace id.
		final List<Map<String, String>> invoiceSetting = ActionLocalCache.get().get(
				SERVER_INVOICE_MAP,
				server.getString("number") + tripSyncLogParam.getTraceid(),
				() -> GenerateInvoicerAssistant.getInvoiceSetting(server.getString("number"), null));
		this.params.put("invoiceSetting", invoiceSetting);
		this.params.put("checkMapping", checkMapping);
	}

	/**
	 * 保存订单费用中心的执行抽象出一个方法,更新是否参与结算单的标识
	 */
	public void saveOrder(List<DynamicObject> checkings) {
		//订单费用中心更新结算单是否参与结算,
		Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) this.params.get("orderMapping");
		// isreconciliation becomes true only when a record's isbalance is "1". The flag is set on
		// the matching order in both orderMapping and allorderMapping. A null or empty list saves
		// nothing. Otherwise every loaded order in both maps is saved, including orders that no
		// record in the list matched.
		Map<String, DynamicObject> allorderMapping = (Map<String, DynamicObject>) this.params.get("allorderMapping");
		if (null != checkings && !checkings.isEmpty()) {
			DynamicObject order;
			for (DynamicObject checking : checkings) {
				if (null != orderMapping) {
					order = orderMapping.get(checking.getString("ordernum"));
					if (null != order) {
						order.set("isreconciliation", "1".equals(checking.getString("isbalance")));
					}
				}
				if (null != allorderMapping) {
					order = allorderMapping.get(checking.getString("ordernum"));
					if (null != order) {
						order.set("isreconciliation", "1".equals(checking.getString("isbalance")));
					}
				}
			}
			if (null != orderMapping) {
				SaveServiceHelper.save(orderMapping.values().toArray(new DynamicObject[0]));
			}
			if (null != allorderMapping) {
				SaveServiceHelper.save(allorderMapping.values().toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * Mirrors each saved record into er_allcheckingbill. This requires a mapping definition with
	 * entries, a supplier and a primary-key entry; if any is missing, the log gets status B and an
	 * empty list is returned. A summary found in allcheckingMapping by the primary-key value is
	 * updated; otherwise a new row is created.
	 */
	public List<DynamicObject> saveAllChecking(List<DynamicObject> checkings) {
		DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
		if (null == fieldmapping) {
			this.tripSyncLogParam.setStatus("B");
			this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。",
					"AbstractPullInvoke_07", "fi-er-business"));
			return new ArrayList<>();
		}
		String number = fieldmapping.getString("number");
		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		if (null == fieldmapentry) {
			this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置字段映射分录。",
					"AbstractPullInvoke_11", "fi-er-business", number));
			this.tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}
		DynamicObject server = fieldmapping.getDynamicObject("server");
		if (null == server) {
			this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置服务商。",
					"AbstractPullInvoke_12", "fi-er-business", number));
			this.tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}
		// A null list fails this test, so it is logged and an empty list is returned.
		if (!(checkings instanceof List)) {
			logger.info("商旅字段映射，字段映射数据类型不匹配。", number);
			return new ArrayList<>();
		}
		String primarykey = null;
		// The primary key is the target field of the last active entry that is flagged
		// mapprimarykey. billfields holds every active target field and limits which fields an
		// update copies.
		Set<String> billfields = new HashSet<>(fieldmapentry.size());
		for (DynamicObject dynamicObject : fieldmapentry) {
			if (!"1".equals(dynamicObject.getString("mapstatus"))) {
				continue;
			}
			String field = dynamicObject.getString("maptargetfield");
			Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
			if (mapprimarykey) {
				primarykey = field;
			}
			billfields.add(field);
		}
		if (null == primarykey) {
			this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。",
					"AbstractPullInvoke_01", "fi-er-business", number));
			this.tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}
		if (checkings.isEmpty()) {
			logger.info("商旅字段映射{}，字段映射数据为空。", number);
			return new ArrayList<>();
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType("er_allcheckingbill");
		String tableName = type.getAlias();
		// One id is reserved for each record up front, but ids[i] is used only when a new row is
		// created. Ids reserved for records that update an existing summary go unused.
		long[] ids = DBServiceHelper.genLongIds(tableName, checkings.size());
		Map<String, DynamicObject> exsitDynamicObjectMap = (Map<String, DynamicObject>) this.params.get("allcheckingMapping");
		List<DynamicObject> saves = new ArrayList<>(checkings.size());
		DataEntityPropertyCollection allCheckingProperties = type.getProperties();
		for (int i = 0; i < checkings.size(); i++) {
			DynamicObject allchecking = new DynamicObject(type);
			DynamicObject checking = checkings.get(i);
			// For basedata properties the value is written to both the name and name + "_id". For
			// other names ending in "_id" the value is read from the name with every "_id"
			// removed, so target "dept_id" reads "dept".
			for (IDataEntityProperty checkingProperty : allCheckingProperties) {
				String orderPropName = checkingProperty.getName();
				if (!checking.containsProperty(orderPropName)) {
					continue;
				}
				if (allchecking.getDataEntityType().getProperties().get(orderPropName) instanceof BasedataProp) {
					allchecking.set(orderPropName, checking.get(orderPropName));
					allchecking.set(orderPropName + "_id", checking.get(orderPropName));
				} else {
					allchecking.set(orderPropName, checking.get(orderPropName.endsWith("_id") ? orderPropName.replace(
							"_id", "") : orderPropName));
				}
			}
			// These two fields point back to the source entity and row. beforeCheckingQuery groups
			// on checkingformid to load the detailed records again.
			allchecking.set("checkingformid", checking.getDynamicObjectType().getName());
			allchecking.set("checkingid", checking.get("id"));
			// An update happens only when a summary exists for the same primary-key value and both
			// sides have a non-null value. Otherwise the new object gets its reserved id.
			if (exsitDynamicObjectMap != null && !exsitDynamicObjectMap.isEmpty()) {
				DynamicObject exsitDynamicObject = exsitDynamicObjectMap.get(allchecking.getString(
						primarykey));
				if (null != exsitDynamicObject && null != exsitDynamicObject.getString(primarykey) && null != allchecking.getString(primarykey)) {
					logger.info("商旅集成字段映射-{}-{}-修改id:{},primarykey:{}", exsitDynamicObject.getDataEntityType().getName(),
							allchecking.getDataEntityType().getName(), exsitDynamicObject.get("id"), allchecking.getString(
									primarykey));
					// Only mapped fields are copied, and fields in TripCommonUtil.NotCopyField or
					// with a null new value are skipped. An update therefore never clears a field
					// that was already set.
					for (String propertyName : billfields) {
						if (TripCommonUtil.NotCopyField.contains(propertyName)) {
							continue;
						}
						if (!exsitDynamicObject.containsProperty(propertyName) || allchecking.get(propertyName) == null) {
							continue;
						}
						if (exsitDynamicObject.getDataEntityType().getProperties().get(propertyName) instanceof BasedataProp) {
							exsitDynamicObject.set(propertyName, allchecking.get(propertyName));
							exsitDynamicObject.set(propertyName + "_id", allchecking.get(propertyName));
						} else {
							exsitDynamicObject.set(propertyName, allchecking.get(propertyName.endsWith("_id") ?
									propertyName.replace("_id", "") : propertyName));
						}
					}
					saves.add(exsitDynamicObject);
				} else {
					allchecking.set("id", ids[i]);
					saves.add(allchecking);
				}
			} else {
				allchecking.set("id", ids[i]);
				saves.add(allchecking);
			}
		}
		SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		return saves;
	}

	/**
	 * 构建月结账单
	 */
	public List<DynamicObject> saveCheckBill(List<DynamicObject> checkings) {
		logger.info("月结账单构建");
		if (null == checkings || checkings.isEmpty()) {
			return new ArrayList<>();
		}
		DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");

		if (null == fieldmapping) {
			this.tripSyncLogParam.setStatus("B");
			this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。",
					"AbstractPullInvoke_07", "fi-er-business"));
			return new ArrayList<>();
		}
		String number = fieldmapping.getString("number");
		DynamicObject server = fieldmapping.getDynamicObject("server");
		if (null == server) {
			this.tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置服务商。",
					"AbstractPullInvoke_12", "fi-er-business", number));
			this.tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}
		// Records are grouped by getChecknum. checknums always holds checkingbillnum, so the
		// lookups of existing statements and the amount sums use checkingbillnum even when
		// getChecknum is overridden.
		Set<String> checknums = new HashSet<>(checkings.size());
		Map<String, List<DynamicObject>> checkmap = new HashMap<>(checkings.size());
		for (DynamicObject dynamicObject : checkings) {
			String checkingbillnum = dynamicObject.getString("checkingbillnum");
			String checknum = getChecknum(dynamicObject);
			if (null != checkmap.get(checknum)) {
				checkmap.get(checknum).add(dynamicObject);
			} else {
				List<DynamicObject> fcheckings = new ArrayList<>();
				fcheckings.add(dynamicObject);
				checkmap.put(checknum, fcheckings);
			}
			checknums.add(checkingbillnum);
		}
		if (checkmap.isEmpty()) {
			return new ArrayList<>();
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType("er_checkingbill");
		String tableName = type.getAlias();
		// Ids are counted per record, which is never fewer than the number of groups, so ids[i]
		// with i counted per group stays in range.
		long[] ids = DBServiceHelper.genLongIds(tableName, checkings.size());
		DynamicObject[] dy = ErOrm.load("er_checkingbill", new QFilter[]{
				new QFilter("billnum", "in", checknums),
				new QFilter("server", "=", server.getString("number"))});
		Map<String, DynamicObject> exsitDynamicObjectMap = null;
		if (null != dy && dy.length > 0) {
			exsitDynamicObjectMap = Maps.newHashMapWithExpectedSize(dy.length);
			for (DynamicObject dynamicObject : dy) {
				exsitDynamicObjectMap.put(dynamicObject.getString("billnum"), dynamicObject);
			}
		}
		//汇总结算单
		DynamicObjectCollection allcheckinglist = QueryServiceHelper.query("er_allcheckingbill",
				"id,checkingbillnum,totalamount", new QFilter[]{
						new QFilter("checkingbillnum", "in", checknums),
						new QFilter("server", "=", server.getString("number"))});
		// merge adds up the amounts of rows that share a checkingbillnum. For example, rows of
		// 100.00 and 50.50 give 150.50, and a number with no rows gets zero below.
		Map<String, BigDecimal> allcheckingamountMap = new HashMap<>(allcheckinglist.size());
		if (null != allcheckinglist && !allcheckinglist.isEmpty()) {
			for (DynamicObject dynamicObject : allcheckinglist) {
				String checkingbillnum = dynamicObject.getString("checkingbillnum");
				BigDecimal totalamount = dynamicObject.getBigDecimal("totalamount");
				allcheckingamountMap.merge(checkingbillnum, totalamount, BigDecimal::add);
			}
		}
		List<DynamicObject> saves = new ArrayList<>(checkings.size());
		Iterator<Map.Entry<String, List<DynamicObject>>> iterator = checkmap.entrySet().iterator();
		List<DynamicObject> dynamicObjects;
		Date date = new Date();
		// i starts at -1 and is increased at the top of every pass, before any continue. It
		// therefore equals the group's position, and each group has its own slot in ids.
		Integer i = -1;
		Map<String, Object> notExpectedValueMap = TripCommonUtil.notExpectedValueMap;// 不生效值映射
		List<String> notCopyField = TripCommonUtil.NotCopyField;
		Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
		for (; iterator.hasNext(); ) {
			i++;
			Map.Entry<String, List<DynamicObject>> next = iterator.next();
			String key = next.getKey();
			dynamicObjects = checkmap.get(key);
			if (null == dynamicObjects || dynamicObjects.isEmpty()) {
				continue;
			}
			DynamicObject check = new DynamicObject(type);
			// Only the first record of a group supplies the copied fields. The other records are
			// not read here, and the amount comes from the database query above.
			DynamicObject fchecking = dynamicObjects.get(0);
			DataEntityPropertyCollection checkProperties = check.getDataEntityType().getProperties();
			for (IDataEntityProperty checkingProperty : checkProperties) {
				String orderPropName = checkingProperty.getName();
				if (!fchecking.containsProperty(orderPropName)) {
					continue;
				}
				if (check.getDataEntityType().getProperties().get(orderPropName) instanceof BasedataProp) {
					check.set(orderPropName, fchecking.get(orderPropName));
					check.set(orderPropName + "_id", fchecking.get(orderPropName));
				} else {
					check.set(orderPropName, fchecking.get(orderPropName.endsWith("_id") ? orderPropName.replace(
							"_id", "") : orderPropName));
				}
			}
			// Runs the overridable hook before the system fields are set. Any value the hook
			// writes to creator, billno, billnum, the period dates or the amount is overwritten
			// below.
			collectionByCompany(check, fchecking);

			check.set("creator", RequestContext.get().getCurrUserId());
			check.set("createtime", date);
			check.set("modifier", RequestContext.get().getCurrUserId());
			check.set("modifytime", date);
			// New statements start with billstatusname "1". Statements with status "2" or "3" are
			// protected from updates below.
			check.set("billstatusname", "1");
			check.set("billno", fchecking.getString("checkingbillnum"));
			check.set("billnum", fchecking.getString("checkingbillnum"));
			check.set("settlementamount", allcheckingamountMap.getOrDefault(fchecking.getString("checkingbillnum"),
					BigDecimal.ZERO));
			//期间为所属月份的首日和末日
			if (null != this.params.get("perioddate") && this.params.get("perioddate") instanceof Date) {
				check.set("periodstartdate", TripCommonUtil.strToDate(TripCommonUtil.getMonthFirstDay((Date)
						this.params.get("perioddate")), "yyyy-MM-dd"));
				check.set("periodenddate", TripCommonUtil.strToDate(TripCommonUtil.getMonthLastDay((Date)
						this.params.get("perioddate")), "yyyy-MM-dd"));

			} else {
				check.set("periodstartdate", TripCommonUtil.strToDate(TripCommonUtil.getMonthFirstDayByDate(
						fchecking.getDate("happenddate")), "yyyy-MM-dd"));
				check.set("periodenddate", TripCommonUtil.strToDate(TripCommonUtil.getMonthLastDayByDate(
						fchecking.getDate("happenddate")), "yyyy-MM-dd"));
			}
			//更新
			if (exsitDynamicObjectMap != null && !exsitDynamicObjectMap.isEmpty()) {
				// An update happens only when a statement with this checkingbillnum exists, the
				// group key starts with its billnum, and operationtype is equal. With the default
				// getChecknum the prefix test is plain equality. If any of these fails, a new
				// statement with the same billnum is created.
				DynamicObject exsitDynamicObject = exsitDynamicObjectMap.get(fchecking.getString(
						"checkingbillnum"));
				if (null != exsitDynamicObject && key.startsWith(exsitDynamicObject.getString("billnum")) && fchecking.getString("operationtype").equals(exsitDynamicObject.getString("operationtype"))) {
					if (key.startsWith(exsitDynamicObject.getString("billnum")) && fchecking.getString("operationtype").equals(exsitDynamicObject.getString("operationtype"))) {
						// 已审核或已确认的月结账单,未开启已确认数据修改时不再更新
						if (!confirmed_data_modified && ("2".equalsIgnoreCase(exsitDynamicObject.getString(
								"billstatusname")) || "3".equalsIgnoreCase(exsitDynamicObject.getString("billstatusname")))) {
							logger.info("商旅集成,结算单保存,已审核或已确认的月结账单,不再重新接收,月结账单编号:" +
									exsitDynamicObject.getString("billnum"));
							continue;
						}
						// Fields in NotCopyField are filled only when the stored value is null or
						// blank. All other fields are overwritten whenever the new value is
						// non-null, using the same basedata and "_id" rules as the copy above.
						for (IDataEntityProperty property : checkProperties) {
							String propertyName = property.getName();
							boolean needUpdate = Boolean.FALSE;
							if (notCopyField.contains(propertyName) && exsitDynamicObject.containsProperty(propertyName)) {
								Object o = exsitDynamicObject.get(propertyName);
								if (o == null || StringUtils.isBlank(o.toString())) {
									needUpdate = Boolean.TRUE;
								}
							}
							if (!(notCopyField.contains(propertyName) && !needUpdate) && exsitDynamicObject.containsProperty(propertyName) && check.get(propertyName) != null) {
								if (exsitDynamicObject.getDataEntityType().getProperties().get(propertyName) instanceof BasedataProp) {
									exsitDynamicObject.set(propertyName, check.get(propertyName));
									exsitDynamicObject.set(propertyName + "_id", check.get(propertyName));
								} else {
									exsitDynamicObject.set(propertyName, check.get(propertyName.endsWith("_id") ?
											propertyName.replace("_id", "") : propertyName));
								}
							}
						}
						saves.add(exsitDynamicObject);
					}
				} else {
					check.set("id", ids[i]);
					saves.add(check);
				}
			} else {
				//新建
				check.set("id", ids[i]);
				saves.add(check);
			}
		}
		SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		return saves;
	}

	/**
	 * Empty hook, called once for each statement built from a group's first record. Subclasses can
	 * override it to change the statement before the system fields are set.
	 */
	public void collectionByCompany(DynamicObject check, DynamicObject fchecking) {
	}

	/**
	 * The grouping key for statements. If an override returns a different key, it must start with
	 * checkingbillnum, or the prefix test in saveCheckBill never matches and a new statement is
	 * created each time.
	 */
	public String getChecknum(DynamicObject dynamicObject) {
		return dynamicObject.getString("checkingbillnum");
	}
}

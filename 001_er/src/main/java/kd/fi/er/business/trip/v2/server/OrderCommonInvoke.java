/*
 * Extends the pull flow for travel-order sync with a batch prefetch before field mapping and extra
 * saves and notifications after it. beforeOrderQuery walks every record in the source JSON and
 * collects order numbers, requisition bill numbers and user numbers. It then loads the matching
 * existing rows in batches and stores them in the shared params map as userMapping, billMapping,
 * allorderMapping, checkingMapping and orderMapping. saveInfos saves the mapped orders, their
 * er_allorderbill summary rows and updated reconciliation rows in one transaction, reading those
 * maps. It then starts background tasks for invoice identification and messages. execute drops two
 * of the cached maps once the run ends.
 */
package kd.fi.er.business.trip.v2.server;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.model.MethodEnum;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.business.utils.TripInvoiceUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @description 商旅集成公共调用
 */
public class OrderCommonInvoke extends PullInvoke {

	private static final Log logger = LogFactory.getLog(OrderCommonInvoke.class);
	/**
	 * @param params 接口参数
	 */
	@Override
	public Object execute(Map<String, Object> params) {

		// The parent runs the whole pull. Only userMapping and billMapping are removed afterwards;
		// the other three maps put by beforeOrderQuery stay in params.
		Object execute = super.execute(params);

		// 删除缓存
		this.params.remove("userMapping");
		this.params.remove("billMapping");

		return execute;
	}

	/**
	 * 字段映射
	 *
	 * @param data 源数据
	 */
	@Override
	protected Object fieldmapping(Object data) {
		// The prefetch must run before the parent maps fields, so the maps it puts in params are
		// already present when mapping and saving read them.
		Long time = System.currentTimeMillis();
		beforeOrderQuery(data);
		logger.info("字段映射保存全部订单基础数据查询耗费：{}",(System.currentTimeMillis()-time));
		return super.fieldmapping(data);
	}

	@Override
	protected List<DynamicObject> saveInfos(Object infos){
		Long time = System.currentTimeMillis();
		List<DynamicObject> list = null;

		// TX.required joins the current transaction or opens one. The order save, the summary save
		// and the reconciliation update therefore commit or roll back together.
		try (TXHandle txHandle = TX.required()) {
			try {
				list = super.saveInfos(infos);
				saveAllOrder(list);
				saveChecking(list,Boolean.TRUE);
			} catch (Exception e) {
				// Marking rollback before rethrowing makes a failure in any of the three saves
				// undo the other two as well.
				txHandle.markRollback();
				throw new RuntimeException(e);
			}

		} catch (Exception e){
			// Any exception, including the one already wrapped by the inner catch, leaves this
			// method as a RuntimeException, so the background tasks below are never started.
			throw new RuntimeException(e);
		}

		logger.info("字段映射保存全部订单耗费：{}",(System.currentTimeMillis()-time));
		// The Runnables below need an effectively final reference. This one points to the list
		// saveAllOrder may have shortened by removing duplicates.
		List finalList = list;

		String traceid = tripSyncLogParam.getTraceid();
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		String number = fieldmapping.getString("number");
		// Only plane and train mappings get invoice-image identification. Other order types go
		// straight to messaging.
		if (number.equals(MethodEnum._PLANE.getApiname()) || number.equals(MethodEnum._TRAIN.getApiname())) {
			// The task runs on the ER_TRIP_TASK pool with the caller's RequestContext. It starts
			// after the transaction block has closed, so it reloads data already saved.
			ThreadService.execute(new Runnable() {
				@Override
				public void run() {
					logger.info("字段映射保存影像 traceid ：{}", traceid);
					saveOrderImage(finalList);
				}
			}, TaskType.ER_TRIP_TASK, RequestContext.get());

		}
		//发送消息
		ThreadService.execute(new Runnable() {
			// Messaging also runs asynchronously after the transaction. A failure in it does not
			// affect the orders already saved.
			@Override
			public void run() {
				logger.info("字段映射发送消息traceid ：{}", traceid);
				sendMessageToReimburser(finalList);
				sendConfrimMessage(finalList);
			}
		}, TaskType.ER_TRIP_TASK, RequestContext.get());

		return list;
	}

	/**
	 * Reloads the saved orders by order number and runs invoice identification on each one. It
	 * saves them, then copies the identification results onto the reconciliation rows
	 * (isDownloadlink false).
	 */
	private void saveOrderImage(List finalList) {

		if (finalList == null || finalList.size() < 1) {
			return;
		}

		// The first order's type decides which fields are selected and which entity is loaded, so
		// the list is taken to hold a single order type.
		DynamicObject order = (DynamicObject)finalList.get(0);
		// Order types without a downloadlink field have no image to identify and are skipped
		// entirely.
		if (!order.containsProperty("downloadlink")){
			return;
		}

		List<String> orders = new ArrayList<>(finalList.size());
		StringBuilder selectfield = new StringBuilder("id,ordernum");
		for (Object o : finalList) {
			DynamicObject order1 = (DynamicObject) o;
			orders.add(order1.getString("ordernum"));
		}

		// Each optional field is selected only if the entity has it, so the same load works for
		// entities with different field sets.
		if (order.containsProperty("serialno")){
			selectfield.append(",serialno");
		}
		if (order.containsProperty("invoiceidentityflag")){
			selectfield.append(",invoiceidentityflag");
		}
		if (order.containsProperty("identityerrormsg")){
			selectfield.append(",identityerrormsg");
		}
		if (order.containsProperty("kddownloadlink")){
			selectfield.append(",kddownloadlink");
		}
		if (order.containsProperty("downloadlink")){
			selectfield.append(",downloadlink");
		}
		if (order.containsProperty("expcommitcomnum")){
			selectfield.append(",expcommitcomnum");
		}
		if (order.containsProperty("settlemain")){
			selectfield.append(",settlemain");
		}
		if (order.containsProperty("formid")){
			selectfield.append(",formid");
		}
		if (order.containsProperty("trainticketnum")){
			selectfield.append(",trainticketnum");
		}

		String formid = order.getDataEntityType().getName();
		DynamicObject[] ordernums = BusinessDataServiceHelper.load(formid, selectfield.toString(),
				new QFilter[] {new QFilter("ordernum", "in", orders)});

		// The invoice-cloud configuration decides which of the two identification routines fills
		// the invoice fields of each reloaded order.
		boolean enableXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
		List<DynamicObject> savelist = new ArrayList<>(finalList.size());
		logger.info("fapiao:{},savelist.size",enableXhInvoiceCloud,savelist.size());
		for (DynamicObject dynamicObject : ordernums) {
			if (!enableXhInvoiceCloud) {
				TripInvoiceUtils.checkInvoiceIdentifyByAwsNew(dynamicObject);
			} else {
				TripInvoiceUtils.checkingInvoiceIdentifyNew(dynamicObject);
			}
			savelist.add(dynamicObject);
		}
		// The reconciliation update runs only after the orders themselves are saved, using the
		// reloaded objects that carry the identification results.
		if (!savelist.isEmpty()) {
			SaveServiceHelper.save(savelist.toArray(new DynamicObject[0]));
			saveChecking(savelist,Boolean.FALSE);
		}

	}

	/**
	 * Copies fields from each order onto the reconciliation row preloaded under the same order
	 * number in checkingMapping. With isDownloadlink true it copies only the two download links;
	 * with false it copies serial number, identification flag, error message and ticket number. A
	 * row is saved only if at least one field was set. For example, an order with serialno "  "
	 * clears a flag that was set on its row and leaves an unset flag untouched.
	 */
	private void saveChecking(List<DynamicObject> list,Boolean isDownloadlink){
		// checkingMapping is absent when beforeOrderQuery returned early or found no order
		// numbers. Then no row is matched and nothing is saved.
		Map<String, DynamicObject> checkingMapping = (Map<String, DynamicObject>) params.get("checkingMapping");

		if (null == list || list.isEmpty()){
			return;
		}
		List<DynamicObject> checkinglist = new ArrayList<>(list.size());

		for (DynamicObject order : list) {
			if (null != checkingMapping){
				DynamicObject checking = checkingMapping.get(order.getString("ordernum"));
				if (null != checking){
					Boolean isUpdate = Boolean.FALSE;
					if (!isDownloadlink){
						if (checking.containsProperty("serialno") && order.containsProperty("serialno")){
							checking.set("serialno",order.getString("serialno"));
							isUpdate = Boolean.TRUE;
						}
						// A non-blank serial number always sets the flag to 1. A missing or blank
						// one resets it to 0 only when it is currently set, so unchanged rows are
						// not saved again.
						if (null != order.get("serialno") && !order.getString("serialno").trim().isEmpty()){
							checking.set("invoiceidentityflag",1);
							isUpdate = Boolean.TRUE;
						} else {
							if (checking.getBoolean("invoiceidentityflag")){
								checking.set("invoiceidentityflag",0);
								isUpdate = Boolean.TRUE;
							}
						}
						if (checking.containsProperty("identityerrormsg") && order.containsProperty("identityerrormsg")){
							checking.set("identityerrormsg",order.getString("identityerrormsg"));
							isUpdate = Boolean.TRUE;
						}
						if (checking.containsProperty("trainticketnum") && order.containsProperty("trainticketnum")){
							checking.set("trainticketnum",order.getString("trainticketnum"));
							isUpdate = Boolean.TRUE;
						}
					}
					if (isDownloadlink){
						if (checking.containsProperty("kddownloadlink") && order.containsProperty("kddownloadlink")){
							checking.set("kddownloadlink",order.getString("kddownloadlink"));
							isUpdate = Boolean.TRUE;
						}
						if (checking.containsProperty("downloadlink") && order.containsProperty("downloadlink")){
							checking.set("downloadlink",order.getString("downloadlink"));
							isUpdate = Boolean.TRUE;
						}
					}


					// Rows whose fields were all absent are left out, which avoids saving rows
					// that did not change.
					if (isUpdate){
						checkinglist.add(checking);
					}
				}
			}

		}
		if (!checkinglist.isEmpty()) {
			SaveServiceHelper.save(checkinglist.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * @description 发送商旅单据变化消息
	 */
	private void sendMessageToReimburser(List<DynamicObject> list) {
		// The tripmsgtype parameter of the root org chooses who is notified. With "none" or no
		// value, no message is sent. "update" notifies only orders that already had a summary row
		// before this run, "addnew" only new ones, and any other value notifies every order.
		// Example: with "update", order A already present and B new, only A is messaged. Errors
		// are logged, not thrown.
		try {
			if (list == null || list.size() < 1) {
				return;
			}
			//要通知时
			Map<String, DynamicObject> allOrder = new HashMap<>(list.size());
			if (null != params.get("allorderMapping")) {
				allOrder = (Map<String, DynamicObject>) params.get("allorderMapping");
			}
			// allorderMapping was loaded before this run's saves, so it reflects what existed
			// beforehand, not the rows just written.
			String msgTime = (String)ErCommonUtils.getEMParameter(OrgUnitServiceHelper.getRootOrgId(),
					"tripmsgtype");
			msgTime = msgTime == null ? "none" : msgTime;
			if(msgTime == null || "none".equals(msgTime)){
				return;
			}
			for (DynamicObject dynamicObject : list) {
				//消息通知设置为更新时，新订单不发送
				if ("update".equals(msgTime) && null == allOrder.get(dynamicObject.getString("ordernum"))) {
					continue;
				}
				//消息通知设置为新增时，已存在的订单不发送
				if ("addnew".equals(msgTime) && null != allOrder.get(dynamicObject.getString("ordernum"))) {
					continue;
				}
				ErMessageServiceHelper.sendMessageByBillDO("trip_order_change", dynamicObject.getDataEntityType().getName(),
						new DynamicObject[]{dynamicObject}, "sourceBookedId");
			}
		} catch (Exception e) {
			logger.error("商旅集成,订单保存,发送消息失败:", e);
		}
	}

	/**
	 * @description 发送订单确认消息
	 */
	private void sendConfrimMessage(List<DynamicObject> list) {
		//待发送确认消息的订单
		List<DynamicObject> dynamicObjects = new ArrayList<>(list.size());
		// The first order's entity name selects the confirmation rule and is passed as the message
		// key for the whole batch.
		String key = list.get(0).getDataEntityType().getName();
		for (DynamicObject dynamicObject : list) {
			// Plane, hotel and vehicle orders qualify only when their total amount is set and
			// differs from the converter's initial amount, so orders with no real price yet are
			// not sent. All order types also require being unconfirmed and never notified.
			if ("er_planebill".equals(key) || "er_hotelbill".equals(key) || "er_vehiclebill".equals(key)) {
				if (dynamicObject.getBigDecimal("totalamount") != null && ConvertUtil.getOrderAmountInit().compareTo(dynamicObject.getBigDecimal("totalamount")) != 0
						&& dynamicObject.getBoolean("isconfirm") != true && dynamicObject.getInt("noticetimes") < 1) {
					// 有订单总价且不为初始金额，且未确认，且推送消息次数为0的
					dynamicObjects.add(dynamicObject);
				}
			} else {
				//其他订单：未确认且推送消息次数为0的
				if (dynamicObject.getBoolean("isconfirm") != true &&
						dynamicObject.getInt("noticetimes") < 1) {
					dynamicObjects.add(dynamicObject);
				}
			}
		}
		if (dynamicObjects.size() > 0) {
			// All qualifying orders go out in one call rather than one message per order.
			ErMessageServiceHelper.sendTripOrderConfrimMessage(dynamicObjects.toArray(new DynamicObject[0]), key, true,true);
		} else {
			logger.info("没有需要发送消息的订单");
		}
	}

	/**
	 * Turns the raw source data into a flat key-to-value map and visits each record in turn. For
	 * every enabled mapping entry it collects the values of user, requisition bill and order
	 * number fields. It then loads the matching users, bills, summary rows, orders and
	 * reconciliation rows in a few batched queries and publishes them in params. An invalid
	 * mapping, a missing primary key or no data ends it early with status B or no change.
	 */
	public void beforeOrderQuery(Object data) {

		if (!checkFieldmap(data,tripSyncLogParam,params)){
			return;
		}

		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		String number = fieldmapping.getString("number");
		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		DynamicObject dfunction = fieldmapping.getDynamicObject("function");
		String function = dfunction.getString("id");

		MainEntityType type = EntityMetadataCache.getDataEntityType(function);
		String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
		if (null == primarykey) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。",
					"AbstractPullInvoke_01", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return;
		}

		String lastkey = "";
		// For a first-record key such as "a.[0].b", lastkey becomes "a", the part before the last
		// ".[". getJkey combines it with the current record key to find sibling fields.
		String pkey = JsonHelper.getZeroKey(primarykey);
		if (pkey.contains("]")) {
			lastkey = pkey.substring(0, pkey.lastIndexOf(".["));
		}

		Map<String, Object> jsonToMap = new LinkedHashMap<>();
		JsonHelper.convertJsonToMap(data, "", jsonToMap);
		// If the primary key has no value even for the first record, there is nothing to map. The
		// log is marked failed and no maps are put.
		if (null == jsonToMap.get(pkey)) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，没有查询到符合条件的数据。",
					"AbstractPullInvoke_14", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return;
		}

		// Sets remove repeated numbers, so each number appears only once in the IN filters below.
		Set<Object> oaBillNoSet = new HashSet<>(), userNumSet = new HashSet<>(), orderNumSet = new HashSet<>();
		DynamicObject dynamicObject;
		Object pkValue, dvalue, v;
		String field, maptargetfield, mapsourcefield, maptype;
		do {
			// A stop request ends the method before any map is put in params.
			if (discontinue()) {
				return;
			}
			//取到要映射的字段信息
			dynamicObject = new DynamicObject(type);
			pkValue = "";
			for (DynamicObject fieldmap : fieldmapentry) {
				if (!"1".equals(fieldmap.getString("mapstatus"))) {
					continue;
				}
				maptargetfield = fieldmap.getString("maptargetfield");// 目标字段
				mapsourcefield = fieldmap.getString("mapsourcefield");// 源字段
				maptype = fieldmap.getString("maptype");// 映射类型
				// If either extension column is non-empty, the source path is taken from
				// mapsourcefieldext, even when that column itself is empty.
				if (null != fieldmap.getString("maptypeext") && ! fieldmap.getString("maptypeext").isEmpty() || null != fieldmap.getString("mapsourcefieldext") && ! fieldmap.getString("mapsourcefieldext").isEmpty()) {
					mapsourcefield = fieldmap.getString("mapsourcefieldext");// 源字段
				}
				// Entries without a target, and type "1" entries with a blank source path, give no
				// value to collect.
				if (StringUtils.isEmpty(maptargetfield) || "1".equals(maptype) && StringUtils.isBlank(mapsourcefield)) {
					continue;
				}
				switch (maptargetfield) {
					case "sourcebookedid":
					case "passeger":
					case "sourcetravelerid":
						field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
						dvalue = jsonToMap.get(field);
						//添加到待查询的成员
						if (dvalue instanceof String && org.apache.commons.lang3.StringUtils.isNotBlank(((String) dvalue).trim())) {
							userNumSet.add(((String) dvalue).trim());
						}
						break;
					case "oabillnum":
						field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
						dvalue = jsonToMap.get(field);
						//添加到待查询单据
						if (dvalue instanceof String && org.apache.commons.lang3.StringUtils.isNotBlank(((String) dvalue).trim())) {
							oaBillNoSet.add(((String) dvalue).trim());
						}
						break;
					//订单号已存在，查询原订单
					case "ordernum":
						// The order number goes through the full value and type conversion, unlike
						// the other cases. The raw value is added to the set untrimmed.
						dvalue = getDvalue(lastkey, pkey, jsonToMap, pkValue, dynamicObject, fieldmap);
						v = getObjectByType(type, maptargetfield, dvalue);
						dynamicObject.set(maptargetfield, v);
						//添加到待查询单据
						if (dvalue != null && dvalue instanceof String && org.apache.commons.lang3.StringUtils.isNotBlank((String) dvalue)) {
							orderNumSet.add(dvalue);
						}
						break;
				}
			}
			// Advances the key to the same field in the next record. An empty or null key means
			// every record has been visited.
			pkey = JsonHelper.getAddKey(pkey, jsonToMap, JsonHelper.getPatch(pkey, ""));
		} while (null != pkey && !pkey.isEmpty());

		Map<String, DynamicObject> userMapping = new HashMap<>(), billMapping = new HashMap<>(), allorderMapping = new HashMap<>(), checkingMapping = new HashMap<>(), orderMapping = new HashMap<>();
		if (!orderNumSet.isEmpty()) {
			// A second reference to the filter is kept because the lambdas below need an
			// effectively final variable.
			QFilter qFilter = new QFilter("ordernum", "in", orderNumSet), finalQFilter = qFilter;
			DynamicObject[] allorderbills = ErOrm.load("er_allorderbill",new QFilter[]{qFilter});
			if (null != allorderbills) {
				for (DynamicObject orderbill : allorderbills) {
					allorderMapping.put(orderbill.getString("ordernum"), orderbill);
				}
				// Summary rows are grouped by source entity so each order entity is queried once
				// with the same order-number filter. A number found in several entities keeps the
				// last one loaded.
				Arrays.stream(allorderbills).collect(Collectors.groupingBy(o -> o.getString("orderformid")))
						.forEach((k, v1) -> {
							DynamicObject[] checkings = ErOrm.load(k, new QFilter[]{finalQFilter});
							for (DynamicObject checking : checkings) {
								orderMapping.put(checking.getString("ordernum"), checking);
							}
						});
			}

			// Reconciliation rows are found through their summary table, grouped by
			// checkingformid. Each entity's rows go into checkingMapping by order number.
			DynamicObject[] allcheckings = ErOrm.load("er_allcheckingbill",new QFilter[]{qFilter});
			if (null != allcheckings) {
				Arrays.stream(allcheckings).collect(Collectors.groupingBy(o -> o.getString("checkingformid")))
						.forEach((k, v1) -> {
							DynamicObject[] checkings = ErOrm.load(k, new QFilter[]{finalQFilter});
							for (DynamicObject checking : checkings) {
								checkingMapping.put(checking.getString("ordernum"), checking);
							}
						});
			}

		}
		// OA单据
		if (!oaBillNoSet.isEmpty()) {
			// The same bill-number filter runs against four requisition entities. A number found
			// in more than one keeps the entry loaded last.
			QFilter qFilter = new QFilter("billno", "in", oaBillNoSet);
			DynamicObject[] reqbills = ErOrm.load("er_tripreqbill",new QFilter[]{qFilter});
			if (null != reqbills) {
				for (DynamicObject reqbill : reqbills) {
					billMapping.put(reqbill.getString("billno"), reqbill);
					oaBillNoSet.remove(reqbill.getString("billno"));
				}
			}
			// 日租车申请单
			DynamicObject[] dailyVehicleBills = ErOrm.load("er_dailyvehiclebill", new QFilter[]{qFilter});
			if (null != dailyVehicleBills) {
				for (DynamicObject dailyVehicleBill : dailyVehicleBills) {
					if (org.apache.commons.lang3.StringUtils.isNotBlank(dailyVehicleBill.getString("billno"))) {
						billMapping.put(dailyVehicleBill.getString("billno"), dailyVehicleBill);
						oaBillNoSet.remove(dailyVehicleBill.getString("billno"));
					}
				}
			}
			// 用餐申请单
			DynamicObject[] mealApplyBills = ErOrm.load("er_mealapplication_bill", new QFilter[]{qFilter});
			if (null != mealApplyBills) {
				for (DynamicObject mealApplyBill : mealApplyBills) {
					if (org.apache.commons.lang3.StringUtils.isNotBlank(mealApplyBill.getString("billno"))) {
						billMapping.put(mealApplyBill.getString("billno"), mealApplyBill);
					}
				}
			}
			// 日常申请单
			DynamicObject[] applyBills = ErOrm.load("er_dailyapplybill", new QFilter[]{qFilter});
			if (null != applyBills) {
				for (DynamicObject applyBill : applyBills) {
					if (org.apache.commons.lang3.StringUtils.isNotBlank(applyBill.getString("billno"))) {
						billMapping.put(applyBill.getString("billno"), applyBill);
					}
				}
			}


		}
		//匹配人员
		if (!userNumSet.isEmpty()) {
			QFilter userQFilter = new QFilter("number", "in", userNumSet);
			DynamicObject[] users = ErOrm.load("bos_user",new QFilter[]{userQFilter});
			if (null != users) {
				for (DynamicObject user : users) {
					userMapping.put(user.getString("number"), user);
					// Each user is stored under both number and id, so a later lookup matches a
					// source value holding either.
					userMapping.put(user.getString("id"), user);
				}
			}
		}
		// These maps are the cache that field mapping and saveAllOrder, saveChecking and
		// sendMessageToReimburser read in this run.
		params.put("userMapping", userMapping);
		params.put("billMapping", billMapping);
		params.put("allorderMapping", allorderMapping);
		params.put("checkingMapping", checkingMapping);
		params.put("orderMapping", orderMapping);
	}

	/**
	 * @description 保存全部订单
	 */
	public List<DynamicObject> saveAllOrder(List<DynamicObject> list) {

		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。",
					"AbstractPullInvoke_07", "fi-er-business"));
			return new ArrayList<>();
		}

		String number = fieldmapping.getString("number");
		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		if (null == fieldmapentry) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置字段映射分录。",
					"AbstractPullInvoke_11", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}

		DynamicObject server = fieldmapping.getDynamicObject("server");
		if (null == server) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置服务商。",
					"AbstractPullInvoke_12", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}

		if (!(list instanceof List)) {
			logger.info("商旅字段映射，字段映射数据类型不匹配。",number);
			return new ArrayList<>();
		}

		String primarykey = null;
		Set<String> billfields = new HashSet<>(fieldmapentry.size());
		String field;
		Boolean mapprimarykey;
		// Only enabled entries count. If several are flagged as primary key, the last one wins.
		// billfields limits which fields may overwrite an existing summary.
		for (DynamicObject dynamicObject : fieldmapentry) {
			if (!"1".equals(dynamicObject.getString("mapstatus"))) {
				continue;
			}
			field = dynamicObject.getString("maptargetfield");
			mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
			if (mapprimarykey) {
				primarykey = field;
			}
			billfields.add(field);
		}

		//如果没有配置主键
		if (null == primarykey) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。",
					"AbstractPullInvoke_01", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}
		//如果订单为空
		if (list.isEmpty()) {
			logger.info("商旅字段映射{}，字段映射数据为空。",number);
			return new ArrayList<>();
		}
		Set<String> keys = new HashSet<>(list.size());
		DynamicObject order;
		Iterator<DynamicObject> iterator = list.iterator();
		// Removes later orders whose primary-key value was already seen, changing the caller's
		// list in place. With keys X, Y, X the third order is dropped, and the later saves and
		// tasks see only two.
		while (iterator.hasNext()) {
			order = iterator.next();
			if (keys.contains(order.getString(primarykey))) {
				iterator.remove();
			} else {
				keys.add(order.getString(primarykey));
			}
		}

		Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>) params.get("billMapping");
		MainEntityType type = EntityMetadataCache.getDataEntityType("er_allorderbill");
		String tableName = type.getAlias();
		// Ids are reserved for every remaining order at once. ids[i] is used only when order i
		// becomes a new summary row.
		long[] ids = DBServiceHelper.genLongIds(tableName, list.size());
		DynamicObject allorder, exsitDynamicObject;
		Map<String, DynamicObject> exsitDynamicObjectMap = (Map<String, DynamicObject>) params.get("allorderMapping");
		//需要保存的订单
		List<DynamicObject> saves = new ArrayList<>(list.size());
		String propertyName;
		for (int i = 0; i < list.size(); i++) {
			allorder = new DynamicObject(type);
			order = list.get(i);

			DataEntityPropertyCollection allOrderProperties = allorder.getDataEntityType().getProperties();
			// For a basedata property both the object and its "_id" column are set from the
			// order's value. For a property named like "dept_id", the value is read from the
			// order's "dept".
			for (IDataEntityProperty orderProperty : allOrderProperties) {

				String orderPropName = orderProperty.getName();

				if (!order.containsProperty(orderPropName)) {
					continue;
				}

				if (allorder.getDataEntityType().getProperties().get(orderPropName) instanceof BasedataProp) {
					allorder.set(orderPropName, order.get(orderPropName));
					allorder.set(orderPropName + "_id", order.get(orderPropName));
				} else {
					allorder.set(orderPropName, order.get(orderPropName.endsWith("_id") ? orderPropName.replace("_id", "") : orderPropName));
				}
			}

			// The source entity name and order id link the summary row back to its order.
			allorder.set("orderformid", order.getDynamicObjectType().getName());
			allorder.set("orderid", order.get("id"));
			// 获取单据审核状态
			if (null != billMapping && order.containsProperty("oabillnum") && null != order.getString("oabillnum") && !order.getString("oabillnum").trim().isEmpty() && null != billMapping.get(order.getString("oabillnum").trim())) {
				DynamicObject bill = billMapping.get(order.getString("oabillnum").trim());
				allorder.set("billauditstatus", "E".equals(bill.get("billstatus")) ? ResManager.loadKDString("审核通过", "AbstractOrderDao_1", "fi-er-business") : ResManager.loadKDString("审核未通过", "AbstractOrderDao_2", "fi-er-business"));
			}

			// The department number can hold either a raw id or a loaded object, and both are
			// reduced to a long id.
			if (order.get("expcommitdepnum") instanceof Long) {
				allorder.set("dept", order.getLong("expcommitdepnum"));
			}
			if (order.get("expcommitdepnum") instanceof DynamicObject) {
				allorder.set("dept", order.getDynamicObject("expcommitdepnum").getLong("id"));
			}

			//查看历史订单
			if (null != exsitDynamicObjectMap && !exsitDynamicObjectMap.isEmpty()) {
				//获取需要更新的历史订单
				exsitDynamicObject = exsitDynamicObjectMap.get(allorder.getString(primarykey));
				if (null != exsitDynamicObject && null != exsitDynamicObject.getString(primarykey) && null != allorder.getString(primarykey)) {
					for (String s : billfields) {
						propertyName = s;
						//除不复制字段以外的字段都会更新
						if (!TripCommonUtil.NotCopyField.contains(propertyName) && exsitDynamicObject.containsProperty(propertyName) && null != allorder.get(propertyName)) {

							if (exsitDynamicObject.getDataEntityType().getProperties().get(propertyName) instanceof BasedataProp) {
								exsitDynamicObject.set(propertyName, allorder.get(propertyName));
								exsitDynamicObject.set(propertyName + "_id", allorder.get(propertyName));
							} else {
								exsitDynamicObject.set(propertyName, allorder.get(propertyName.endsWith("_id") ? propertyName.replace("_id", "") : propertyName));
							}
						}

					}

					saves.add(exsitDynamicObject);
				} else {
					allorder.set("id", ids[i]);
					saves.add(allorder);
				}
				//新订单或者库里查询不到
			} else {
				allorder.set("id", ids[i]);
				saves.add(allorder);
			}

		}

		// New and updated rows are saved in one call inside the caller's transaction.
		SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		return saves;

	}

}

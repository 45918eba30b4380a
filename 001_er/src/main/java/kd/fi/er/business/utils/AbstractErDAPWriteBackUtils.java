/*
 * After the base voucher write-back runs, copies each voucher's booked date from gl_voucher into
 * the Fbookeddate column of the listed expense bills on create, submit or bill-number adjustment,
 * and clears that column on delete. For trip, public and daily reimbursement bills, the same date
 * is also pushed to, or cleared from, each linked order's own table by order number and the
 * matching er_allorderbill records. All of it runs in one required transaction: any exception
 * marks it for rollback, so the base write-back is undone too, and is rethrown wrapped in a
 * RuntimeException.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;

/**
 * 费用单据凭证回写：回写记账日期
 */
public abstract class AbstractErDAPWriteBackUtils extends AbstractDapWriteBackImpl {

	private static Log logger = LogFactory.getLog(AbstractErDAPWriteBackUtils.class);

	/**
	 * Entity numbers that get the booked-date handling; for any other entity, writeBack returns
	 * right after the base write-back.
	 */
	private final static List<String> FORM_IDS;
	static {
		FORM_IDS = Collections.unmodifiableList(Lists.newArrayList("er_tripreqbill","er_repaymentbill",
				"er_dailyreimbursebill","er_dailyloanbill","er_tripreimbursebill","er_publicreimbursebill",
				"er_expensesharebill","er_prepaybill","er_withholdingbill","er_applypaybill","er_costestimatebill",
				"er_costestimatebill","er_tripreimbill_grid","er_checkingpaybill"));
	}


	/**
	 * Abstract hooks that get a field map, the bill and its id; the writeBack override in this
	 * class does not call them itself.
	 */
	protected abstract void handleDeleteField(Map<String, Object> fieldMap, DynamicObject bill, long billId);

	protected abstract void handleCreateField(Map<String, Object> fieldMap, DynamicObject bill, long billId);

	/**
	 * Default name of the voucher-status column and its enabled and disabled values, which
	 * subclasses may override.
	 */
	protected String getVchStatusField() {
		return "fhasvoucher";
	}

	protected Object getVchEnableStatus() {
		return true;
	}

	protected Object getVchDisableStatus() {
		return false;
	}

	/**
	 * Route for the bill-table updates only; the order-table updates below use DBRoute.of("er")
	 * directly, so overriding this does not move them.
	 */
	protected DBRoute getDBRoute() {
		return DBRoute.of("er");
	}

	@Override
	public void writeBack(final VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVchMap) {
		// TX.required joins the caller's transaction or opens one, so the base write-back and
		// every update below commit or roll back together.
		try (TXHandle txHandle = TX.required()) {
			try {
				// Runs for every entity, even those not in FORM_IDS, before the booked-date logic.
				super.writeBack(operation, billEntityNumber, billToVchMap);

				if (!FORM_IDS.contains(billEntityNumber)) {
					logger.info("AbstractErDAPWriteBackUtils billEntityNumber:{}", JSON.toJSON(billEntityNumber));
					return;
				}

				// The metadata alias is the physical table name that the raw SQL below updates.
				MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
				logger.info("AbstractErDAPWriteBackUtils operation:{}", JSON.toJSON(operation));
				if (VoucherOperation.Create == operation || VoucherOperation.Submit == operation
						|| VoucherOperation.AdjustBillno == operation) {
					// Each params row is {bookeddate, billId}, in the same order as the two
					// placeholders of the update.
					List<Object[]> params = new ArrayList<>(billToVchMap.size());
					Map<Long, Date> billmap = new HashMap<Long, Date>(billToVchMap.size());
					List<Long> ids = new ArrayList<>(billToVchMap.size());
					Set<Long> voucherIds = new HashSet<>(billToVchMap.size());

					//获取单据对应的凭证，用于查询记账日期
					for (Map.Entry<Long, Voucher> entry : billToVchMap.entrySet()) {
						Voucher voucher = entry.getValue();
						Long id = voucher.getId();
						voucherIds.add(id);
					}
					DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("gl_voucher", "id,bookeddate", new QFilter[] {new QFilter("id", QCP.in, voucherIds)});
					if (null == dynamicObjectCollection){
						logger.info("gl_voucher 查询不到");
						return;
					}
					// Pairs each bill with its voucher row; a bill whose voucher is not returned
					// gets no param, no billmap entry and no ids entry. Example: bills 1→v10 and
					// 2→v11 with only v10 found give params [{date10, 1}] and ids [1].
					for (Map.Entry<Long, Voucher> entry : billToVchMap.entrySet()) {
						Long billId = entry.getKey();
						Voucher voucher = entry.getValue();
						Long id = voucher.getId();
						for (DynamicObject dynamicObject : dynamicObjectCollection) {
							if (id.equals(dynamicObject.getLong("id"))){
								Object[] param = {dynamicObject.getDate("bookeddate"), billId};
								params.add(param);
								billmap.put(billId, dynamicObject.getDate("bookeddate"));
								ids.add(billId);
							}
						}

					}

					logger.info("AbstractErDAPWriteBackUtils params:{}", JSON.toJSON(params));
					logger.info("AbstractErDAPWriteBackUtils update",
							"update " + mt.getAlias() + " set Fbookeddate = ?  where fid =?");
					DB.executeBatch(getDBRoute(),
							"update " + mt.getAlias() + " set Fbookeddate = ?  where fid =?",
							params);

					// 回写关联订单的记账日期
					if (("er_tripreimbursebill".equals(billEntityNumber) || "er_tripreimbill_grid".equals(billEntityNumber)
							|| ErEntityTypeUtils.isPublicReimburseBill(billEntityNumber) //对公报销单
							|| ErEntityTypeUtils.isDailyReimburseBill(billEntityNumber)//日常费用报销单
							)
							&& ids.size() > 0) {
						// Order handling runs only for reimbursement bill types and only when at
						// least one bill received a date.
						QFilter qFilter = new QFilter("id", QCP.in, ids);
						DynamicObjectCollection dynamicObjects;
						// Both trip forms are read through er_tripreimbursebill with its
						// tripentry.entryentity fields, while public and daily bills are read from
						// their own entity with the orderentry fields.
						String entityName = "er_tripreimbursebill";
						if ("er_tripreimbursebill".equals(billEntityNumber) || "er_tripreimbill_grid".equals(billEntityNumber)) {
							dynamicObjects = QueryServiceHelper.query(entityName, "id,bookeddate,tripentry.entryentity.ordernum,tripentry.entryentity.orderformid", new QFilter[]{qFilter});
						} else {
							entityName = billEntityNumber;
							dynamicObjects = QueryServiceHelper.query(entityName, "id,bookeddate,orderentry.ordernumber,orderentry.orderformid", new QFilter[]{qFilter});
						}
						if (null == dynamicObjects || dynamicObjects.size() == 0) {
							return;
						}
						// The query returns one row per order entry, so a bill with several orders
						// gives several rows, all carrying the bill's id and bookeddate.
						Set<String> ordernums = new HashSet<>(dynamicObjects.size());
						for (DynamicObject dynamicObject : dynamicObjects) {
							String ordernum;
							String formid;
							if ("er_tripreimbursebill".equals(entityName)) {
								ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
								formid = dynamicObject.getString("tripentry.entryentity.orderformid");;
							} else {
								ordernum = dynamicObject.getString("orderentry.ordernumber");
								formid = dynamicObject.getString("orderentry.orderformid");
							}
							Long id = dynamicObject.getLong("id");
							// A row is used only if its order number is not blank, its form id
							// holds a single form (no comma) and its bill got a date above; each
							// such row runs its own one-row update of that order form's table,
							// keyed by fordernum.
							if (null != ordernum && ordernum.trim().length() != 0 && formid.indexOf(",") == -1 && null != billmap.get(id)) {
								ordernums.add(ordernum);
								MainEntityType ordermt = EntityMetadataCache.getDataEntityType(formid);
								Object[] orderparam = {dynamicObject.getDate("bookeddate"), ordernum};
								// params is replaced by a new list here; the bill update that used
								// the old list has already run.
								params = new ArrayList<>(1);
								params.add(orderparam);
								DB.executeBatch(DBRoute.of("er"),
										"update " + ordermt.getAlias() + " set Fbookeddate = ?  where fordernum = ?",
										params);
							}
						}
						// Loads the summary order records by the collected numbers; if none exist,
						// the method ends without error and the bill and order-table updates
						// stand.
						DynamicObject[] allorders = ErOrm.load("er_allorderbill", new QFilter[]{new QFilter("ordernum", QCP.in, ordernums)});
						if (null == allorders || allorders.length == 0)
							return;
						// Matches on order number alone; if the same number appears in several
						// rows, the last matching row's date is the one kept.
						for (DynamicObject dynamicObject : dynamicObjects) {
							String ordernum;
							if ("er_tripreimbursebill".equals(entityName)) {
								ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
							} else {
								ordernum = dynamicObject.getString("orderentry.ordernumber");
							}
							for (DynamicObject allorder : allorders) {
								if (null != ordernum && ordernum.equals(allorder.getString("ordernum"))) {
									allorder.set("bookeddate", dynamicObject.getDate("bookeddate"));
								}
							}
						}
						// The summary records are saved through the ORM, not through raw SQL like
						// the tables above.
						SaveServiceHelper.save(allorders);
					}

				} else if (VoucherOperation.Delete == operation) {
					logger.info("AbstractErDAPWriteBackUtils update",
							"update " + mt.getAlias() + " set Fbookeddate = null  where fid in (" + StringUtils.join(billToVchMap.keySet().toArray(), ',') + ")");
					// Clears the date for every bill id in the map, joined into an IN list,
					// whether or not a voucher had been found.
					DB.execute(getDBRoute(), "update " + mt.getAlias() + " set Fbookeddate = null  where fid in (" + StringUtils.join(billToVchMap.keySet().toArray(), ',') + ")", new Object[] {});
					// 清空关联订单的记账日期
					List<Long> ids = new ArrayList<>(billToVchMap.keySet());
					if (("er_tripreimbursebill".equals(billEntityNumber) || "er_tripreimbill_grid".equals(billEntityNumber)
							|| ErEntityTypeUtils.isPublicReimburseBill(billEntityNumber) //对公报销单
							|| ErEntityTypeUtils.isDailyReimburseBill(billEntityNumber)//日常费用报销单
					) && ids.size() > 0) {
						QFilter qFilter = new QFilter("id", QCP.in, ids);
						DynamicObjectCollection dynamicObjects;
						// The trip grid form is read through er_tripreimbursebill; other types use
						// their own entity.
						String entityName = "er_tripreimbill_grid".equals(billEntityNumber) ? "er_tripreimbursebill" : billEntityNumber;
						if ("er_tripreimbursebill".equals(entityName)) {
							dynamicObjects = QueryServiceHelper.query(entityName, "id,bookeddate,tripentry.entryentity.ordernum,tripentry.entryentity.orderformid", new QFilter[]{qFilter});
						} else {
							dynamicObjects = QueryServiceHelper.query(billEntityNumber, "id,bookeddate,orderentry.ordernumber,orderentry.orderformid", new QFilter[]{qFilter});
						}
						if (null == dynamicObjects || dynamicObjects.size() == 0) {
							return;
						}
						Set<String> ordernums = new HashSet<>(dynamicObjects.size());
						for (DynamicObject dynamicObject : dynamicObjects) {
							String ordernum;
							String formid;
							if ("er_tripreimbursebill".equals(entityName)) {
								ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
								formid = dynamicObject.getString("tripentry.entryentity.orderformid");;
							} else {
								ordernum = dynamicObject.getString("orderentry.ordernumber");
								formid = dynamicObject.getString("orderentry.orderformid");
							}
							// Unlike the create branch, only the form id is checked here, so a
							// row's order is cleared even when its order number is blank.
							if (null != formid && !formid.trim().isEmpty() && formid.indexOf(",") == -1) {
								ordernums.add(ordernum);
								MainEntityType ordermt = EntityMetadataCache.getDataEntityType(formid);
								Object[] orderparam = {ordernum};
								List<Object[]> params = new ArrayList<>(billToVchMap.size());
								params.add(orderparam);
								DB.executeBatch(DBRoute.of("er"),
										"update " + ordermt.getAlias() + " set Fbookeddate = null  where fordernum = ?",
										params);
							}
						}
						DynamicObject[] allorders = ErOrm.load("er_allorderbill", new QFilter[]{new QFilter("ordernum", QCP.in, ordernums)});
						if (null == allorders || allorders.length == 0)
							return;
						for (DynamicObject dynamicObject : dynamicObjects) {
							String ordernum;
							if ("er_tripreimbursebill".equals(entityName)) {
								ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
							} else {
								ordernum = dynamicObject.getString("orderentry.ordernumber");
							}
							for (DynamicObject allorder : allorders) {
								if (null != ordernum && ordernum.equals(allorder.getString("ordernum"))) {
									// Clears the date on each summary record whose number matches
									// a row, then saves them all below.
									allorder.set("bookeddate", null);
								}
							}
						}
						SaveServiceHelper.save(allorders);
					}
				}
			} catch (Exception e) {
				// Marks rollback before rethrowing, so the whole write-back, the base one
				// included, is undone.
				txHandle.markRollback();
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

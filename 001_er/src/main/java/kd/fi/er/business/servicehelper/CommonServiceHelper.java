/*
 * Collects static helpers for expense-reimbursement forms, grouped in five areas. They resolve a
 * user's department, company and position from the rows of a bos_user record. They count or total
 * a user's open bills, and convert currencies using a rate date chosen from company parameters and
 * the bill. They also do trip day-count arithmetic and adjust form models and views. Nearly every
 * method builds QFilter conditions and hands them to QueryServiceHelper, BusinessDataServiceHelper
 * or ORM. The only shared state is two ActionLocalCache regions named by the string constants. All
 * exchange-rate overloads end in either the private getExchangeRate(Long, Long, Long, Date) or
 * getExchangeRateAndQuoteType, and both fall back to a rate of one.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.utils.MD5;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * The KSObject annotation on the class and the KSMethod annotations on a few methods register them
 * with the platform's script layer. The private constructor keeps every member static.
 */
@KSObject
public class CommonServiceHelper {
	/**
	 * Names the ActionLocalCache region where getUserMap stores the objects returned by getUser,
	 * keyed by user id. It is public, so other code can read or fill the same region.
	 */
	public static final String USER_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.servicehelper.CommonServiceHelper.USER_DYNAMIC_OBJECT_MAP";
	/**
	 * Names the ActionLocalCache region for rate maps built by
	 * getExchangeRateAndQuoteTypeNoDefault. The key joins company, cost company, source and target
	 * currency, and, when a date is given, the formatted date.
	 */
	private static final String EXRATETABLEID_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.servicehelper.CommonServiceHelper.EXRATETABLEID_DYNAMIC_OBJECT_MAP";

	private CommonServiceHelper() {
	}

	private static Log logger = LogFactory.getLog(CommonServiceHelper.class);
	/**
	 * Bill status codes that count as unpaid. getTripReimburseOutStandingAmount and
	 * getReceivableInDailyReimburse both pass them to an "in" filter.
	 */
	protected static String[] outStandingState = {"B", "C", "E", "F"};

	protected static String[] orderTypeArr = {"er_planebill", "er_trainbill",
			"er_vehiclebill", "er_hotelbill"};

	@SdkDeprecated
	public static Long getCurrentUserID() {
		// Wraps the request context's user id in a Long for older callers.
		return Long.valueOf(RequestContext.get().getUserId());
	}
	
	public static String getCurrentUserName(){
		return RequestContext.get().getUserName();
	}

	@SdkDeprecated
	public static Map<String, Object> getUserMap(Long userId) {
		// Same as the three-argument overload with forceMainDept false, so the department rule
		// comes from the companySelection config.
		return getUserMap(userId, null, false);
	}

	public static Map<String, Object> getUserMap(Long userId, Long dptId) {
		return getUserMap(userId, dptId, false);
	}

	/**
	 * Fills tel, name, number and id from the user, then walks the user's entryentity rows to
	 * choose "org" and "applierpositionstr". Take mode "1" with no dptId and rows [A part-time, B
	 * main]. A puts org A and its position, then continues because it is part-time. B overwrites
	 * both and breaks, so the result is B. With a dptId, the loop stops on the row whose
	 * department key equals it. Mode "2" instead prefers a row whose department belongs to the
	 * current org's company.
	 */
	public static Map<String, Object> getUserMap(Long userId, Long dptId, boolean forceMainDept) {
		Map<String, Object> resultMap = new HashMap();

		// Loads the user through the shared cache region, so repeated calls for the same id reuse
		// the object instead of querying bos_user again.
		DynamicObject user = ActionLocalCache.get()
				.get(USER_DYNAMIC_OBJECT_MAP, userId,
						() -> getUser(userId));
		DynamicObject mainDpt = null;
		String position = null;
		if (user != null) {
			resultMap.put("tel", user.get("phone"));
			resultMap.put("name", user.get("name"));
			resultMap.put("number", user.get("number"));
			resultMap.put("id", user.get("id"));
			DynamicObjectCollection userEntrys = user
					.getDynamicObjectCollection("entryentity");
			String companySelection = null;
			// forceMainDept always takes the mode "1" rules. Otherwise an unset or empty config
			// also becomes "1". Any value other than "2" behaves like "1", because only
			// equals("2") is tested below.
			if (forceMainDept) {
				companySelection = "1";
			} else {
				companySelection = ErStdConfig.get("companySelection");
				companySelection = companySelection == null
						|| companySelection.isEmpty() ? "1"
						: companySelection;
			}
			// The request's current org id. In mode "2" each department's company is compared
			// against it.
			long orgId = RequestContext.get().getOrgId();
			for (DynamicObject userEntry : userEntrys) {
				DynamicObject dept = userEntry.getDynamicObject("dpt");
				if (companySelection.equals("2")) {
					// A dptId of zero counts as no department requested.
					if (dptId != null && dptId != 0l) {
						// org is written before the key comparison. If no row matches dptId, the
						// last row's department stays in the map instead of nothing.
						resultMap.put("org", dept);
						if (!Objects.equal(dptId, ErCommonUtils.getPk(dept))) {
							continue;
						}
						break;
					} else {
						// Resolves the company that owns this row's department. Rows whose
						// department has no company are skipped entirely.
						Long companyPk = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(dept));
						if (companyPk == null || companyPk == 0l) {
							continue;
						}
						// For a department in a different company, a main job is kept as the
						// fallback (a later main job overwrites an earlier one) and part-time rows
						// are ignored. The loop keeps looking for a row in the current company.
						if (companyPk.compareTo(orgId) != 0) {
							boolean isPartjob = userEntry.getBoolean("ispartjob");
							if (!isPartjob) {
								mainDpt = dept;
								position = userEntry.getString("position");
							} else {
								continue;
							}
						} else {
							// A department in the current org's company wins at once, together
							// with that row's position.
							resultMap.put("org", dept);
							resultMap.put("applierpositionstr", userEntry.getString("position"));
							break;
						}
					}
				} else {
					// In mode "1" the position is overwritten on every row visited, so it always
					// belongs to the row the loop ends on.
					resultMap.put("applierpositionstr", userEntry.getString("position"));
					if (dptId != null && dptId != 0l) {
						resultMap.put("org", dept);
						if (!Objects.equal(dptId, ErCommonUtils.getPk(dept))) {
							continue;
						}
						break;
					} else {
						// Without a dptId, the first non-part-time row ends the loop. If every row
						// is part-time, the last row's department and position remain.
						boolean isPartjob = userEntry.getBoolean("ispartjob");
						resultMap.put("org", dept);
						if (!isPartjob) {
							break;
						}
					}
				}
			}
			// The mode "2" fallback is used only when nothing was stored for the key.
			// HashMap.putIfAbsent also replaces a key that is mapped to null.
			resultMap.putIfAbsent("org", mainDpt);
			resultMap.putIfAbsent("applierpositionstr", position);
			return resultMap;
		} else {
			// An unknown user yields an empty map, so callers reading "org" get null.
			return resultMap;
		}
	}

	/**
	 * Same selection rules as getUserMap(Long, Long, boolean). The only difference is that a
	 * non-null stdPreCalContext supplies the user object instead of ActionLocalCache, which suits
	 * batch standard calculations.
	 */
	public static Map<String, Object> getUserMap(Long userId, Long dptId, boolean forceMainDept, StdPreCalContext stdPreCalContext) {
		Map<String, Object> resultMap = new HashMap();
		DynamicObject user = null;
		if (stdPreCalContext != null) {
			// 从缓存中获取
			user = stdPreCalContext.getUserDynamicObj().getUserObjByUserId(userId);
		} else {
			user = ActionLocalCache.get()
					.get(USER_DYNAMIC_OBJECT_MAP, userId,
							() -> getUser(userId));
		}

		DynamicObject mainDpt = null;
		String position = null;
		if (user != null) {
			resultMap.put("tel", user.get("phone"));
			resultMap.put("name", user.get("name"));
			resultMap.put("number", user.get("number"));
			resultMap.put("id", user.get("id"));
			DynamicObjectCollection userEntrys = user
					.getDynamicObjectCollection("entryentity");
			String companySelection = null;
			if (forceMainDept) {
				companySelection = "1";
			} else {
				companySelection = ErStdConfig.get("companySelection");
				companySelection = companySelection == null
						|| companySelection.isEmpty() ? "1"
						: companySelection;
			}
			long orgId = RequestContext.get().getOrgId();
			// This loop copies the one in the three-argument overload. A change to the rules in
			// one should be made in the other, or the two entry points will pick different
			// departments.
			for (DynamicObject userEntry : userEntrys) {
				DynamicObject dept = userEntry.getDynamicObject("dpt");
				if (companySelection.equals("2")) {
					if (dptId != null && dptId != 0l) {
						resultMap.put("org", dept);
						if (!Objects.equal(dptId, ErCommonUtils.getPk(dept))) {
							continue;
						}
						break;
					} else {
						Long companyPk = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(dept));
						if (companyPk == null || companyPk == 0l) {
							continue;
						}
						if (companyPk.compareTo(orgId) != 0) {
							boolean isPartjob = userEntry.getBoolean("ispartjob");
							if (!isPartjob) {
								mainDpt = dept;
								position = userEntry.getString("position");
							} else {
								continue;
							}
						} else {
							resultMap.put("org", dept);
							resultMap.put("applierpositionstr", userEntry.getString("position"));
							break;
						}
					}
				} else {
					resultMap.put("applierpositionstr", userEntry.getString("position"));
					if (dptId != null && dptId != 0l) {
						resultMap.put("org", dept);
						if (!Objects.equal(dptId, ErCommonUtils.getPk(dept))) {
							continue;
						}
						break;
					} else {
						boolean isPartjob = userEntry.getBoolean("ispartjob");
						resultMap.put("org", dept);
						if (!isPartjob) {
							break;
						}
					}
				}
			}
			resultMap.putIfAbsent("org", mainDpt);
			resultMap.putIfAbsent("applierpositionstr", position);
			return resultMap;
		} else {
			return resultMap;
		}
	}

	@SdkDeprecated
	public static DynamicObject getUser(Long userId) {
		QFilter qFilter = new QFilter("id", "=", userId);
		QFilter[] qFilters = {qFilter};
		String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
		return BusinessDataServiceHelper.loadSingleFromCache(
				"bos_user", selectFields, qFilters);

	}

	@SdkDeprecated
	public static Map<Object, DynamicObject> getUsers(Set<Long> allUserIds) {
		QFilter qFilter = new QFilter("id", "in", allUserIds);
		QFilter[] qFilters = {qFilter};
		String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
		return BusinessDataServiceHelper.loadFromCache(
				"bos_user", selectFields, qFilters);
	}

	/**
	 * Counts enabled er_payeer records linked to currentUser as creator, payer or a value of the
	 * userid multi-select. When an applierId is given and differs from currentUser, the same three
	 * conditions are added for the applier. An equal applier adds nothing, because the conditions
	 * would repeat.
	 */
	public static int getPayerCount(Long currentUser, Long applierId) {
		QFilter qFilter = new QFilter("creator", "=", currentUser);
		qFilter = qFilter.or("payer", "=", currentUser);
		qFilter = qFilter.or("userid.FBASEDATAID", "=", currentUser);
		if (applierId != null) {
			if (applierId.compareTo(currentUser) != 0) {
				qFilter = qFilter.or("creator", "=", applierId);
				qFilter = qFilter.or("payer", "=", applierId);
				qFilter = qFilter.or("userid.FBASEDATAID", "=", applierId);
			}
		}
		qFilter = qFilter.and("enable", "=", "1");
		DynamicObjectCollection payerAccount = QueryServiceHelper.query(
				"er_payeer", "id", new QFilter[]{qFilter});
		// A null query result is reported as zero rather than passed on.
		if (payerAccount == null) {
			return 0;
		}
		return payerAccount.size();
	}

	@SdkDeprecated
	public static BigDecimal getTripReimburseOutStandingAmount(Long userId) {
		BigDecimal amount = BigDecimal.ZERO;
		QFilter userFilter = new QFilter("applier", "=", userId);
		QFilter qFilter = userFilter.and("billstatus", "in", Arrays.asList(outStandingState));
		QFilter[] qFilters = {qFilter};
		DynamicObjectCollection objs = QueryServiceHelper.query("er_tripreimbursebill", "id,notpayamount", qFilters);
		for (DynamicObject obj : objs) {
			BigDecimal notpayamount = obj.getBigDecimal("notpayamount");
			amount = amount.add(notpayamount);
		}
		return amount;
	}

	@SdkDeprecated
	public static Map<String, Object> getNotReimburseCountUsedByEmPage(Long userId) {
		ORM orm = ORM.create();
		QFilter userFilter = new QFilter("applier", "=", userId);
		userFilter.or("creator", "=", userId);
		QFilter[] dailyApplybillFilter = {QFilter.of("billstatus='E' and balanceamount>0"), userFilter};
		int dailyApplyBill_count = orm.count("fi.er.dailyapplybill", "er_dailyapplybill", dailyApplybillFilter);
		QFilter[] dailyLoanbillFilter = {QFilter.of("billstatus='G' and balanceamount>0"), userFilter};
		int dailyLoanBill_count = orm.count("fi.er.dailyloanbill", "er_dailyloanbill", dailyLoanbillFilter);
		QFilter[] tripReqbillFilter = {QFilter.of("isloan='0' and billstatus='E'"), userFilter};
		int auditTripReqBill_count = orm.count("fi.er.tripreqbill", "er_tripreqbill", tripReqbillFilter);
		QFilter[] tripReqLoanbillFilter = {QFilter.of("isloan='1' and billstatus='G' and loanamount>0"), userFilter};
		int loanTripReqBill_count = orm.count("fi.er.tripReqLoanbill", "er_tripreqbill", tripReqLoanbillFilter);
		logger.info(String.format("当前用户(%d)各类待报销的单据数据情况如下:费用申请单:%d,借款单:%d, 出差申请单:%d, 出差申请单借款单:%d",
				userId,
				dailyApplyBill_count,
				dailyLoanBill_count,
				auditTripReqBill_count,
				loanTripReqBill_count));
		long totalCount = 0;

		totalCount += dailyApplyBill_count + dailyLoanBill_count + auditTripReqBill_count + loanTripReqBill_count;

		Map<String, Object> countMap = new HashMap<>();
		countMap.put("dailyApplyCount", dailyApplyBill_count);
		countMap.put("dailyLoanCount", dailyLoanBill_count);
		countMap.put("tripReqCount", auditTripReqBill_count);
		countMap.put("loanTripReqCount", loanTripReqBill_count);
		// getNoReimburseCount reads the user from the request context, not from the userId
		// argument. The two can differ when this method is called for another user.
		countMap.put("tripNotReimburseCount", getNoReimburseCount());
		countMap.put("totalCount", totalCount);
		return countMap;
	}

	/**
	 * Counts er_tripreqbill rows created or applied for by the current user that pass
	 * getNoReimburseFilter. specialFilter serves twice: once to load candidates inside the filter
	 * builder, and once in the final count.
	 */
	private static int getNoReimburseCount() {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		QFilter specialFilter = new QFilter("creator", "=", userId).or(new QFilter("applier", "=", userId));
		ORM orm = ORM.create();
		return orm.count("fi.er.tripreqbill", "er_tripreqbill", new QFilter[]{getNoReimburseFilter(specialFilter), specialFilter});
	}

	@SdkDeprecated
	public static QFilter getNoReimburseFilter(QFilter specialFilter) {
		QFilter statusFilter = QFilter.of("isloan='0' and billstatus='E'")
				.or(QFilter.of("isloan='1' and billstatus='G' and balanceamount>0"));
		DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,isloan",
				new QFilter[]{statusFilter, specialFilter});
		if (reqBills.length > 0) {
			// groupingBy creates only the groups that occur, so either map.get may return null.
			// getNotValidReqBillIdFilter treats null as an empty list.
			Map<Boolean, List<DynamicObject>> map = Stream.of(reqBills).collect(Collectors.groupingBy(v -> v.getBoolean("isloan")));
			List<DynamicObject> tripReqLoanList = map.get(Boolean.TRUE);
			QFilter notValidTripLoanIdFilter = getNotValidReqBillIdFilter(tripReqLoanList,
					Lists.newArrayList("A", "B", "C"), "er_repaymentbill");
			List<DynamicObject> tripReqList = map.get(Boolean.FALSE);
			QFilter notValidTripIdFilter = getNotValidReqBillIdFilter(tripReqList,
					Lists.newArrayList("B", "C"), "er_tripreimbursebill");
			return statusFilter.and(notValidTripLoanIdFilter).and(notValidTripIdFilter);
		} else {
			return statusFilter;
		}
	}

	/**
	 * Traces the given requests forward through BFTrackerServiceHelper to targetBill and keeps the
	 * targets whose billstatus is in notValidStatusList. It then traces those targets back to
	 * their er_tripreqbill sources and returns "id not in" that set. Example: request 10 links to
	 * reimbursement 55 in status "B", so 10 lands in the set and is filtered out.
	 */
	private static QFilter getNotValidReqBillIdFilter(List<DynamicObject> billList, List<String> notValidStatusList, String targetBill) {
		Set<Long> notValidIds = new HashSet<>();
		if (billList != null && !billList.isEmpty()) {
			Long[] tripLoanIds = billList.stream()
					.map(DataEntityBase::getPkValue).collect(Collectors.toList())
					.toArray(new Long[0]);
			Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper
					.findTargetBills("er_tripreqbill", tripLoanIds);
			// A request set with no links to targetBill gives an empty id set. The status query
			// then finds nothing and no source ids are excluded.
			HashSet<Long> targetBillIds = targetBills.getOrDefault(targetBill, new HashSet<>());
			QFilter repaymentIdFilter = new QFilter("id", "in", targetBillIds);
			QFilter repaymentStatusFilter = new QFilter("billstatus", "in", notValidStatusList);
			DynamicObject[] notValidRepayment = QueryServiceHelper.query(targetBill,
					"id", new QFilter[]{repaymentIdFilter, repaymentStatusFilter}).toArray(new DynamicObject[0]);
			Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper
					.findSourceBills(targetBill, Stream.of(notValidRepayment)
					.map(e -> e.getLong("id")).collect(Collectors.toList())
					.toArray(new Long[0]));
			notValidIds = sourceBills.getOrDefault("er_tripreqbill", new HashSet<>());
		}
		return new QFilter("id", "not in", notValidIds);
	}

	/**
	 * @param formId
	 * @param id
	 * @return
	 * @description 根据formNumber和objId获取DynamicObject
	 */
	@KSMethod
	@SdkDeprecated
	public static DynamicObject getObjById(String formId, Long id) {
		// Looks the record up by id through the platform cache and returns any one value of the
		// result map, or null when nothing matches.
		Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache(formId,
				new QFilter[]{QFilter.of("id = ?", id)});
		return dataFromCache.isEmpty() ? null : dataFromCache.values().iterator().next();
	}

	@KSMethod
	public static DynamicObject getObjByProp(String formId, String propName, Object propValue) {
		Map<String, Object> columAndValue = new HashMap<String, Object>();
		columAndValue.put(propName, propValue);
		return getObjByProps(formId, columAndValue);
	}

	/**
	 * 根据字段名称和字段值查询对象
	 *
	 * @param entityId
	 * @param columAndValue
	 * @return
	 */
	private static DynamicObject getObjByProps(String entityId, Map<String, Object> columAndValue) {
		// Returns null when the entity id is empty or no conditions are given. Every entry becomes
		// an equality QFilter, and all of them must hold together. Only the first row of the query
		// is returned, so when several rows match, which one comes back depends on the query's row
		// order.
		DynamicObject dynamicObject = null;
		if (StringUtils.isEmpty(entityId) || columAndValue == null || columAndValue.size() == 0) {
			return dynamicObject;
		}
		QFilter[] qFilters = new QFilter[columAndValue.size()];
		int i = 0;

		for (Map.Entry<String, Object> entry : columAndValue.entrySet()) {
			String colum = entry.getKey();
			Object value = entry.getValue();
			QFilter qTemper = new QFilter(colum, "=", value);
			qFilters[i++] = qTemper;
		}

		DynamicObject[] dynamicObjects = QueryServiceHelper.query(entityId, "id,name,number", qFilters).toArray(new DynamicObject[]{});
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			dynamicObject = dynamicObjects[0];
		}
		return dynamicObject;
	}

	public static String getMD5(String message) {
		// Delegates to MD5.md5crypt, which returns the hashed string for the message.
		return MD5.md5crypt(message);
	}

	/**
	 * @param dynamicObject
	 * @return
	 * @description 填充冗余字段
	 * 最早开始日期 rstartdate，
	 * 最晚结束日期 renddate，
	 * 交通工具 rvehicle（多段行程为6），
	 * 出发城市名称 rfrom，
	 * 到达城市名称 rto,
	 * 首段结束日期 rfirstenddate
	 * 首段到达城市 rfirstto
	 */
	public static DynamicObject executeRedundancyField(
			DynamicObject dynamicObject) {
		// Returns null without touching the bill when tripentry is empty, so callers must check
		// for null. Otherwise it mutates and returns the same object. The origin is the first
		// row's "from" and the destination the last row's "to". If the two names match (a round
		// trip) and the last row has a "from", the destination becomes that city. Example: A to B,
		// then B to A, gives rfrom A and rto B.
		DynamicObjectCollection tripentry = dynamicObject
				.getDynamicObjectCollection("tripentry");
		int size = tripentry.size();
		if (size == 0) {
			return null;
		}
		DynamicObject fromObject = (DynamicObject) tripentry
				.get(0).get("from");
		DynamicObject firstToObject = (DynamicObject) tripentry
				.get(0).get("to");
		String vehicle = (String) (tripentry.get(0))
				.get("vehicle");

		DynamicObject toObject = (DynamicObject) (tripentry.get(size - 1))
				.get("to");

		// Rows without a startdate are ignored. Sorting ascending puts the earliest start first.
		// When no row has a start date, rstartdate keeps its previous value.
		List<DynamicObject> sortByStartDate = tripentry.stream().filter(
						m -> m.getDate("startdate") != null)
				.sorted(Comparator.comparing(e -> e.getDate("startdate")))
				.collect(Collectors.toList());
		if (sortByStartDate.size() > 0) {
			sortByStartDate.stream().findFirst().ifPresent(
					m -> dynamicObject.set("rstartdate",
							m.getDate("startdate")));

		}

		// Taken from the first row as entered, not from the sorted lists, and may be null.
		Date rfirstenddate = tripentry.get(0).getDate("enddate");

		List<DynamicObject> sortByEndDate = tripentry.stream().filter(
						m -> m.getDate("enddate") != null)
				.sorted((e1, e2) -> e2.getDate("enddate").compareTo(e1.getDate("enddate"))).
				collect(Collectors.toList());
		if (sortByEndDate.size() > 0) {
			sortByEndDate.stream().findFirst().ifPresent(
					m -> dynamicObject.set("renddate",
							m.getDate("enddate")));

		}

		// The card-grid trip reimbursement type does not get rfirstenddate or rfirstto. Every
		// other type gets both.
		boolean isNew = ErEntityTypeUtils.isCardGridTripReimburseBill(dynamicObject.getDynamicObjectType().getName());
		if (!isNew) {
			dynamicObject.set("rfirstenddate", rfirstenddate);
		}

		dynamicObject.set("rvehicle", vehicle);
		if(size>1){
			// Any trip with more than one row stores 6 here, replacing the first row's vehicle.
			dynamicObject.set("rvehicle", 6);
		}
		// If the first origin or the last destination is missing, the date and vehicle fields are
		// already set, but rfrom, rto and rfirstto are left alone. The same object is returned
		// either way.
		if (fromObject != null && toObject != null) {
			String fromName = fromObject.getString("name").trim();
			String toName = toObject.getString("name").trim();
			String firstToName = firstToObject == null ? null : firstToObject.getString("name").trim();

			if (fromName.equals(toName) && tripentry.get(size - 1).get("from") != null) {
				toObject = (DynamicObject) (tripentry.get(size - 1))
						.get("from");
				toName = toObject.getString("name").trim();
			}

			dynamicObject.set("rfrom", fromName);
			dynamicObject.set("rto", toName);
			if (!isNew) {
				dynamicObject.set("rfirstto", firstToName);
			}
		} else {
			return dynamicObject;
		}

		return dynamicObject;
	}

	/**
	 * @param dynamicObject
	 * @description 根据收款人补充收款人的部门和公司
	 */
	public static void handlePayerDeptAndCompInfo(DynamicObject dynamicObject) {

		Set<Long> userIdSet = new HashSet<Long>();
		Map<Long, Long> payerUserMap = new HashMap<Long, Long>();
		DynamicObjectCollection accountEntries = dynamicObject
				.getDynamicObjectCollection("accountentry");
		for (DynamicObject accountEntry : accountEntries) {
			DynamicObject payer = accountEntry.getDynamicObject("payer");
			if (payer == null) {
				continue;
			}
			Long payerInfoId = (Long) payer.getPkValue();
			Long userId = 0L;
			if (accountEntry.getDynamicObject("payer").getBoolean(
					"isemployee")) {
				userId = (Long) accountEntry.getDynamicObject("payer")
						.getDynamicObject("payer").getPkValue();
			} else {
				userId = (Long) accountEntry.getDynamicObject("payer")
						.getDynamicObject("creator").getPkValue();
			}
			userIdSet.add(userId);
			payerUserMap.put(payerInfoId, userId);
		}
		// Skips the user query altogether when no row had a payer.
		if (userIdSet.size() > 0) {
			Map<Long, Object> userDeptMap = getUserMapInfo(userIdSet);
			if(null != userDeptMap){
				for (DynamicObject accountEntry : accountEntries) {
					DynamicObject payer = accountEntry.getDynamicObject("payer");
					if (payer == null) {
						continue;
					}
					// Reads the payer key again to find the user chosen in the first pass. A user
					// with no department leaves the row unchanged.
					Long payerId = accountEntry.getLong("payer.id");
					Long userId = payerUserMap.get(payerId);
					DynamicObject dept = (DynamicObject)userDeptMap.get(userId);
					if(null != dept){
						accountEntry.set("payerdeptid", dept);
						Long deptId = (Long) dept.getPkValue();
						// Looks up the company that owns the department. When none is found,
						// payercompid_id keeps its old value while payerdeptid is still updated.
						Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
						if(null != company){
							Long companyId = (Long) company.get("id");
							accountEntry.set("payercompid_id", companyId);
						}
					}
				}
			}
		}
	}

	/**
	 * For each user, the first non-part-time department wins. If all the user's departments are
	 * part-time, the last non-null one is kept. Users with no department do not appear in the map.
	 */
	private static Map<Long, Object> getUserMapInfo(Set<Long> userIdSet) {
		Map<Long, Object> resultMap = new HashMap<Long, Object>();
		IErDao userDao = ErDaoFactory.getInstance("bos_user");
		QFilter qfilter = new QFilter("id", "in", userIdSet);
		String seletFields = "id,entryentity.dpt,entryentity.ispartjob";
		DynamicObject[] dynamicObjects = userDao.query(seletFields, qfilter);
		for(DynamicObject userObject: dynamicObjects){
			Long userId = userObject.getLong("id");
			DynamicObjectCollection userEntrys = userObject.getDynamicObjectCollection("entryentity");
			for(DynamicObject userEntry : userEntrys){
				boolean isPartjob = userEntry.getBoolean("ispartjob");
				DynamicObject dept = userEntry.getDynamicObject("dpt");
				if(dept == null){
					continue;
				}
				resultMap.put(userId, dept);
				if(!isPartjob){
					break;
				}
			}
		}
		return resultMap;
	}

	@Deprecated
	@SdkDeprecated
	public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long companyId) {
		// Always uses today's date as the rate date.
		return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, new Date());
	}

	@Deprecated
	@SdkDeprecated
	public static BigDecimal getExchangeRateFromSysParams(Long sourceCurrencyId, Long targetCurrencyId, Long companyId, Object bill) {
		int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(companyId);
		if (0 == exchangeRateFrom) {
			return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, new Date());
		}
		DynamicObject dynamicObject;
		if (bill instanceof IDataModel) {
			dynamicObject = ((IDataModel) bill).getDataEntity();
		} else if (bill instanceof IFormView) {
			dynamicObject = ((IFormView) bill).getModel().getDataEntity();
		} else if (bill instanceof DynamicObject) {
			dynamicObject = (DynamicObject) bill;
		} else if (bill instanceof Date) {
			return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, (Date) bill);
		} else {
			return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, new Date());
		}
		Date bizDate = null;
		// A bill without bizdate uses today.
		if ((bizDate = dynamicObject.getDate("bizdate")) == null) {
			bizDate = new Date();
		}
		return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, bizDate);
	}

	/**
	 * 按公司的取汇率日期参数确定汇率日期并获取汇率
	 *
	 * @param sourceCurrencyId
	 * @param targetCurrencyId
	 * @param companyId
	 * @param bill     单据模型、视图、数据对象或Map
	 * @param tbizDate 参数为1且单据无法识别时使用的日期
	 * @param type     取汇率日期的分录类型
	 * @return
	 */
	@Deprecated
	public static BigDecimal getExchangeRateFromSysParams(Long sourceCurrencyId, Long targetCurrencyId, Long companyId, Object bill,
			Date tbizDate, int type) {
		int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(companyId);
		if (0 == exchangeRateFrom) {
			return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, new Date());
		}
		if (1 == exchangeRateFrom) {
			DynamicObject dynamicObject;
			if (bill instanceof IDataModel) {
				dynamicObject = ((IDataModel) bill).getDataEntity();
			} else if (bill instanceof IFormView) {
				dynamicObject = ((IFormView) bill).getModel().getDataEntity();
			} else if (bill instanceof DynamicObject) {
				dynamicObject = (DynamicObject) bill;
			} else if (tbizDate != null) {
				return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, tbizDate);
			} else {
				return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, new Date());
			}
			Date bizDate = null;
			if ((bizDate = dynamicObject.getDate("bizdate")) == null) {
				bizDate = new Date();
			}
			return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, bizDate);
		} else {
			DynamicObject dynamicObject;
			if (bill instanceof IDataModel) {
				dynamicObject = ((IDataModel) bill).getDataEntity(true);
			} else if (bill instanceof IFormView) {
				dynamicObject = ((IFormView) bill).getModel().getDataEntity(true);
			} else if (bill instanceof DynamicObject) {
				dynamicObject = (DynamicObject) bill;
			} else if (bill instanceof Map) {
				Date date = getRateDate((Map) bill, type, exchangeRateFrom);
				return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, date);
			} else {
				return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, new Date());
			}
			// dynamicObject may be a bill header or a single entry row. getRateDate checks its
			// entity type name before reading any field.
			Date date = getRateDate(dynamicObject, type, exchangeRateFrom);
			return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, date);
		}

	}

	/**
	 * type picks the field, and only when the entity name fits. 0 is an expense row's happendate.
	 * 1 is startdate on trip, contract or meal entities. 2 is trip2startdate on entryentity-style
	 * rows. 3 is the first row of the header's trip or expense entries, or an asset row's date. 5
	 * is a trip row's startdate. Mode 3 switches trip dates to their end dates. Example: type 1 on
	 * a tripentry row with mode 3 reads enddate.
	 */
	private static Date getRateDate(DynamicObject dynamicObject, int type, int exchangeRateFrom) {
		Date date = new Date();
		if (type == 0 && dynamicObject.getDataEntityType().getName().equals("expenseentryentity")) {
			date = dynamicObject.getDate("happendate");
		} else if (type == 1 && (dynamicObject.getDataEntityType().getName().equals("tripentry")
				|| dynamicObject.getDataEntityType().getName().equals("er_tripentryedit")
				|| dynamicObject.getDataEntityType().getName().equals("er_contractbill")
				|| dynamicObject.getDataEntityType().getName().equals("er_mealapplication_bill"))) {
			date = dynamicObject.getDate("startdate");
			if ((dynamicObject.getDataEntityType().getName().equals("tripentry")
					|| dynamicObject.getDataEntityType().getName().equals("er_tripentryedit"))
					&& exchangeRateFrom == 3) {
				date = dynamicObject.getDate("enddate");
			}
		} else if (type == 2 && (dynamicObject.getDataEntityType().getName().equals("entryentity")
				|| dynamicObject.getDataEntityType().getName().equals("er_tripitem_edit_mb"))) {
			date = dynamicObject.getDate("trip2startdate");
			if (exchangeRateFrom == 3) {
				date = dynamicObject.getDate("trip2enddate");
			}
		} else if (type == 3) {// 取第一行分录的日期
			if (dynamicObject.getDataEntityType().getName().equals("assetentry")) {
				date = dynamicObject.getDate("asset_happendate");
			} else if (dynamicObject.containsProperty("tripentry")) {
				DynamicObjectCollection tripEntry = dynamicObject.getDynamicObjectCollection("tripentry");
				if (tripEntry.size() > 0) {
					DynamicObject row = tripEntry.get(0);
					date = row.getDate("startdate");
					if (exchangeRateFrom == 3) {
						date = row.getDate("enddate");
					}
				}
			} else if (dynamicObject.containsProperty("expenseentryentity")) {
				DynamicObjectCollection expenseEntry = dynamicObject.getDynamicObjectCollection("expenseentryentity");
				if (expenseEntry.size() > 0) {
					DynamicObject row = expenseEntry.get(0);
					date = row.getDate("happendate");
				}
			}
		} else if (type == 5 && dynamicObject.getDataEntityType().getName().equals("tripentry")) {
			date = dynamicObject.getDate("startdate");
			if (dynamicObject.getDataEntityType().getName().equals("tripentry") && exchangeRateFrom == 3) {
				date = dynamicObject.getDate("enddate");
			}
		}
		// Every unmatched type or entity, and every empty date field, gives today.
		if (date == null) {
			return new Date();
		}
		return date;
	}
	/**
	 *  value 获取日期类型都是String（yyyy-MM-dd），或 Date(yyyy-MM-dd HH:mm:ss) 
	 */
	private static Date getRateDate(Map billMap, int type, int exchangeRateFrom) {
		Date date = new Date();
		if (type == 0) {
			date = getRateDate(billMap, "happendate");
		} else if (type == 1) {
			date = getRateDate(billMap, "startdate");
			if (exchangeRateFrom == 3) {
				date = getRateDate(billMap, "enddate");
			}
		} else if (type == 2) {
			date = getRateDate(billMap, "trip2startdate");
			if (exchangeRateFrom == 3) {
				date = getRateDate(billMap, "trip2enddate");
			}
		} else if (type == 3) {// 取第一行分录的日期
			if (billMap.containsKey("assetentry")) {
				date = getRateDate(billMap, "asset_happendate");
			} else if (billMap.containsKey("tripentry")) {
				JSONArray tripEntry = (JSONArray) billMap.get("tripentry");
				if (tripEntry.size() > 0) {
					Map<String,Object> row = (Map<String,Object>) tripEntry.get(0);
					date = getRateDate(row, "startdate");
					if (exchangeRateFrom == 3) {
						date = getRateDate(row, "enddate");
					}
				}
			} else if (billMap.containsKey("expenseentryentity")) {
				JSONArray expenseEntry = (JSONArray) billMap.get("expenseentryentity");
				if (expenseEntry.size() > 0) {
					Map<String, Object> row = (Map<String, Object>) expenseEntry.get(0);
					date = getRateDate(row, "happendate");
				}
			}
		}
		return date;
	}
	/**
	 * A Date value is returned as is. A String is parsed as yyyy-MM-dd, and
	 * DateFormat.parse(String) ignores trailing text, so a value with a time part still yields
	 * midnight of that day. A missing value, any other type or a parse failure gives today.
	 */
	private static Date getRateDate(Map dataMap, String dateSign) {
		Date date = new Date();
		if (dataMap.get(dateSign) instanceof Date) {
			date = (Date) dataMap.get(dateSign);
		} else if (dataMap.get(dateSign) != null && dataMap.get(dateSign) instanceof String) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				date = sdf.parse(String.valueOf(dataMap.get(dateSign)));
			} catch (ParseException e) {
				date = new Date();
			}
		}
		return date;
	}

	@Deprecated
	@SdkDeprecated
	public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Object companyId, Object costCompany){
		Long exrateTableId = BaseCurrencyServiceHelper.getExrateTableId(companyId, costCompany);
		BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, sourceCurrencyId,
				targetCurrencyId, new Date());
		return  exchangeRate==null?BigDecimal.ONE:exchangeRate;
	}

	@Deprecated
	private static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long companyId, Date date) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (date == null) {
			date = new Date();
		}
		if (sourceCurrencyId != null && targetCurrencyId != null && sourceCurrencyId != 0l && targetCurrencyId != 0l && sourceCurrencyId.compareTo(targetCurrencyId) != 0) {
			Long exchangeRateTableId = BaseCurrencyServiceHelper.getExrateTableId(companyId);
			if (exchangeRateTableId == null) {
				return exchangeRate;
			}
			exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId,
					targetCurrencyId, date);
			if (exchangeRate == null) {
				exchangeRate = BigDecimal.ONE;
			}
			return exchangeRate;
		}
		return exchangeRate;
	}

	@Deprecated
	public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Boolean isTrust, Date date){
		return BigDecimal.ONE;
	}

    @Deprecated
	public static Map<String, Object> getExchangeRateAndQuoteType(Object companyId, Object costCompany, Long sourceCurrencyId, Long targetCurrencyId) {
		return getExchangeRateAndQuoteType(companyId, costCompany, sourceCurrencyId, targetCurrencyId, new Date());
	}

	@SdkDeprecated
	public static Map<String, Object> getExchangeRateFromSysParams(Object company, Object costCompany, Long sourceCurrencyId, Long targetCurrencyId, Object bill) {

		Long companyId = 0L;
		Long costCompanyId = 0L;
		if (company instanceof DynamicObject) {
			companyId = ErCommonUtils.getPk(company);
		} else {
			companyId = (Long) company;
		}
		if (costCompany instanceof DynamicObject) {
			costCompanyId = ErCommonUtils.getPk(costCompany);
		} else if (costCompany instanceof String) {
			costCompanyId = Long.parseLong((String) costCompany);
		} else {
			costCompanyId = (Long) costCompany;
		}
		int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(companyId);
		if (0 == exchangeRateFrom) {
			return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, new Date());
		}
		DynamicObject dynamicObject;
		if (bill instanceof IDataModel) {
			dynamicObject = ((IDataModel) bill).getDataEntity();
		} else if (bill instanceof IFormView) {
			dynamicObject = ((IFormView) bill).getModel().getDataEntity();
		} else if (bill instanceof DynamicObject) {
			dynamicObject = (DynamicObject) bill;
		} else if (bill instanceof Date) {
			return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, (Date) bill);
		} else {
			return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, new Date());
		}
		Date bizDate = null;
		if ((bizDate = dynamicObject.getDate("bizdate")) == null) {
			if (ErEntityTypeUtils.isRepaymentBill(dynamicObject.getDataEntityType().getName())) {
				bizDate = dynamicObject.getDate("repaymentdate");
			}
			if (bizDate == null) {
				bizDate = new Date();
			}
		}
		return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, bizDate);
	}

	/**
	 * In mode 1, a Date tbizDate overrides anything on the bill. In the other non-zero modes a
	 * repayment bill always uses repaymentdate, or today when it is empty, and ignores type. Other bills go through
	 * getRateDate.
	 */
	public static Map<String, Object> getExchangeRateFromSysParams(Object company, Object costCompany, Long sourceCurrencyId, Long targetCurrencyId,
																																 Object bill, Object tbizDate, int type) {
		// Both ids are final and assigned exactly once by the branches below, with the same
		// conversion rules as the five-argument overload.
		final Long companyId, costCompanyId;
		if (company instanceof DynamicObject) {
			companyId = ErCommonUtils.getPk(company);
		} else {
			companyId = (Long) company;
		}
		if (costCompany instanceof DynamicObject) {
			costCompanyId = ErCommonUtils.getPk(costCompany);
		} else if (costCompany instanceof String) {
			costCompanyId = Long.parseLong((String) costCompany);
		} else {
			costCompanyId = (Long) costCompany;
		}
		int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(companyId);
		if (0 == exchangeRateFrom) {
			return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, new Date());
		}
		// In mode 1 a Map bill is not read. It falls through to today, because only model, view
		// and DynamicObject bills are unpacked here.
		if (1 == exchangeRateFrom) {
			if (tbizDate instanceof Date) {
				return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, (Date) tbizDate);
			}
			DynamicObject dynamicObject;
			if (bill instanceof IDataModel) {
				dynamicObject = ((IDataModel) bill).getDataEntity();
			} else if (bill instanceof IFormView) {
				dynamicObject = ((IFormView) bill).getModel().getDataEntity();
			} else if (bill instanceof DynamicObject) {
				dynamicObject = (DynamicObject) bill;
			} else {
				return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, new Date());
			}
			Date bizDate = null;
			if ((bizDate = dynamicObject.getDate("bizdate")) == null) {
				if (ErEntityTypeUtils.isRepaymentBill(dynamicObject.getDataEntityType().getName())) {
					bizDate = dynamicObject.getDate("repaymentdate");
				}
				if (bizDate == null) {
					bizDate = new Date();
				}
			}
			return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, bizDate);
		} else {
			// The fallback order differs from mode 1: a Map bill is read here through getRateDate,
			// while a Date tbizDate is ignored.
			DynamicObject dynamicObject;
			if (bill instanceof IDataModel) {
				dynamicObject = ((IDataModel) bill).getDataEntity(true);
			} else if (bill instanceof IFormView) {
				dynamicObject = ((IFormView) bill).getModel().getDataEntity(true);
			} else if (bill instanceof DynamicObject) {
				dynamicObject = (DynamicObject) bill;
			} else if (bill instanceof Map) {
				Date date = getRateDate((Map) bill, type, exchangeRateFrom);
				return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, date);
			} else {
				return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, new Date());
			}
			Date date = new Date();
			if(ErEntityTypeUtils.isRepaymentBill(dynamicObject.getDataEntityType().getName())) {
				date = dynamicObject.getDate("repaymentdate");
				if (date == null) {
					date = new Date();
				}
			}else {
				date = getRateDate(dynamicObject, type, exchangeRateFrom);
			}
			return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, date);
		}
	}

	@SdkDeprecated
	public static Map<String, Object> getExchangeRateAndQuoteTypeNoDefault(Object companyId, Object costCompany, Long sourceCurrencyId, Long targetCurrencyId,
                                                    Date date) { // 汇率日期只用年月日，结果按请求缓存
		// ErCommonUtils.getPk accepts either an object or a key, so either form gives the same
		// cache key.
		Long companyid = ErCommonUtils.getPk(companyId);
		Long costCompanyid = ErCommonUtils.getPk(costCompany);
		String key = companyid + "-" + costCompanyid + "-" + sourceCurrencyId + "-" + targetCurrencyId;
		if (null != date) {
			key += TripCommonUtil.DateToStr(date);
		}
		return (Map<String, Object>) ActionLocalCache.get().get(EXRATETABLEID_DYNAMIC_OBJECT_MAP, key, () -> {
			// The table lookup receives the original company arguments, not the keys built for the
			// cache.
			Long exrateTableId = BaseCurrencyServiceHelper.getExrateTableId(companyId, costCompany);
			if (exrateTableId == null) {
				logger.info(String.format("CommonServiceHelper>>> exrateTableId not configured, companydId = %s, costCompanyId = %s", companyId, costCompany));
				return new HashMap(2);
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String dateformat = format.format(date); // 去除时分秒
			Date ndate = null;
			try {
				// If reparsing the formatted date fails, the error is logged at debug level and
				// ndate stays null for the rate query.
				ndate = format.parse(dateformat);
			} catch (ParseException e) {
				logger.debug("date parse error", e);
			}

			Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(sourceCurrencyId,
					targetCurrencyId, exrateTableId, ndate);
			logger.info(String.format("CommonServiceHelper>>> quoteType = %s, exchangeRate = %s", exchangeRateMap.get("quoteType"), exchangeRateMap.get("exchangeRate")));
			// quoteType is cast to boolean, so a non-boolean value from the rate service would
			// throw here.
			if (exchangeRateMap.get("quoteType") != null && (boolean) exchangeRateMap.get("quoteType")) {
				exchangeRateMap.put("quoteType", "1");
			} else {
				exchangeRateMap.put("quoteType", "0");
			}
			return exchangeRateMap;
		});
	}


	/**
	 * Same map as the NoDefault version, except that a missing exchangeRate becomes
	 * BigDecimal.ONE. Callers can therefore always read a rate, even when the quote type came back
	 * "0".
	 */
	public static Map<String, Object> getExchangeRateAndQuoteType(Object companyId, Object costCompany,
																																Long sourceCurrencyId, Long targetCurrencyId, Date date) {
		// 未取到汇率时默认为1
		Map<String, Object> exchangeRateMap = getExchangeRateAndQuoteTypeNoDefault(companyId, costCompany, sourceCurrencyId, targetCurrencyId, date);

		if (exchangeRateMap.get("exchangeRate") == null) {
			exchangeRateMap.put("exchangeRate", BigDecimal.ONE);
		}
		return exchangeRateMap;
	}

	@SdkDeprecated
	public static boolean requireValidate(DynamicObject dobjet, String[] requireProps, AbstractFormPlugin formPlugin) {
		return requireValidate(dobjet, requireProps, formPlugin, null);
	}

	/**
	 * Checks the properties in array order and stops at the first one that is empty. A value
	 * counts as empty when it is null, blank as text, or the same instance as BigDecimal.ZERO (a
	 * reference check). The first empty value shows a tip and returns false. An empty array
	 * returns true.
	 */
	public static boolean requireValidate(DynamicObject dobjet, String[] requireProps, AbstractFormPlugin formPlugin, String message) {
		for (String propName : requireProps) {
			IDataEntityProperty property = dobjet.getDynamicObjectType()
					.getProperties().get(propName);
			Object propValue = dobjet.get(propName);
			if (propValue == null || propValue == BigDecimal.ZERO || StringUtils.isBlank(String
					.valueOf(propValue))) {
				if (StringUtils.isEmpty(message)) {
					String displayNameStr = propName;
					try {
						// Fetches the localized display name reflectively. Any reflection failure
						// is logged, and the raw property name is shown instead.
						Method method = property.getClass().getMethod("getDisplayName");
						if (method != null) {
							Object result = method.invoke(property);
							if (result != null) {
								displayNameStr = ((LocaleString) result).getLocaleValue();
							}
						}
					} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
						logger.error(e);
					}

					formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString(
							"请填写“%s”。", "CommonServiceHelper_0", "fi-er-business", new Object[0]),
							displayNameStr));
				} else {
					formPlugin.getView().showTipNotification(message);
				}

				return false;
			}

		}
		return true;
	}


	/**
	 * Same emptiness test on model values, but shows the caller's message as an error notification
	 * and has no display-name lookup.
	 */
	public static boolean requireValidate(IDataModel model, String[] requireProps, AbstractFormPlugin formPlugin, String message) {
		for (String propName : requireProps) {
			Object propValue = model.getValue(propName);
			if (propValue == null || propValue == BigDecimal.ZERO || StringUtils.isBlank(String
					.valueOf(propValue))) {
				formPlugin.getView().showErrorNotification(message);
				return false;
			}
		}
		return true;
	}

	@SdkDeprecated
	public static Long calcHotelNightDays(Date startDate, Date endDate) {
		Long dayCount = 0L;
		if (startDate == null || endDate == null) {
			return dayCount;
		} else {
			Long oneDayM = 24 * 60 * 60 * 1000L;
			if (endDate.before(startDate)) {
				return dayCount;
			}
			Long diff = endDate.getTime() - startDate.getTime();
			if (diff == 0) {
				return dayCount;
			}
			if (diff <= oneDayM) {
				return 1L;
			}
			// Round-tripping through the date string drops the time of day, so the division counts
			// calendar days rather than elapsed time.
			Date start = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(startDate), "yyyy-MM-dd");
			Date end = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(endDate), "yyyy-MM-dd");
			dayCount = (end.getTime() - start.getTime()) / oneDayM;
		}
		return dayCount;
	}

	@SdkDeprecated
	public static Long calcVehicleDays(Date startDate, Date endDate) {
		Long dayCount = 1L;
		if (startDate == null || endDate == null) {
			return dayCount;
		} else {
			Long oneDayM = 24 * 60 * 60 * 1000L;
			if (endDate.before(startDate)) {
				return dayCount;
			}
			Long diff = endDate.getTime() - startDate.getTime();
			if (diff == 0) {
				return dayCount;
			}
			if (diff < oneDayM) {
				return dayCount;
			}
			Date start = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(startDate), "yyyy-MM-dd");
			Date end = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(endDate), "yyyy-MM-dd");
			dayCount = (end.getTime() - start.getTime()) / oneDayM;
		}
		return dayCount + 1;
	}

	@SdkDeprecated
	public static Long calcDays(Date startDate, Date endDate) {
		Long dayCount = 0L;
		if (startDate == null || endDate == null) {
			return dayCount;
		} else {
			Long oneDayM = 24 * 60 * 60 * 1000L;
			if (endDate.before(startDate)) {
				return dayCount;
			}
			Long diff = endDate.getTime() - startDate.getTime();
			String s = ErStdConfig.get("calcdays");
			if ("old".equals(s)) {
				if (diff == 0) {
					return dayCount;
				}
				if (diff <= oneDayM) {
					return 1L;
				}
				Date start = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(startDate), "yyyy-MM-dd");
				Date end = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(endDate), "yyyy-MM-dd");
				dayCount = (end.getTime() - start.getTime()) / oneDayM;
			} else {
				Date start = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(startDate), "yyyy-MM-dd");
				Date end = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(endDate), "yyyy-MM-dd");
				if (diff == 0 || (start.getTime() == end.getTime() && diff < oneDayM)) {
					return dayCount;
				}
				if (diff <= oneDayM) {
					return 1L;
				}
				dayCount = (end.getTime() - start.getTime()) / oneDayM;
			}
		}
		return dayCount;
	}

	public static String getCurUserAmountFormatValueByCurrency(BigDecimal amount,
			DynamicObject currency) {
		// Formats the amount with the current request user's display settings for the given
		// currency.
		return AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()), currency, amount);
	}

	public static DynamicObjectCollection getTripOrderByNumber(
			String orderformid, String oabillNum, boolean isReimburse) {
		QFilter qFilter = new QFilter("oaBillNum", "=", oabillNum);
		qFilter = qFilter.and("isreimburse", "=", isReimburse);
		qFilter = qFilter.and("totalamount", "!=", ConvertUtil.getOrderAmountInit());
		QFilter[] qFilters = {qFilter};
		String selectProps = getSelectProps(orderformid);
		return QueryServiceHelper.query(orderformid, selectProps, qFilters);
	}

	public static DynamicObjectCollection getTripOrderNotReimburse(
			String orderformid, QFilter[] qFilters) {
		String selectProps = getSelectProps(orderformid);
		DynamicObjectCollection orderInfos = QueryServiceHelper.query(orderformid,
				selectProps, qFilters);
		orderInfos.removeIf(next -> StringUtils.isNotEmpty(next.getString("oabillnum")));
		return orderInfos;
	}

	/**
	 * Every order type gets the shared fields. The plane, hotel and vehicle entities add their own
	 * columns, and any other form id gets only the shared ones.
	 */
	private static String getSelectProps(String orderformid) {
		String commonSelectProps = "totalamount,orderNum,orderstatus,server,parentordernum,oabillnum";
		String otherSelectProps = "";
		switch (orderformid) {
			case "er_planebill":
				otherSelectProps = "takeofftime,landingtime,fromcityname,tocityname,airlinename,flightno";
				break;
			case "er_hotelbill":
				otherSelectProps = "hotelname,roomcount,checkindate,checkoutdate,hoteladdress";
				break;
			case "er_vehiclebill":
				otherSelectProps = "usetime,departaddress,arriveaddress,cityname";
				break;
			default:
				break;
		}
		return commonSelectProps + "," + otherSelectProps;
	}

	/**
	 * Same conditions as the single-number overload, but over several bill numbers at once in
	 * er_allorderbill, and it returns an array.
	 */
	public static DynamicObject[] getTripOrderByNumber(Set<String> oabillNum,
			boolean isReimburse) {
		QFilter qFilter = new QFilter("oaBillNum", "in", oabillNum);
		qFilter = qFilter.and("isreimburse", "=", isReimburse);
		qFilter = qFilter.and("totalamount", "!=", ConvertUtil.getOrderAmountInit());
		QFilter[] qFilters = {qFilter};
		return QueryServiceHelper.query("er_allorderbill",
				"id,totalamount,isreimburse,orderformid,isconfirm,oabillnum", qFilters)
				.toArray(new DynamicObject[0]);
	}

	/**
	 * Lists the orders booked for the user in the given order entity through the ORM, matched on
	 * sourceBookedId.
	 */
	public static DynamicObjectCollection getTripOrderObj(Long userId, String orderType) {
		ORM orm = ORM.create();
		QFilter qFilter = new QFilter("sourceBookedId", "=", userId);
		QFilter[] qFilters = {qFilter};
		return orm.query(orderType,
				"id,orderdate,orderNum,oaBillNum,isConfirm,isReimburse,orderformid, totalamount",
				qFilters);
	}

	@Deprecated
	public static Date getMonthLastDay(Calendar calendar, Integer month) {

		calendar.clear(Calendar.DAY_OF_MONTH);//将原有的天数清除
		calendar.clear(Calendar.MONTH);//将原有的月份清除
		calendar.set(Calendar.MONTH, month - 1);//设置月份

		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static Date getLastDayOfLastMonthBy(Date date) {
		LocalDate localDate = ErCommonUtils.getLocalDateFromDate(date);
		// Stepping back one day from the first of the month always lands in the previous month.
		// lastDayOfMonth then gives its final day. Example: any day in March gives the last day of
		// February.
		LocalDate lastDayOfLastMonth = localDate.with(TemporalAdjusters.firstDayOfMonth()).plusDays(-1).with
				(TemporalAdjusters.lastDayOfMonth());
		return ErCommonUtils.getDateFromLocalDate(lastDayOfLastMonth);
	}

	public static Date getLastDayOfMonthBy(Date date) {
		LocalDate localDate = ErCommonUtils.getLocalDateFromDate(date);
		LocalDate lastDay = localDate.with(TemporalAdjusters.lastDayOfMonth());
		return ErCommonUtils.getDateFromLocalDate(lastDay);
	}


	/**
	 * Loads every personal trip-setting row stored for the user.
	 */
	public static DynamicObject[] getTripPersonalSetting(long userid) {
		QFilter qA = new QFilter("user", "=", userid);
		QFilter[] qFilters = {qA};
		return BusinessDataServiceHelper.load(
				"er_tripsettingdata",
				"id,date,remaincyc,iscurrency,ispush,iscalendar,remaintime,ispartner, ismultireimburser", qFilters);
	}

	/**
	 * @param model
	 * @param billNo
	 * @description 通过单据编号找到出差申请单并更新描述和costdept字段
	 */
	@KSMethod
	public static void changeReqBillInfo(IDataModel model, String billNo) {
		QFilter qA = new QFilter("billNo", "=", billNo);
		QFilter[] qFilters = {qA};
		DynamicObject[] reqTripInfos = BusinessDataServiceHelper
				.load("er_tripreqbill",
						"id,billNo,description,costdept", qFilters);
		if (reqTripInfos.length == 0) {
			return;
		}
		for (DynamicObject reqTripInfo : reqTripInfos) {
			reqTripInfo.set("description", model.getValue("description"));
			reqTripInfo.set("costdept", model.getValue("costdept"));
		}

		SaveServiceHelper.save(reqTripInfos);

		return;
	}

	/**
	 * 获取传入日期所在月的开始日期和结束日期
	 *
	 * @param date
	 * @return
	 */
	public static Tuple<Date, Date> getDateRange(Date date) {
		// The start is the first of the month at midnight in the default time zone. The end is one
		// second before the next month starts, so its milliseconds are zero.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date startDate = calendar.getTime();

		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.SECOND, -1);
		Date endDate = calendar.getTime();

		return Tuple.create(startDate, endDate);
	}

	@SdkDeprecated
	public static Boolean initCurrency() {
		boolean iscurrency = false;
		DynamicObject[] personalSettingInfos = getTripPersonalSetting(
				getCurrentUserID());
		for (DynamicObject personalSettingInfo : personalSettingInfos) {
			iscurrency = personalSettingInfo.getBoolean("iscurrency");
		}
		return iscurrency;
	}

	@SdkDeprecated
	public static boolean noApprovaWhiteList(Long userID, String enble) {
		boolean onWhiteList = false;
		QFilter userFilter = new QFilter("user", "=", userID);
		QFilter enableFilter = new QFilter("enble", "=", enble);
		QFilter[] qFilters = {userFilter, enableFilter};
		DynamicObject whitelistRow = BusinessDataServiceHelper
				.loadSingle("er_businesswhitelist", "id", qFilters);
		if (whitelistRow != null) {
			onWhiteList = true;
		}
		return onWhiteList;
	}


	/**
	 * @param applierUserId 申请人
	 * @param billNo        billNo单号
	 * @Description 出差申请单同步
	 */
	public static void noApprovalPush(Long applierUserId, String billNo, String billId, String server, String status) {
		if (applierUserId == null || applierUserId.intValue() == 0) {
			return;
		}
		Boolean isNoApprova = noApprovaWhiteList(applierUserId, "1");
		if (!isNoApprova) {
			return;
		}
		try {
			logger.info(String.format("商旅集成,出差申请单同步,免审同步开始,服务商:%s,出差单编号:%s", server, billNo));
			boolean reqPush = TripCommonUtil.reqPush(billNo, billId, server, status);
			if (!reqPush) {
				logger.info(String.format("商旅集成,出差申请单同步,免审同步结束,服务商:%s,出差单编号:%s", server, billNo));
				return;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param applierUserId 申请人
	 * @param billNo        billNo单号
	 * @Description 出差申请单同步
	 */
	public static void approvalAndCloseBillPush(Long applierUserId, String billNo, String billId, String server, String status) {
		if (applierUserId == null || applierUserId.intValue() == 0) {
			return;
		}
		if (TrialOrgServiceHelper.isHaveFunction(applierUserId, "book")) {
			logger.info(String.format("商旅集成,出差申请单同步,开始,服务商:%s,出差单编号:%s", server, billNo));
			boolean reqPush = TripCommonUtil.reqPush(billNo, billId, server, status);
			if (!reqPush) {
				logger.info(String.format("商旅集成,出差申请单同步,结束,服务商:%s,出差单编号:%s", server, billNo));
				return;
			}
		} else {
			logger.info(String.format("商旅集成,出差申请单同步,申请人不在试点组织中,未进行同步,服务商:%s,出差单编号:%s,", server, billNo));
		}
	}

	/**
	 * @param applierUserId 申请人
	 * @param billNo        billNo单号
	 * @Description 用车单同步
	 */
	public static void dailyVehicleBillPush(Long applierUserId, String billNo, String billId, String server, String status) {
		if (applierUserId == null || applierUserId.intValue() == 0) {
			return;
		}
		if (TrialOrgServiceHelper.isHaveFunction(applierUserId, "book")) {
			logger.info(String.format("商旅集成,用车同步,开始,服务商:%s,用车单编号:%s", server, billNo));
			if(Supplier.GAODE.getValue().equals(server)){
				DynamicObjectCollection dataMapping = QueryServiceHelper
						.query("er_tripsync_datamapping", "outdataid",
								new QFilter[] { new QFilter("innerdataid", "=", Long.parseLong(billId))});
				HashMap<String, Object> params = new HashMap<>();
				params.put("id", billId);
				params.put("billno", billNo);
				params.put("status","1");
				if(status.equals("2")){
					params.put("status","0");
				}
				if(null==dataMapping || dataMapping.size()==0){
					GtripFieldMappingInvoke.syncDailyVehicleBill(null,"1",params);
				}else{
					GtripFieldMappingInvoke.syncDailyVehicleBill(null,"2",params);
				}
			} else if (Supplier.TONGCHENG.name().equals(server)) {
				HashMap<String, Object> params = Maps.newHashMapWithExpectedSize(16);
				params.put("id", billId);
				params.put("billno", billNo);
				params.put("status","1");
				if(status.equals("2")){
					params.put("status","2");
				}
				TripCommonUtil.invoke(server, "er_dailyvehiclebill", null, TripMappingNumber.DTG_SYNC_VEHICLE.getCode(), params);
			} else {
				// Maps the server code to a service name, and TripServiceFactory builds the
				// service from that name.
				String tripServiceName = TripCommonUtil.getStandtripname().get(server);
				ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
				iTripService.synDilyVehicleToTrip(billId , String.valueOf(status));
			}
			logger.info(String.format("商旅集成,用车同步,结束,服务商:%s,用车单编号:%s", server, billNo));
		} else {
			logger.info(String.format("商旅集成,用车同步,申请人不在试点组织中,未进行同步,服务商:%s,用车单编号:%s,", server, billNo));
		}
	}

	@SdkDeprecated
	public static Long getCompanyIdByUserId(Long userId) {
		Long companyId = null;
		Map<String, Object> company = getCompanyByUserId(userId);
		if (company != null) {
			companyId = (Long) company.get("id");
		}
		return companyId;
	}

	/**
	 * Same as the one-argument form, but the user and company lookups may come from
	 * stdPreCalContext.
	 */
	public static Long getCompanyIdByUserId(Long userId, StdPreCalContext stdPreCalContext) {
		Long companyId = null;
		Map<String, Object> company = getCompanyByUserId(userId, stdPreCalContext);
		if (company != null) {
			companyId = (Long) company.get("id");
		}
		return companyId;
	}

	@SdkDeprecated
	public static Map<String, Object> getCompanyByUserId(Long userId) {
		Map<String, Object> company = null;
		Map<String, Object> userMap = getUserMap(userId);
		DynamicObject dept = (DynamicObject) userMap.get("org");
		if (dept != null) {
			Long deptId = (Long) dept.getPkValue();
			company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
		}
		return company;
	}

	public static Map<String, Object> getCompanyByUserId(Long userId, StdPreCalContext stdPreCalContext) {
		Map<String, Object> company = null;
		Map<String, Object> userMap = getUserMap(userId, null, false, stdPreCalContext);
		DynamicObject dept = (DynamicObject) userMap.get("org");
		if (dept != null) {
			Long deptId = (Long) dept.getPkValue();

			// With a context, the department-to-company mapping comes from it rather than from
			// OrgUnitServiceHelper.
			if (stdPreCalContext != null) {
				company = stdPreCalContext.getDepCompanyObj().getComByOrgs(deptId);
			} else {
				company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
			}
		}
		return company;
	}


	/**
	 * @return
	 * @description 根据单据类型编码获取决定单据费用项目
	 */
	public static List<Long> getRelatedExpenseItemByBillType(String billType) {
		List<Long> relatedExpenseItem = new ArrayList<>();
		logger.info("CommonServiceHelper.getRelatedExpenseItemByBillType.billType.arg = " + billType);
		if (StringUtils.isNotBlank(billType)) {
			// indexOf matches "ssc" anywhere in the name, not just as a suffix. For names outside
			// the two special cases, only the literal "_ssc" is removed.
			if (billType.indexOf("ssc") != -1) {
				if ("er_dailyreimbursebil_ssc".equals(billType)) {
					billType = "er_dailyreimbursebill";
				} else if ("er_publicreimburse_ssc".equals(billType)) {
					billType = "er_publicreimbursebill";
				} else {
					billType = billType.replace("_ssc", "");
				}
			} else {
				if ("er_tripitem_edit_mb".equals(billType)) {
					billType = "er_tripreimbursebill";
				}
			}
		}
		logger.info("CommonServiceHelper.getRelatedExpenseItemByBillType.billType.query = " + billType);
		QFilter filter = new QFilter("number", "=", billType);
		Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache(
				"er_billtype", "id,number", new QFilter[]{filter});
		List<Long> billTypeIdList = new ArrayList<>();
		billTypeMap.keySet().forEach(key -> {
			Long fid = (Long) key;
			billTypeIdList.add(fid);
		});
		if (!billTypeIdList.isEmpty()) {
			QFilter typeFilter = new QFilter("billtype", "=", billTypeIdList.get(0));
			DynamicObject[] objects = QueryServiceHelper.query("er_expenseitembill", "expenseitem", new QFilter[]{typeFilter}).toArray(new DynamicObject[0]);
			for (DynamicObject obj : objects) {
				Long expenseitemId = obj.getLong("expenseitem");
				relatedExpenseItem.add(expenseitemId);
			}
		}
		return relatedExpenseItem;
	}

	/**
	 * @return
	 * @description 根据单据类型编码获取决定单据费用项目
	 */
	public static List<Long> getRelatedExpenseItemForBillType(String billType, Set<Long> expenseItemIdSet) {
		List<Long> relatedExpenseItem = new ArrayList<>();
		logger.info("CommonServiceHelper.getRelatedExpenseItemForBillType.billType:" + billType + " , expenseItemIdSet:" + expenseItemIdSet);
		if (StringUtils.isNotBlank(billType)) {
			if (billType.indexOf("ssc") != -1) {
				if ("er_dailyreimbursebil_ssc".equals(billType)) {
					billType = "er_dailyreimbursebill";
				} else if ("er_publicreimburse_ssc".equals(billType)) {
					billType = "er_publicreimbursebill";
				} else {
					billType = billType.replace("_ssc", "");
				}
			} else {
				if ("er_tripitem_edit_mb".equals(billType)) {
					billType = "er_tripreimbursebill";
				}
			}
		}
		logger.info("CommonServiceHelper.getRelatedExpenseItemForBillType.billType:" + billType);
		QFilter filter = new QFilter("number", "=", billType);
		Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache(
				"er_billtype", "id,number", new QFilter[]{filter});
		List<Long> billTypeIdList = new ArrayList<>();
		billTypeMap.keySet().forEach(key -> {
			Long fid = (Long) key;
			billTypeIdList.add(fid);
		});
		if (!billTypeIdList.isEmpty()) {
			QFilter typeFilter = new QFilter("billtype", "=", billTypeIdList.get(0));
			QFilter qFilter = typeFilter.and("expenseitem", "in", expenseItemIdSet);
			DynamicObject[] objects = BusinessDataServiceHelper.load("er_expenseitembill", "expenseitem", new QFilter[]{qFilter});
			for (DynamicObject obj : objects) {
				Long expenseitemId = (Long) obj.get("expenseitem.id");
				relatedExpenseItem.add(expenseitemId);
			}
		}
		return relatedExpenseItem;
	}

	/**
	 * @param userId
	 * @return
	 * @description 获取用户报销单存在未完工状态的单据金额
	 */
	public static BigDecimal getReceivableInDailyReimburse(Long userId) {
		BigDecimal amount = BigDecimal.ZERO;
		ORM orm = ORM.create();
		QFilter userFilter = new QFilter("applier", "=", userId);
		QFilter qFilter = userFilter.and("billstatus", "in", Arrays.asList(outStandingState));
		QFilter[] qFilters = {qFilter};
		try (DataSet ds = orm.queryDataSet("fi.er.dailyreimbursebill", "er_dailyreimbursebill", "id,notpayamount", qFilters);) {
			DynamicObjectCollection dynamicObjects = orm.toPlainDynamicObjectCollection(ds);
			if (!dynamicObjects.isEmpty()) {
				for (DynamicObject tripreimburOutstanding : dynamicObjects) {
					BigDecimal notpayamount = tripreimburOutstanding.getBigDecimal("notpayamount");
					amount = amount.add(notpayamount);
				}

			}
		}
		return amount;
	}



	/*
	  * 控制右侧审批面板的展开与收起
	  * @param view
	  */
	public static void isHiddenApprovalFlex(IFormView view, Boolean falg) {
		SplitContainer splitContainer = view.getControl("hasrecordorder");
		if (null != splitContainer) {
			splitContainer.changeFlexStatus(SplitDirection.right, falg);
		}

	}

	@SdkDeprecated
	public static boolean isSSC(IFormView view) {
		if (view != null) {
			FormShowParameter parameter = view.getFormShowParameter();
			String fromId = parameter.getParentFormId();
			if (fromId != null && fromId.contains("task_") && parameter.getAppId().equals("ssc")) {
				Map<String, Object> customParams = parameter.getCustomParams();
				if (customParams != null && customParams.containsKey("taskID")) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * @param billType
	 * @return
	 * @description 根据ssc单据类型编码获取基础实体类型编码
	 */
	@SdkDeprecated
	public static String getEntityfromSSC(String billType) {
		if (billType != null && billType.indexOf("ssc") != -1) {
			if ("er_dailyreimbursebil_ssc".equals(billType)) {
				billType = "er_dailyreimbursebill";
			} else if ("er_publicreimburse_ssc".equals(billType)) {
				billType = "er_publicreimbursebill";
			} else {
				billType = billType.replace("_ssc", "");
			}
		}
		return billType;
	}

	@SdkDeprecated
	public static boolean isSCENE(IFormView view) {
		if (view == null) {
			return false;
		}
		FormShowParameter formShowParameter = view.getFormShowParameter();
		if (formShowParameter == null) {
			return false;
		}
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		String sceneSign = "SCENE";
		if (customParams == null || customParams.size() < 1 || customParams.get(sceneSign) == null) {
			return false;
		}
		if (StringUtils.equalsIgnoreCase("AUDITFLOW", customParams.get(sceneSign).toString())) {
			return true;
		} else {
			return false;
		}
	}


	@SdkDeprecated
	public static boolean isFullApp(String appId) {
		if (appId == null) {
			return false;
		}
		return BizAppServiceHelp.isAllUserApp(appId);
	}


	/**
	 * @param model
	 * @param view
	 * @description 根据公司参数设置单据是否多条路线
	 */
	@SdkDeprecated
	public static void setMulWayToVisible(IDataModel model, IFormView view) {
		DynamicObject compay = (DynamicObject) model.getValue("company");
		long compayId = compay == null ? 0L: (Long) compay.getPkValue();
		logger.info(view.getClass().getName() + "setMulWayToVisible compayId:" + compayId);
		// Saving and then restoring the data-changed flag keeps this default fill from making the
		// form look edited to the user.
		boolean ischanged = model.getDataChanged();
		model.setValue("ismulwayto", SystemParamterUtil.getTripEntryMulWayTo(compayId));
		model.setDataChanged(ischanged);
	}


	/**
	 * @param model
	 * @param view
	 * @description 根据公司参数设置单据多人出差字段的默认值
	 */
	@SdkDeprecated
	public static void setIsMulTravelers(IDataModel model, IFormView view) {
		// Returns early when no company is chosen, before any value changes, so the flag needs no
		// restore. The card-grid trip reimbursement and the international trip request keep their
		// current ismultravelers value.
		boolean ischanged = model.getDataChanged();
		Object value = model.getValue("company");
		if (value == null) {
			logger.info("setIsMulTravelers申请人公司为空");
			return;
		}
		Long compayId = ErCommonUtils.getPk(value);
		// A company value without a key falls back to company 0 for the parameter lookup.
		boolean ismultravelers = SystemParamterUtil.getIsMulTravelers(compayId == null ? 0 : compayId);
		// 卡片式出差报销单和国际出差申请单不设置多人出差
		if (!ErEntityTypeUtils.isCardGridTripReimburseBill(view.getModel().getDataEntityType().getName()) &&
				!ErEntityTypeUtils.isTripReqBillInter(view.getModel().getDataEntityType().getName())
		) {
			model.setValue("ismultravelers", ismultravelers);
		}
		model.setDataChanged(ischanged);
	}

	/**
	 * @param model
	 * @param view
	 * @description 根据公司参数deductibletaxshowtype设置可抵扣税额的显示方式
	 */
	@SdkDeprecated
	public static void getDeductibleTaxShowType(IDataModel model, IFormView view) {

		DynamicObject compay = (DynamicObject) model.getValue("company");
		long compayId = compay == null ? 0L: (Long) compay.getPkValue();
		logger.info(view.getClass().getName() + "getDeductibleTaxShowType compayId:" + compayId);

		int deductibleTaxShowType = SystemParamterUtil
				.getloancheckparam(compayId, "deductibletaxshowtype");
		boolean ischanged = model.getDataChanged();
		switch (deductibleTaxShowType) {
			case 1:
				model.setValue("deductibletaxshowtype", "1");
				break;
			case 2:
				model.setValue("deductibletaxshowtype", "2");
				break;
			default:
				break;
		}
		model.setDataChanged(ischanged);
	}


	@SdkDeprecated
	public static void setPayerNameInEditStatus(IDataModel model) {
		String billStatus = (String) model.getValue("billstatus");
		DynamicObjectCollection receiveEntry = model.getEntryEntity("accountentry");
		if (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)) {
			IDataEntityProperty payerTypeProperty = receiveEntry.getDynamicObjectType().getProperties().get("payertype");
			for (int i = 0; i < receiveEntry.size(); i++) {
				DynamicObject accountEntry = receiveEntry.get(i);
				DynamicObject payerObj = accountEntry.getDynamicObject("payer");
				if (payerObj == null) {
					continue;
				}
				if (payerTypeProperty != null
						&& !PayerTypeEnum.PAYER.getType().equalsIgnoreCase(accountEntry.getString("payertype"))) {
					continue;
				}
				// 收款人名称与付款对象名称不一致时改为付款对象名称
				String payerName = accountEntry.getString("payername");
				String outPayer = payerObj.getString("outpayer");
				if (!payerName.equals(outPayer)) {
					accountEntry.set("payername", outPayer);
				}
			}
		}

	}


	/**
	 * 根据开始日期和结束日期计算出补助天数
	 *
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	@SdkDeprecated
	public static BigDecimal getSubsidyDaysByDate(Date startDate, Date endDate, Long companyId) {
		BigDecimal subsidyDays = new BigDecimal(0);
		if (startDate == null || endDate == null) {
			return subsidyDays;
		} else {
			Long diff = endDate.getTime() - startDate.getTime();
			Long dayCount = diff / (24 * 60 * 60 * 1000);
			IErTripStdControlService erTripStdControlService = new ErTripStdControlServiceImpl();
			subsidyDays = erTripStdControlService.calDaycount(dayCount, companyId);
		}
		return subsidyDays;
	}

	@SdkDeprecated
	public static BigDecimal getLiveDaysByDate(Date startDate, Date endDate) {
		Long dayCount = 0L;
		if (startDate == null || endDate == null) {
			return new BigDecimal(dayCount);
		} else {
			Long oneDayM = 24 * 60 * 60 * 1000L;
			if (endDate.before(startDate)) {
				return new BigDecimal(dayCount);
			}
			Long diff = endDate.getTime() - startDate.getTime();
			if (diff == 0) {
				return new BigDecimal(dayCount);
			}
			if (diff <= oneDayM) {
				return new BigDecimal(1);
			}
			Date start = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(startDate), "yyyy-MM-dd");
			Date end = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(endDate), "yyyy-MM-dd");
			dayCount = (end.getTime() - start.getTime()) / oneDayM;
		}
		return new BigDecimal(dayCount);
	}


	@SdkDeprecated
	public static void setUnsubmitToVisible(IDataModel model, IFormView view, String unsumbit) {
		String billstatus = (String) model.getValue("billstatus");
		boolean isAuditRevocationBill = SystemParamterUtil.getIsAuditRevocationBill(model.getDataEntity().getLong("company.id"));
		if (Objects.equal("C", billstatus)) {
			if (isAuditRevocationBill) {
				view.setVisible(true, unsumbit);
			} else {
				view.setVisible(false, unsumbit);
			}
		}

	}


	// Arrays.asList返回的是定长列表，不能增删，所以逐个加入可修改的List
	public static <E> List<E> transferArrayToList(E[] array) {
		List<E> transferedList = new ArrayList<>();
		Arrays.stream(array).forEach(arr -> transferedList.add(arr));
		return transferedList;
	}

	@SdkDeprecated
	public static void updateRelateCount(List<String> billNumbers, DynamicObjectCollection writeOffApplyEntity) {
		if (!billNumbers.isEmpty()) {
			QFilter qFilter = new QFilter("billno", "in", billNumbers);
			DynamicObject[] bills = QueryServiceHelper.query("er_tripreqbill", "billno,id", new QFilter[]{qFilter}).toArray(new DynamicObject[0]);
			Map<Long, String> idToNumberMap = new HashMap<>(bills.length);
			for (DynamicObject bill : bills) {
				idToNumberMap.put(bill.getLong("id"), bill.getString("billno"));
			}
			List<Long> ids = idToNumberMap.entrySet().stream().map(it -> it.getKey()).collect(Collectors.toList());
			Map<String, Integer> numberCount = new HashMap<>(ids.size());
			ORM orm = ORM.create();
			for (int i = 0; i < ids.size(); i++) {
				// Makes one tracker call per request id, so each request's count is kept separate.
				Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", new Long[]{ids.get(i)});
				int count = (targetBills.isEmpty() || targetBills.get("er_tripreimbursebill") == null) ? 0 : targetBills.get("er_tripreimbursebill").size();
				if (count != 0) {//如果关联到出差报销单，判断该出差报销单是否为废弃状态
					QFilter discardFilter = new QFilter("id", "in", targetBills.get("er_tripreimbursebill"));
					discardFilter.and("billstatus", "=", "H");
					int discardCount = orm.count("kd.fi.er.business.servicehelper.CommonServiceHelper.updateRelateCount", "er_tripreimbursebill", new QFilter[]{discardFilter});
					count = count - discardCount;
				}
				numberCount.put(idToNumberMap.get(ids.get(i)), count);
			}
			DynamicProperty relCountProp = writeOffApplyEntity.getDynamicObjectType().getProperty("relatecount");
			for (DynamicObject row : writeOffApplyEntity) {
				String billNumebr = row.getString("applybillno");
				row.set("relatecount", numberCount.getOrDefault(billNumebr, 0).toString());
				// Clearing the business-changed flag for relatecount stops this computed value
				// from counting as a user edit.
				row.getDataEntityState().setBizChanged(relCountProp.getOrdinal(), false);
			}
		}
	}

	@SdkDeprecated
	public static void tripReimburseDelWriteOffApply(IDataModel model, IFormView view, int[] rowIndexs) {
		DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
		Boolean isNewTripReimburse = false;
		if (tripEntry.size() == 1 && tripEntry.get(0).getLong("tripentrysourceid") == 0) {
			isNewTripReimburse = true;
		}
		DynamicObjectCollection writeOffEntry = model.getDataEntity(true).getDynamicObjectCollection("writeoffapply");
		Set<String> deleteNumber = new HashSet<>(3);
		// Bill numbers are collected before anything is deleted, so rowIndexs must still point at
		// the rows being removed.
		for (int i = 0; i < rowIndexs.length; i++) {
			DynamicObject row = writeOffEntry.get(rowIndexs[i]);
			deleteNumber.add(row.getString("applybillno"));
		}
		if (isNewTripReimburse && !ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
			Set<Long> deleteRowId = new HashSet<>(rowIndexs.length);
			for (int i = 0; i < rowIndexs.length; i++) {
				deleteRowId.add((Long) writeOffEntry.get(rowIndexs[i]).getPkValue());
			}
			DynamicObjectCollection writeOffTripRelate = model.getDataEntity(true).getDynamicObjectCollection("writeofftriprelate");
			Set<Long> deleteEntryRowIds = new HashSet<>();
			List<Integer> delRelateIndex = new LinkedList<>();
			for (int i = 0; i < writeOffTripRelate.size(); i++) {
				DynamicObject row = writeOffTripRelate.get(i);
				if (deleteRowId.contains(row.getLong("writeoffentryid"))) {
					deleteEntryRowIds.add(row.getLong("expenseid"));
					delRelateIndex.add(i);
				}
			}
			int[] delRelateIndexArr = delRelateIndex.stream()
					.mapToInt(Integer::valueOf).toArray();
			model.deleteEntryRows("writeofftriprelate", delRelateIndexArr);
			List<Integer> delExpenseItems = new ArrayList<>(1);
			List<String> delOrderNums = new LinkedList<>();
			// Groups the first trip row's order numbers by order form id. Rows missing either
			// value are dropped.
			Map<String, Set<String>> ordernumMap = tripEntry.get(0).getDynamicObjectCollection("entryentity").stream().filter(v -> StringUtils.isNotBlank(v.getString("ordernum")) && StringUtils.isNotBlank(v.getString("orderformid"))).collect(Collectors.groupingBy((v -> v.getString("orderformid")), Collectors.mapping((v -> v.getString("ordernum")), Collectors.toSet())));
			for (Map.Entry<String, Set<String>> entry : ordernumMap.entrySet()) {
				String orderFormId = entry.getKey();
				// The form id is used as an entity name in the load below, so blank ids and
				// comma-joined lists of ids are skipped.
				if (StringUtils.isBlank(orderFormId) || orderFormId.contains(",")) {
					continue;
				}
				Set<String> ordernums = entry.getValue();
				QFilter qFilter = new QFilter("ordernum", "in", ordernums);
				qFilter.and(new QFilter("oabillnum", "in", deleteNumber));
				DynamicObject[] orders = BusinessDataServiceHelper.load(orderFormId, "oabillnum,ordernum", new QFilter[]{qFilter});
				for (DynamicObject order : orders) {
					if (deleteNumber.contains(order.getString("oabillnum"))) {
						delOrderNums.add(order.getString("ordernum"));
					}
				}

			}
			// The expense rows are scanned between beginInit and endInit. The deletion itself runs
			// only after endInit.
			model.beginInit();
			DynamicObjectCollection entryOne = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(0)
					.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < entryOne.size(); i++) {
				if (deleteEntryRowIds.contains(entryOne.get(i).getPkValue()) || delOrderNums.contains(entryOne.get(i).getString("ordernum"))) {
					delExpenseItems.add(i);
				}
			}
			model.endInit();
			if (!delExpenseItems.isEmpty()) {
				model.deleteEntryRows("entryentity", delExpenseItems.stream()
						.mapToInt(Integer::valueOf).toArray());
				// Both grids are refreshed because the expense rows sit under the trip entry.
				view.updateView("entryentity");
				view.updateView("tripentry");
			}
		} else {
			DynamicObject[] bills = null;
			// Card-grid reimbursements take their requests from er_tripreqbill_inter. All others
			// read er_tripreqbill.
			if (ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
				bills = BusinessDataServiceHelper.load("er_tripreqbill_inter", "tripentry.id",
						new QFilter[]{new QFilter("billno", "in", deleteNumber)});
			} else {
				bills = BusinessDataServiceHelper.load("er_tripreqbill", "tripentry.id",
						new QFilter[]{new QFilter("billno", "in", deleteNumber)});
			}
			Set<Long> deleteTripSourceIDs = new HashSet<>();
			for (DynamicObject bill : bills) {
				DynamicObjectCollection reqTripEntry = bill.getDynamicObjectCollection("tripentry");
				List<Long> tripEntryIds = reqTripEntry.stream().map(v -> (Long) v.getPkValue()).collect(Collectors.toList());
				deleteTripSourceIDs.addAll(tripEntryIds);
			}
			List<Integer> deleteTripEntryIndex = new LinkedList<>();
			model.beginInit();
			DynamicObjectCollection deletes = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
			for (int i = 0; i < deletes.size(); i++) {
				Long sourceEntryId = deletes.get(i).getLong("tripentrysourceid");
				if (deleteTripSourceIDs.contains(sourceEntryId)) {
					deleteTripEntryIndex.add(i);
				}
			}
			int[] indexs = deleteTripEntryIndex.stream().mapToInt(Integer::valueOf).toArray();
			// The rows to be deleted are logged through InvoiceUtils before endInit and before the
			// deletion.
			InvoiceUtils.outLog(model, "tripentry", indexs);
			model.endInit();
			model.deleteEntryRows("tripentry", indexs);
		}

	}

	/**
	 * When the parent is a list, the list's bill form id is returned, otherwise the parent's form
	 * id. Without a parent view or show parameter the result is an empty string.
	 */
	public static String getParentViewFormId(IFormView view) {
		String sourceFormId = "";
		IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		FormShowParameter formShowParameter;
		if (parentView != null && (formShowParameter = parentView.getFormShowParameter()) != null) {
			if (formShowParameter instanceof ListShowParameter) {
				sourceFormId = ((ListShowParameter) formShowParameter).getBillFormId();
			} else {
				sourceFormId = formShowParameter.getFormId();
			}
			return sourceFormId;
		}
		return sourceFormId;
	}

	/**
	 * 获取单据费用承担的显示方式，未设置时为"1"
	 *
	 * @param view
	 * @return
	 */
	@SdkDeprecated
	public static String getBillCostOrgShowType(IFormView view) {
		// The stored value is a comma-separated list. Leading and trailing commas are stripped and
		// the first item is returned. Example: ",2,1," gives "2". An empty string gives an empty
		// string, not "1".
		IDataModel model = view.getModel();
		if (model == null || model.getProperty("expensesassumeshowtypes") == null) {
			return "1";
		}
		String showTypes = (String) model.getValue("expensesassumeshowtypes");
		if (showTypes != null) {
			return StringUtils.strip(showTypes, ",").split(",")[0];
		} else {
			return "1";
		}

	}

}

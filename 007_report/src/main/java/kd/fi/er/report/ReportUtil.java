/*
 * Builds an employee loan and repayment report from five sources: trip request bills, daily loan
 * bills, and plane, hotel and car order bills. setReportFilter must run first. It turns the
 * report's filter items into four lists: one each for trip bills, daily bills and all order bills,
 * plus one applied in memory after merging. queryReportDataSet then queries each source into one
 * shared column layout, unions them and applies the in-memory conditions. It sorts by payer and
 * date descending, puts each payer's per-currency subtotal rows (summarytype 2) after that payer's
 * detail rows (summarytype 0), and appends per-currency grand totals (summarytype 1).
 */
package kd.fi.er.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ReportUtil {

	private static final Log logger = LogFactory.getLog(ReportUtil.class);

	// Passed as the query name to every DAO query and to Algo.create.
	public static final String classname = "ReportUtil";

	/**
	 * 报表主体查询字段
	 */
	protected static String[] mainSelect = { "id", "bizdate", "billno", "currency", "detailcurrency", "loanamountori", "loanamountacc",
			"clearamountori", "clearamountacc", "repayamountori", "repayamountacc", "norepayamountori", "norepayamountacc",
			"repaydate", "repaystatus", "description", "billtype", "reportformid", "loanpayerdept", "loanpayercomp","loanpayercostcompany",
			"loanpayercostdept","loanpayerid","0 as summarytype","loanpayer","head_paydate","loandays","bookeddate","hasvoucher","isadvance"};

	/**
	 * 出差申请单查询字段
	 */
	protected static StringBuilder tripReqSelect = new StringBuilder()
			.append("id,bizdate as bizdate,").append("applier.id as loanpayerid,").append("billno as billno,currency as currency,")
			.append("tripentry.tripcurrency as detailcurrency,")
			.append("tripentry.triporiaccappamount as loanamountori,tripentry.tripaccappamount as loanamountacc,")
			.append("tripentry.oriaccusedamount as clearamountori,")
			.append("tripentry.accusedamount as clearamountacc,")
			.append("tripentry.expeorirepayamount as repayamountori,tripentry.experepayamount  as repayamountacc,")
			.append("tripentry.oriaccbalanceamount as norepayamountori,").append("tripentry.accbalanceamount as norepayamountacc,")
			.append("repaymentdate as repaydate,")
			.append("case when tripentry.oriaccbalanceamount >0 then 0 else 1 end as repaystatus,").append("description as description,")
			.append("'1' as billtype, formid as reportformid,").append("org.name as loanpayerdept,company.name as loanpayercomp,").append("applier.name as loanpayer,")
			.append("0 as summarytype,").append("tripentry.entrycostdept.name as loanpayercostdept,").append("tripentry.entrycostcompany.name as loanpayercostcompany,")
			.append("head_paydate,").append("0 as loandays,").append("bookeddate as bookeddate,").append("hasvoucher as hasvoucher");

	/**
	 * 日常借款单查询字段
	 */
	protected static StringBuilder dailyLoanSelect = new StringBuilder()
			.append("id,bizdate as bizdate,").append("applier.id as loanpayerid,").append("billno as billno,currency as currency,")
			.append("expenseentryentity.entrycurrency as detailcurrency,")
			.append("expenseentryentity.expeapproveamount as loanamountori,expenseentryentity.expeapprovecurramount as loanamountacc,")
			.append("expenseentryentity.exporiusedamount as clearamountori,")
			.append("expenseentryentity.expusedamount as clearamountacc,")
			.append("expenseentryentity.expeorirepayamount as repayamountori,expenseentryentity.experepayamount as repayamountacc,")
			.append("expenseentryentity.orgiexpebalanceamount as norepayamountori,")
			.append("expenseentryentity.expebalanceamount as norepayamountacc,").append("repaymentdate as repaydate,")
			.append("case when expenseentryentity.orgiexpebalanceamount >0 then 0 else 1 end as repaystatus,")
			.append("description as description,").append("'2' as billtype, formid as reportformid,")
			.append("org.name as loanpayerdept,company.name as loanpayercomp,").append("applier.name as loanpayer,")
			.append("0 as summarytype,").append("expenseentryentity.entrycostdept.name as loanpayercostdept,")
			.append("expenseentryentity.entrycostcompany.name as loanpayercostcompany,")
			.append("head_paydate,").append("0 as loandays,").append("bookeddate as bookeddate,").append("hasvoucher as hasvoucher,").append("isadvance as isadvance");

	/**
	 * 飞机票订单查询字段
	 */
	protected static StringBuilder planeBillSelect = new StringBuilder()
			.append("id,orderdate as bizdate,").append("ordernum as billno,currency as currency, currency as detailcurrency,")
			.append("totalamount as loanamountori,totalamount as loanamountacc,").append("0.00 as clearamountori,")
			.append("0.00 as clearamountacc,").append("0.00 as repayamountori,0.00 as repayamountacc,")
			.append("totalamount as norepayamountori,").append("totalamount as norepayamountacc,").append("orderdate as repaydate,")
			.append("0 as repaystatus,").append("'' as description,").append("'3' as billtype, 'er_planebill' as reportformid,")
			.append("bookeddept.name as loanpayerdept,company.name as loanpayercomp,").append("bookedname as loanpayer,").append("sourcebookedid as loanpayerid,")
			.append("0 as summarytype,").append("expcommitdepnum.name as loanpayercostdept,").append("expcommitcomnum.name as loanpayercostcompany,")
			.append("CURDATE() as head_paydate,").append("0 as loandays,").append("NULL as bookeddate");

	/**
	 * 酒店订单查询字段
	 */
	protected static StringBuilder hotelBillSelect = new StringBuilder()
			.append("id,orderdate as bizdate,").append("ordernum as billno,currency as currency, currency as detailcurrency,")
			.append("totalamount as loanamountori,totalamount as loanamountacc,").append("0.00 as clearamountori,")
			.append("0.00 as clearamountacc,").append("0.00 as repayamountori,0.00 as repayamountacc,")
			.append("totalamount as norepayamountori,").append("totalamount as norepayamountacc,")
			.append("orderdate as repaydate,").append("0 as repaystatus,").append("'' as description,")
			.append("'4' as billtype,").append("'er_hotelbill' as reportformid,")
			.append("bookeddept.name as loanpayerdept,company.name as loanpayercomp,")
			.append("bookedname as loanpayer,").append("sourcebookedid as loanpayerid,")
			.append("0 as summarytype,").append("expcommitdepnum.name as loanpayercostdept,")
			.append("expcommitcomnum.name as loanpayercostcompany,").append("CURDATE() as head_paydate,")
			.append("0 as loandays,").append("NULL as bookeddate");

	/**
	 * 用车服务单查询字段
	 */
	protected static StringBuilder carBillSelect = new StringBuilder()
			.append("id,orderdate as bizdate,").append("ordernum as billno,currency as currency, currency as detailcurrency,")
			.append("totalamount as loanamountori,totalamount as loanamountacc,").append("0.00 as clearamountori,")
			.append("0.00 as clearamountacc,").append("0.00 as repayamountori,0.00 as repayamountacc,")
			.append("totalamount as norepayamountori,").append("totalamount as norepayamountacc,").append("orderdate as repaydate,")
			.append("0 as repaystatus,").append("'' as description,")
			.append("'5' as billtype,").append("'er_vehiclebill' as reportformid,")
			.append("bookeddept.name as loanpayerdept,company.name as loanpayercomp,").append("bookedname as loanpayer,")
			.append("sourcebookedid as loanpayerid,").append("0 as summarytype,")
			.append("expcommitdepnum.name as loanpayercostdept,").append("expcommitcomnum.name as loanpayercostcompany,")
			.append("CURDATE() as head_paydate,").append("0 as loandays,").append("NULL as bookeddate");

	/**
	 * 日常借款还款明细 查询条件设置
	 * @param queryParam 配置条件
	 * @param tripReqFilterList 出差申请单查询
	 * @param dailyLoanFilterList 日常借款查询
	 * @param orderBillFilterList 加入各订单查询
	 * @param dataSetFilterList handleDataSet加入查询
	 */
	public static void setReportFilter(ReportQueryParam queryParam, List<QFilter> tripReqFilterList, List<QFilter> dailyLoanFilterList,
			List<QFilter> orderBillFilterList, List<QFilter> dataSetFilterList, boolean isForFi) {
		// userId defaults to the requesting user and is replaced by a non-null, non-zero "applier"
		// filter value; it is used only in the non-finance branch below.
		RequestContext requestContext = RequestContext.get();
		Long userId = Long.valueOf(requestContext.getUserId());
		Long applier = queryParam.getFilter().getLong("applier");
		if (applier != null && applier != 0) {
			userId = applier;
		}
		// Order bills are always restricted to those not yet reimbursed.
		orderBillFilterList.add(QFilter.of("isreimburse=?", false));
		FilterInfo commonFilterInfo = queryParam.getFilter();

		// Runs before the item loop, so an always-false order condition is present whenever any
		// loan-only filter item exists, whatever the item order.
		excludeOrder(commonFilterInfo, orderBillFilterList);

		commonFilterInfo.getFilterItems().forEach(filterItem -> {
			String propName = filterItem.getPropName();
			Object value = filterItem.getValue();
			String compareType = filterItem.getCompareType();
			// Splits on a literal dot, so "currencytype.number" gives ["currencytype", "number"];
			// names without a dot give a one-element array.
			String[] splitQueryEle = propName.split("\\.");
			// Loan bills are dated by bizdate and orders by orderdate; the trip and daily lists
			// share the same QFilter instance.
			if ("paramdate".equals(propName)) {
				QFilter bizdateFilter = new QFilter("bizdate", compareType, value);
				QFilter orderdateFilter = new QFilter("orderdate", compareType, value);
				tripReqFilterList.add(bizdateFilter);
				dailyLoanFilterList.add(bizdateFilter);
				orderBillFilterList.add(orderdateFilter);
			} else if("costcompanyfilter".equals(splitQueryEle[0])) {
				// Only a two-part name such as "costcompanyfilter.id" adds conditions; a bare or
				// deeper name adds nothing.
				if(splitQueryEle.length==2) {
					QFilter tripDataFilter = new QFilter("tripentry.entrycostcompany."+splitQueryEle[1], compareType, value);
					QFilter dailyDataFilter = new QFilter("expenseentryentity.entrycostcompany."+splitQueryEle[1], compareType, value);
					QFilter orderdateFilter = new QFilter("expcommitcomnum."+splitQueryEle[1], compareType, value);
					tripReqFilterList.add(tripDataFilter);
					dailyLoanFilterList.add(dailyDataFilter);
					orderBillFilterList.add(orderdateFilter);
				}
			}
			else if ("currencytype".equals(splitQueryEle[0])) {
				// For example, "currencytype.number" becomes "currency.number", and a bare
				// "currencytype" compares the currency reference itself; the one filter goes to
				// all three query lists.
				QFilter currencyFilter = new QFilter(splitQueryEle.length > 1 ? "currency." + splitQueryEle[1] : "currency", compareType, value);
				tripReqFilterList.add(currencyFilter);
				dailyLoanFilterList.add(currencyFilter);
				orderBillFilterList.add(currencyFilter);
			} else if ("paramstatus".equals(propName)) {
				if (value != null) {
					switch (value.toString()) {
					case "0":
						FilterInfo filter = queryParam.getFilter();
						String billtype = filter.getString("billtype");
						// With a billtype filter, only one list gets the balance condition:
						// "er_dailyloanbill" targets daily loan entries, and any other non-null
						// value targets trip entries.
						if (billtype != null) {
							if ("er_dailyloanbill".equals(billtype)) {
								QFilter notRePayFilter = new QFilter("expenseentryentity.orgiexpebalanceamount", ">", 0);
								dailyLoanFilterList.add(notRePayFilter);
							} else {
								QFilter notRePayFilter = new QFilter("tripentry.oriaccbalanceamount", ">", 0);
								tripReqFilterList.add(notRePayFilter);
							}
						} else {
							QFilter notLoanRePayFilter = new QFilter("expenseentryentity.orgiexpebalanceamount", ">", 0);
							dailyLoanFilterList.add(notLoanRePayFilter);
							QFilter notRePayFilter = new QFilter("tripentry.oriaccbalanceamount", ">", 0);
							tripReqFilterList.add(notRePayFilter);
						}
						break;
					case "1":
						FilterInfo sfilter = queryParam.getFilter();
						String billtypeEx = sfilter.getString("billtype");
						if (billtypeEx != null) {
							if ("er_dailyloanbill".equals(billtypeEx)) {
								QFilter notRePayFilter = new QFilter("expenseentryentity.orgiexpebalanceamount", "<=", 0);
								dailyLoanFilterList.add(notRePayFilter);
							} else {
								QFilter notRePayFilter = new QFilter("tripentry.oriaccbalanceamount", "<=", 0);
								tripReqFilterList.add(notRePayFilter);
							}
						} else {
							QFilter notLoanRePayFilter = new QFilter("expenseentryentity.orgiexpebalanceamount", "<=", 0);
							dailyLoanFilterList.add(notLoanRePayFilter);
							QFilter notTripRePayFilter = new QFilter("tripentry.oriaccbalanceamount", "<=", 0);
							tripReqFilterList.add(notTripRePayFilter);
						}
						// Combined with the isapprove = "0" condition added after the loop, a
						// settled-status query returns no order rows; order rows always carry
						// repaystatus 0.
						orderBillFilterList.add(new QFilter("isapprove", "=", "1"));
						break;
					case "2":
					default:
						break;
					}
				}
			} else if ("paramcompany".equals(splitQueryEle[0])) {
				QFilter companyFilter = new QFilter(splitQueryEle.length > 1 ? "company." + splitQueryEle[1] : "company", compareType, value);
				tripReqFilterList.add(companyFilter);
				dailyLoanFilterList.add(companyFilter);
				orderBillFilterList.add(companyFilter);
			} else if ("parambilltype".equals(propName)) {
				// billtype is a literal column ('1' to '5') produced by the select strings, so it
				// can only be filtered after the union, in memory.
				dataSetFilterList.add(new QFilter("billtype", compareType, value));
			} else if ("loanpayer".equals(propName)||"loanpayerfiltercolumnap.id".equals(propName)) {
				tripReqFilterList.add(new QFilter("applier", compareType, value));
				dailyLoanFilterList.add(new QFilter("applier", compareType, value));
				orderBillFilterList.add(new QFilter("sourcebookedid", compareType, value));
			} else if ("loanpayerfiltercolumnap.name".equals(propName)) {
				tripReqFilterList.add(new QFilter("applier.name", compareType, value));
				dailyLoanFilterList.add(new QFilter("applier.name", compareType, value));
				orderBillFilterList.add(new QFilter("sourcebookedid.name", compareType, value));
			} else if ("isadvancefilter".equals(propName)) {
				// isadvance is a real column only on daily loan bills; the other sources get a
				// literal false, so the filter is applied to the merged set. Only "=" with a
				// non-"EMPTY" value, or "!=", is accepted, and "1" becomes true while anything
				// else becomes false. Any other operator throws KDBizException.
				if (("=".equals(compareType) && !"EMPTY".equals(value.toString())) || "!=".equals(compareType)) {
					dataSetFilterList.add(new QFilter("isadvance", compareType, (value.toString().equals("1")) ? true : false));
				} else {
					throw new KDBizException(ResManager.loadKDString("请重新选择“预付”查询条件，仅支持“等于”或“不等于”。","EmployeeLoanRepayReportForFI_2","fi-er-report",new Object[] {}));
				}
			} else if ("ishasvoucher".equals(propName)) {
				// The voucher flag restricts only the loan bills; order rows get a literal false
				// hasvoucher column. Operators other than "=" and "!=" throw.
				if ("=".equals(compareType) || "!=".equals(compareType)) {
					tripReqFilterList.add(new QFilter("hasvoucher", compareType, (value.toString().equals("1")) ? true : false));
					dailyLoanFilterList.add(new QFilter("hasvoucher", compareType, (value.toString().equals("1")) ? true : false));
				} else {
					throw new KDBizException(ResManager.loadKDString("请重新选择“生成凭证”查询条件，仅支持“等于”或“不等于”。","EmployeeLoanRepayReportForFI_3","fi-er-report",new Object[] {}));
				}
			} else if ("parambookdate".equals(propName)) {
				// Only loan bills are filtered by booked date; order rows select NULL as
				// bookeddate and are not restricted here.
				QFilter bookeddateFilter = new QFilter("bookeddate", compareType, value);
				tripReqFilterList.add(bookeddateFilter);
				dailyLoanFilterList.add(bookeddateFilter);
			} else if (getList().contains(propName)) {
				setLoanReqFilter(filterItem, tripReqFilterList, dailyLoanFilterList);
			}
		});
		// Trip requests count only when flagged as loans, and both loan bill types must have
		// status G or I.
		tripReqFilterList.add(new QFilter("isloan", "=", "1"));
		QFilter stateFilter = new QFilter("billstatus", "in", Arrays.asList("G", "I"));
		tripReqFilterList.add(stateFilter);
		dailyLoanFilterList.add(stateFilter);
		// Orders need isapprove "0" and a non-null orderdate; the latter also guarantees the
		// repaydate derived from orderdate later.
		orderBillFilterList.add(new QFilter("isapprove", "=", "0"));
		orderBillFilterList.add(new QFilter("orderdate", "is not null", null));
		// Finance mode scopes by organisation permission, but only when no company filter was
		// chosen. Otherwise the result is scoped to the user's own and managed bills.
		if (isForFi) {
			List<FilterItemInfo> filterItems = commonFilterInfo.getFilterItems("paramcompany");
			// 个性化没有选择公司查询条件时，查询权限
			if (filterItems == null || filterItems.size() == 0) {
				// appId falls back to "em" when there is no appId item or its value is blank.
				String appId = "em";
				FilterItemInfo appFilter = commonFilterInfo.getFilterItem("appId");
				if (appFilter != null) {
					appId = (String) appFilter.getValue();
				}
				appId = StringUtils.defaultIfBlank(appId, "em");
				List<Long> orgsList = null;
				// If this lookup reports permission on all organisations, orgsList stays null,
				// meaning this lookup adds no restriction.
				HasPermOrgResult orgsResult = PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID(), appId, "er_employee_loan_repay_fi", "47150e89000000ac");
				if (!orgsResult.hasAllOrgPerm()) {
					orgsList = orgsResult.getHasPermOrgs();
				}
				// The second lookup's organisations are merged into the first list. If both
				// lookups report all-organisation permission, orgsList stays null and no
				// organisation filter is added.
				HasPermOrgResult adminorgsResult = PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID().longValue(), "01", appId,
						"er_employee_loan_repay_fi", "47150e89000000ac");
				if (!adminorgsResult.hasAllOrgPerm()) {
					List<Long> adminorgsList = adminorgsResult.getHasPermOrgs();
					if (orgsList != null) {
						orgsList.addAll(adminorgsList);
					} else {
						orgsList = adminorgsList;
					}
				}
				// The main-organisation property name is read from each entity's metadata; the
				// hotel bill's name is used for the shared order list, so it applies to plane and
				// car queries too.
				if (orgsList != null) {
					tripReqFilterList.add(new QFilter(((BillEntityType) EntityMetadataCache.getDataEntityType("er_tripreqbill")).getMainOrgProperty().getName() + ".id",
							"in", orgsList));
					dailyLoanFilterList.add(new QFilter(((BillEntityType) EntityMetadataCache.getDataEntityType("er_dailyloanbill")).getMainOrgProperty().getName() + ".id",
							"in", orgsList));
					orderBillFilterList.add(new QFilter(((BillEntityType) EntityMetadataCache.getDataEntityType("er_hotelbill")).getMainOrgProperty().getName() + ".id", "in",
							orgsList));
				}
			}
		} else {
			// Loan bills are kept when the user is the applier or, if the user heads departments,
			// when the entry cost department is one of them. Orders are kept only when the user is
			// the booked person.
			QFilter applierFilter = new QFilter("applier", "=", userId);
			List<Object> depts = getManagerDept(userId);
			if(depts != null) {
				tripReqFilterList.add(applierFilter.or(new QFilter("tripentry.entrycostdept", "in", depts)));
				dailyLoanFilterList.add(new QFilter("applier", "=", userId).or(new QFilter("expenseentryentity.entrycostdept", "in", depts)));
			}else {
				tripReqFilterList.add(applierFilter);
				dailyLoanFilterList.add(applierFilter);
			}
			orderBillFilterList.add(new QFilter("sourcebookedid.id", "=", userId));
		}

		// Logs the three query lists; the in-memory list is not logged.
		logger.info("财务借还款报表查询条件：" + "tripReqFilterList：" + tripReqFilterList + "  ,dailyLoanFilterList:" + dailyLoanFilterList
				+ "  ,orderBillFilterList:" + orderBillFilterList);
	}
	
	// Returns the departments of the user's entries flagged as in charge, or null when there are
	// none; the caller treats null as "manages no departments".
	private static List<Object> getManagerDept(Long userId){
		DynamicObjectCollection collection = QueryServiceHelper.query(
				"bos_user", "entryentity.dpt", new QFilter[] 
						{ new QFilter("id", "=", userId),
						new QFilter("entryentity.isincharge", "=", Boolean.TRUE) });
		if(!collection.isEmpty())
			return collection.stream().map(v -> v.get("entryentity.dpt")).collect(Collectors.toList());
		return null;
	}

	// Adds a constant false isadvance column so the trip and order data sets carry the same
	// columns as the daily set, which selects a real isadvance.
	private static DataSet handleDataSetAfterQuery(DataSet dataSet) {
		return dataSet.addField("false", "isadvance");
	}

	/**
	 * 初始化报表查询结果
	 */
	public static DataSet queryReportDataSet(List<QFilter> tripReqFilterList, List<QFilter> dailyLoanFilterList,
			List<QFilter> orderBillFilterList, List<QFilter> dataSetFilterList) {
		// One DAO per source entity, each queried with its own select string and filter list.
		IErDao tripReqBillDao = ErDaoFactory.getInstance("er_tripreqbill");
		IErDao dailyLoanBillDao = ErDaoFactory.getInstance("er_dailyloanbill");
		IErDao planeBillDao = ErDaoFactory.getInstance("er_planebill");
		IErDao hotelBillDao = ErDaoFactory.getInstance("er_hotelbill");
		IErDao carBillDao = ErDaoFactory.getInstance("er_vehiclebill");

		// All five source sets are opened in one try-with-resources. The daily set is used as
		// queried because its select already includes isadvance. Order sets get hasvoucher and
		// then isadvance as literal false columns before orderSelect fixes the column order.
		try (DataSet tripReqDataSet = handleDataSetAfterQuery(
				tripReqBillDao.queryDataSet(classname, tripReqSelect.toString(), tripReqFilterList.toArray(new QFilter[tripReqFilterList.size()])));
				DataSet dailyLoanDataSet = dailyLoanBillDao.queryDataSet(classname, dailyLoanSelect.toString(),
						dailyLoanFilterList.toArray(new QFilter[dailyLoanFilterList.size()]));
				DataSet planeBillDataSet = handleDataSetAfterQuery(planeBillDao
						.queryDataSet(classname, planeBillSelect.toString(), orderBillFilterList.toArray(new QFilter[orderBillFilterList.size()])).addField("false","hasvoucher"));
				DataSet hotelBillDataSet = handleDataSetAfterQuery(hotelBillDao
						.queryDataSet(classname, hotelBillSelect.toString(), orderBillFilterList.toArray(new QFilter[orderBillFilterList.size()])).addField("false","hasvoucher"));
				DataSet carBillDataSet = handleDataSetAfterQuery(carBillDao
						.queryDataSet(classname, carBillSelect.toString(), orderBillFilterList.toArray(new QFilter[orderBillFilterList.size()])).addField("false","hasvoucher"));) {
			// 处理查询到的数据
			DataSet orderBillDataSet = handleOrderDataSet(planeBillDataSet.union(hotelBillDataSet).union(carBillDataSet));
			// Projecting onto mainSelect gives the loan rows a fixed column order for the union
			// with the reshaped order rows.
			DataSet tripAndDailyDataSet = tripReqDataSet.union(dailyLoanDataSet).select(mainSelect);
			// When neither trip nor daily bills matched, only the order rows are passed on.
			if(tripAndDailyDataSet.hasNext()) {
				return handleDataSet(tripAndDailyDataSet.union(orderBillDataSet), dataSetFilterList);
			}else {
				return handleDataSet(orderBillDataSet, dataSetFilterList);
			}
		}
	}

	// Same columns as mainSelect for orders, except that repaydate is recomputed as orderdate plus
	// 30 days (an order on day D is due on D + 30). loandays and summarytype are literal zeros.
	private static String[] orderSelect = { "id", "bizdate", "billno", "currency", "detailcurrency", "loanamountori", "loanamountacc",
			"clearamountori", "clearamountacc", "repayamountori", "repayamountacc", "norepayamountori", "norepayamountacc", "DATEADD('Day',30,repaydate) as repaydate",
			"repaystatus", "description", "billtype", "reportformid", "loanpayerdept", "loanpayercomp", "loanpayercostdept","loanpayercostcompany",
			"loanpayerid","0 as summarytype","loanpayer","head_paydate","0 as loandays","bookeddate","hasvoucher","isadvance"};

	/**
	 * 对各业务订单的查询结果处理
	 */
	private static DataSet handleOrderDataSet(DataSet orderDataSet) {
		// Reassigns the projected set; the union of the three order sources is consumed here.
		orderDataSet = orderDataSet.select(orderSelect);
		return orderDataSet;
	}

	/**
	 * 实现个性化查询条件筛选
	 */
	private static DataSet handleDataSet(DataSet mainDataSet, List<QFilter> dataSetFilterList) {
		// Joins the in-memory filters into one expression. For filters A and B the builder holds "
		// and A and B", and replaceFirst drops the leading " and " to give "A and B". It relies on
		// each QFilter's string form being accepted by DataSet.filter.
		StringBuilder dataSetFilter = new StringBuilder();
		dataSetFilterList.forEach(v -> {
			dataSetFilter.append(" and ");
			dataSetFilter.append(v);
		});
		if (!dataSetFilterList.isEmpty()) {
			mainDataSet = mainDataSet.filter(dataSetFilter.toString().replaceFirst(" and ", ""));
		}

		// Sorting by loanpayerid keeps each payer's rows contiguous, which handleCollection needs
		// in order to detect where one payer ends. Within a payer the newest bizdate comes first.
		mainDataSet = mainDataSet.orderBy(new String[] { "loanpayerid","bizdate desc" });

		// 分组合计
		try (DataSet groupDataSet = handleGroupDataSet(mainDataSet)) {
			// 合计
			try (DataSet totalDataSet = handleTotalDataSet(groupDataSet);
					DataSet resultDataSet = handleCollection(mainDataSet, groupDataSet);) {
				// Passes on a null result from handleCollection instead of calling union on it.
				if (resultDataSet == null) {
					return null;
				}
				// Grand-total rows are placed after all detail and subtotal rows.
				return resultDataSet.union(totalDataSet);
			}
		}
	}

	// 按loanpayerid、currency分组汇总，生成小计行
	private static DataSet handleGroupDataSet(DataSet mainDataSet) {
		// Groups a copy so that mainDataSet can still be iterated later by handleCollection.
		DataSet groupDataSet = mainDataSet.copy();
		// Only accounting-currency amounts are summed per payer and currency; original-currency
		// amount columns become null in subtotal rows.
		groupDataSet = groupDataSet.groupBy(new String[] { "loanpayerid","currency" }).sum("loanamountacc").sum("clearamountacc").sum("repayamountacc").sum("norepayamountacc")
				.finish();

		// Aliases are uppercased so the membership check below is case-insensitive.
		Field[] groupFields = groupDataSet.getRowMeta().getFields();
		Set<String> groupFieldsSet = new HashSet<>();
		Stream.of(groupFields).forEach(record -> groupFieldsSet.add(record.getAlias().toUpperCase()));

		Field[] reportAllFields = mainDataSet.getRowMeta().getFields();
		List<String> groupSelectFields = Lists.newArrayListWithExpectedSize(32);
		// Rebuilds the full column list in mainDataSet's order so subtotal rows fit its row
		// layout. Grouped columns pass through and every other column becomes null. loanpayer
		// instead carries the localized subtotal label and summarytype becomes 2; for example,
		// LOANAMOUNTORI becomes "null as LOANAMOUNTORI".
		for (Field field : reportAllFields) {
			String fieldName = field.getAlias().toUpperCase();
			String emptyField = fieldName;
			if (!groupFieldsSet.contains(fieldName)) {
				emptyField = "null as " + fieldName;
				if ("loanpayer".equalsIgnoreCase(fieldName)) {
					emptyField = String.format("'%s' as %s",
							ResManager.loadKDString("小计", "ReportUtil_0", "fi-er-report", new Object[] {}), fieldName);
				}
				if("summarytype".equalsIgnoreCase(fieldName)) {
					emptyField = "2 as "+fieldName;
				}
			}
			groupSelectFields.add(emptyField);
		}
		groupDataSet = groupDataSet.select(groupSelectFields.toArray(new String[groupSelectFields.size()]));
		// Subtotals are sorted by payer to match the detail order.
		return groupDataSet.orderBy(new String[] {"loanpayerid"});
	}

	// 生成合计行
	private static DataSet handleTotalDataSet(DataSet dataSet) {
		// Sums the subtotal rows per currency, which equals summing the details per currency.
		// Example: payer A has CNY 100 and 50, payer B has CNY 30; the subtotals are 150 and 30,
		// so the total is CNY 180.
		DataSet totakDataSet = dataSet.copy();
		totakDataSet = totakDataSet.groupBy(new String[]{"currency"}).sum("loanamountacc").sum("clearamountacc").sum("repayamountacc").sum("norepayamountacc")
				.finish();

		Field[] groupFields = totakDataSet.getRowMeta().getFields();
		Set<String> groupFieldsSet = new HashSet<>();
		Stream.of(groupFields).forEach(record -> groupFieldsSet.add(record.getAlias().toUpperCase()));

		Field[] reportAllFields = dataSet.getRowMeta().getFields();
		List<String> groupSelectFields = Lists.newArrayListWithExpectedSize(32);
		for (Field field : reportAllFields) {
			String fieldName = field.getAlias().toUpperCase();
			String emptyField = fieldName;
			// Here loanpayerid is not grouped either, so it becomes null, while loanpayer gets the
			// localized total label and summarytype becomes 1.
			if (!groupFieldsSet.contains(fieldName)) {
				emptyField = "null as " + fieldName;
				if ("loanpayer".equalsIgnoreCase(fieldName)) {
					emptyField = String.format("'%s' as %s",
							ResManager.loadKDString("合计", "ReportUtil_1", "fi-er-report", new Object[] {}), fieldName);
				}
				if("summarytype".equalsIgnoreCase(fieldName)) {
					emptyField = String.format("%s as %s","1",fieldName);
				}
			}
			groupSelectFields.add(emptyField);
		}
		totakDataSet = totakDataSet.select(groupSelectFields.toArray(new String[groupSelectFields.size()]));
		return totakDataSet;
	}

	// 在每个借款人的明细行之后插入其小计行
	private static DataSet handleCollection(DataSet mainDataSet, DataSet groupDataSet) {
		// The builder uses mainDataSet's row meta; subtotal rows match it because
		// handleGroupDataSet followed that same field order.
		Algo algo = Algo.create(classname);
		DataSetBuilder datasetBuilder = algo.createDataSetBuilder(mainDataSet.getRowMeta());
		String prevRecordName = "";
		Map<String, Object> currentGroupRecord = null;
		RowMeta rowMeta;
		List<Map<String, Object>> groupDataLists;
		// Loads the subtotals into memory as maps keyed by lowercase field name; the copy is
		// closed once they are read.
		try (DataSet groupDataSetCopy = groupDataSet.copy()) {
			rowMeta = groupDataSetCopy.getRowMeta();
			groupDataLists = transToList(groupDataSetCopy);
		}
		// Walks the sorted detail rows and emits the previous payer's subtotals when loanpayerid
		// changes. Example: rows A1, A2, B1 produce A1, A2, the A subtotals, B1, and then the B
		// subtotals after the loop.
		for (Row mainRecord : mainDataSet) {
			String currentMainRecordLoanpayer = mainRecord.getString("loanpayerid");
			// Finds the first subtotal row for this payer; if none matches, currentGroupRecord
			// keeps the value from an earlier row.
			for (Map<String, Object> groupRow : groupDataLists) {
				String groupRowLoanpayerName = String.valueOf(groupRow.get("loanpayerid"));
				if (currentMainRecordLoanpayer != null && currentMainRecordLoanpayer.equals(groupRowLoanpayerName)) {
					currentGroupRecord = groupRow;
					break;
				}
			}
			// Seeds prevRecordName from the first matched payer so the first row does not trigger
			// a subtotal.
			if (currentGroupRecord != null && "".equals(prevRecordName)) {
				prevRecordName = String.valueOf(currentGroupRecord.get("loanpayerid"));
			}
			// A detail row is copied only once some subtotal row has matched; rows whose
			// loanpayerid is null are not copied.
			if (prevRecordName != null && currentMainRecordLoanpayer != null && currentGroupRecord != null) {
				if (!currentMainRecordLoanpayer.equals(prevRecordName)) {
					appendSubtotalRows(datasetBuilder, rowMeta, groupDataLists, prevRecordName);
					datasetBuilder.append(mainRecord);
				} else {
					datasetBuilder.append(mainRecord);
				}
				prevRecordName = currentMainRecordLoanpayer;
			}
		}
		// Emits the subtotals of the last payer matched, since no later payer change triggers
		// them.
		if (null != currentGroupRecord) {
			appendSubtotalRows(datasetBuilder, rowMeta, groupDataLists, String.valueOf(currentGroupRecord.get("loanpayerid")));
		}
		return datasetBuilder.build();
	}

	// 追加该借款人的全部小计行（每个币别一行）
	private static void appendSubtotalRows(DataSetBuilder datasetBuilder, RowMeta rowMeta, List<Map<String, Object>> groupDataLists, String loanpayer) {
		// Appends one row per currency for the payer. Ids are compared as strings so the map
		// values line up with the Row.getString result used by the caller.
		for (Map<String, Object> groupRow : groupDataLists) {
			if (loanpayer.equals(String.valueOf(groupRow.get("loanpayerid")))) {
				datasetBuilder.append(transToRow(rowMeta, groupRow));
			}
		}
	}

	// Orders map values by the row meta's fields, looking them up by lowercase name as transToList
	// stored them; a missing key yields null.
	private static Object[] transToRow(RowMeta rowMeta, Map<String, Object> smallRecordRow) {

		Field[] fields = rowMeta.getFields();
		Object[] rowValues = new Object[fields.length];
		int i = 0;
		for (Field field : fields) {
			rowValues[i++] = smallRecordRow.get(field.getName().toLowerCase());
		}
		return rowValues;
	}

	// Each row becomes a LinkedHashMap keyed by lowercase field name; the LinkedList keeps the
	// data set's row order.
	private static List<Map<String, Object>> transToList(DataSet dataSet) {
		List<Map<String, Object>> list = new LinkedList<>();
		Field[] fields = dataSet.getRowMeta().getFields();

		for (Row row : dataSet) {
			Map<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(fields.length);
			for (Field field : fields) {
				map.put(field.getName().toLowerCase(), row.get(field.getName()));
			}
			list.add(map);
		}
		return list;
	}

	// Loan-only filter names; dropping the leading "p" gives the loan-bill field path, so
	// "pbillno" maps to "billno".
	private static List list = Arrays.asList("pentrycostdept.id", "porg.id", "pentrycostdept.name", "porg.name", "pbillno", "pdescription",
			"papplier.id", "papplier.name");

	// Shared by excludeOrder (prefix match) and setReportFilter (exact match).
	public static List getList() {
		return list;
	}

	// If any filter item's name starts with a listed name, adds "1 != 1", which never holds, so
	// all order queries return no rows.
	public static void excludeOrder(FilterInfo commonFilterInfo, List<QFilter> orderBillFilterList) {
		// 判断个性化查询信息是否存在于getList()中存在的查询条件
		boolean excludeOrders = commonFilterInfo.getFilterItems().stream()
				.anyMatch(filterItem -> getList().stream().anyMatch(e -> filterItem.getPropName().startsWith(e.toString())));
		if (excludeOrders) {
			// Goes into the shared order list and so empties the plane, hotel and car results
			// alike.
			orderBillFilterList.add(new QFilter("1", "!=", 1));
		}

	}

	public static void setLoanReqFilter(FilterItemInfo filterItem, List<QFilter> tripReqFilterList, List<QFilter> dailyLoanFilterList) {
		String propName = filterItem.getPropName();
		Object value = filterItem.getValue();
		String compareType = filterItem.getCompareType();
		// "pentrycostdept.id" becomes "tripentry.entrycostdept.id" on trips and
		// "expenseentryentity.entrycostdept.id" on daily loans; the split needs the dot, which
		// every listed name with this prefix has.
		if (propName.startsWith("pentrycostdept")) {
			String idOrName = propName.split("\\.")[1];
			tripReqFilterList.add(new QFilter("tripentry.entrycostdept." + idOrName, compareType, value));
			dailyLoanFilterList.add(new QFilter("expenseentryentity.entrycostdept." + idOrName, compareType, value));
		} else {
			// Drops the leading "p", so "papplier.name" becomes "applier.name" and "porg.id"
			// becomes "org.id"; both loan lists get the same path.
			String prop = propName.substring(1);
			tripReqFilterList.add(new QFilter(prop, compareType, value));
			dailyLoanFilterList.add(new QFilter(prop, compareType, value));
		}
	}
}

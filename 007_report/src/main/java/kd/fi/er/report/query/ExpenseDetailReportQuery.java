/*
 * Builds the expense detail report from the expense detail ledger entity. query reads the
 * statistical dimensions and period from the filter, getDataSet loads ledger rows limited to
 * permitted organisations and to in-transit or finished status, and sumByGroup totals the amounts
 * per dimension, period and currency. The result is returned flat, or as an organisation tree
 * through appendOrgInfo and buildtreeData when level display is on. The statisticaldimension list
 * is shared and changed along the way: sumByGroup appends number columns and currency to it, and
 * the flat branch then builds rowid from the grown list.
 */
package kd.fi.er.report.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.report.DetailReportQueryUtil;
import kd.fi.er.report.treerpt.RowWrap;
import kd.fi.er.report.treerpt.RowWrapGroup;
import kd.fi.er.report.treerpt.TreeQueryParam;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用明细表
 */
@SdkDeprecated
public class ExpenseDetailReportQuery extends AbstractReportListDataPlugin {

	private static Log logger = LogFactory.getLog(ExpenseDetailReportQuery.class);
	private static String ER_EXPENSE_DETAILDATA = "er_expense_detaildata";

	@Override
	public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
		TreeQueryParam treeQueryParam = new TreeQueryParam(queryParam);
		FilterInfo filterInfo = queryParam.getFilter();
		// 从费用明细台账里获取数据
		DataSet dataSet = getDataSet(getTargetEntity(), treeQueryParam, filterInfo);
		// The dimension filter may arrive as a single String or as a List. Any other value type
		// leaves groups empty, which is then rejected below as a missing dimension. Only the "IN"
		// and "=" compare types are accepted.
		FilterItemInfo filterItemInfo = filterInfo.getFilterItem("pstatisticaldimension");
		String[] groups = new String[0];
		if (filterItemInfo != null) {
			if (filterItemInfo.getValue() instanceof String) {
				groups = new String[] { filterItemInfo.getValue().toString() };
			} else if (filterItemInfo.getValue() instanceof List) {
				groups = (String[]) ((List) filterItemInfo.getValue()).toArray(new String[0]);
			}
			List<String> in = Arrays.asList(new String[] { "IN", "=" });
			if (!in.contains(filterItemInfo.getCompareType())) {
				throw new KDBizException(ResManager.loadKDString("统计维度仅支持“等于”、“在...中”等条件查询。",
						"ExpenseDetailReportPlugin_10", "fi-er-report", new Object[0]));
			}
		}
		if ((groups == null) || (groups.length == 0)) {
			throw new KDBizException(ResManager.loadKDString("统计维度不能为空。", "ExpenseDetailReportPlugin_0", "fi-er-report",
					new Object[0]));
		}
		List<String> statisticaldimension = new ArrayList(Arrays.asList(groups));
		String pstatisticalperiod = "";
		// Period codes map "1" to year, "2" to quarter and "3" to yearmonth, which are ledger
		// columns; any other string is used as given. A non-String value adds no period column, so
		// statisticalperiod later becomes an empty string.
		if ((filterInfo.getFilterItem("pstatisticalperiod").getValue() instanceof String)) {
			pstatisticalperiod = (String) filterInfo.getFilterItem("pstatisticalperiod").getValue();
			if ("1".equals(pstatisticalperiod)) {
				pstatisticalperiod = "year";
			} else if ("2".equals(pstatisticalperiod)) {
				pstatisticalperiod = "quarter";
			} else if ("3".equals(pstatisticalperiod)) {
				pstatisticalperiod = "yearmonth";
			}
			statisticaldimension.add(pstatisticalperiod);
		}
		// 汇总时收集查询字段列表
		RefObject<List<String>> refObject = new RefObject(new ArrayList(10));
		DataSet data = sumByGroup(dataSet, statisticaldimension, refObject, pstatisticalperiod);

		// 业务处理
		if (treeQueryParam.isLevelShow()) {
			DataSet buildtreeData = buildtreeData(data, treeQueryParam);
			return buildtreeData;
		} else {
			// In the flat branch every row is a root with pid '0' that is not a group node, and
			// rowid concatenates the columns in statisticaldimension, which by now also holds the
			// added number columns and currency. For example, dimensions [company] with period "1"
			// give concat(company,year,companynumber,currency).
			return data.addFields(
					new String[] { "'0'",
							String.format("concat(%1s)", StringUtils.join(statisticaldimension.toArray(), ",")), "false" },
					new String[] { "pid", "rowid", "isgroupnode" });
		}

	}

	/**
	 * Joins organisation data, then copies each row into a wider row with five extra columns,
	 * setting rowid to the row's 1-based position in the joined result. Rows whose cost company
	 * matched no organisation (null number) are skipped but still use up a sequence number, so
	 * rowids can have gaps. Only rowid is set here; orgname, forgname, pid and isgroupnode are
	 * null in the row handed to RowWrap. Duplicates are dropped using RowWrap equality, and the
	 * rows are written in RowWrapGroup's order.
	 */
	private DataSet buildtreeData(DataSet rawData, TreeQueryParam treeQueryParam) {
		// 添加展示组织信息
		rawData = appendOrgInfo(rawData, treeQueryParam);

		// build new dataset
		RowMeta rowMeta = rawData.getRowMeta();
		int rawFieldCount = rowMeta.getFieldCount();
		// 层级显示，增加组织名称、行id、父id、分组标识等5个字段
		Field[] newFields = new Field[rawFieldCount + 5];
		for (int i = 0; i < rawFieldCount; i++) {
			newFields[i] = rowMeta.getField(i);
		}
		newFields[rawFieldCount] = new Field("orgname", DataType.StringType);
		newFields[rawFieldCount + 1] = new Field("forgname", DataType.StringType);
		newFields[rawFieldCount + 2] = new Field("rowid", DataType.StringType);
		newFields[rawFieldCount + 3] = new Field("pid", DataType.StringType);
		newFields[rawFieldCount + 4] = new Field("isgroupnode", DataType.BooleanType);
		RowMeta newMeta = new RowMeta(newFields);

		RowWrapGroup rowWrapGroup = new RowWrapGroup();
		int seq = 1; // 对应rowid
		Iterator<Row> iterator = rawData.iterator();
		while (iterator.hasNext()) {
			Object[] newRow = new Object[newFields.length];
			Row rawRow = iterator.next();
			for (int i = 0; i < rawFieldCount; i++) {
				newRow[i] = rawRow.get(i);
			}
			newRow[rawFieldCount + 2] = String.valueOf(seq);
			Long costcompany = rawRow.getLong("costcompany");
			String costCompanyNumber = rawRow.getString("number");
			if (costCompanyNumber != null) {
				rowWrapGroup.addRowWrap(new RowWrap(newRow, newMeta, rawRow.getBoolean("isleaf"),
						String.valueOf(seq), costcompany, rawRow.getLong("porgid"), rawRow.getString("longnumber"),
						rawRow.getString("pnumber"), costCompanyNumber));
			}
			seq++;
		}
		List<RowWrap> list = rowWrapGroup.get();
		list = list.stream().distinct().collect(Collectors.toList()); // 返回不重复的对象集合
		DataSetBuilder treeDataSetBuilder = Algo.create("fi.tree.expensedetail").createDataSetBuilder(newMeta);
		list.stream().forEach(v -> treeDataSetBuilder.append(v.getRowData()));
		return treeDataSetBuilder.build();
	}

	/**
	 * Reads the organisation structure of the view chosen in the orgview.id filter, or view 10
	 * when none is chosen, and left-joins it on costcompany. Each row gains its org's parent id,
	 * parent number, leaf flag, long number and number; rows with no matching org keep nulls
	 * there. The org dataset is closed after the join is finished.
	 */
	private DataSet appendOrgInfo(DataSet oriDataSet, TreeQueryParam treeQueryParam) {

		String selectFields = "org orgid,parent porgid,parent.number pnumber,isleaf,longnumber,org.number number";

		// 查询时选择的“行政组织”视图
		Object value = treeQueryParam.getQueryParam().getFilter().getValue("orgview.id");
		DataSet orgDataSet = QueryServiceHelper.queryDataSet("TreeReportHelper.appendOrgInfo", "bos_org_structure",
				selectFields,
				new QFilter[] { new QFilter("view.treetype", "=", "10"),
						new QFilter("view", "=", value == null ? 10L : value) },
				"level asc");
		try {
			oriDataSet = oriDataSet.join(orgDataSet, JoinType.LEFT).on("costcompany", "orgid").select(
					getDataSetCols(oriDataSet, new ArrayList<>(0)).toArray(new String[0]),
					new String[] { "porgid", "isleaf", "longnumber", "number", "pnumber" }).finish();
			return oriDataSet;
		} finally {
			if (orgDataSet != null) {
				orgDataSet.close();
			}
		}
	}

	/**
	 * Orders sort expressions as statistical period, then company number, then org number, then
	 * expense item number. It knows only these four keys, and they are the only ones sumByGroup
	 * produces.
	 */
	private static class SortByFieldComparator implements Comparator {
		private SortByFieldComparator() {
		}

		private static Map<String, Integer> sortByFields = new HashMap(8);
		static {
			sortByFields.put("statisticalperiod desc", Integer.valueOf(1));
			sortByFields.put("expenseitemnumber desc", Integer.valueOf(4));
			sortByFields.put("companynumber desc", Integer.valueOf(2));
			sortByFields.put("orgnumber desc", Integer.valueOf(3));
		}

		@Override
		public int compare(Object o1, Object o2) {
			return (sortByFields.get(o1)).intValue() - (sortByFields.get(o2)).intValue();
		}
	}

	/**
	 * Returns the field names of ds in row-meta order, leaving out any name found in filterFields;
	 * appendOrgInfo passes an empty list so that every column is kept.
	 */
	public static List<String> getDataSetCols(DataSet ds, List<String> filterFields) {
		RowMeta rowMeta = ds.getRowMeta();
		Field[] fields = rowMeta.getFields();
		List<String> list = new ArrayList<>(fields.length);
		for (Field field : fields) {
			if (!filterFields.contains(field.getName())) {
				list.add(field.getName());
			}
		}
		return list;
	}

	/**
	 * 按统计维度和币别汇总金额，源数据中未参与分组的字段以null补齐，
	 * 并追加统计期间字段 statisticalperiod，按统计期间及维度编码排序。
	 * 
	 * @param dataSet
	 * @param list
	 * @param refObject
	 * @param statisticalperiod
	 * @return
	 */
	private DataSet sumByGroup(final DataSet dataSet, final List<String> list, final RefObject<List<String>> refObject,
			final String statisticalperiod) {
		DataSet totakDataSet = dataSet;
		// Only the expenseitem, company and org dimensions get a matching number column added to
		// the grouping and the sort. Any other dimension groups by its id alone, and period
		// columns are skipped here because they are already in list.
		List<String> groupBysAndSort = new ArrayList(1);
		for (String s : list) {
			if (!Arrays.asList(new String[] { "year", "quarter", "yearmonth" }).contains(s)) {
				if (Arrays.asList(new String[] { "expenseitem", "company", "org" }).contains(s)) {
					groupBysAndSort.add(s + "number");
				}
			}
		}
		// This changes the caller's list, so after this call it also contains the number columns
		// and currency.
		list.addAll(groupBysAndSort);
		// 根据查询字段，使用groupby算子汇总金额
		list.add("currency");
		// Sums each amount column per group; with list [org, yearmonth, orgnumber, currency] there
		// is one result row per org, month and currency.
		GroupbyDataSet groupbyDataSet = totakDataSet.groupBy(list.toArray(new String[0])).sum("inorder")
				.sum("finished").sum("inorder_notax").sum("finished_notax").sum("currapprove").sum("currtaxamt")
				.sum("currapprovenotax").sum("entryamount");
		totakDataSet = groupbyDataSet.finish();
		// Holds the grouped result's aliases in upper case, so the match below does not depend on
		// the case of an alias.
		Set<String> groupFieldsSet = new HashSet<>();
		// 源数据中不在汇总结果里的字段以null补齐
		Stream.of(totakDataSet.getRowMeta().getFields())
				.forEach(record -> groupFieldsSet.add(record.getAlias().toUpperCase()));
		Field[] reportAllFields = dataSet.getRowMeta().getFields();
		List<String> groupSelectFields = Lists.newArrayListWithExpectedSize(32);
		// The select keeps the source column order. Grouped and summed columns pass through, every
		// other source column becomes a null with that name, and the period column is emitted
		// twice, first as statisticalperiod. For period yearmonth, YEARMONTH yields "YEARMONTH as
		// statisticalperiod" and then "YEARMONTH", while BILLSTATUS yields "null as BILLSTATUS".
		for (Field field : reportAllFields) {
			String fieldName = field.getAlias().toUpperCase();
			String emptyField = fieldName;
			if (!groupFieldsSet.contains(fieldName)) {
				emptyField = "null as " + fieldName;
			}
			if (statisticalperiod.equalsIgnoreCase(fieldName)) {
				groupSelectFields.add(fieldName + " as  statisticalperiod");
			}
			groupSelectFields.add(emptyField);
		}
		// Without a period the column still exists as an empty string, so the result shape does
		// not depend on the period filter and the sort on statisticalperiod stays valid.
		if (StringUtils.isEmpty(statisticalperiod)) {
			groupSelectFields.add("'' as  statisticalperiod");
		}
		refObject.getValue().addAll(groupSelectFields);

		// For dimension org the sort becomes statisticalperiod desc followed by orgnumber desc;
		// every key is descending.
		List<String> sortBy = new ArrayList(2);
		sortBy.add("statisticalperiod desc");
		groupBysAndSort.stream().forEach(e -> sortBy.add(e + " desc"));
		sortBy.sort(new SortByFieldComparator());
		totakDataSet = totakDataSet.select(groupSelectFields.toArray(new String[groupSelectFields.size()]))
				.orderBy(sortBy.toArray(new String[0]));
		return totakDataSet;

	}

	private DataSet getDataSet(String billType, TreeQueryParam treeQueryParam, FilterInfo filterInfo) {
		List<QFilter> qFilters = DetailReportQueryUtil.getQfilter(treeQueryParam.getQueryParam().getFilter());

		orgProcess(qFilters, treeQueryParam, filterInfo);

		// Rows must meet DetailReportQueryUtil's in-transit or finished condition. The overridable
		// getInOrderStatus and getFinishedStatus below affect only the amount columns built in
		// getSql.
		qFilters.add(DetailReportQueryUtil.getInOrderStatus().or(DetailReportQueryUtil.getFinishedStatus()));
		return ORM.create()
				.queryDataSet(getClass().getName() + "." + billType, billType, getSql(),
						qFilters.toArray(new QFilter[0]));
	}

	/**
	 * Removes each filter on company, costdept or costcompany id whose field matches the
	 * permission dimension field of er_expense_detail_query and whose compare type is "=" or "in".
	 * If several match, all are removed and only the last one is intersected. The org list starts
	 * from the permitted orgs, taken from ThreadCache under appId, entity and field when present,
	 * otherwise from the permission service. appId defaults to "em" when the appId filter is
	 * absent or empty.
	 */
	private void orgProcess(List<QFilter> qFilters, TreeQueryParam treeQueryParam, FilterInfo filterInfo) {
		// 将过滤条件中的组织参数移除,先取授权组织,再和所选组织取交集
		QFilter permQf = null;
		Iterator<QFilter> iterator = qFilters.iterator();
		String permissionField = MetadataServiceHelper.getDataEntityType("er_expense_detail_query")
				.getPermissionControlType().getDataDimensionField();
		while (iterator.hasNext()) {
			QFilter filter = iterator.next();
			String property = filter.getProperty();
			if (StringUtils.equalsAny(property, "company.id", "costdept.id", "costcompany.id")) {
				// 组织类过滤字段,且当前主字段和组织类型一致
				if (StringUtils.equals(permissionField, property.split("\\.")[0])
						&& StringUtils.equalsAny(filter.getCP(), "=", "in")) {
					permQf = filter;
					iterator.remove();
				}
			}
		}
		List<Long> orgIDs;
		String appId = "em";
		FilterItemInfo item = filterInfo.getFilterItem("appId");
		if (item != null) {
			appId = StringUtils.defaultIfEmpty((String) item.getValue(), appId);
		}
		if (ThreadCache.get(appId + "_er_expense_detail_query_" + permissionField) != null) {
			orgIDs = (List<Long>) ThreadCache.get(appId + "_er_expense_detail_query_" + permissionField);
		} else {
			orgIDs = ErPermissionServiceHelper.getOrgListWithPerm(appId, "er_expense_detail_query",
					"47150e89000000ac");
		}

		// Selected and permitted orgs are intersected: selected [1, 2] with permitted [2, 3] gives
		// [2], and an empty intersection gives an empty in-list.
		if (permQf != null) {
			Object value = permQf.getValue();
			if (value instanceof Long) {
				value = Collections.singletonList((Long) value);
			}
			List<Long> permittedOrgIds = new ArrayList<>((List<Long>) value);
			permittedOrgIds.retainAll(orgIDs);
			orgIDs = permittedOrgIds.isEmpty() ? Collections.emptyList() : permittedOrgIds;
		}
		// When the entity has no permission dimension field, no filter was removed above and no
		// org restriction is added.
		if (permissionField != null) {
			// 将有权组织集合填充到当前单据的主维度字段过滤条件内
			qFilters.add(new QFilter(permissionField + ".id", "in", orgIDs));
		}
	}

	/**
	 * 业务提供的单据实体ID
	 */
	protected String getTargetEntity() {
		return ER_EXPENSE_DETAILDATA;
	}

	/**
	 * 已到账的单据状态与收款金额条件
	 */
	protected String getFinishedStatus() {
		return " (billstatus in ('G', 'I') and encashamount > 0 ) or (billstatus in ('E', 'I') and encashamount = 0 )";
	}

	/**
	 * 已在途的单据状态与收款金额条件
	 */
	protected String getInOrderStatus() {

		// In transit means status B, C, E or F with a received amount, or status B or C with none.
		// getSql inserts this fragment into CASE WHEN expressions, so it must stay a valid boolean
		// expression.
		return " (billstatus in ('B', 'C', 'E', 'F') and encashamount > 0 ) or (billstatus in ('B', 'C') and encashamount = 0 )";
	}

	protected String getSql() {
		// inorder and finished split entryappamount by the two status conditions, and the _notax
		// pair does the same with curprice; a row matching neither condition adds 0 to both. year,
		// quarter and yearmonth are the columns that the period filter maps to.
		String sql = "company, org,  applier," + "bizdate, billstatus, currency, costcompany,costdept, "
				+ "applier.number as appliernumber, org.number as orgnumber, company.number as companynumber,"
				+ "costcompany.number as costcompanynumber, costdept.number as costdeptnumber, "
				+ "travelitem.number as travelitemnumber, expenseitem.number as expenseitemnumber, stdproject.number as stdprojectnumber,"
				+ "travelitem, expenseitem, stdproject, year, quarter, yearmonth, ( case when " + getInOrderStatus()
				+ "  then entryappamount  else 0 end ) as inorder, ( case when " + getFinishedStatus()
				+ " then entryappamount  else 0 end ) as finished, ( case when " + getInOrderStatus()
				+ "  then curprice  else 0 end ) as inorder_notax, ( case when " + getFinishedStatus()
				+ " then curprice  else 0 end ) as finished_notax , entryappamount as currapprove , deductibletax as currtaxamt ,curprice as currapprovenotax,entryamount";

		return sql;
	}

}

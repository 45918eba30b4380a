/*
 * Builds monthly statistics on bills that were created through voice (origin '3') for one skill
 * run. pullData picks a bill entity and table from the skill number and passes them to
 * preExecuteSql, which returns three counts. The first count comes from an ORM query over the
 * run's time window. The other two come from native SQL over the ranges bounded by
 * SkillCommonUtil.getTime(-1), getTime(0) and getTime(1). A deal method then turns these counts
 * into a list of number/name/value/valueType maps, adds a ratio against getTotal's count for the
 * same range, and writes the data and total count into the context's SkillRunResult.
 */
package kd.fi.er.business.fatvs.skilldata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.fatvs.skilldata.util.SkillCommonUtil;

/**
 * Keeps no instance state, so every pullData call depends only on its context and the database.
 */
public class IndexAccessApi implements ISkillRunnable {

	private static final String TRIP_REIMBURSEBILL_KEY = "znyyclbx";// 智能语音差旅报销
	private static final String TRIP_REQBILL_KEY = "znyyccsq";// 智能语音差旅申请
	/**
	 * Skill number that selects the expense-reimbursement bill.
	 */
	private static final String TRIP_DAILY_REIMBURSE_KEY = "znyyfybx";
	/**
	 * Shared by preExecuteSql and getTotal for the expense skill, so the voice counts and the
	 * ratio denominator come from the same table.
	 */
	private static final String TRIP_DAILY_REIMBURSE_TABLE = "t_er_dailyreimbursebill";
	@Override
	public SkillRunResult pullData(SkillRunContext skillRunContext) {

		String skillNum = skillRunContext.getSkillNum();

		SkillRunResult skillResult = skillRunContext.getSkillResult();
		Date startTime = skillRunContext.getStartTime();
		Date endTime = skillRunContext.getEndTime();
		// The result is dated by the run's start time, not its end time.
		skillResult.setDate(skillRunContext.getStartTime());
		skillResult.setSkillNum(skillNum);
		// An unmatched skill number reaches the empty default, so the result goes back with only
		// its date and skill number set here.
		switch (skillNum) {
			case TRIP_REIMBURSEBILL_KEY:
				// The entity and table arguments must name the same bill, because the first tuple
				// count comes from the entity and the monthly counts come from the table.
				skillResult.setData(dealTripReimburseBill(this.preExecuteSql(startTime, endTime,
						"er_tripreimbursebill", "t_er_reimbursebill"), skillResult));
				break;

			case TRIP_REQBILL_KEY:
				skillResult.setData(dealTripReqBill(
						this.preExecuteSql(startTime, endTime, "er_tripreqbill", "t_er_reqBill"), skillResult));
				break;
			case TRIP_DAILY_REIMBURSE_KEY:
				skillResult.setData(
						dealTripDailyReimburseBill(this.preExecuteSql(startTime, endTime, "er_dailyreimbursebill",
								TRIP_DAILY_REIMBURSE_TABLE), skillResult));
				break;
			default:
		}

		return skillResult;

	}

	/**
	 * 多次执行查询语句 获取结果
	 *
	 * @param entityName 实体名称
	 * @param tableName 表名称 返回处理的数据总量、上个月的数据量、当月的数据量
	 */
	private ThreeTuple<Integer, Integer, Integer> preExecuteSql(Date startTime, Date endTime, String entityName,
			String tableName) {
		// Number of voice records in the range from getTime(-1) to getTime(0); it stays 0 if the
		// query yields no DataSet.
		int preRowCount = 0;
		// 当月的数据量
		int currentRowCount = 0;

		QFilter startTimeFilter = new QFilter("createtime", ">=", startTime);
		// Both ORM bounds are inclusive, unlike the native queries below, which exclude their
		// upper bound.
		QFilter endTimeFilter = new QFilter("createtime", "<=", endTime);
		// Restricts every count in this method to origin "3", which is the voice origin according
		// to the deal methods' labels.
		QFilter kFilter = new QFilter("origin", "=", "3");
		DynamicObjectCollection dynamicObjects =
				QueryServiceHelper.query(entityName, "id", new QFilter[] { startTimeFilter, endTimeFilter, kFilter });

		// The table name and the time strings are formatted directly into native SQL. The
		// half-open range puts a record created exactly at getTime(0) in the second query only.
		String querySql = String.format(
				"/*dialect*/select fid from %s where fcreatetime >= '%s' and fcreatetime < '%s' and forigin='3'",
				tableName, SkillCommonUtil.getTime(-1), SkillCommonUtil.getTime(0));

		// try-with-resources closes the DataSet even if counting throws.
		try (DataSet preRows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("er"), querySql)) {
			// 计算总数
			if (null != preRows) {
				preRowCount = this.countDataSet(preRows);
			}
		}

		querySql = String.format(
				"/*dialect*/select fid from %s where fcreatetime >= '%s' and fcreatetime < '%s' and forigin='3'",
				tableName, SkillCommonUtil.getTime(0), SkillCommonUtil.getTime(1));
		try (DataSet currentRows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("er"), querySql)) {
			// 计算总数
			if (null != currentRows) {
				currentRowCount = this.countDataSet(currentRows);
			}
		}

		// The order is fixed: first is the run-window total, second is the earlier range, third is
		// the later range. Each deal method reads the fields by these positions.
		return new ThreeTuple<>(dynamicObjects.size(), preRowCount, currentRowCount);
	}

	/**
	 * 获取DataSet 的条数
	 *
	 * @param dataSet 返回dataset条数
	 */
	private int countDataSet(DataSet dataSet) {
		// Counts by walking every row, so the cost grows with the result size; an empty DataSet
		// gives 0.
		int index = 0;
		for (Row row : dataSet) {
			index++;
		}
		return index;
	}
	/**
	 * 处理智能语音差旅申请
	 *
	 * @param resultTuple tuple 数据
	 */
	private List<Map<String, String>> dealTripReqBill(ThreeTuple<Integer, Integer, Integer> resultTuple, SkillRunResult skillResult) {
		// Capacity 4 matches the most entries added; the list holds only three when the ratio is
		// skipped.
		List<Map<String, String>> resList = Lists.newArrayListWithCapacity(4);
		Map<String, String> resMap = new HashMap<>(4);
		int totalCount = 0;
		int preMonthTotalCount = 0;
		int currentMonthTotalCount = 0;
		String currentRatio = "";

		// 处理上月的数据量
		preMonthTotalCount = resultTuple.second;
		// valueType "0" marks a plain count; the ratio entry uses "1" for its percent string.
		resMap.put("number", "syyyccsqzs");
		resMap.put("name", ResManager.loadKDString("上月语音出差申请总数", "IndexAccessApi_1", "fi-er-formplugin", new Object[0]));
		resMap.put("value", String.valueOf(preMonthTotalCount));
		resMap.put("valueType", "0");
		resList.add(resMap);
		// A fresh map for each entry keeps the list elements separate, since the same variable is
		// reused.
		resMap = new HashMap<>(4);

		// 处理当月的数据量
		currentMonthTotalCount = resultTuple.third;
		resMap.put("number", "dyyyccsqzs");
		resMap.put("name", ResManager.loadKDString("当月语音出差申请总数", "IndexAccessApi_2", "fi-er-formplugin", new Object[0]));
		resMap.put("value", String.valueOf(currentMonthTotalCount));
		resMap.put("valueType", "0");
		resList.add(resMap);
		resMap = new HashMap<>(4);

		// 处理当月比例

		Integer total = this.getTotal("t_er_reqBill");
		// Guards the BigDecimal division, which would throw ArithmeticException for a zero
		// divisor. In that case the ratio entry is left out entirely.
		if(total !=0) {
			// Worked example: 3 voice bills out of 8 gives 0.3750 at scale 4, then 37.5000 after
			// multiplying by 100, then 37.50 at scale 2, shown as "37.50%". A share of 1 out of 3
			// gives 0.3333 and "33.33%".
			currentRatio = new BigDecimal(currentMonthTotalCount).divide(new BigDecimal(total), 4,
					RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
			resMap.put("number", "dyyyccsqbl");
			resMap.put("name", ResManager.loadKDString("当月语音出差申请比例", "IndexAccessApi_3", "fi-er-formplugin", new Object[0]));
			resMap.put("value", currentRatio);
			resMap.put("valueType", "1");
			resList.add(resMap);
		}
		resMap = new HashMap<>(4);

		// 总处理的数据量
		totalCount = resultTuple.first;
		// The total count comes from the ORM query over the run's start and end times, not from
		// the monthly ranges.
		skillResult.setTotalCount(totalCount);
		resMap.put("number", "clsjzl");
		resMap.put("name", ResManager.loadKDString("处理数据总量", "IndexAccessApi_0", "fi-er-formplugin", new Object[0]));
		resMap.put("value", String.valueOf(totalCount));
		resMap.put("valueType", "0");
		resList.add(resMap);
		return resList;
	}

	/**
	 * 处理语音差旅报销总数 语音差旅报销总数
	 *
	 * @param resultTuple tuple 数据
	 */
	private List<Map<String, String>> dealTripReimburseBill(ThreeTuple<Integer, Integer, Integer> resultTuple,
			SkillRunResult skillResult) {
		List<Map<String, String>> resList = Lists.newArrayListWithCapacity(4);
		Map<String, String> resMap = new HashMap<>(4);
		int totalCount = 0;
		int currentMonthTotalCount = 0;
		String currentRatio = "";

		// 处理上月的数据量
		int preMonthTotalCount = resultTuple.second;
		// Same layout as dealTripReqBill, with travel-reimbursement numbers and resource keys.
		resMap.put("number", "syyyclbxzs");
		resMap.put("name", ResManager.loadKDString("上月语音差旅报销总数", "IndexAccessApi_4", "fi-er-formplugin", new Object[0]));
		resMap.put("value", String.valueOf(preMonthTotalCount));
		resMap.put("valueType", "0");
		resList.add(resMap);
		resMap = new HashMap<>(4);

		// 处理当月的数据量
		currentMonthTotalCount = resultTuple.third;
		resMap.put("number", "dyyyclbxzs");
		resMap.put("name", ResManager.loadKDString("当月语音差旅报销总数", "IndexAccessApi_5", "fi-er-formplugin", new Object[0]));
		resMap.put("value", String.valueOf(currentMonthTotalCount));
		resMap.put("valueType", "0");
		resList.add(resMap);
		resMap = new HashMap<>(4);

		// 处理当月比例
		Integer total = this.getTotal("t_er_reimbursebill");
		if(total!=0) {
			currentRatio = new BigDecimal(currentMonthTotalCount).divide(new BigDecimal(total), 4,
					RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
			resMap.put("number", "dyyyclbxbl");
			resMap.put("name", ResManager.loadKDString("当月语音差旅报销比例", "IndexAccessApi_6", "fi-er-formplugin", new Object[0]));
			resMap.put("value", currentRatio);
			resMap.put("valueType", "1");
			resList.add(resMap);
		}
		resMap = new HashMap<>(4);
		// 总处理的数据量
		totalCount = resultTuple.first;
		// Each deal method sets the total count, so the last one called by pullData determines the
		// value.
		skillResult.setTotalCount(totalCount);
		resMap.put("number", "clsjzl");
		resMap.put("name", ResManager.loadKDString("处理数据总量", "IndexAccessApi_0", "fi-er-formplugin", new Object[0]));
		resMap.put("value", String.valueOf(totalCount));
		resMap.put("valueType", "0");
		resList.add(resMap);
		return resList;
	}

	/**
	 * 费用报销
	 */
	private List<Map<String, String>> dealTripDailyReimburseBill(ThreeTuple<Integer, Integer, Integer> resultTuple,
			SkillRunResult skillResult) {
		List<Map<String, String>> resList = Lists.newArrayListWithCapacity(4);
		Map<String, String> resMap = new HashMap<>(4);
		int totalCount = 0;
		int currentMonthTotalCount = 0;
		String currentRatio = "";

		// 处理上月的数据量
		int preMonthTotalCount = resultTuple.second;
		// Expense-reimbursement counterpart of the two methods above, with its own numbers and
		// resource keys.
		resMap.put("number", "syyyfybxzs");
		resMap.put("name", ResManager.loadKDString("上月语音费用报销总数", "IndexAccessApi_7", "fi-er-formplugin", new Object[0]));
		resMap.put("value", String.valueOf(preMonthTotalCount));
		resMap.put("valueType", "0");
		resList.add(resMap);
		resMap = new HashMap<>(4);

		// 处理当月的数据量
		currentMonthTotalCount = resultTuple.third;
		resMap.put("number", "dyyyfybxzs");
		resMap.put("name", ResManager.loadKDString("当月语音费用报销总数", "IndexAccessApi_8", "fi-er-formplugin", new Object[0]));
		resMap.put("value", String.valueOf(currentMonthTotalCount));
		resMap.put("valueType", "0");
		resList.add(resMap);
		resMap = new HashMap<>(4);

		// 处理当月比例
		Integer total = this.getTotal(TRIP_DAILY_REIMBURSE_TABLE);
		if(total!=0) {
			currentRatio = new BigDecimal(currentMonthTotalCount).divide(new BigDecimal(total), 4,
					RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
			resMap.put("number", "dyyyfybxbl");
			resMap.put("name", ResManager.loadKDString("当月语音费用报销比例", "IndexAccessApi_9", "fi-er-formplugin", new Object[0]));
			resMap.put("value", currentRatio);
			resMap.put("valueType", "1");
			resList.add(resMap);
		}

		resMap = new HashMap<>(4);
		// 总处理的数据量
		totalCount = resultTuple.first;
		// The "clsjzl" entry is always added last, after the optional ratio entry.
		skillResult.setTotalCount(totalCount);
		resMap.put("number", "clsjzl");
		resMap.put("name", ResManager.loadKDString("处理数据总量", "IndexAccessApi_0", "fi-er-formplugin", new Object[0]));
		resMap.put("value", String.valueOf(totalCount));
		resMap.put("valueType", "0");
		resList.add(resMap);
		return resList;
	}


	/**
	 * 数据库总条数处理
	 *
	 * @param tableName 获取数据中表的总条数
	 */
	private Integer getTotal(String tableName) {

		int currentRowCount = 0;

		// No origin filter is applied, and the range matches the current-range query in
		// preExecuteSql, so the voice count and this total cover the same period.
		String querySql = String.format(
				"/*dialect*/select fid from %s where fcreatetime >= '%s' and fcreatetime <'%s'",
				tableName, SkillCommonUtil.getTime(0), SkillCommonUtil.getTime(1));
		try (DataSet currentRows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("er"), querySql)) {
			// 计算总数
			if (null != currentRows) {
				// The count stays 0 when no DataSet comes back, and the callers then skip the
				// ratio.
				currentRowCount = this.countDataSet(currentRows);
			}
		}
		return currentRowCount;
	}

	/**
	 * 三元组
	 *
	 * @param <A> param1
	 * @param <B> param2
	 * @param <C> param3
	 */
	static class ThreeTuple<A, B, C> {
		public final A first;
		public final B second;
		public final C third;

		public ThreeTuple(A a, B b, C c) {
			this.first = a;
			this.second = b;
			this.third = c;
		}
	}
}

/*
 * Reads and writes the expense points data through three entities: a per-user summary in er_view
 * (praise count, year score, year, rank), per-event rows in er_integralrecord keyed by user id in
 * "integral" and tagged with a one-character type, and praise rows in er_praiserecord where
 * praiseuse is the giver and user the receiver. insertPraiseRecord/deletePraiseRecord and
 * insertPraiseIntegralRercord/deletePraiseIntegralRercord form pairs, the delete side removing one
 * matching row dated today. insertUserScore adjusts the er_view totals, with flags for a praise
 * given or withdrawn. Every "today" filter uses getStartTimeOfDay and getEndTimeOfDay, both taken
 * from the current clock in the default time zone.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public class IntegralServiceHelper {
	
	/**
	 * Starting year score of a newly created er_view row, and the score stored on a first-entry
	 * integral record.
	 */
	public static final int FIRSTENTER_INTEGRALSCORE = 10;
	
	/**
	 * Score stored on each praise integral record.
	 */
	public static final int PRIASE_INTEGRALSCORE = 1;
	
	/**
	 * Integral record type codes; index 0 ('1') tags praise records and index 3 ('4') first-entry
	 * records in the methods below.
	 */
	protected static final char[] INTEGRALTYPE = {'1','2','3','4'};

	/**
	 * Every type code except praise ('1'); used to select the reward and penalty history.
	 */
	protected static final char[] INTEGRALTYPE_THREE = {'2','3','4'};


	public static String getCurrentMonth() {
		Calendar now = Calendar.getInstance();
		// Calendar months are zero-based, so March gives 2 + 1 and the result "score3".
		int month = now.get(Calendar.MONTH) + 1;
		return "score"+month;
	}
	
	/**
	 * Returns the user's first er_view row with name, picture, rank, praise count and year score,
	 * or null when the user has no summary row.
	 */
	@SdkDeprecated
	public static DynamicObject getMyScoreList(Long userid) {
		DynamicObject myScore = null;
		ORM orm = ORM.create();
		QFilter filter = new QFilter("user", "=", userid);
		QFilter[] qFilters = new QFilter[] {filter};
		StringBuilder select = new StringBuilder();
		select.append("user.name name,user.picturefield,rank,praisecount,yearscore");
		try (DataSet ds = orm.queryDataSet("fi.er.IntegralboardPagePlugin", "er_view", select.toString(), qFilters);) {
			DynamicObjectCollection dc = orm.toPlainDynamicObjectCollection(ds);
		    if(!dc.isEmpty()) {
		    	myScore =  dc.get(0);
		    }
		}
		return myScore;		
	}
	
	@SdkDeprecated
	public static int ishaveMyId(Long userId) throws SQLException {
		ORM orm = ORM.create();
		QFilter qFilter = new QFilter("user", "=", userId);
		QFilter[] qFilters = new QFilter[] {qFilter};
		int count = 0;
		try (DataSet dataSet = orm.queryDataSet("fi.er.view", "er_view", "id", qFilters);) {
			DynamicObjectCollection dc = orm.toPlainDynamicObjectCollection(dataSet);
			count = dc.size();
		}
		return count;		
	}

	
	/*
	 * 获取当前积分
	 */
	public static DynamicObject getNowScore(Long userId) {
		QFilter userFilter = new QFilter("user", "=", userId);
		QFilter[] qFilters = new QFilter[] {userFilter};
		ORM orm = ORM.create();
		return orm.queryOne("er_view", qFilters);
	}
	
	/**
	 * The caller owns the returned DataSet and must close it; the aliases name and avatar are the
	 * column names getPraiseUserDataSet selects.
	 */
	public static DataSet getIntegralRankDataSet(List<Long> allUserList) {
		ORM orm = ORM.create();		
		QFilter userFilter = new QFilter("user","in", allUserList);
		QFilter[] qFilters = new QFilter[] {userFilter};
		String selectFields = "user,user.name name,user.picturefield avatar,yearscore,praisecount,modifytime";
		return orm.queryDataSet("fi.er.view", "er_view",selectFields, qFilters);
	}

	
	/**
	 * 
	 * @param allUserList  所有人员id
	 * @param userId 当前用户id
	 * @return 积分排行及当日点赞情况
	 */
	@SdkDeprecated
	public static DynamicObjectCollection getPraiseUserDataSet(List<Long> allUserList, Long userId) {
		ORM orm = ORM.create();
		Date startTime = getStartTimeOfDay();
		Date endTime = getEndTimeOfDay();
		QFilter startFilter = new QFilter("nowdate",">=",startTime);
		QFilter endFilter = new QFilter("nowdate","<=",endTime);
		QFilter praiseFilter = new QFilter("praiseuse","=",userId);
		QFilter[] fFilters = new QFilter[] {praiseFilter, startFilter, endFilter};
		DynamicObjectCollection dynamicObjects = null;
		// 查询用户积分
		try (DataSet scoreRankDataSet = getIntegralRankDataSet(allUserList)) {

			try (DataSet praiseDataSet = orm.queryDataSet("fi.er.praiserecord", "er_praiserecord",
					"user puser,praiseuse,nowdate", fFilters)) {

				try (DataSet resultDataSet = scoreRankDataSet.join(praiseDataSet, JoinType.LEFT).on("user", "puser")
						.select(new String[] { "user", "name", "avatar", "yearscore", "praisecount", "modifytime" },
								new String[] { "puser", "praiseuse",
										"cast(case when puser = null then 0 else 1 end as integer) as isPraise" })
						.finish().orderBy(new String[] { "yearscore desc ", "modifytime ", "praisecount desc" })) {
					dynamicObjects = orm.toPlainDynamicObjectCollection(resultDataSet);
				}
			}
		}
		return dynamicObjects;
	}
	
	/**
	 * The expense item must be present, because a null one fails at getString. Item number "004"
	 * returns before the insert, so the record built above is never saved.
	 */
	public static void insertExpenseRecord(Date happendate, long integralId, DynamicObject entryentity) {		
		ORM orm = ORM.create();
		DynamicObject expenseRecord = orm.newDynamicObject("er_integralrecord");
		expenseRecord.set("happendate", happendate);
		expenseRecord.set("integral", integralId);
		DynamicObject expenseitem  = (DynamicObject)entryentity.get("expenseitem");
		String expenseitemNumber = expenseitem.getString("number");
		if("004".equals(expenseitemNumber)) {
			return;
		}
		expenseRecord.set("expenseitem", expenseitem);
		BigDecimal amountEnrty = entryentity.getBigDecimal("entryamount");
		expenseRecord.set("expenseamount", amountEnrty);
		orm.insert(expenseRecord);
	}
	
	@Deprecated
	public static DynamicObjectCollection queryIntegralRecord(Long userid) {
		ORM orm = ORM.create();
		QFilter filter = new QFilter("integral", "=", userid);
		QFilter[] qFilters = new QFilter[] {filter};
		StringBuilder select = new StringBuilder();
		select.append("expenseitem,expenseitem.number number,expenseitem.expenseitemicon expenseitemicon,expenseamount,score,happendate");
		try(DataSet ds = orm.queryDataSet("fi.er.IntegralboardPagePlugin", "er_integralrecord", select.toString(), qFilters);){
			DynamicObjectCollection records = orm.toPlainDynamicObjectCollection(ds);
			return records;
		}
	}
	
	
	/**
	 * 奖惩历史记录
	 */
	public static DynamicObjectCollection queryHistoryIntegralRecord(Long userid) {
		ORM orm = ORM.create();
		// "integral" holds the user id, as in every integral record query here.
		QFilter aFilter = new QFilter("integral", "=", userid);
		QFilter bFilter = new QFilter("integraltype", "in", INTEGRALTYPE_THREE);
		// The window runs from this moment one month back to this moment one month ahead, at the
		// same time of day, and is returned newest first.
		QFilter cFilter = new QFilter("happendate", ">=", getOneMonthBeforeandAfter(true,false));
		QFilter dFilter = new QFilter("happendate", "<=", getOneMonthBeforeandAfter(false,true));
		QFilter[] qFilters = new QFilter[] {aFilter,bFilter,cFilter,dFilter};
		String selectFields = "integraltype,happendate,integralscore";
		try(DataSet ds = orm.queryDataSet("fi.er.MyintegralPagePlugin", "er_integralrecord", selectFields, qFilters,"happendate desc");){
			DynamicObjectCollection historyRecords = orm.toPlainDynamicObjectCollection(ds);
			return historyRecords;
		}
	}
	

	/**
	 * Sorts the user's records by integralscore descending and takes the first; returns 0 when the
	 * user has none.
	 */
	public static Long getHighestScore(Long userid) {
		Long integralscore = 0L;
		ORM orm = ORM.create();
		QFilter filter = new QFilter("integral", "=", userid);
		QFilter[] qFilters = new QFilter[] {filter};
		try(DataSet ds = orm.queryDataSet("fi.er.IntegralboardPagePlugin", "er_integralrecord", "integralscore", qFilters,"integralscore desc");){
			DynamicObjectCollection scoredc = orm.toPlainDynamicObjectCollection(ds);
			if(!scoredc.isEmpty()) {
				integralscore = scoredc.get(0).getLong("integralscore");
			}
		}
		return integralscore;
	}
	
	
	/**
	 * Saves a praise row stamped with the current time: praiseuse is who gave the praise, user who
	 * received it.
	 */
	public static void insertPraiseRecord( long praiseuse, long user ) {
		ORM orm = ORM.create();
		DynamicObject praiseRecord = orm.newDynamicObject("er_praiserecord");
		praiseRecord.set("praiseuse", praiseuse);
		praiseRecord.set("user", user);
		praiseRecord.set("nowdate", new Date());
		orm.save(praiseRecord);
	}
	
	/**
	 * Only the first of today's matching rows is deleted, even when the same pair has several.
	 */
	public static void deletePraiseRecord( long praiseuse, long user ) {
		ORM orm = ORM.create();
		QFilter rFilter = new QFilter("praiseuse","=",praiseuse);
		QFilter uFilter = new QFilter("user","=",user);
		QFilter fFilter = new QFilter("nowdate","<=",getEndTimeOfDay());
		QFilter gFilter = new QFilter("nowdate",">=",getStartTimeOfDay());
		QFilter[] qFilters = new QFilter[] { rFilter, uFilter, fFilter, gFilter };
		DynamicObjectCollection praiseRecords = orm.query("er_praiserecord", "id", qFilters);
		if(!praiseRecords.isEmpty()) {
			DynamicObject praiseRecord = praiseRecords.get(0);
			orm.delete(praiseRecord);
		}
	}
	
	@SdkDeprecated
	public static void insertUserScore( Long userId,int increaseScores, boolean isIncreasePrasie, boolean isCancelPrasie) {
		ORM orm = ORM.create();
		DynamicObject view = null;
		QFilter rFilter = new QFilter("user","=",userId);
		QFilter[] qFilters = new QFilter[] {rFilter};
		DynamicObjectCollection viewCol = orm.query("er_view", "id,praisecount,yearscore,year",qFilters);
		int praisecountInt = 0;
		int yearscoreInt = 0;
		Calendar calendar = null;
		if(!viewCol.isEmpty()) {
			view = viewCol.get(0);
			String praisecount = view.getString("praisecount");
			praisecountInt = Integer.parseInt(praisecount);
			String yearscore = view.getString("yearscore");
			yearscoreInt = Integer.parseInt(yearscore);
			if( isIncreasePrasie) {
				praisecountInt++;
				view.set("praisecount",praisecountInt);
				yearscoreInt++;
			}
			if( isCancelPrasie) {
				praisecountInt--;
				view.set("praisecount",praisecountInt);
				yearscoreInt--;
			}		
			yearscoreInt = yearscoreInt + increaseScores;
			view.set("yearscore",yearscoreInt);
			calendar = Calendar.getInstance();
			// The year field is overwritten with the current year on every update.
			view.set("year",calendar.get(Calendar.YEAR));
			view.set("user",userId);
			view.set("modifytime", new Date());
			orm.update(view);
		}else {
			view = orm.newDynamicObject("er_view");
			calendar = Calendar.getInstance();
			view.set("year",calendar.get(Calendar.YEAR));
			view.set("praisecount", praisecountInt);
			view.set("yearscore",yearscoreInt+FIRSTENTER_INTEGRALSCORE);
			view.set("user",userId);
			view.set("modifytime", new Date());
			orm.insert(view);
		}		
	}
	
	/**
	 * Counts every praise row ever received by the user, with no date limit.
	 */
	public static int isHavePraiseUser(Long userId) {
		int count = 0;
		ORM orm = ORM.create();
		QFilter rFilter = new QFilter("user","=",userId);
		QFilter[] qFilters = new QFilter[] {rFilter};		
		DynamicObjectCollection praiserecords = orm.query("er_praiserecord", "id", qFilters );
		if(!praiserecords.isEmpty()) {
			count = praiserecords.size();
		}		
		return count;
	}
	
	@SdkDeprecated
	public static int isFirstEnterApp(Long userId) {
		int count = 0;
		ORM orm = ORM.create();
		QFilter aFilter = new QFilter("integral","=",userId);
		QFilter bFilter = new QFilter("happendate","<=",getEndTimeOfDay());
		QFilter cFilter = new QFilter("happendate",">=",getStartTimeOfDay());	
		QFilter dFilter = new QFilter("integraltype","=",INTEGRALTYPE[3]);	
		QFilter[] qFilters = new QFilter[] {aFilter,bFilter,cFilter,dFilter};
		DynamicObjectCollection praiserecords = orm.query("er_integralrecord", "id", qFilters );
		if(!praiserecords.isEmpty()) {
			count = praiserecords.size();
		}		
		return count;
	}

	@SdkDeprecated
	public static void insertFirstEnterIntegralRescord( Long userId) {
		ORM orm = ORM.create();
		DynamicObject integralRecord = orm.newDynamicObject("er_integralrecord");
		integralRecord.set("integral", userId );
		integralRecord.set("integralScore", FIRSTENTER_INTEGRALSCORE );
		integralRecord.set("happendate", new Date());
		integralRecord.set("integraltype", INTEGRALTYPE[3]);
		integralRecord.set("isvital", "1");
		integralRecord.set("isparttime", "1");
		orm.insert(integralRecord);	
	}

	/**
	 * Inserts a type '1' praise record worth one point, dated now.
	 */
	public static void insertPraiseIntegralRercord( Long userId) {
		ORM orm = ORM.create();
		DynamicObject integralRecord = orm.newDynamicObject("er_integralrecord");
		integralRecord.set("integral", userId );
		integralRecord.set("integralScore", PRIASE_INTEGRALSCORE );
		integralRecord.set("happendate", new Date());
		integralRecord.set("integraltype", INTEGRALTYPE[0]);
		integralRecord.set("isvital", "1");
		integralRecord.set("isparttime", "1");
		orm.insert(integralRecord);	
	}
	
	/**
	 * Removes one of today's type '1' records for the user, undoing insertPraiseIntegralRercord.
	 */
	public static void deletePraiseIntegralRercord(long user) {
		ORM orm = ORM.create();
		QFilter uFilter = new QFilter("integral","=",user);
		QFilter rFilter = new QFilter("integraltype","=",INTEGRALTYPE[0]);
		QFilter fFilter = new QFilter("happendate","<=",getEndTimeOfDay());
		QFilter gFilter = new QFilter("happendate",">=",getStartTimeOfDay());
		QFilter[] qFilters = new QFilter[] { rFilter, uFilter, fFilter, gFilter };
		DynamicObjectCollection praiseRecords = orm.query("er_integralrecord", "id", qFilters);
		if(!praiseRecords.isEmpty()) {
			DynamicObject praiseRecord = praiseRecords.get(0);
			orm.delete(praiseRecord);
		}
	}
	
	/**
	 * Counts the praise rows the user received today.
	 */
	public static int refreshCurUserPraiseCount(Long userId) {
		int count = 0;
		ORM orm = ORM.create();
		QFilter aFilter = new QFilter("user","=",userId);
		QFilter bFilter = new QFilter("nowdate","<=",getEndTimeOfDay());
		QFilter cFilter = new QFilter("nowdate",">=",getStartTimeOfDay());	
		QFilter[] qFilters = new QFilter[] {aFilter,bFilter,cFilter};
		DynamicObjectCollection praiserecords = orm.query("er_praiserecord", "id", qFilters );
		if(!praiserecords.isEmpty()) {
			count = praiserecords.size();
		}		
		return count;
	}
	
	/**
	 * userIdStrings is a comma-separated id list, each parsed with Long.valueOf, so a blank or
	 * non-numeric entry throws NumberFormatException. The parameter array holds one slot per id,
	 * then today's start and end, so noteBuffer must hold a matching placeholder list. Example:
	 * "7,9" gives parameters [7, 9, start, end], and a noteBuffer of "?,?" becomes "where
	 * a.FUSERID in (?,?) ". noteBuffer is changed in place. Users with no praise today are absent
	 * from the map.
	 */
	public static Map<Long, Integer> getUserCurrentDayPraiseCountMap(final String userIdStrings, StringBuilder noteBuffer) {
		final Map<Long, Integer> resultMap = new HashMap<Long, Integer>();
		String[] userIds = userIdStrings.split(",");
		Object[] parameters = new Object[userIds.length+2];
		int i = 0;
		for(; i < userIds.length; i++){
			parameters[i] = Long.valueOf(userIds[i]);
		}
		parameters[userIds.length] = getStartTimeOfDay();
		parameters[userIds.length + 1] = getEndTimeOfDay();
		
		StringBuilder sqlBuffer = new StringBuilder();
		sqlBuffer.append("SELECT a.FUSERID as userid,count(1) as praisecount ");
		sqlBuffer.append("FROM t_ep_praiserecord a ");
		noteBuffer.insert(0, "where a.FUSERID in (");
		noteBuffer.append(") ");
		sqlBuffer.append(noteBuffer);
		sqlBuffer.append("and a.FNOWDATE >= ? and a.FNOWDATE <= ? ");
		sqlBuffer.append("group by a.FUSERID ");

		// The handler fills resultMap as a side effect and returns null; praisecount is read as a
		// string and parsed into an Integer.
		DB.query(DBRoute.of("er"), sqlBuffer.toString(), parameters, new ResultSetHandler<String>() {

			@Override
			public String handle(ResultSet resultSet) throws Exception {
				while(resultSet.next()){
					resultMap.put(resultSet.getLong("userid"), Integer.valueOf(resultSet.getString("praisecount")));
				}
				return null;
			}
		});
		return resultMap;
	}

	/**
	 * Midnight at the start of the current day in the default time zone.
	 */
	public static Date getStartTimeOfDay() {
		Calendar calendarBefor = Calendar.getInstance();
		calendarBefor.setTime(new Date());
		calendarBefor.set(Calendar.HOUR_OF_DAY, 0);
		calendarBefor.set(Calendar.MINUTE, 0);
		calendarBefor.set(Calendar.SECOND, 0);
		calendarBefor.set(Calendar.MILLISECOND,0);
		return calendarBefor.getTime();
	}
	
	/**
	 * Set to 23:59:59.999 so that an inclusive "<=" filter covers the whole day.
	 */
	public static Date getEndTimeOfDay() {
		Calendar calendarAfter = Calendar.getInstance();
		calendarAfter.setTime(new Date());
		calendarAfter.set(Calendar.HOUR_OF_DAY, 23);
		calendarAfter.set(Calendar.MINUTE, 59);
		calendarAfter.set(Calendar.SECOND, 59);
		calendarAfter.set(Calendar.MILLISECOND,999);
		return calendarAfter.getTime();
	}
	
	/**
	 * Shifts the month of the current moment and keeps the time of day. The year rolls over:
	 * in January, one month back is December of the previous year, and in
	 * December, one month ahead is January of the next.
	 */
	public static Date getOneMonthBeforeandAfter(boolean isBefore, boolean isAfter){
        // Calendar.add clamps the day of month. Passing both flags on the 31st of a month whose
        // previous month has 30 days goes back to the 30th, and adding a month keeps the 30th, so
        // the result is not the starting moment.
        Calendar calendar = Calendar.getInstance();
        if(isBefore){
            calendar.add(Calendar.MONTH,-1);
        }
        if(isAfter){
            calendar.add(Calendar.MONTH,1);
        }
        return calendar.getTime();
    }


	
}

/*
 * Builds one personal travel year-end report record for each applicant on the approved trip
 * request bills, then replaces all stored reports with the new set. execute delegates to
 * yearEndReportDataUtils. That method loads four datasets once: integral records, praise records,
 * trip request lines and reimbursement expense lines. For each grouped applier it filters copies
 * of them to get dates, counts, days, per-item expense sums and the first and last praiser names.
 * Reports are collected in a list and saved only after every applier is computed, and
 * clearOldYearEndReportData runs just before that save.
 */
package kd.fi.er.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 计算个人差旅年终报告数据
 */
public class TripYearEndReportTask  extends AbstractTask {
	private Log logger = LogFactory.getLog(TripYearEndReportTask.class);
	private final static String INTEGRAL="integral";
	private final static String  HAPPENDATE ="happendate";
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		yearEndReportDataUtils();
	}

	public void yearEndReportDataUtils() {
		Date firstTripbillDate = null;//第一次出差申请日期
		Date firstlogindate = null;//首次登录日期
		Double totalExpense=0d;//总差旅费用
		Double planeExpense=0d;//飞机
		Double trainExpense=0d;//火车
		Double taxiExpense=0d;//出租车
		Double busExpense=0d;//汽车
		Double otherExpense=0d;//其它费用
		Double subsidiesExpense=0d;//补助费
		Double lodgeExpense=0d;//住宿费
		List<DynamicObject> personalReports = new ArrayList<>();//个人报告集合
		QFilter[] integralDateFilters = new QFilter[]{new QFilter("integraltype", "=", 4)};//累计周期（用户首次登录时间）
		try{
			// The four source datasets are opened once and reused for every person; each
			// per-person dataset is derived from copy() so the shared source stays readable on the
			// next loop pass.
			try(DataSet personalIntegralDates = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getIntegralDates",
					"er_integralrecord",
					"integral,happendate",//分别代表累计人员id,累计日期
					integralDateFilters,
					"happendate ASC");
			 //点赞表
			 DataSet praiseRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getPraiseRecord",
						"er_praiserecord",
						"id,user,praiseuse,nowdate",//praiseuse 代表赞给别人人，user 代表被别人赞
						new QFilter[]{},
						"nowdate asc");
			 //单据状态为已审核的出差申请单
			 DataSet tripBillsDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getTripBills",
						"er_tripreqbill",
						"billno,billstatus,applier,bizdate,tripentry.startdate as startDate,tripentry.to as tocity,tripentry.tripday as tripday",
						new QFilter[]{new QFilter("billstatus", "=", "E")},
						"bizdate ASC");
			 //单据状态为已审核的出差报销单
			 DataSet tripReimburseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getreiBurseBills",
						"er_tripreimbursebill",
						"billno,billstatus,applier,tripentry.entryentity.expenseitem as expenseitem,tripentry.entryentity.orientryamount as orientryamount",
						new QFilter[]{new QFilter("billstatus", "=", "E")},
						"bizdate ASC")){
				//统计出差人
				try (DataSet personIdDataSet = tripBillsDataSet.copy().groupBy(new String[]{"applier"}).count("billno").finish();) {
					for (Row personRow : personIdDataSet) {//遍历出差人
						//每个出差人重新计算
						totalExpense = planeExpense = trainExpense = taxiExpense = busExpense = otherExpense = subsidiesExpense = lodgeExpense = 0d;
						firstlogindate = null;
						DynamicObject onePersonReport = BusinessDataServiceHelper.newDynamicObject("er_personalyearendreport");
						Long curUserId = personRow.getLong("applier");//当前人员id
						// count("billno") counts rows, and the query also selects tripentry
						// fields, so each entry is a row: two bills with three entries in total
						// give tripBillSum 3.
						int tripBillSum=personRow.getInteger("billno");//当前人员出差申请单总数
						// onePersonTripBurse is copied for the total before expenseDataSet
						// aggregates it directly, and onePersonTripReq is copied for top, groupBy
						// and the city count before the bill count uses it directly; each uncopied
						// use comes last.
						try (DataSet onePersonTripBurse = tripReimburseDataSet.copy().filter("applier="+curUserId);//当前人员出差报销单
								DataSet onePersonTripReq = tripBillsDataSet.copy().filter("applier="+curUserId);//当前人员出差审批单
								DataSet personalIntegralDatesTemp = personalIntegralDates.copy();
								DataSet firstTripReqDataSet = onePersonTripReq.copy().top(1);
								DataSet tripDayDataSet = onePersonTripReq.copy().groupBy(new String[]{"applier"}).sum("tripday").finish();
								DataSet totalExpenseDataSet = onePersonTripBurse.copy().groupBy(new String[]{"applier"}).sum("orientryamount").finish();
								DataSet expenseDataSet = onePersonTripBurse.groupBy(new String[]{"applier","expenseitem"}).sum("orientryamount").finish();
								DataSet thisPersonPraiseDaSet = praiseRecordDataSet.copy().filter("user="+curUserId);//按日期正序
								) {
							// personIndex counts rows of the happendate-ascending list up to and
							// including this user's match, so a user on the third row gets 3; with
							// no match it ends at the total row count and firstlogindate stays
							// null.
							int personIndex = 0 ;//当前人员在累计记录中的序号
							for(Row integralRow:personalIntegralDatesTemp){//遍历累计记录
								personIndex++;
								if(integralRow.getLong(INTEGRAL).equals(curUserId)){//找出当前出差人首次登录日期
									firstlogindate = integralRow.getDate(HAPPENDATE);
									break;
								}
							}
							// The request rows are already filtered to this applier and sorted by
							// bizdate ascending, so top(1) yields the earliest request, and its
							// bizdate is the first trip date.
							for(Row tripReqRow:firstTripReqDataSet){//遍历出差审批单，台帐数量1
								if(tripReqRow.getLong("applier").equals(curUserId)){//找出当前申请人第一次出差日期
									firstTripbillDate = tripReqRow.getDate("bizdate");
									break;
								}
							}
							// Passing true counts distinct values, so cityNum is the number of
							// distinct destinations and tripburseSum the number of distinct bill
							// numbers, which is also stored as tripTimes.
							int cityNum=onePersonTripReq.copy().count("tocity",true);//出差城市数=去重(出差申请)  去重,true 代表去重
							int tripburseSum=onePersonTripReq.count("billno",true);//当前人员出差次数=去数(出差申请) 去重
							int tripTimes=tripburseSum;
							int tripDays=0;//当前人员累计出差天数=求和(出差申请)
							// tripDayDataSet holds at most one row with tripday summed over all of
							// this applier's request entries; with no rows tripDays stays 0.
							for(Row tripDayRow:tripDayDataSet){
								if(tripDayRow.getLong("applier").equals(curUserId)){
									tripDays= tripDayRow.getInteger("tripday");
								}
							}
							for(Row totalExpenseRow:totalExpenseDataSet){//总差旅费用=求和（出差报销）
								if(totalExpenseRow.getLong("applier").equals(curUserId)){
									totalExpense=totalExpenseRow.getDouble("orientryamount");
								}
							}
							// Rows are grouped by applier and expense item, so each listed item
							// appears at most once and is assigned; every other item is summed
							// into otherExpense, e.g. unlisted items of 50 and 30 give 80.
							for(Row expenseRow:expenseDataSet){
								String expenseItem = expenseRow.getString("expenseitem");//费用项目：100008 补贴费，100009 飞机，100010 火车，100011 汽车 ,100012 住宿费，100014 出租车费
								Double oriRntryAmount = expenseRow.getDouble("orientryamount");
								if("100008".equals(expenseItem)){//补助费
									subsidiesExpense=oriRntryAmount;
									continue;
								}else if("100009".equals(expenseItem)){//飞机
									planeExpense=oriRntryAmount;
									continue;
								}else if("100010".equals(expenseItem)){//火车
									trainExpense=oriRntryAmount;
									continue;
								}else if("100011".equals(expenseItem)){//汽车
									busExpense=oriRntryAmount;
									continue;
								}else if("100012".equals(expenseItem)){//住宿费
									lodgeExpense=oriRntryAmount;
									continue;
								}else if("100014".equals(expenseItem)){//出租车费
									taxiExpense=oriRntryAmount;
									continue;
								}else{//其它费用
									otherExpense+=oriRntryAmount;
								}
							}
							// Both counts use distinct praise record ids: the first where this
							// user was praised, the second where this user praised someone.
							int getPraiseTimes=praiseRecordDataSet.copy().filter("user="+curUserId).count("id",true);//收赞数量=去数（user）
							int givePraiseTimes=praiseRecordDataSet.copy().filter("praiseuse="+curUserId).count("id",true);//点赞数量=去数（praiseuse）
							Long firstPraiseUserId=null;//第一个点赞的人
							Long lastPraiseUserId=null;//最后一个点赞的人
							int index =0;
							// The praise rows keep nowdate ascending order, so the first row's
							// praiseuse is the earliest praiser and the last row's the latest; a
							// single record makes both the same user.
							for (Row presonalPraiseRow : thisPersonPraiseDaSet) {
								if(index==0){
									firstPraiseUserId = presonalPraiseRow.getLong("praiseuse");
								}
								index++;
								lastPraiseUserId=presonalPraiseRow.getLong("praiseuse");
							}
							String firstPersonName;
							String lastPersonName;
							// With no praiser, or no name in the user map, a localized default
							// name from the resource bundle is stored instead.
							if(firstPraiseUserId!=null){
								Object oName = CommonServiceHelper.getUserMap(firstPraiseUserId).get("name");
								if(oName!=null){
									firstPersonName = oName.toString();
								}else{
									firstPersonName = ResManager.loadKDString("上帝","TripYearEndReportTask_0",
											"fi-er-business", new Object[0]);}
								}else{
									firstPersonName = ResManager.loadKDString("上帝","TripYearEndReportTask_0",
											"fi-er-business", new Object[0]);
								}
							if(lastPraiseUserId!=null){
								Object oName = CommonServiceHelper.getUserMap(lastPraiseUserId).get("name");
								if(oName!=null){
									lastPersonName = oName.toString();
								}else{
									lastPersonName = ResManager.loadKDString("丘比特","TripYearEndReportTask_1",
											"fi-er-business", new Object[0]);}
								}else{
									lastPersonName = ResManager.loadKDString("丘比特","TripYearEndReportTask_1",
										"fi-er-business", new Object[0]);
								}
							onePersonReport.set("firstlogindate",firstlogindate);
							onePersonReport.set("firsttripbilldate",firstTripbillDate);
							onePersonReport.set("personIndex",personIndex);
							onePersonReport.set("tripbillsum",tripBillSum);
							onePersonReport.set("tripbursesum",tripburseSum);
							onePersonReport.set("tripTimes",tripTimes);
							onePersonReport.set("citynum",cityNum);
							onePersonReport.set("tripdays",tripDays);
							onePersonReport.set("totalexpense",totalExpense);
							onePersonReport.set("planeexpense",planeExpense);
							onePersonReport.set("trainexpense",trainExpense);
							onePersonReport.set("busexpense",busExpense);
							onePersonReport.set("taxiexpense",taxiExpense);
							onePersonReport.set("subsidiesexpense",subsidiesExpense);
							onePersonReport.set("otherexpense",otherExpense);
							onePersonReport.set("lodgeexpense",lodgeExpense);
							onePersonReport.set("getpraisetimes",getPraiseTimes);
							onePersonReport.set("givepraisetimes",givePraiseTimes);
							onePersonReport.set("firstpersonname",firstPersonName);
							onePersonReport.set("lastpersonname",lastPersonName);
							onePersonReport.set("userid",curUserId);
							personalReports.add(onePersonReport);
							}
						}
					}
				}
			}catch(Exception e){
				// Any failure aborts the whole run: the message is logged and a business exception
				// is thrown before the delete and save, so the existing reports remain.
				logger.info(String.format("年终报告计算出现异常%s。" , e.getMessage()));
				throw new KDBizException(ResManager.loadKDString("年终报告计算出现异常。",
						"TripYearEndReportTask_2", "fi-er-business", new Object[0]));
			}
		// Old reports are removed only when at least one new report exists, so a run with no
		// approved requests keeps the previous data; the delete comes before the save so the fresh
		// rows are not removed.
		if(personalReports.size()>0) {
			//移除之前的数据
			clearOldYearEndReportData();
			SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("er_personalyearendreport"),personalReports.toArray());
			logger.info("个人差旅年终报告数据更新" + personalReports);
		}
	}

	/**
	 * 清理个人年终相关数据
	 */
	public void clearOldYearEndReportData(){
		// The empty filter array selects every personal year-end report, so all existing rows are
		// deleted, whatever user they belong to.
		DynamicObjectCollection primaryKeys = QueryServiceHelper.query("er_personalyearendreport",
				"id",
				new QFilter[]{});
		if(!primaryKeys.isEmpty()){
			//个人差旅报告数据集合
			String [] keys = new String[primaryKeys.size()];
			// Each id is collected as a string for the single bulk delete call.
			for(int i=0 ;i<primaryKeys.size();i++){
				keys[i] = primaryKeys.get(i).getString("id") ;
			}
			//移除个人年终报告数据
			BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("er_personalyearendreport"),keys);
		}
	}
}

/*
 * Narrows the traveler picker (F7) on trip bills and computes trip defaults and day counts.
 * getF7FilterInfo registers a listener that, on each picker open, applies a department-range
 * filter chosen by the company's multi-traveler range parameter. On trip reimbursement bills it
 * may also restrict to travelers already on write-off or loan-clearing entries.
 * getTravelerF7QFilter builds the same range filter without opening the picker. getPlayDays counts
 * trip days, either by merging overlapping trips or by joining rows that end where the next
 * begins.
 */
package kd.fi.er.business.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.sdk.annotation.SdkDeprecated;

public class TripBillTravelerUtils {
	
	private static final Log logger = LogFactory.getLog(TripBillTravelerUtils.class);

	/**
	 * 特殊处理：把核销单、清账单上已有的人员设置为人员过滤范围。
	 * @param travelerF7
	 */
	public static void getF7FilterInfo(DynamicObject company, DynamicObject dept, BasedataEdit travelerF7) {
		// Filters are computed inside the listener, so company, dept and the parent view are read
		// each time the picker opens, not when it is registered.
		travelerF7.addBeforeF7SelectListener(listener->{
			if(company != null) {
				//公司控制关联申请出差人员
				boolean travelersrelationtripreq = SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(company), "travelersrelationtripreq");
				QFilter travelerFilter = null;
				ListShowParameter list = (ListShowParameter) listener.getFormShowParameter();
				IFormView view = travelerF7.getView();
				// From a child form, the parent bill's view is used unless this form is
				// er_tripreimbill_grid, so entries are read from the bill that owns them.
				if (view.getParentView() != null && !"er_tripreimbill_grid".equals(view.getFormShowParameter().getFormId())) {
					view = view.getParentView();
				}
				if(travelersrelationtripreq && ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
					Set<Object> longSet=new HashSet<>();
					//核销单人员过滤范围
		            if(view.getModel().getProperty("writeoffapply") != null && !view.getModel().getEntryEntity("writeoffapply").isEmpty()
		            		) {
		            	DynamicObjectCollection writeoffapply = view.getModel().getEntryEntity("writeoffapply");
		            	for(DynamicObject item : writeoffapply) {
		            		DynamicObjectCollection applytravelers = item.getDynamicObjectCollection("applytravelers");
		            		for(DynamicObject apply : applytravelers) {
		            			// Gathers traveler pks from each write-off row's applytravelers;
		            			// the set removes repeated people.
		            			longSet.add(ErCommonUtils.getPk(apply.getDynamicObject("fbasedataid")));
		            		}
		            	}
		            }
		            if(view.getModel().getProperty("clearloanentry") != null && !view.getModel().getEntryEntity("clearloanentry").isEmpty()) {
		            	//从关联的出差申请单中获取出差人员
		            	DynamicObjectCollection clearloanentry = view.getModel().getEntryEntity("clearloanentry");
		            	HashSet<Long> applyIdSet = new HashSet<>();
		            	for(DynamicObject item : clearloanentry) {
		            		// Only loan-clearing rows whose source is a trip request contribute;
		            		// their loanbillid is used as the request bill id.
		            		if("er_tripreqbill".equals(item.getString("srcbilltype"))) {
		            			applyIdSet.add(item.getLong("loanbillid"));
		            		}
		            	}
		            	// Loads just the trip entries' travelers of those request bills so their
		            	// people can be added.
		            	DynamicObject[] reqBills = BusinessDataServiceHelper.load(
		            			"er_tripreqbill", 
		            			"tripentry.travelers",  new QFilter[]{ new QFilter("id", "in", applyIdSet)});
		            	for(DynamicObject reqBill : reqBills) {
		            		DynamicObjectCollection tripentry = reqBill.getDynamicObjectCollection("tripentry");
		            		if(null!=tripentry) {
		            			for(DynamicObject entry : tripentry) {
		            				DynamicObjectCollection travelers = 
					            			entry.getDynamicObjectCollection("travelers");
		            				if(null==travelers) {
		            					continue;
		            				}
		            				for(DynamicObject traveler : travelers) {// 添加到F7范围内
		            					longSet.add(ErCommonUtils.getPk(traveler.getDynamicObject("fbasedataid")));
		            				}
		            			}
		            		}
		            	}
		            }
		            // getPk may give null for an empty reference, and a null in the id list would
		            // break the in filter.
		            longSet.remove(null); //防止空指针
		            if(!longSet.isEmpty()) {
		            	// Existing QFilters are cleared; the id filter is added after the range
		            	// filter below. An empty set leaves the list unrestricted by this step.
		            	list.getListFilterParameter().setQFilters(new ArrayList<>());
		            	travelerFilter = new QFilter("id", "in", longSet);
		            }
				}
				int  multravelersrange= SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(company));
				// 人员选择范围：1 公司，2 全局，其余为部门
				Long viewType = 1L;
				// Range 1 uses all organisations under the company, range 2 all under the root
				// organisation, anything else only dept's id; each also requires enable = true.
				switch(multravelersrange) {
				case 1:{
        			List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType,
                            Collections.singletonList(ErCommonUtils.getPk(company)), true);
                        list
                        .getListFilterParameter().setFilter(new QFilter("entryentity.dpt.id", QCP.in, allOrgList)
						.and(new QFilter("enable", "=", true)));
        			break;
				} 

	            case 2: {// 全局
					long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
	    			List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType,
		                            Collections.singletonList(rootOrgId), true);
		                list
		                .getListFilterParameter().setFilter(new QFilter("entryentity.dpt.id", QCP.in, allOrgList)
								.and(new QFilter("enable", "=", true)));
					break;
				}
	            default:// 部门-
	              list.getListFilterParameter().setFilter(QFilter.of("entryentity.dpt.id=?", dept.get("id")).and(new QFilter("enable", "=", true)));
				}
				// The traveler id filter goes into the QFilters list after setFilter, so both the
				// range and the id restriction apply.
				if(travelerFilter != null) {
					list.getListFilterParameter().getQFilters().add(travelerFilter);
				}
				// The picker's initial organisation is dept's pk for range 0 and company's pk for
				// range 1; range 2 and other values set none.
				if(multravelersrange == 0 || multravelersrange == 1) {
					Long id = ErCommonUtils.getPk(dept);
					if(multravelersrange == 1) {
						id = ErCommonUtils.getPk(company);
					}
					listener.getFormShowParameter().setCustomParam("initRootOrgId", id);
						listener.getFormShowParameter().setCustomParam("initOrgId", id);
				}
				list.setCustomParam("isIncludeAllSub", Boolean.TRUE);
				logger.info("获取当前单据的多出差人选择范围参数:"+list.getListFilterParameter().getQFilters().toString());
			}
		});
	}

	//人员F7过滤范围
	public static QFilter getTravelerF7QFilter(DynamicObject company, DynamicObject dept) {
		// Mirrors the range logic of the picker listener and returns the range filter joined with
		// enable = true.
		int multravelersrange = SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(company));		
		QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter deptQFilter = null;
		Long viewType = 1L;
		switch (multravelersrange) {
		case 1: {// 公司-
			List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType,
					Collections.singletonList(ErCommonUtils.getPk(company)), true);
			deptQFilter = new QFilter("entryentity.dpt.id", QCP.in, allOrgList);
			break;
		}


		case 2:
			long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
			List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType,
					Collections.singletonList(rootOrgId), true);
			deptQFilter = new QFilter("entryentity.dpt.id", QCP.in, allOrgList);
			break;

		default:// 部门-
			deptQFilter = QFilter.of("entryentity.dpt.id=?", dept.get("id"));

		}
		// Range 0 or any unknown value falls to the department filter, which needs a non-null
		// dept.
		return deptQFilter.and(enableQFilter);
	}

	/**
	 * 出差人员取值变更，默认单据申请人出差人员。
	 * @param model
	 */
	@SdkDeprecated
	public static void initGetTravelerDefaultValue(IDataModel model) {
		//申请单默认不要出差人员
		if(ErEntityTypeUtils.isTripReqBillInter(model.getDataEntityType().getName())) {
			// Trip request bills keep their traveler fields as they are.
			return;
		}
		Long[] applierIds = {ErCommonUtils.getPk(model.getValue("applier"))};
		DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
		for(int i = 0;i< tripEntrys.size();i++) {
			DynamicObject tripEntry = tripEntrys.get(i);
			DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
			travelers.clear();
			// Each trip row's travelers are cleared, then set to the applier alone for row i.
			model.setValue("travelers", applierIds, i);
			if(ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())
					||ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
				DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
				for(int j = 0;j< entrys.size();j++) {
					DynamicObject detailEntry = entrys.get(j);
					String settleType = detailEntry.getString("settlementtype");
					// Detail rows settled monthly keep their travelers; every other detail row j
					// under trip row i gets the applier.
					if(!ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settleType)) {
						DynamicObjectCollection entryTravelers = detailEntry.getDynamicObjectCollection("trip2travelers");
						entryTravelers.clear();
						model.setValue("trip2travelers", applierIds, j, i);
					}
				}
			}
		}

	}

	/**
	 * 是否需要恢复处理出差人选择范围
	 */
	public static boolean needRecoverTravels(Long oldCompanyId, Long newCompanyId){
		// True for department range (0), or when the company changed and the range is not global
		// (2). For example, same company with range 1 gives false, while a changed company with
		// range 1 gives true.
		int multravelersrange = SystemParamterUtil.getMulTravelersRange(newCompanyId);
		//是部门范围
		return 0 == multravelersrange
				//当前单据公司和之前提交公司不一致
				||(!oldCompanyId.equals(newCompanyId)
						&&
						2!=multravelersrange);
	}

	/**
	 * 获取出差天数
	 * @param startdateList
	 * @param enddateList
	 * @param tripEntrys
	 * @return int
	 */
	@SdkDeprecated
	public static int getPlayDays(List<Date> startdateList, List<Date> enddateList, DynamicObjectCollection tripEntrys) {
		// If either list is null the result is 0.
		if(startdateList!=null && enddateList!=null){
			int result=0;
			// With tripreqbill_days_distinct set to "true", days come from tripEntrys sorted by
			// start date, and overlapping days are counted once; the date lists are then only
			// null-checked.
			if("true".equals(kd.fi.er.business.utils.ErStdConfig.get("tripreqbill_days_distinct"))){
				List<DynamicObject> collect = tripEntrys.stream()
						.filter(it -> it.getDate("startdate") != null && it.getDate("enddate") != null)
						.sorted(Comparator.comparing(o -> o.getDate("startdate")))
						.collect(Collectors.toList());
				Date endDate=null;

				for(DynamicObject item : collect){
					Date endate = getShortDate(item.getDate("enddate"));
					Date startDate = getShortDate(item.getDate("startdate"));

					// The first trip counts end minus start plus one. For example, day 1 to day 3
					// adds 3.
					if(endDate==null){
						result=result +(int)((endate.getTime()-startDate.getTime())/1000/60/60/24)+1;
						endDate=endate;
					}else if(startDate.after(endDate)){
						result=result + (int)((endate.getTime()-startDate.getTime())/1000/60/60/24)+1;
						endDate=endate;
					}else if(startDate.equals(endDate)){
						result=result +(int)((endate.getTime()-startDate.getTime())/1000/60/60/24);
						endDate=endate;
					}else if(startDate.before(endDate)){
						result= endDate.compareTo(endate)>=0  ? result+0 : result+ (int)((endate.getTime()-endDate.getTime())/1000/60/60/24);
						endDate= endDate.compareTo(endate)>=0 ? endDate : endate;
					}
				}
			}else{
				//这里取两个较小集合作为校验
				int rowSize = Math.min(startdateList.size(), enddateList.size());

				for (int index = 0; index < rowSize; index ++) {
					Date start = startdateList.get(index);
					Date end = enddateList.get(index);
					// Rows where the next start equals this row's end are chained into one span.
					// For example, day 1 to day 3 and day 3 to day 5 count as day 1 to day 5,
					// which is 5 days, not 6.
					while (index < rowSize - 1 && startdateList.get(index + 1).compareTo(enddateList.get(index)) == 0) {
						index ++;
						end = enddateList.get(index);
					}
					// Whole days come from integer division of the millisecond gap, plus one for
					// the inclusive start day.
					result += (int) ((end.getTime() - start.getTime()) / ((1000 * 60 * 60 * 24))) + 1;
				}
			}
			return result;
		}
		return 0;
	}

	/**
	 * Drops the time of day by formatting to yyyy-MM-dd and parsing back, so day differences in
	 * getPlayDays compare calendar dates only.
	 */
	private static Date getShortDate(Date date){
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String format = sdf.format(date);
			Date parse = sdf.parse(format);
			return parse;
		}catch (Exception e){
			logger.error(e.getMessage(), e);
			// If formatting or parsing fails, the original date with its time is returned after
			// logging.
			return date;
		}
	}

	/**
	 * Always returns 0, whatever the lists hold.
	 */
	@Deprecated
	public static int getPlayDays(List<Date> startdateList, List<Date> enddateList) {
		return 0;
	}
}

/*
 * Builds a report dataset of approved records from er_allorderbill, left-joined to er_reqbill to
 * pick up the org of the request bill whose billno equals the record's oabillnum. Rows come back
 * newest happen date first. Each filter item from the report's query parameters becomes a QFilter
 * on er_allorderbill, using the item's own property name, compare type and value. The reqbill
 * query has no filter.
 */
package kd.fi.er.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 没有报销过的单据
 * 
 */
public class NotReimbursedBillRpt extends AbstractReportListDataPlugin {

	  public DataSet query(ReportQueryParam queryParam, Object object) throws Throwable {

	
		ORM orm = ORM.create();
		List<QFilter> queryFilterList = new ArrayList<>();
		
		FilterInfo commonFilterInfo = queryParam.getFilter();
		
		
		// Items are copied as they are, so each propName must be a field path of er_allorderbill;
		// for example, an item ("company.id", "=", 100) becomes the QFilter company.id = 100.
		commonFilterInfo.getFilterItems().forEach(filterItem -> {
			String propName = filterItem.getPropName();
			Object value = filterItem.getValue();
			String compareType = filterItem.getCompareType();
			QFilter qFilter = new QFilter(propName, compareType, value);
			queryFilterList.add(qFilter);

		});
		//只查询已审批的单据
		queryFilterList.add(new QFilter("isapprove","=","1"));
		
		QFilter[] qFilterArray = queryFilterList.toArray(new QFilter[queryFilterList.size()]);
		
		//查询er_allorderbill 表
		DataSet notReimburseBillsDataSet = orm.queryDataSet("er.not_reimbursed_bill","er_allorderbill","id,sourcebookedid.number sourcebookedcode,sourcebookedid.name sourcebookedname,company.id companycol,server servercol, operationtype operationtypecol,ordernum,happenddate happenddatecol,totalamount,currency.id currencycol,oabillnum",qFilterArray);
		//查询 er_reqbill表
		DataSet reqBillDataSet = orm.queryDataSet("er.not_reimbursed_reqbill","er_reqbill", "billno,org orgcol",null);
		
		// A left join keeps allorder rows that have no matching reqbill, and their orgcol is null.
		// If several reqbill rows share a billno, the allorder row appears once for each match.
		notReimburseBillsDataSet = notReimburseBillsDataSet.join(reqBillDataSet, JoinType.LEFT)
				  .on("oabillnum", "billno")
				  .select(new String[] {"id","sourcebookedcode", "sourcebookedname", "companycol", "servercol","operationtypecol", "ordernum","happenddatecol","totalamount","currencycol","oabillnum"}, 
						  new String[] {"orgcol"})
				  .finish().orderBy(new String[] {"happenddatecol desc"});
  	
	return notReimburseBillsDataSet;
  	
}
}

/*
 * Supplies invoice detail rows for cheque payment bills on top of the shared invoice dataset base.
 * getDataSet takes the base result and empties it whenever a filter listed in whereresult is set.
 * addBillCommonFilter replaces the base class's company filters with ones mapped to this bill's
 * own company fields. getMainDataSetFilter drops the validation-status condition when that filter
 * is given.
 */
package kd.fi.er.report.invoice.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.report.invoice.service.util.InvoiceRptSQL;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 支票单报表提供数据构建类
 */
public class CheckingPayBillInvoiceInfoImpl extends AbstractInvoiceInfoDataSet {


	private static Log logger = LogFactory.getLog(CheckingPayBillInvoiceInfoImpl.class);

	@Deprecated
	protected CheckingPayBillInvoiceInfoImpl(String billType) {
		super(billType);
	}
	@SdkDeprecated
	protected CheckingPayBillInvoiceInfoImpl(String billType, Map<String, Set<Long>> permOrgMap) {
		super(billType, permOrgMap);
	}
	@Override
	public DataSet getDataSet(FilterInfo filterInfo, List<Long> batchFilter) {
		DataSet result = super.getDataSet(filterInfo, batchFilter);
		result = whereresult(filterInfo,result);
		return result;
	}

	/**
	 * where("1 != 1") keeps the dataset's columns but matches no rows; for example, a filter on
	 * customseatgrade alone makes this bill add nothing to the report.
	 */
	private DataSet whereresult(FilterInfo filterInfo,DataSet result) {
		//出现以下过滤条件时，支票单不返回数据：
		//验证疑点	customie_validatest
		//金额数据区间	inoutamount
		//费用承担部门	customcostdept.id、customcostdept.name
		//付款日期	customhead_paydate
		//企业标准座位	customseatgrade
		if(filterInfo.getFilterItem("customie_validatest") != null ||
				filterInfo.getFilterItem("inoutamount") != null ||
				filterInfo.getFilterItem("customcostdept.id") != null ||
				filterInfo.getFilterItem("customcostdept.name") != null ||
				filterInfo.getFilterItem("customhead_paydate") != null||
				filterInfo.getFilterItem("customseatgrade")!=null){
			result = result.where("1 != 1");
		}
		return result;
	}

	@Override
	protected String getHistoryBillSelectFieldsSQL() {
		return InvoiceRptSQL.historyCheckingPayBillSelectFieldsSQL;
	}


	@Override
	protected String getMainSelectFieldsSQL() {
		return InvoiceRptSQL.mainCheckingPaySelectFiedsSQL;
	}

	@Override
	protected void addBillCommonFilter(FilterInfo filterInfo, List<QFilter> list) {
		super.addBillCommonFilter(filterInfo, list);
		// Removes every base filter whose property starts with costcompany. or company., then adds
		// mapped ones. customcostcompany.id maps onto company.id through getMainOrgFilter,
		// customcompany.id onto appliercompany.id, and custompaycompany.id onto company.id.
		List<QFilter> orgFilter = list.stream().filter(v -> v.getProperty().startsWith("costcompany.") || v.getProperty().startsWith("company."))
				.collect(Collectors.toList());
		list.removeAll(orgFilter);

		this.addList(list, getMainOrgFilter(filterInfo, "customcostcompany.id", "company.id"));
		this.addList(list, getQFilter(filterInfo, "customcompany.id", "appliercompany.id"));
		this.addList(list, getQFilter(filterInfo, "custompaycompany.id", "company.id"));
	}

	@Override
	protected List<QFilter> getMainDataSetFilter(FilterInfo filterInfo, Object[] historyBills) {
		List<QFilter> mainDataSetFilter = super.getMainDataSetFilter(filterInfo, historyBills);
		// getQFilter here only tests whether customie_validatest is set; when it is, the base
		// invoiceentry.ie_validatest conditions are removed, because whereresult already returns
		// no rows in that case.
		if (getQFilter(filterInfo, "customie_validatest", "invoiceentry.ie_validatest") != null) {
			List<QFilter> validatest = mainDataSetFilter.stream().filter(v -> v.getProperty().startsWith("invoiceentry.ie_validatest"))
					.collect(Collectors.toList());
			mainDataSetFilter.removeAll(validatest);
		}
		return mainDataSetFilter;
	}
}

/*
 * Builds the data for the personal loan repayment report. query fills three source filter lists
 * plus a filter list for the whole data set. It can shut off sources according to the billtype
 * filter. ReportUtil then adds the common filters with the FI flag set to false, and ReportUtil
 * runs the combined query.
 */
package kd.fi.er.report.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.er.report.ReportUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 个人借款单还款情况表
 */
public class EmployeeLoanRepayReport extends AbstractReportListDataPlugin {

    @Override
    @SdkDeprecated
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        List<QFilter> tripReqFilterList = new ArrayList<>();
        List<QFilter> dailyLoanFilterList = new ArrayList<>();
        List<QFilter> orderBillFilterList = new ArrayList<>();

        List<QFilter> dataSetFilterList = new ArrayList<>();

        FilterInfo filter = queryParam.getFilter();
        String billtype = filter.getString("billtype");
        // A null billtype becomes "", which matches neither branch, so all three sources stay
        // open.
        billtype = billtype == null ? "" : billtype;
        if ("er_tripreqbill".equals(billtype)) {
            // The condition 1 != 1 is never true, so it empties the daily loan and order sources
            // and leaves only trip requests.
            dailyLoanFilterList.add(new QFilter("1", "!=", "1"));
            orderBillFilterList.add(new QFilter("1", "!=", "1"));
        }
        if ("er_dailyloanbill".equals(billtype)) {
            tripReqFilterList.add(new QFilter("1", "!=", "1"));
            orderBillFilterList.add(new QFilter("1", "!=", "1"));
        }
        // The final false sets the non-FI mode. EmployeeLoanRepayReportForFI passes true here.
        ReportUtil.setReportFilter(queryParam, tripReqFilterList, dailyLoanFilterList, orderBillFilterList, dataSetFilterList, false);
        return ReportUtil.queryReportDataSet(tripReqFilterList, dailyLoanFilterList, orderBillFilterList, dataSetFilterList);
    }
}

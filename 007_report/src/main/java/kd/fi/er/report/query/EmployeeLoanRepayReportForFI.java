/*
 * Builds the FI version of the loan repayment report. It uses the same filter setup as
 * EmployeeLoanRepayReport, but chooses by billtype with a switch and passes true as ReportUtil's
 * final flag. Any exception is logged and then rethrown unchanged.
 */
package kd.fi.er.report.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.report.ReportUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 个人借款单还款情况表(FI)
 */
public class EmployeeLoanRepayReportForFI extends AbstractReportListDataPlugin {

    /**
     * This is a single shared logger, used only for the error logged in query.
     */
    private static final Log logger = LogFactory.getLog(EmployeeLoanRepayReportForFI.class);

    @Override
    @SdkDeprecated
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        try {
            List<QFilter> tripReqFilterList = new ArrayList<>();
            List<QFilter> dailyLoanFilterList = new ArrayList<>();
            List<QFilter> orderBillFilterList = new ArrayList<>();
            List<QFilter> dataSetFilterList = new ArrayList<>();
            String billtype = queryParam.getFilter().getString("billtype");
            // This null check is needed because a switch on a null String throws a
            // NullPointerException.
            billtype = billtype == null ? "" : billtype;
            // There is no default branch. Any billtype other than the two below leaves the trip
            // request, daily loan and order sources all open.
            switch (billtype) {
                case "er_tripreqbill":
                    // The condition 1 != 1 is never true, so it blocks the daily loan and order
                    // sources and only trip requests remain.
                    dailyLoanFilterList.add(new QFilter("1", "!=", "1"));
                    orderBillFilterList.add(new QFilter("1", "!=", "1"));
                    break;
                case "er_dailyloanbill":
                    tripReqFilterList.add(new QFilter("1", "!=", "1"));
                    orderBillFilterList.add(new QFilter("1", "!=", "1"));
                    break;
            }
            // True selects the FI mode of ReportUtil's filter setup. This is the only behavioural
            // difference from the non-FI report.
            ReportUtil.setReportFilter(queryParam, tripReqFilterList, dailyLoanFilterList, orderBillFilterList, dataSetFilterList, true);
            return ReportUtil.queryReportDataSet(tripReqFilterList, dailyLoanFilterList, orderBillFilterList, dataSetFilterList);
        } catch (Exception e) {
            // The exception is logged here first and then rethrown, so the caller still receives
            // it.
            logger.error("报了一个异常被框架吃了：", e);
            throw e;
        }
    }

}

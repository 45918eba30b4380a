package kd.fi.er.report.query;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

public class EmployeeLoanRepayReportForFITest {

    @Test
    public void financeViewWithoutPermittedOrgsShowsNoLoan() {
        JSONArray rows = EmployeeLoanRepayReportTest.query(EmployeeLoanRepayReportForFI.class);
        assertEquals(rows.toJSONString(), 0, rows == null ? 0 : rows.size());
    }
}

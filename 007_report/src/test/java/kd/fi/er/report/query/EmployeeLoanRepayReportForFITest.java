/*
 * Checks the finance view of the loan repayment report, once on a stored run file and once on the
 * store built by EmployeeLoanRepayReportTest.query.
 */
package kd.fi.er.report.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class EmployeeLoanRepayReportForFITest {

    /** Without a company filter the finance view lists the open loans of the orgs the user holds the permission in. */
    @Test
    public void openLoansOfThePermittedOrgs() {
        // The run file path is relative, so the test must run with the module directory as its
        // working directory.
        JSONObject out = Runner.runFile(EmployeeLoanRepayReportForFI.class.getName(), Paths.get("src/test/resources/runs/EmployeeLoanRepayReportForFI.json"));
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray rows = out.getJSONArray("returned");
        assertEquals(rows.toJSONString(), 5, rows.size());
        assertEquals("L1", rows.getJSONObject(0).getString("billno"));
        assertEquals("L3", rows.getJSONObject(2).getString("billno"));
        assertEquals(0, new BigDecimal("380").compareTo(rows.getJSONObject(4).getBigDecimal("norepayamountacc")));
    }

    @Test
    public void financeViewWithoutPermittedOrgsShowsNoLoan() {
        // The shared store carries no permissions entry, so the finance view is expected to return
        // no loan rows.
        JSONArray rows = EmployeeLoanRepayReportTest.query(EmployeeLoanRepayReportForFI.class);
        assertEquals(rows.toJSONString(), 0, rows == null ? 0 : rows.size());
    }
}

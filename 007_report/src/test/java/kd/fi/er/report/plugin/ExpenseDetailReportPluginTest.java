package kd.fi.er.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ExpenseDetailReportPluginTest {

    /** The report queried with these filter items (from its filter panel). */
    private static JSONObject query(String filter) throws IOException {
        JSONObject in = input();
        in.getJSONArray("events").getJSONObject(0).put("filter", JSON.parseArray(filter));
        return Runner.run(ExpenseDetailReportPlugin.class.getName(), in);
    }

    @Test
    public void currencyMayOnlyBeFilteredByEquals() throws IOException {
        JSONObject out = query("[{'propName':'pcurrency.id','compareType':'in','value':'1'},"
                + "{'propName':'pstatisticaldimension','compareType':'IN','value':'costcompany'}]");
        assertEquals(out.toJSONString(), "kd.bos.exception.KDBizException", out.getJSONObject("error").getString("type"));
        assertTrue(out.getJSONObject("error").getString("message").contains("pcurrency"));
    }

    @Test
    public void aFilterFieldMayNotBeRepeated() throws IOException {
        JSONObject out = query("[{'propName':'showtype','value':'1'},{'propName':'showtype','value':'0'}]");
        assertEquals(out.toJSONString(), "kd.bos.exception.KDBizException", out.getJSONObject("error").getString("type"));
        assertTrue(out.getJSONObject("error").getString("message").contains("showtype"));
    }

    /** The README command's input: the detail data of two cost companies, queried by cost company and year. */
    private static JSONObject input() throws IOException {
        try (InputStream in = ExpenseDetailReportPluginTest.class.getResourceAsStream("/runs/ExpenseDetailReportPlugin.json")) {
            return JSON.parseObject(new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }
    }

    /**
     * Queried by cost company and year, the report sums each company's year and shows the year as a period; a row's
     * amount opens the details of its own cost company in that year.
     */
    @Test
    public void yearlyTotalsPerCostCompany() throws IOException {
        JSONObject out = Runner.run(ExpenseDetailReportPlugin.class.getName(), input());
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray rows = out.getJSONArray("reportRows");
        assertEquals(2, rows.size());
        assertEquals("2024年", rows.getJSONObject(0).getString("statisticalperiodv"));
        // of the grouping columns only the chosen dimension's are shown
        JSONArray columns = out.getJSONArray("reportColumns");
        assertTrue(columns.toJSONString(), columns.contains("costcompany") && columns.contains("costcompanynumber")
                && !columns.contains("expenseitem") && !columns.contains("costdept"));
        JSONArray opened = out.getJSONObject("view").getJSONArray("openedForms");
        assertTrue(opened.toJSONString(), opened.getJSONObject(0).getJSONArray("filters").contains("costcompany.id = 101"));
        assertTrue(opened.getJSONObject(1).getJSONArray("filters").contains("costcompany.id = 102"));
        assertTrue(opened.getJSONObject(1).getJSONArray("filters").contains("bizdate <= '2024-12-31 00:00:00.0'"));
    }

    /** The README command's input queried by cost company and the given statistical period (2: quarter, 3: month). */
    private static JSONObject byPeriod(String period) throws IOException {
        JSONObject in = input();
        in.getJSONArray("events").getJSONObject(0).getJSONArray("filter").getJSONObject(1).put("value", period);
        JSONObject out = Runner.run(ExpenseDetailReportPlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out;
    }

    /**
     * Queried by quarter, the details stored with their quarter as yyyyQ are summed per company and quarter, the latest
     * first; a row's amount opens the details of its company in that quarter.
     */
    @Test
    public void quarterlyTotalsOpenTheDetailsOfTheQuarter() throws IOException {
        JSONObject out = byPeriod("2");
        JSONArray rows = out.getJSONArray("reportRows");
        assertEquals(2, rows.size());
        assertEquals("2024年第二季度", rows.getJSONObject(0).getString("statisticalperiodv"));
        assertEquals(25, rows.getJSONObject(0).getIntValue("INORDER"));
        assertEquals("2024年第一季度", rows.getJSONObject(1).getString("statisticalperiodv"));
        assertEquals(140, rows.getJSONObject(1).getIntValue("FINISHED"));
        assertEquals(60, rows.getJSONObject(1).getIntValue("INORDER"));
        JSONArray filters = out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(1).getJSONArray("filters");
        assertTrue(filters.toJSONString(), filters.contains("costcompany.id = 101") && filters.contains("bizdate >= '2024-01-01 00:00:00.0'")
                && filters.contains("bizdate <= '2024-03-31 00:00:00.0'"));
    }

    /** Queried by month, the details stored with their month as yyyyMM are summed per company and month. */
    @Test
    public void monthlyTotalsOpenTheDetailsOfTheMonth() throws IOException {
        JSONObject out = byPeriod("3");
        JSONArray rows = out.getJSONArray("reportRows");
        assertEquals(3, rows.size());
        assertEquals("2024-02", rows.getJSONObject(1).getString("statisticalperiodv"));
        assertEquals(60, rows.getJSONObject(1).getIntValue("INORDER"));
        assertEquals("2024-01", rows.getJSONObject(2).getString("statisticalperiodv"));
        assertEquals(140, rows.getJSONObject(2).getIntValue("FINISHED"));
        JSONArray filters = out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(1).getJSONArray("filters");
        assertTrue(filters.toJSONString(), filters.contains("costcompany.id = 101") && filters.contains("bizdate >= '2024-02-01 00:00:00.0'")
                && filters.contains("bizdate <= '2024-02-29 00:00:00.0'"));
    }

    /** A search from the filter panel over a happen-date range of a year or more is refused. */
    @Test
    public void aDateRangeOfAYearIsRefused() throws IOException {
        JSONObject out = query("[{'propName':'pstatisticaldimension','value':'costcompany'},"
                + "{'propName':'phappendate','compareType':'','value':['2023-01-01','2024-01-01']}]");
        assertEquals(out.toJSONString(), "日期跨度不可超过一年。", out.getJSONObject("error").getString("message"));
    }
    /** Queried without a statistical period, a row's amount opens the details of its company at any date. */
    @Test
    public void withoutAPeriodTheDetailsAreNotLimitedByDate() throws IOException {
        JSONObject in = input();
        in.getJSONArray("events").getJSONObject(0).getJSONArray("filter").getJSONObject(1).put("value", 0L);
        JSONObject out = Runner.run(ExpenseDetailReportPlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray filters = out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(0).getJSONArray("filters");
        assertTrue(filters.toJSONString(), filters.contains("costcompany.id = 101") && !filters.toJSONString().contains("bizdate"));
    }
}

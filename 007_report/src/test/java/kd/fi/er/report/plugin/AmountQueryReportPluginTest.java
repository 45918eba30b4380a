package kd.fi.er.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The personal amount report of 2024 (AmountQueryReportPlugin.json): the query plug-in reads the year's amount records
 * (5 of Wang, 6 of Li; Li's 2023 record 9 is left out) with what each one used, a submitted daily reimbursement of
 * Li's 2500 on the meal item.
 */
public class AmountQueryReportPluginTest {

    @Test
    public void rowsHoldTheYearsAmountsWithWhatWasUsedAndWhatIsLeft() throws java.io.IOException {
        JSONObject out = Runner.run(AmountQueryReportPlugin.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("AmountQueryReportPlugin.json"), JSONObject.class));
        JSONArray rows = out.getJSONArray("reportRows");
        assertEquals(2, rows.size());
        JSONObject li = rows.getJSONObject(1);
        assertEquals(6L, li.getLongValue("id"));
        assertEquals("2024", li.getString("year"));
        assertEquals(0, li.getBigDecimal("thisyearusedamount").compareTo(new java.math.BigDecimal("2500")));
        assertEquals(0, li.getBigDecimal("thistermbalanceamount").compareTo(new java.math.BigDecimal("500")));
        assertEquals(0, rows.getJSONObject(0).getBigDecimal("thisyearusedamount").signum());
        // the filter panel's set-up gave the list its page size
        assertEquals(40, out.getJSONObject("view").getJSONObject("controls").getJSONObject("reportlistap").getIntValue("pageRows"));
    }
}

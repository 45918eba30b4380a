package kd.fi.er.report.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The personal amount report of 2024 (AmountQueryReportPlugin.json): the query plug-in reads the year's amount records
 * (5 of Wang, 6 of Li; Li's 2023 record 9 is left out) with what each one used, a submitted daily reimbursement of
 * Li's 2500 on the meal item. Then Li's year total, Li's balance and Wang's used amount are clicked.
 */
public class AmountQueryReportPluginTest {

    @Test
    public void rowsHoldTheYearsAmountsWithWhatWasUsedAndWhatIsLeftAndTheirLinksOpenTheirPages() throws java.io.IOException {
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

        JSONArray opened = out.getJSONObject("view").getJSONArray("openedForms");
        assertEquals("er_reimburseamount", opened.getJSONObject(0).getString("formId"));
        assertEquals(6L, opened.getJSONObject(0).getLongValue("pkId"));
        JSONObject reimburse = opened.getJSONObject(1).getJSONObject("customParams");
        assertEquals("er_dailyreimbursebill", opened.getJSONObject(1).getString("formId"));
        assertEquals(8L, reimburse.getLongValue("applier"));
        assertEquals(0, reimburse.getBigDecimal("balanceamount").compareTo(new java.math.BigDecimal("500")));
        JSONObject used = opened.getJSONObject(2).getJSONObject("customParams").getJSONObject("reimAmountQueryBean");
        assertEquals(7L, used.getLongValue("userOrDeptId"));
        assertEquals(2024, used.getIntValue("happenYear"));
    }
}

package kd.fi.er.opplugin.web.reimctl.apply;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ErTransformPersonReimNewOpTest {

    /**
     * Three quota applications submitted together: a monthly quota from November to February is split into one row
     * per year, each month holding the quota; an application for a month already claimed in the batch is stopped.
     */
    @Test
    public void periodsAreSplitIntoYearsAndAMonthClaimedTwiceClashes() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("ErTransformPersonReimNewOp.json"), JSONObject.class);
        JSONObject out = Runner.run(ErTransformPersonReimNewOp.class.getName(), in);

        JSONObject result = out.getJSONObject("operationResult");
        assertEquals("[981,983]", result.getString("successPkIds"));
        assertEquals("申请明细第1行与单据“Q981”第2行存在相同的有效期间，请修改后提交。", result.getString("message"));
        JSONArray rows = out.getJSONArray("bills").getJSONObject(0).getJSONArray("reimctlentryentity");
        assertEquals(2, rows.size());
        assertEquals("2025", rows.getJSONObject(0).getString("reimctldatayear"));
        assertEquals(0, rows.getJSONObject(0).getIntValue("reimctlmonth10"));
        assertEquals(500, rows.getJSONObject(0).getIntValue("reimctlmonth11"));
        assertEquals(1000, rows.getJSONObject(0).getIntValue("reimctltotalamount"));
        assertEquals("2026", rows.getJSONObject(1).getString("reimctldatayear"));
        assertEquals(500, rows.getJSONObject(1).getIntValue("reimctlmonth2"));
        assertEquals(0, rows.getJSONObject(1).getIntValue("reimctlmonth3"));
    }
}

package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class LoanBillImportDataOpTest {

    /** A row without the application date is logged against its first line and left out of the save. */
    @Test
    public void aRowWithoutItsDateIsRejected() {
        JSONObject out = Runner.run(LoanBillImportDataOp.class.getName(), JSON.parseObject(
                "{import: {entity: 'er_dailyloanbill', rows: [{data: {billno: 'L1'}, startIndex: 3}]}}"));
        JSONArray log = out.getJSONArray("importLog");
        assertEquals(3, log.getJSONObject(0).getIntValue("row"));
        assertEquals("数据行或者分录行存在必录项未录入：申请日期。", log.getJSONObject(0).getString("message"));
        assertEquals("fail", log.getJSONObject(1).getString("kind"));
        assertTrue(out.toJSONString(), out.getJSONObject("storeChanges").getJSONArray("added") == null
                || out.getJSONObject("storeChanges").getJSONArray("added").isEmpty());
    }
}

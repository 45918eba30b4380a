package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class LoanBillImportDataOpTest {

    /**
     * Two loan bills of an applier in department 20 of company 10 are imported under that company: the one in its
     * base currency as it is, the one in USD at the company's stored rate.
     */
    @Test
    public void rowsAreImportedUnderTheAppliersCompanyAtItsRate() throws IOException {
        JSONObject out = Runner.run(LoanBillImportDataOp.class.getName(),
                JSON.parseObject(getClass().getResourceAsStream("LoanBillImportDataOp.json"), JSONObject.class));
        assertEquals(out.toJSONString(), "[]", out.getJSONArray("importLog").toJSONString());
        JSONArray bills = out.getJSONObject("storeChanges").getJSONObject("er_dailyloanbill").getJSONArray("added");
        assertEquals(10L, bills.getJSONObject(0).getJSONObject("company").getLongValue("id"));
        assertEquals(0, new BigDecimal("1000").compareTo(bills.getJSONObject(0).getBigDecimal("loanamount")));
        JSONObject usd = bills.getJSONObject(1).getJSONArray("expenseentryentity").getJSONObject(0);
        assertEquals(0, new BigDecimal("7.1").compareTo(usd.getBigDecimal("exchangerate")));
        assertEquals(0, new BigDecimal("710").compareTo(bills.getJSONObject(1).getBigDecimal("loanamount")));
    }
}

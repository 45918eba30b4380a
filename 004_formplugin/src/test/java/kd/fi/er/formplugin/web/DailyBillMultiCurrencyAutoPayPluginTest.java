package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class DailyBillMultiCurrencyAutoPayPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * Auto-pay per currency with no payee accounts: the old payment rows go, and one row in the bill currency
     * receives every currency's approved local amount (700 + 50).
     */
    @Test
    public void currenciesWithoutAccountsPayInOneBillCurrencyRow() {
        JSONObject out = ScreenRun.run(DailyBillMultiCurrencyAutoPayPlugin.class, "{store:{bd_currency:[{id:1,name:'CNY'},{id:2,name:'USD'}],"
                + "bos_user:[{id:5,name:'u'}]}, bill:{entity:'er_dailyreimbursebill', values:{currency:{'@ref':'bd_currency',id:1},"
                + "applier:{'@ref':'bos_user',id:5}, accountentry:[{accountcurrency:{'@ref':'bd_currency'}, orireceiveamount:9.00}],"
                + "expenseentryentity:[{entrycurrency:{'@ref':'bd_currency',id:2}, expeapproveamount:100.00, expeapprovecurramount:700.00, exchangerate:7.0},"
                + "{entrycurrency:{'@ref':'bd_currency',id:1}, expeapproveamount:50.00, expeapprovecurramount:50.00, exchangerate:1.0}]}},"
                + "events:[{type:'itemClick', key:'receiveentrytoolbar', item:'multicurrencyautopay'}]}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("accountentry");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("750").compareTo(rows.getJSONObject(0).getBigDecimal("orireceiveamount")));
        assertEquals(1L, rows.getJSONObject(0).getJSONObject("accountcurrency").getLongValue("id"));
    }
}

/*
 * Sets the country on a currency setting bill that already holds currency JPY, then checks that
 * the name becomes the country name followed by the currency name in full-width parentheses.
 */
package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class StandCurrencySettingPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Choosing the country names the setting after country and currency. */
    @Test
    public void nameFollowsCountryAndCurrency() {
        // The country starts with no id, so setting it to 3 is the change that triggers the
        // naming.
        JSONObject out = ScreenRun.run(StandCurrencySettingPlugin.class, "{store:{bd_country:[{id:3,name:'Japan'}], bd_currency:[{id:1,name:'JPY'}]},"
                + "bill:{entity:'er_standcurrencysetting', values:{applytoall:true, country:{'@ref':'bd_country'}, currency:{'@ref':'bd_currency',id:1}}},"
                + "events:[{type:'setValue', field:'country', value:3}]}");
        assertEquals("Japan（JPY）", ScreenRun.model(out).getString("name"));
    }
}

package kd.fi.er.business.ai.cosmic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * AI actions answering the user's travel standards and expense quotas. The stand-in knows no organisation structure,
 * so the user's company is never found: the actions answer what they answer for a user without standards or company.
 */
public class TripStandardAndAmountActionsTest {

    private static final String USER = "store:{bos_user:[{id:1,name:'张三',number:'U1'}]}";

    private static JSONObject returned(Class<?> action, String actionName) {
        JSONObject out = Runner.run(action.getName(), JSON.parseObject("{" + USER + ", action:'" + actionName + "', params:{city:'上海'}}"));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out.getJSONObject("returned");
    }

    @Test
    public void tripStandardSaysEachKindIsNotSet() {
        assertEquals("机票标准：未设置。   火车票标准：未设置。   轮船标准：未设置。   住宿补助标准：未设置。",
                returned(CosmicGetTripStandardAction.class, "getTripStandardAction").getString("tripStd"));
    }

    @Test
    public void globalTripStandardListsNothingWithoutACompany() {
        assertEquals("住宿补助标准：  交通工具标准：。",
                returned(CosmicGetTripStandardGlobalAction.class, "getTripStandardGlobalAction").getString("tripStd"));
    }

    @Test
    public void deptAndEmployeeAmountsNeedTheUsersCompany() {
        String expected = "您所在组织“0”未查询到其所在的公司，请设置公司。";
        assertEquals(expected, returned(CosmicGetDeptAmountAction.class, "getDeptAmountAction").getString("errorMsg"));
        assertEquals(expected, returned(CosmicGetEmployeeAmountAction.class, "getEmployeeAmountAction").getString("errorMsg"));
    }
}

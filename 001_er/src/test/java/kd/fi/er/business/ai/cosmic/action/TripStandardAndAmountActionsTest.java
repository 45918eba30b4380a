/*
 * Runs four query actions on one shared organisation fixture. The actions answer the user's travel
 * standards, hotel and vehicle standards, and employee and department quotas as display text. ORG
 * opens the input and the store, each test adds its own store rows, and returned() closes both and
 * adds the action name and the city 上海. The expected strings compare the actions' formatted text
 * exactly, including punctuation and spacing.
 */
package kd.fi.er.business.ai.cosmic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * AI actions answering the user's travel standards and expense quotas: the user's main department 100 belongs to
 * company 10, whose standards and quotas they list.
 */
public class TripStandardAndAmountActionsTest {

    /**
     * The text stops inside the open store object with a trailing comma, so each test's fragment
     * must be store entries only. User 1 has main department 100 (ispartjob false) and part-time
     * department 101, and both sit under company 10. App parameters for org 10 point both quota
     * kinds at the daily reimbursement bill. Expense item 61 has control flag '1' and item 62 has
     * '2'.
     */
    private static final String ORG = "user:{id:1}, appParams:[{app:'10MYBGBYHXDU', org:10, values:{empquotaapplicablebill:'er_dailyreimbursebill',"
            + " deptquotaapplicablebill:'er_dailyreimbursebill', isallowpreviousyear:'0'}}], store:{bos_org_pattern:[{id:1,patterntype:'1'}],"
            + " bos_org:[{id:10,name:'华南公司',orgpattern:1},{id:100,name:'财务部',parent:10},{id:101,name:'销售部',parent:10}],"
            + " bos_user:[{id:1,name:'张三',entryentity:[{dpt:{'@ref':'bos_org',id:100},ispartjob:false},{dpt:{'@ref':'bos_org',id:101},ispartjob:true}]}],"
            + " bd_currency:[{id:1,name:'人民币',sign:'¥'}], er_seat:[{id:31,name:'二等座'},{id:33,name:'经济舱'}],"
            + " er_expenseitemedit:[{id:61,name:'交通费',isreimburseamountctl:'1',reimburseamountctlmethod:'C'},"
            + "{id:62,name:'通讯费',isreimburseamountctl:'2',reimburseamountctlmethod:'C'}],";

    private static JSONObject returned(Class<?> action, String actionName, String store) {
        // The first "}" closes the store that ORG opened. For example, the fragment "er_x:[]"
        // gives {user:..., store:{...,er_x:[]}, action:'...', params:{city:'上海'}}.
        JSONObject out = Runner.run(action.getName(), JSON.parseObject("{" + ORG + store + "}, action:'" + actionName + "', params:{city:'上海'}}"));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out.getJSONObject("returned");
    }

    @Test
    public void tripStandardListsTheUsersSeatsAndTheHotelStandardOfTheCity() {
        // Train standard 41 gives seat 31 and air standard 42 gives seat 33. The include-employee
        // rows put user 1 under 41, 42 and accommodation standard 91.
        String store = "er_tripstandard_vehicle:[{id:41,standardtype:'train',enable:true,createorg:10,seats:[{fbasedataid:{'@ref':'er_seat',id:31}}]},"
                + "{id:42,standardtype:'air',enable:true,createorg:10,seats:[{fbasedataid:{'@ref':'er_seat',id:33}}]}],"
                + " bd_admindivision:[{id:1,name:'上海市'},{id:2,name:'北京市'}], er_tripstandardtype:[{id:81,name:'住宿费'}],"
                + " er_triparea:[{id:71,name:'一线城市',citysf7:[{fbasedataid:{'@ref':'bd_admindivision',id:1}}]},"
                + "{id:72,name:'其他城市',citysf7:[{fbasedataid:{'@ref':'bd_admindivision',id:2}}]}],"
                + " er_tripstand_accmodation:[{id:91,enable:'1',createorg:10,modifytime:'2026-01-01',entryentity:["
                + "{triparea:{'@ref':'er_triparea',id:71},tripstandardtype:{'@ref':'er_tripstandardtype',id:81},currency:{'@ref':'bd_currency',id:1},standardamount:500.00},"
                + "{triparea:{'@ref':'er_triparea',id:72},tripstandardtype:{'@ref':'er_tripstandardtype',id:81},currency:{'@ref':'bd_currency',id:1},standardamount:300.00}]}],"
                + " er_include_employee:[{id:51,sourcebilltype:'er_tripstandard_vehicle',tripstandard:41,entryentity:[{user:{'@ref':'bos_user',id:1}}]},"
                + "{id:52,sourcebilltype:'er_tripstandard_vehicle',tripstandard:42,entryentity:[{user:{'@ref':'bos_user',id:1}}]},"
                + "{id:53,sourcebilltype:'er_tripstand_accmodation',tripstandard:91,entryentity:[{user:{'@ref':'bos_user',id:1}}]}]";
        // The order is air, train, ship; ship has no standard and shows 未设置. Only area 71 is
        // listed, because the city 上海 is matched to 上海市 in that area, so the 300.00 row for area
        // 72 drops out. Amounts keep two decimals.
        assertEquals("机票标准：经济舱。   火车票标准：二等座。   轮船标准：未设置。   住宿补助标准：1.出差地域：一线城市  标准类型：住宿费  币种：人民币  标准（人天）：500.00。。",
                returned(CosmicGetTripStandardAction.class, "getTripStandardAction", store).getString("tripStd"));
    }

    @Test
    public void globalTripStandardListsTheCompanysHotelStandardsOfTheCityAndEnabledVehicleStandards() {
        // Standard 61 covers item 5 in area 71 at 500, standard 62 covers item 1 in area 71
        // reimbursed at actual cost, and standard 63 covers item 5 in area 72 at 300. Of the two
        // vehicle standards only 71 is enabled.
        String store = "er_vehicle:[{id:21,name:'飞机'}], er_stdtype:[{id:81,name:'普通员工'}],"
                + " bd_admindivision:[{id:1,name:'上海市'},{id:2,name:'北京市'}],"
                + " er_triparea:[{id:71,name:'一线城市',citysf7:[{fbasedataid:{'@ref':'bd_admindivision',id:1}}]},"
                + "{id:72,name:'其他城市',citysf7:[{fbasedataid:{'@ref':'bd_admindivision',id:2}}]}],"
                + " er_tripexpenseitem:[{id:5,name:'住宿费',attribute:'5'},{id:1,name:'出差补助',attribute:'1'}],"
                + " er_trip_standard:[" + hotelStd(61, 5, 71, "false,standardamount:500.00") + "," + hotelStd(62, 1, 71, "true")
                + "," + hotelStd(63, 5, 72, "false,standardamount:300.00") + "],"
                + " er_trip_vehicle_standard:[{id:71,enable:'1',createorg:10,stardardtype:{'@ref':'er_stdtype',id:81},vehicle:{'@ref':'er_vehicle',id:21},"
                + "effectivedate:'2026-01-01',seats:[{fbasedataid:{'@ref':'er_seat',id:33}}]},"
                + "{id:72,enable:'0',createorg:10,stardardtype:{'@ref':'er_stdtype',id:81},vehicle:{'@ref':'er_vehicle',id:21},"
                + "effectivedate:'2026-02-01',seats:[{fbasedataid:{'@ref':'er_seat',id:31}}]}]";
        // 61 and 62 are listed and 63 is left out by area. 62 shows （实报实销） in place of an amount.
        // Item attribute '5' is labelled 住宿 and '1' is labelled 补贴. The disabled vehicle standard
        // 72 and its seat 31 are absent.
        assertEquals("住宿补助标准：1.业务事项：普通员工  出差地域：一线城市  标准类型：住宿（住宿费）  币种：人民币  标准（人天）：500.00。"
                + "2.业务事项：普通员工  出差地域：一线城市  标准类型：补贴（出差补助）  币种：人民币  （实报实销）。"
                + "  交通工具标准：1.业务事项：普通员工  交通工具：飞机  座位等级：经济舱。。",
                returned(CosmicGetTripStandardGlobalAction.class, "getTripStandardGlobalAction", store).getString("tripStd"));
    }

    /**
     * The last argument is spliced in raw after actualreimtrip:, so it can carry the flag and,
     * after a comma, an amount. For example, "false,standardamount:500.00" gives
     * actualreimtrip:false,standardamount:500.00.
     */
    private static String hotelStd(int id, int item, int area, String actualReimAndAmount) {
        return "{id:" + id + ",enable:'1',createorg:10,stardardtype:{'@ref':'er_stdtype',id:81},tripexpenseitem:{'@ref':'er_tripexpenseitem',id:" + item
                + "},triparea:{'@ref':'er_triparea',id:" + area + "},currency:{'@ref':'bd_currency',id:1},effectivedate:'2026-01-01',actualreimtrip:"
                + actualReimAndAmount + "}";
    }

    @Test
    public void employeeAmountListsTheUsersQuotasInTheCompany() {
        // Year.now() keeps the quota rows in the current year whenever the test runs. User 1 has
        // 3000.00 at company 10 and 900.00 at company 11.
        String store = "er_reimburseamount:[{id:1,employee:1,company:10,auditstatus:'1',dateyear:'" + java.time.Year.now() + "',"
                + "expenseitem:{'@ref':'er_expenseitemedit',id:61},currency:{'@ref':'bd_currency',id:1},totalamount:3000.00},"
                + "{id:2,employee:1,company:11,auditstatus:'1',dateyear:'" + java.time.Year.now() + "',"
                + "expenseitem:{'@ref':'er_expenseitemedit',id:61},currency:{'@ref':'bd_currency',id:1},totalamount:900.00}]";
        // Only the row of company 10, the user's company, is listed. The ¥ comes from the currency
        // sign, and each line ends with a newline.
        assertEquals("交通费：可报销¥3000.00，按年控制\n",
                returned(CosmicGetEmployeeAmountAction.class, "getEmployeeAmountAction", store).getString("employeeAmountStr"));
    }

    @Test
    public void employeeAmountCountsTheExtensionAmountWhenAnotherExtensionPluginFails() {
        // The extension case has two enabled plugins. The first names java.lang.Object, which has
        // no amount method, and the second, in sequence 2, names ReimbursedAmountExt.
        String store = "er_reimburseamount:[{id:1,employee:1,company:10,auditstatus:'1',dateyear:'" + java.time.Year.now() + "',"
                + "expenseitem:{'@ref':'er_expenseitemedit',id:61},currency:{'@ref':'bd_currency',id:1},totalamount:3000.00}],"
                + " bos_bizextcase:[{id:1,number:'FI_ER_REIMBURSE_AMOUNT',status:'C',enable:'1'}],"
                + " bos_bizextplugin:[{id:1,billno:'java.lang.Object',bizextcase:{'@ref':'bos_bizextcase',id:1},issysdisable:'0',enable:'1',pluginseq:1},"
                + "{id:2,billno:'" + ReimbursedAmountExt.class.getName() + "',bizextcase:{'@ref':'bos_bizextcase',id:1},issysdisable:'0',enable:'1',pluginseq:2}]";
        // 3000.00 minus the plugin's 500.00 gives 2500.00. The failing first plugin does not stop
        // the second from counting.
        assertEquals("交通费：可报销¥2500.00，按年控制\n",
                returned(CosmicGetEmployeeAmountAction.class, "getEmployeeAmountAction", store).getString("employeeAmountStr"));
    }

    /** An extension plugin of the reimbursement amount case: the user has 500 reimbursed elsewhere. */
    public static class ReimbursedAmountExt {
        /**
         * Found through the plugin row that names this class; it answers 500.00 whatever the
         * params hold.
         */
        public java.math.BigDecimal getEmployeeReimbursedAmountBetween(java.util.Map<String, Object> params) {
            return new java.math.BigDecimal("500.00");
        }
    }

    @Test
    public void deptAmountListsTheMainDepartmentsQuotas() {
        // Quota rows exist for department 100 at 3000.00 and department 101 at 900.00, both in
        // company 10.
        String store = "er_dept_reimctl:[{id:1,dept:{'@ref':'bos_org',id:100},company:10,auditstatus:'1',dateyear:'" + java.time.Year.now() + "',"
                + "expenseitem:{'@ref':'er_expenseitemedit',id:62},currency:{'@ref':'bd_currency',id:1},totalamount:3000.00},"
                + "{id:2,dept:{'@ref':'bos_org',id:101},company:10,auditstatus:'1',dateyear:'" + java.time.Year.now() + "',"
                + "expenseitem:{'@ref':'er_expenseitemedit',id:62},currency:{'@ref':'bd_currency',id:1},totalamount:900.00}]";
        // Only the main department 100 counts. The part-time 101 and its 900.00 are left out, and
        // the department name is appended.
        assertEquals("通讯费：可报销¥3000.00，按年控制，部门：财务部\n",
                returned(CosmicGetDeptAmountAction.class, "getDeptAmountAction", store).getString("deptAmountStr"));
    }
}

package kd.fi.er.ext.opplugin.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.testsupport.Ops;

public class BillCheckBudgetEASValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        DispatchServiceHelper.clear();
    }

    /**
     * The integration settings name the budget scheme of daily reimbursements and the EAS data source; the
     * integration app translates a bill to "EAS-" and its id, and EAS answers the facade call with the given
     * response, or refuses the bills of the given ids by a budget-control exception.
     */
    public static void easAnswers(String response, long... refused) {
        DynamicObject setting = Ops.entity("er_isc_setting", 1L);
        setting.set("number", "setting");
        addSetting(setting, "er_dailyreimbursebill_isc_eas_budget", "ER_BG");
        addSetting(setting, "isc_data_source_number", "EAS_DS");
        kd.bos.orm.datastore.MemoryStore.save(setting);
        DispatchServiceHelper.register("iscb", "ISCDataCopyService", "translate", args -> {
            Map<?, ?> src = (Map<?, ?>) ((List<?>) args[1]).get(0);
            Map<String, Object> target = new HashMap<>();
            target.put("number", "EAS-" + src.get("$id"));
            Map<String, Object> answer = new HashMap<>();
            answer.put("success", "true");
            answer.put("data", Collections.singletonList(target));
            return answer;
        });
        DispatchServiceHelper.register("iscb", "IscMetaSchemaService", "callService", args -> {
            String data = String.valueOf(((Map<?, ?>) args[2]).get("dataJson"));
            for (long id : refused) {
                if (data.contains("\"EAS-" + id + "\"")) {
                    throw new IllegalStateException("com.eas.BgControlException: 费用超出预算");
                }
            }
            return response;
        });
    }

    private static void addSetting(DynamicObject setting, String key, String value) {
        DynamicObject row = setting.getDynamicObjectCollection("entryentity").addNew();
        row.set("key", key);
        row.set("value", value);
    }

    public static DynamicObject bill(long id) {
        return Ops.entity("er_dailyreimbursebill", id);
    }

    /** A bill EAS refuses gets the budget-control text; the bill before it passed. */
    @Test
    public void aBillOverTheEasBudgetIsRejectedWithTheReason() {
        easAnswers(null, 2L);
        OperationResult result = Ops.validate(new BillCheckBudgetEASValidator(), "er_dailyreimbursebill", "submit",
                bill(1L), bill(2L));
        List<String> messages = Ops.messages(result);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("预算不足，请联系管理员。详细信息为： 费用超出预算"));
        assertEquals(Arrays.<Object>asList(1L), result.getSuccessPkIds());
    }
}

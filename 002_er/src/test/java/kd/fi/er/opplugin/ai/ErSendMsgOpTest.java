package kd.fi.er.opplugin.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.testsupport.Ops;

public class ErSendMsgOpTest {

    private final List<String> promptInputs = new ArrayList<>();

    @Before
    public void setUp() {
        Ops.reset();
        AppCache.clear();
        DispatchServiceHelper.clear();
        MsgSendFactory.getSender().clear();
        DispatchServiceHelper.register("gai", "GaiPromptService", "syncCall", args -> {
            promptInputs.add((String) args[1]);
            Map<String, Object> data = new HashMap<>();
            data.put("llmValue", "```json{\"text\":\"paid\"}```");
            Map<String, Object> result = new HashMap<>();
            result.put("status", true);
            result.put("data", data);
            return result;
        });
    }

    @Test
    public void paidTripReimbursementSummarisesOrdersForTheAssistantSession() {
        Ops.stored("er_intel_agent_record", 1L, "billtype", "er_tripreimbursebill", "billid", 1L, "sessionid", "s1");
        AppCache.get("er").put("ErAIs1", "page-1");
        DynamicObject bill = Ops.entity("er_tripreimbursebill", 1L);
        bill.set("billno", "R1");
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        String[][] rows = {{"er_hotelbill", "100"}, {"er_planebill", "300"}, {"er_planebill", "200"}};
        for (String[] row : rows) {
            DynamicObject detail = trip.getDynamicObjectCollection("entryentity").addNew();
            detail.set("orderformid", row[0]);
            detail.set("entryamount", new BigDecimal(row[1]));
        }
        DynamicObject apply = bill.getDynamicObjectCollection("writeoffapply").addNew();
        apply.set("applybillno", "T1");
        apply.set("sourceapplybillid", "9");

        OperationResult result = Ops.operate(ErSendMsgOp.class, "er_tripreimbursebill", "manualpay", "donothing", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());

        assertEquals(1, promptInputs.size());
        String input = promptInputs.get(0);
        assertTrue(input, input.startsWith("tripReimbrsePayInfo,"));
        JSONObject summary = JSON.parseObject(input.substring("tripReimbrsePayInfo,".length()));
        assertEquals(1, summary.getIntValue("hotelCount"));
        assertEquals(2, summary.getIntValue("planeCount"));
        assertEquals(0, new BigDecimal("500").compareTo(summary.getBigDecimal("planeAmount")));
        assertEquals("T1", summary.getString("reqBillNos"));
        assertEquals("#/form/er_tripreqbill_mob?pkId=9", summary.getString("reqUrl"));

        List<Map.Entry<String, String>> sent = MsgSendFactory.getSender().getSent();
        assertEquals(1, sent.size());
        assertEquals("page-1", sent.get(0).getKey());
        JSONObject msg = JSON.parseObject(sent.get(0).getValue());
        assertEquals("subsidyIntoAccount", msg.getString("status"));
        assertEquals("paid", msg.getJSONObject("message").getString("text"));
    }
}

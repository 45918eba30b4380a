/*
 * Tests the checking bill confirm operation with the processor factory's registrations replaced by
 * in-test processors, so no supplier server is called. setUp saves the two registered processors
 * and tearDown puts them back, because a registration made through the factory's static method
 * would otherwise carry over to later tests. Each test stores checking bills with billstatusname
 * "1" and runs confirm. Confirmed bills turn to "3"; refused ones keep "1" and add their refusal
 * to the operation messages.
 */
package kd.fi.er.opplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.business.trip.checkingbillconfirm.CheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.TongChengCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.factory.CheckingBillConfirmProcessorFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.testsupport.Ops;

public class CheckingBillConfirmOpTest {

    /**
     * Processor registered before the test under the key that the first and last tests replace,
     * restored in tearDown.
     */
    private CheckingBillConfirmProcessor original;

    /** The supplier's side: confirms M1 and refuses M2 (no supplier server here). */
    private static final class Supplier implements CheckingBillConfirmProcessor {
        @Override
        public void buildConfirmedBodyParam(Map<String, Object> paramsMap, JSONArray bodyArray, Map<String, String> failInfoMap) {
            // Each bill's number becomes one body element, which process later reads back as the
            // key of its answer.
            bodyArray.add(paramsMap.get("billNum"));
        }

        @Override
        public void process(JSONArray bodyArray, Map<String, String> resultMap, List<TripSyncLogParam> syncLogParams) {
            for (Object billNum : bodyArray) {
                // Only M1 is confirmed; any other number gets the refusal text, which the
                // operation reports as that bill's message.
                resultMap.put((String) billNum, "M1".equals(billNum) ? "success" : "余额不足");
            }
        }
    }

    /**
     * Processor registered under the second key, replaced only by the parts test but restored
     * after every test.
     */
    private CheckingBillConfirmProcessor originalTongCheng;

    /** The field mapping's answer for one confirmation: success with one record carrying the code given. */
    private static Object answer(String codeKey, String code, String message) {
        // Builds a parsed answer holding one data record whose code field is named by codeKey, so
        // one helper serves both the "code" and "errorCode" answers.
        return JSON.parseArray("[{'success':true,'data':[{'" + codeKey + "':'" + code + "','errorMessage':'" + message + "'}]}]");
    }

    @Before
    public void setUp() {
        Ops.reset();
        original = CheckingBillConfirmProcessorFactory.getProcessor("MEIYA");
        originalTongCheng = CheckingBillConfirmProcessorFactory.getProcessor("TONGCHENG");
        // Every test starts with Supplier under the first key; the empty-code test replaces it
        // once more.
        CheckingBillConfirmProcessorFactory.registerProcessor("MEIYA", new Supplier());
    }

    @After
    public void tearDown() {
        CheckingBillConfirmProcessorFactory.registerProcessor("MEIYA", original);
        CheckingBillConfirmProcessorFactory.registerProcessor("TONGCHENG", originalTongCheng);
    }

    /** The field mapping answers M1 with an empty code and M2 with a code: M1 fails, M2 is still examined and confirmed. */
    @Test
    public void aBillWithAnEmptyCodeDoesNotStopTheBillsAfterIt() {
        CheckingBillConfirmProcessorFactory.registerProcessor("MEIYA", new CheckingBillConfirmProcessor() {
            @Override
            public void buildConfirmedBodyParam(Map<String, Object> paramsMap, JSONArray bodyArray, Map<String, String> failInfoMap) {
                bodyArray.add(paramsMap.get("billNum"));
            }

            @Override
            public void process(JSONArray bodyArray, Map<String, String> resultMap, List<TripSyncLogParam> syncLogParams) {
                Map<String, Object> fieldResultMap = new LinkedHashMap<>();
                fieldResultMap.put("M1", answer("code", "", ""));
                fieldResultMap.put("M2", answer("code", "0", ""));
                // Hands both canned answers to the inherited field-mapping result handler, which
                // fills resultMap: M1's empty code counts as a failure, M2's "0" as a
                // confirmation.
                dealFieldMappingResult(fieldResultMap, resultMap);
            }
        });
        Ops.stored("er_checkingbill", 1L, "billnum", "M1", "server", "MEIYA", "billstatusname", "1");
        Ops.stored("er_checkingbill", 2L, "billnum", "M2", "server", "MEIYA", "billstatusname", "1");
        OperationResult result = Ops.operate(CheckingBillConfirmOp.class, "er_checkingbill", "confirm", "donothing",
                MemoryStore.get("er_checkingbill", 1L), MemoryStore.get("er_checkingbill", 2L));
        // A single failure message, and M2 turning "3", show the handler went on to M2 after M1
        // failed.
        assertEquals(Arrays.asList("账单确认失败。"), Ops.messages(result));
        assertEquals("1", MemoryStore.get("er_checkingbill", 1L).getString("billstatusname"));
        assertEquals("3", MemoryStore.get("er_checkingbill", 2L).getString("billstatusname"));
    }

    /**
     * Tongcheng bills sent in two parts: T1's first part is refused and its last confirmed, T2's first part is
     * confirmed and its last refused. Neither bill is confirmed, each carries the refusal.
     */
    @Test
    public void aTongChengBillSentInPartsIsConfirmedOnlyWhenEveryPartIs() {
        Map<String, List<Object>> answers = new LinkedHashMap<>();
        answers.put("T1", Arrays.asList(answer("errorCode", "1", "订单T1-1未确认"), answer("errorCode", "0", "")));
        answers.put("T2", Arrays.asList(answer("errorCode", "0", ""), answer("errorCode", "1", "订单T2-2未确认")));
        CheckingBillConfirmProcessorFactory.registerProcessor("TONGCHENG", new TongChengCheckingBillConfirmProcessor() {
            @Override
            public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
                // Two request bodies per bill, tagged part 0 and part 1, so every bill is
                // confirmed in two parts.
                for (int part = 0; part < 2; part++) {
                    JSONObject body = new JSONObject();
                    body.put("param.statementCode", needParamMap.get("billNum"));
                    body.put("part", part);
                    requestArray.add(body);
                }
            }

            @Override
            public Object fieldMappingServerSendRequestAndCommonResultDeal(String servername, String fieldnum, Map<String, Object> sendParamMap) {
                // Picks the canned answer by statement code and part, so T1 is refused in part 0
                // and T2 in part 1.
                return answers.get(sendParamMap.get("param.statementCode")).get((Integer) sendParamMap.get("part"));
            }
        });
        Ops.stored("er_checkingbill", 1L, "billnum", "T1", "server", "TONGCHENG", "billstatusname", "1");
        Ops.stored("er_checkingbill", 2L, "billnum", "T2", "server", "TONGCHENG", "billstatusname", "1");
        OperationResult result = Ops.operate(CheckingBillConfirmOp.class, "er_checkingbill", "confirm", "donothing",
                MemoryStore.get("er_checkingbill", 1L), MemoryStore.get("er_checkingbill", 2L));
        assertEquals("1", MemoryStore.get("er_checkingbill", 1L).getString("billstatusname"));
        assertEquals("1", MemoryStore.get("er_checkingbill", 2L).getString("billstatusname"));
        // Each bill reports the refusal from its refused part, whether that part came first or
        // last.
        assertEquals(Arrays.asList("订单T1-1未确认", "订单T2-2未确认"), Ops.messages(result));
    }

    @Test
    public void confirmedBillsTurnConfirmedAndRefusedOnesCarryTheSuppliersReason() {
        Ops.stored("er_checkingbill", 1L, "billnum", "M1", "server", "MEIYA", "billstatusname", "1");
        Ops.stored("er_checkingbill", 2L, "billnum", "M2", "server", "MEIYA", "billstatusname", "1");
        Ops.stored("er_checkingbill", 3L, "billnum", "M3", "server", "MEIYA", "billstatusname", "1");
        // M3 is stored but not passed to the operation, so its status must stay "1".
        OperationResult result = Ops.operate(CheckingBillConfirmOp.class, "er_checkingbill", "confirm", "donothing",
                MemoryStore.get("er_checkingbill", 1L), MemoryStore.get("er_checkingbill", 2L));
        // One refused bill among those confirmed makes the whole result unsuccessful.
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("余额不足"), Ops.messages(result));
        assertEquals("3", MemoryStore.get("er_checkingbill", 1L).getString("billstatusname"));
        assertEquals("1", MemoryStore.get("er_checkingbill", 2L).getString("billstatusname"));
        assertEquals("1", MemoryStore.get("er_checkingbill", 3L).getString("billstatusname"));
    }
}

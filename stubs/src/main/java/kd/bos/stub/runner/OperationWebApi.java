// Stand-in for the host platform: the platform's operation web API (OperationWebApi), reached by name through
// DispatchServiceHelper.invokeBOSService: saves a bill given as JSON, or runs an operation on stored bills, through the
// operation service, and answers as JSON text with the keys success, errorCode, message and data {successPkIds}.
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OperationWebApi {

    /** A new bill of the form with the given field values (base data by number or name), saved through its save operation. */
    public String save(String formId, String data) {
        DynamicObject bill = MemoryStore.newEntity(formId);
        JSONObject values = JSON.parseObject(data);
        for (String key : values.keySet()) {
            Object p = bill.getDataEntityType().getProperties().get(key);
            if (p instanceof BasedataProp && values.get(key) instanceof String) {
                String entity = ((BasedataProp) p).getBaseEntityId();
                String text = values.getString(key);
                for (DynamicObject found : MemoryStore.find(entity, new QFilter("number", "=", text).or(new QFilter("name", "=", text)))) {
                    values.put(key, new JSONObject().fluentPut("@ref", entity).fluentPut("id", found.getPkValue()));
                    break;
                }
            }
        }
        JsonData.fillResolved(bill, values);
        return answer(OperationService.execute("save", formId, new DynamicObject[]{bill}, OperateOption.create()));
    }

    /** Runs the operation on the stored bills whose ids the data lists ({"ids": [...]}). */
    public String executeOperationForWeb(String formId, String operationKey, String data) {
        List<DynamicObject> bills = new ArrayList<>();
        JSONArray ids = JSON.parseObject(data).getJSONArray("ids");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            DynamicObject bill = MemoryStore.get(formId, ids.get(i));
            if (bill != null) {
                bills.add(bill);
            }
        }
        return answer(OperationService.execute(operationKey, formId, bills.toArray(new DynamicObject[0]), OperateOption.create()));
    }

    private static String answer(OperationResult r) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("successPkIds", r.getSuccessPkIds());
        JSONObject answer = new JSONObject(true);
        answer.put("success", r.isSuccess());
        answer.put("message", r.getMessage());
        answer.put("data", result);
        return answer.toJSONString();
    }
}

/*
 * Shared helpers for GPT actions that fill a daily reimbursement bill from model output.
 * getExpenseItem resolves each distinct expense item name in the expense entries against the
 * expense item table. It writes the chosen id back into every entry with that name as
 * expenseitemId, and gathers candidate lists for names it cannot settle. setBillFieldValue then
 * copies header fields and entry rows into the data model, passing each entry key to
 * setEntryFieldVal. For the expenseitem key, setEntryFieldVal reads the expenseitemId stored
 * earlier, so getExpenseItem must run on the same array before the entries are applied, or no
 * expense item is set.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsCosmicDailyReimburseAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(AbsCosmicDailyReimburseAction.class);

    /**
     * 按名称匹配费用项目：唯一匹配时回写 expenseitemId，
     * 否则把候选项目放入 matchResult 返回
     */
    JSONObject getExpenseItem(JSONArray jsonArray) {
        JSONObject expenseResult = new JSONObject();
        if (jsonArray == null || jsonArray.size() == 0) {
            return expenseResult;
        }
        // Names are collected into a set, so each distinct name is looked up once even when
        // several entries share it; a null name is also collected and then skipped by the
        // emptiness check.
        Set<String> expenseNames = jsonArray.stream().map(m -> ((JSONObject) m).getString("expenseitem")).collect(Collectors.toSet());
        for (String exp : expenseNames) {
            if (StringUtils.isEmpty(exp)) {
                continue;
            }
            // A like query with wildcards on both sides loads every item whose name contains the
            // text, so the map may hold none, one or many rows.
            Map<Object, DynamicObject> expenses = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit",
                    "id, number, name",
                    new QFilter[]{new QFilter("name", "like", "%" + exp + "%")});
            // 名称完全一致的优先
            Optional<DynamicObject> optional = expenses.values().stream().filter(m -> exp.equals(m.getLocaleString("name").getLocaleValue())).findAny();
            if (optional.isPresent()) {
                // Every entry carrying this name gets the id of the exact match, converted through
                // ErCommonUtils.getPk, and the fuzzy hits are then ignored.
                jsonArray.stream().filter(m -> exp.equals(((JSONObject) m).getString("expenseitem"))).collect(Collectors.toList()).forEach(n -> ((JSONObject) n).put("expenseitemId", ErCommonUtils.getPk(Long.valueOf(optional.get().getLong("id")))));
                continue;
            }
            // A single fuzzy hit is accepted even though its name differs from the text; its map
            // key is used as the id.
            if (expenses.size() == 1) {
                jsonArray.stream().filter(m -> exp.equals(((JSONObject) m).getString("expenseitem"))).collect(Collectors.toList()).forEach(n -> ((JSONObject) n).put("expenseitemId", ErCommonUtils.getPk(expenses.keySet().iterator().next())));
            } else {
                // Zero or several hits leave the entries without expenseitemId; the name goes into
                // expenseResult with a list of name and id candidates, which is empty when nothing
                // matched.
                JSONArray array = new JSONArray(expenses.size());
                for (DynamicObject expense : expenses.values()) {
                    JSONObject e = new JSONObject();
                    e.put("name", expense.getLocaleString("name") == null ? "" : expense.getLocaleString("name").getLocaleValue());
                    e.put("id", ErCommonUtils.getPk(expense));
                    array.add(e);
                }
                expenseResult.put(exp, array);
            }
        }
        // When every name was resolved, the empty object is returned without a matchResult key,
        // and CosmicCheckReimburseInfoAction reads that absence as nothing left to choose.
        if (expenseResult.size() == 0) {
            return expenseResult;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("matchResult", expenseResult);
        return jsonObject;
    }

    /**
     * Header fields are written only when non-empty. When there are no invoices and the input has
     * entries, the model's expense rows are cleared and the same number of new rows is created.
     * When there are invoices, the rows already in the model are kept and only overlaid, by index.
     */
    void setBillFieldValue(boolean existInvoice, IDataModel model, JSONObject billParam) {
        for (String s : Arrays.asList("description", "specialbill")) {
            Object val = billParam.get(s);
            if (val == null || StringUtils.isEmpty(val.toString())) {
                continue;
            }
            model.setValue(s, billParam.getString(s));
        }
        JSONArray entry = billParam.getJSONArray("expenseentryentity");
        if (entry == null) {
            return;
        }
        int entryCount = entry.size();
        if (!existInvoice && entryCount > 0) {
            model.deleteEntryData("expenseentryentity");
            model.batchCreateNewEntryRow("expenseentryentity", entryCount);
        }
        // Read after the optional rebuild, so it counts the rows that exist now.
        int size = model.getEntryRowCount("expenseentryentity");

        for (int i = 0; i < entry.size(); i++) {
            JSONObject expense = entry.getJSONObject(i);
            int finalI = i;
            // Stops at the first input row that has no model row; for example, three input rows
            // against two model rows fill rows 0 and 1 only.
            if (finalI >= size) {
                return;
            }
            for (String key : expense.keySet()) {
                Object val = expense.get(key);
                if (val == null || StringUtils.isEmpty(val.toString())) {
                    continue;
                }
                // A failure on one field, such as an amount or date that cannot be parsed, is
                // logged, and the remaining keys and rows are still applied.
                try {
                    setEntryFieldVal(existInvoice, model, expense, finalI, key);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Writes one entry key into row finalI; keys other than the three cases are ignored, and
     * amounts are written only when existInvoice is false.
     */
    private void setEntryFieldVal(boolean existInvoice, IDataModel model, JSONObject expense, int finalI, String key) {
        switch (key) {
            case "expenseamount":
                if (!existInvoice) {
                    model.setValue("expenseamount", new BigDecimal(expense.getString("expenseamount")), finalI);
                }
                break;
            case "happendate":
                String happendata = expense.getString("happendate");
                if (StringUtils.isNotEmpty(happendata)) {
                    // Only the first two dash-separated parts are read, as year and month, so any
                    // day part is dropped and the row gets the last day of that month from
                    // DateUtils.getLastDayOfMonth; text without a dash throws.
                    int year = Integer.parseInt(happendata.split("-")[0]);
                    int month = Integer.parseInt(happendata.split("-")[1]);
                    Date date = DateUtils.getLastDayOfMonth(year, month);
                    model.setValue("happendate", date, finalI);
                }
                break;
            case "expenseitem":
                // The id comes from expenseitemId set by getExpenseItem, not from the expenseitem
                // text; when it is absent, id stays 0 and the field keeps its value.
                String expenseitemId = expense.getString("expenseitemId");
                Long id = 0L;
                if (StringUtils.isNotEmpty(expenseitemId)) {
                    id = Long.valueOf(expenseitemId);
                }
                logger.info("匹配的费用项目为: {}", id);
                if (id != null && id > 0) {
                    model.setValue("expenseitem", id, finalI);
                }
                break;
        }
    }
}

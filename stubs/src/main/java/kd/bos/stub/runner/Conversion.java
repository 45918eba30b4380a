// Stand-in for the host platform: a conversion (push) of source bills into target bills, raising a conversion
// plug-in's events in the host's order. The host's conversion rules are metadata that is not here: the runner's input
// names the fields to map.
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Conversion {
    private Conversion() {
    }

    /**
     * "convert": {"source": entity, "target": entity, "bills": [source ids], "rule": {"id", "name"},
     * "fields": {targetField: sourceField} (a dotted name on either side is an entry's field: "entry.field"),
     * "save": true to run the target's save operation, "merge": true to make one target of all source bills}. Events: beforeBuildRowCondition (its filters select the source
     * bills), afterBuildQueryParemeter, beforeGetSourceData, afterGetSourceData, afterFieldMapping, afterCreateLink.
     * One target bill is made per source bill; with entry fields mapped, one target entry row per source entry row.
     */
    public static JSONObject run(AbstractConvertPlugIn plugin, JSONObject convert) {
        String source = convert.getString("source");
        String target = convert.getString("target");
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);
        ConvertRuleElement rule = new ConvertRuleElement();
        JSONObject r = convert.getJSONObject("rule");
        if (r != null) {
            rule.setId(r.getString("id"));
            rule.setName(r.getString("name"));
        }
        plugin.setContext(srcType, tgtType, rule);
        List<ListSelectedRow> selected = new ArrayList<>();
        JSONArray ids = convert.getJSONArray("bills");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            selected.add(new ListSelectedRow(JsonData.value(ids.get(i))));
        }
        BeforeBuildRowConditionEventArgs cond = new BeforeBuildRowConditionEventArgs(selected);
        plugin.beforeBuildRowCondition(cond);
        Map<String, String> mapping = new LinkedHashMap<>();
        JSONObject fields = convert.getJSONObject("fields");
        if (fields != null) {
            for (String t : fields.keySet()) {
                mapping.put(t, fields.getString(t));
            }
        }
        List<String> srcFields = new ArrayList<>();
        srcFields.add("id");
        for (String s : mapping.values()) {
            if (!srcFields.contains(s)) {
                srcFields.add(s);
            }
        }
        plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(srcFields));
        plugin.beforeGetSourceData(new BeforeGetSourceDataEventArgs(srcFields));
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String f : srcFields) {
            fldProperties.put(f, new DynamicProperty(f, Object.class, null));
        }
        String srcEntry = entryOf(srcFields);
        List<DynamicObject> rows = new ArrayList<>();
        Map<Object, List<DynamicObject>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow sel : selected) {
            DynamicObject bill = MemoryStore.get(source, sel.getPrimaryKeyValue());
            if (bill == null || !MemoryStore.matches(bill, cond.getCustQFilters().toArray(new QFilter[0]))) {
                continue;
            }
            List<DynamicObject> billRows = flatten(bill, srcEntry, srcFields);
            rows.addAll(billRows);
            rowsByBill.put(bill.getPkValue(), billRows);
        }
        plugin.afterGetSourceData(new AfterGetSourceDataEventArgs(rows, fldProperties));
        // "merge": true groups the rows of every source bill into one target bill (a rule that merges bills)
        List<List<DynamicObject>> groups = new ArrayList<>(rowsByBill.values());
        if (convert.getBooleanValue("merge") && !rows.isEmpty()) {
            groups = new ArrayList<>();
            groups.add(rows);
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (List<DynamicObject> billRows : groups) {
            targets.add(map(target, billRows, mapping));
        }
        DynamicObject[] targetArray = targets.toArray(new DynamicObject[0]);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.Parse(targetArray, tgtType);
        // As the host does, each target bill carries the source rows it was made from under "ConvertSource".
        List<List<DynamicObject>> sources = groups;
        for (kd.bos.entity.ExtendedDataEntity t : set.getDataEntities()) {
            t.putExtendedValue("ConvertSource", sources.get(t.getDataEntityIndex()));
        }
        plugin.afterFieldMapping(new AfterFieldMappingEventArgs(fldProperties, set));
        plugin.afterCreateLink(new AfterCreateLinkEventArgs(fldProperties, set));
        JSONObject out = new JSONObject(true);
        JSONArray made = new JSONArray();
        if (convert.getBooleanValue("save")) {
            out.put("saveResult", Runner.operationResult(
                    OperationServiceHelper.executeOperate("save", target, targetArray, OperateOption.create())));
        }
        for (DynamicObject t : targetArray) {
            made.add(JsonData.toJson(t));
        }
        out.put("targets", made);
        out.put("sourceFilters", JsonData.plain(cond.getCustQFilters()));
        out.put("filterDescription", cond.getCustFilterDesc());
        return out;
    }

    private static String entryOf(List<String> srcFields) {
        for (String f : srcFields) {
            int dot = f.indexOf('.');
            if (dot > 0) {
                return f.substring(0, dot);
            }
        }
        return null;
    }

    /** The source rows of a bill: one per row of the entry read (or one for the bill), named as the source fields. */
    private static List<DynamicObject> flatten(DynamicObject bill, String entry, List<String> srcFields) {
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectCollection entryRows = entry == null ? null : bill.getDynamicObjectCollection(entry);
        int count = entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size();
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(bill.getDynamicObjectType());
            for (String f : srcFields) {
                Object v;
                if (entry != null && f.startsWith(entry + ".")) {
                    v = entryRows == null || entryRows.isEmpty() ? null : entryRows.get(i).get(f.substring(entry.length() + 1));
                } else {
                    v = bill.get(f);
                }
                row.getValues().put(f, v);
            }
            rows.add(row);
        }
        return rows;
    }

    /** A new target bill: header fields from the first source row, an entry row per source row for entry fields. */
    private static DynamicObject map(String target, List<DynamicObject> rows, Map<String, String> mapping) {
        DynamicObject bill = MemoryStore.newEntity(target);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject src = rows.get(i);
            Map<String, DynamicObject> newRows = new LinkedHashMap<>();
            for (Map.Entry<String, String> m : mapping.entrySet()) {
                Object v = src.getValues().get(m.getValue());
                int dot = m.getKey().indexOf('.');
                if (dot < 0) {
                    if (i == 0) {
                        bill.set(m.getKey(), v);
                    }
                } else {
                    String entry = m.getKey().substring(0, dot);
                    DynamicObject row = newRows.computeIfAbsent(entry, k -> bill.getDynamicObjectCollection(k).addNew());
                    row.set(m.getKey().substring(dot + 1), v);
                }
            }
        }
        return bill;
    }
}

// Stand-in for the host platform: a conversion (push) of source bills into target bills, raising its conversion
// plug-ins' events in the host's order and recording its links. The host's conversion rules are metadata that is not
// here: the runner's input names the fields to map.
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
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Conversion {
    private Conversion() {
    }

    /**
     * "convert": {"source": entity, "target": entity, "bills": [source ids], "rule": {"id", "name"},
     * "fields": {targetField: sourceField} (a dotted name on either side is an entry's field: "entry.field"),
     * "option": {variable: text}, "save": true to run the target's save operation, "merge": true to make one target of
     * all source bills}. Events: beforeBuildRowCondition (its filters select the source bills), afterBuildQueryParemeter,
     * beforeGetSourceData, afterGetSourceData, afterFieldMapping, afterCreateLink.
     * One target bill is made per source bill; with entry fields mapped, one target entry row per source entry row.
     */
    public static JSONObject run(AbstractConvertPlugIn plugin, JSONObject convert) {
        List<Object> ids = new ArrayList<>();
        JSONArray given = convert.getJSONArray("bills");
        for (int i = 0; given != null && i < given.size(); i++) {
            ids.add(JsonData.value(given.get(i)));
        }
        OperateOption option = OperateOption.create();
        JSONObject opt = convert.getJSONObject("option");
        for (String k : opt == null ? new java.util.HashSet<String>() : opt.keySet()) {
            option.setVariableValue(k, opt.getString(k));
        }
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        plugins.add(plugin);
        Made made = convert(convert, ids, plugins, option, ConvertOpType.Push);
        DynamicObject[] targetArray = made.targets.toArray(new DynamicObject[0]);
        JSONObject out = new JSONObject(true);
        JSONArray targets = new JSONArray();
        if (convert.getBooleanValue("save")) {
            out.put("saveResult", Runner.operationResult(
                    OperationServiceHelper.executeOperate("save", convert.getString("target"), targetArray, OperateOption.create())));
        }
        for (DynamicObject t : targetArray) {
            targets.add(JsonData.toJson(t));
        }
        out.put("targets", targets);
        out.put("sourceFilters", JsonData.plain(made.condition.getCustQFilters()));
        out.put("filterDescription", made.condition.getCustFilterDesc());
        return out;
    }

    /**
     * A push rule of the input ("pushRules": the "convert" form without "bills", with "plugins": [the rule's conversion
     * plug-in classes]) as the conversion that ConvertServiceHelper runs: the push's custom params are the plug-ins'
     * option variables; each selected source bill is reported.
     */
    public static java.util.function.BiFunction<PushArgs, ConvertOpType, ConvertOperationResult> rule(JSONObject rule) {
        return (args, opType) -> {
            List<Object> ids = new ArrayList<>();
            for (ListSelectedRow row : args.getSelectedRows()) {
                ids.add(row.getPrimaryKeyValue());
            }
            List<AbstractConvertPlugIn> plugins = new ArrayList<>();
            JSONArray classes = rule.getJSONArray("plugins");
            for (int i = 0; classes != null && i < classes.size(); i++) {
                plugins.add((AbstractConvertPlugIn) Runner.newInstance(classes.getString(i)));
            }
            OperateOption option = OperateOption.create();
            for (Map.Entry<String, String> v : args.getCustomParams().entrySet()) {
                option.setVariableValue(v.getKey(), v.getValue());
            }
            Made made = convert(rule, ids, plugins, option, opType);
            ConvertOperationResult result = new ConvertOperationResult();
            for (Object id : ids) {
                DynamicObject source = MemoryStore.get(args.getSourceEntityNumber(), id);
                String billNo = source == null ? String.valueOf(id) : source.getString("billno");
                if (source == null) {
                    result.getBillReports().add(new SourceBillReport(id, billNo, false, "源单不存在。"));
                } else {
                    boolean done = made.converted.contains(source.getPkValue());
                    result.getBillReports().add(new SourceBillReport(id, billNo, done, done ? null : made.condition.getCustFilterDesc()));
                }
            }
            result.getTargetDataObjects().addAll(made.targets);
            return result;
        };
    }

    /** What a conversion made: the target bills, the source bills converted and the row condition the plug-ins set. */
    private static final class Made {
        final List<DynamicObject> targets = new ArrayList<>();
        final List<Object> converted = new ArrayList<>();
        BeforeBuildRowConditionEventArgs condition;
    }

    private static Made convert(JSONObject convert, List<Object> ids, List<AbstractConvertPlugIn> plugins, OperateOption option,
            ConvertOpType opType) {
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
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.setContext(srcType, tgtType, rule);
            plugin.setOption(option);
            plugin.setOpType(opType);
        }
        List<ListSelectedRow> selected = new ArrayList<>();
        for (Object id : ids) {
            selected.add(new ListSelectedRow(id));
        }
        Made made = new Made();
        BeforeBuildRowConditionEventArgs cond = new BeforeBuildRowConditionEventArgs(selected);
        made.condition = cond;
        plugins.forEach(p -> p.beforeBuildRowCondition(cond));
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
        plugins.forEach(p -> p.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(srcFields)));
        plugins.forEach(p -> p.beforeGetSourceData(new BeforeGetSourceDataEventArgs(srcFields)));
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String f : srcFields) {
            fldProperties.put(f, new DynamicProperty(f, Object.class, null));
        }
        String srcEntry = entryOf(srcFields);
        List<DynamicObject> rows = new ArrayList<>();
        Map<Object, List<DynamicObject>> rowsByBill = new LinkedHashMap<>();
        Map<String, String> baseData = new LinkedHashMap<>();
        Map<DynamicObject, Object[]> origins = new java.util.IdentityHashMap<>();
        for (ListSelectedRow sel : selected) {
            DynamicObject bill = MemoryStore.get(source, sel.getPrimaryKeyValue());
            if (bill == null || !MemoryStore.matches(bill, cond.getCustQFilters().toArray(new QFilter[0]))) {
                continue;
            }
            List<DynamicObject> billRows = flatten(bill, srcEntry, srcFields, baseData, origins);
            rows.addAll(billRows);
            rowsByBill.put(bill.getPkValue(), billRows);
        }
        made.converted.addAll(rowsByBill.keySet());
        plugins.forEach(p -> p.afterGetSourceData(new AfterGetSourceDataEventArgs(rows, fldProperties)));
        // "merge": true groups the rows of every source bill into one target bill (a rule that merges bills)
        List<List<DynamicObject>> groups = new ArrayList<>(rowsByBill.values());
        if (convert.getBooleanValue("merge") && !rows.isEmpty()) {
            groups = new ArrayList<>();
            groups.add(rows);
        }
        for (List<DynamicObject> billRows : groups) {
            made.targets.add(map(source, target, srcEntry, billRows, mapping, baseData, origins));
        }
        DynamicObject[] targetArray = made.targets.toArray(new DynamicObject[0]);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.Parse(targetArray, tgtType);
        // As the host does, each target bill carries the source rows it was made from under "ConvertSource".
        List<List<DynamicObject>> sources = groups;
        for (kd.bos.entity.ExtendedDataEntity t : set.getDataEntities()) {
            t.putExtendedValue("ConvertSource", sources.get(t.getDataEntityIndex()));
        }
        plugins.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(fldProperties, set)));
        plugins.forEach(p -> p.afterCreateLink(new AfterCreateLinkEventArgs(fldProperties, set)));
        return made;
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

    /**
     * The source rows of a bill: one per row of the entry read (or one for the bill), named as the source fields; a
     * base-data field holds its id (its entity noted in baseData), and each row's bill and entry row id are noted.
     */
    private static List<DynamicObject> flatten(DynamicObject bill, String entry, List<String> srcFields, Map<String, String> baseData,
            Map<DynamicObject, Object[]> origins) {
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectCollection entryRows = entry == null ? null : bill.getDynamicObjectCollection(entry);
        int count = entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size();
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(bill.getDynamicObjectType());
            DynamicObject entryRow = entryRows == null || entryRows.isEmpty() ? null : entryRows.get(i);
            for (String f : srcFields) {
                Object v;
                if (entry != null && f.startsWith(entry + ".")) {
                    v = entryRow == null ? null : entryRow.get(f.substring(entry.length() + 1));
                } else {
                    v = bill.get(f);
                }
                if (v instanceof DynamicObject) {
                    baseData.put(f, ((DynamicObject) v).getDataEntityType().getName());
                    v = ((DynamicObject) v).getPkValue();
                }
                row.getValues().put(f, v);
            }
            origins.put(row, new Object[] {bill.getPkValue(), entryRow == null ? null : entryRow.getPkValue()});
            rows.add(row);
        }
        return rows;
    }

    /**
     * A new target bill with its id: header fields from the first source row, an entry row per source row for entry
     * fields (per source bill for an entry that only source header fields feed); a base-data field gets the object of the source's id. The bill and its rows link to their sources: link
     * rows ("billhead_lk", "<entry>_lk" with _stableid, _sbillid, _sid) and the links recorded.
     */
    private static DynamicObject map(String source, String target, String srcEntry, List<DynamicObject> rows, Map<String, String> mapping,
            Map<String, String> baseData, Map<DynamicObject, Object[]> origins) {
        DynamicObject bill = MemoryStore.newEntity(target);
        Long billId = MemoryStore.nextId();
        bill.setPkValue(billId);
        java.util.Set<String> rowEntries = new java.util.HashSet<>();
        for (Map.Entry<String, String> m : mapping.entrySet()) {
            if (srcEntry != null && m.getValue().startsWith(srcEntry + ".") && m.getKey().indexOf('.') > 0) {
                rowEntries.add(m.getKey().substring(0, m.getKey().indexOf('.')));
            }
        }
        java.util.Set<Object> sourceBills = new java.util.LinkedHashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject src = rows.get(i);
            Object[] origin = origins.get(src);
            boolean firstOfBill = sourceBills.add(origin[0]);
            if (firstOfBill) {
                link(bill.getDynamicObjectCollection("billhead_lk").addNew(), "billhead_lk", source, source, origin[0], origin[0]);
                BFTrackerServiceHelper.addLink(source, toLong(origin[0]), target, billId);
            }
            Map<String, DynamicObject> newRows = new LinkedHashMap<>();
            for (Map.Entry<String, String> m : mapping.entrySet()) {
                Object v = src.getValues().get(m.getValue());
                String entity = baseData.get(m.getValue());
                if (entity != null && v != null) {
                    DynamicObject object = MemoryStore.get(entity, v);
                    v = object == null ? MemoryStore.newEntity(entity) : object;
                    ((DynamicObject) v).setPkValue(src.getValues().get(m.getValue()));
                }
                int dot = m.getKey().indexOf('.');
                if (dot < 0) {
                    if (i == 0) {
                        bill.set(m.getKey(), v);
                    }
                } else {
                    String entry = m.getKey().substring(0, dot);
                    if (!firstOfBill && !rowEntries.contains(entry)) {
                        continue;
                    }
                    DynamicObject row = newRows.computeIfAbsent(entry, k -> {
                        DynamicObject made = bill.getDynamicObjectCollection(k).addNew();
                        Long rowId = MemoryStore.nextId();
                        made.setPkValue(rowId);
                        String from = origin[1] == null ? source : srcEntry;
                        link(made.getDynamicObjectCollection(k + "_lk").addNew(), k + "_lk", source, from, origin[0],
                                origin[1] == null ? origin[0] : origin[1]);
                        BFTrackerServiceHelper.addLink(source, toLong(origin[0]), origin[1] == null ? null : srcEntry,
                                toLong(origin[1]), target, billId, k, rowId);
                        return made;
                    });
                    row.set(m.getKey().substring(dot + 1), v);
                }
            }
        }
        return bill;
    }

    /** A link row: the source table (the bill's or the entry's), the source bill and the source row. */
    private static void link(DynamicObject row, String key, String source, String table, Object billId, Object rowId) {
        row.set(key + "_stableid", EntityMetadataCache.loadTableDefine(source, table).getTableId());
        row.set(key + "_sbillid", toLong(billId));
        row.set(key + "_sid", toLong(rowId));
    }

    private static Long toLong(Object id) {
        return id == null ? null : kd.bos.dataentity.utils.Convert.toLong(id);
    }
}

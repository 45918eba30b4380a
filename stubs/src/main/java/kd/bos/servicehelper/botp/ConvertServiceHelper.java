// Stand-in for the host platform: pushing source bills into target bills. The host converts by the rules kept in
// its metadata; no rule is kept here, so a conversion runs only where tests or the runner registered one for the
// source and target entity. Without one, every selected source bill is reported as failed.
package kd.bos.servicehelper.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ConvertServiceHelper {
    private static final Map<String, BiFunction<DynamicObject, PushArgs, DynamicObject>> RULES = new ConcurrentHashMap<>();

    private ConvertServiceHelper() {
    }

    /** Registers how a source bill becomes a target bill (for tests and the runner). */
    public static void registerRule(String sourceEntity, String targetEntity, BiFunction<DynamicObject, PushArgs, DynamicObject> rule) {
        RULES.put(sourceEntity + "|" + targetEntity, rule);
    }

    public static void clear() {
        RULES.clear();
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        BiFunction<DynamicObject, PushArgs, DynamicObject> rule = RULES.get(args.getSourceEntityNumber() + "|" + args.getTargetEntityNumber());
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, args.getSourceEntityNumber());
            String billNo = source == null ? String.valueOf(pk) : source.getString("billno");
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(pk, billNo, false, "源单不存在。"));
            } else if (rule == null) {
                result.getBillReports().add(new SourceBillReport(pk, billNo, false, "没有可用的转换规则。"));
            } else {
                DynamicObject target = rule.apply(source, args);
                SaveServiceHelper.save(new DynamicObject[]{target});
                result.getTargetBillIds().add(target.getPkValue());
                result.getBillReports().add(new SourceBillReport(pk, billNo, true, null));
            }
        }
        result.setSuccess(!result.getTargetBillIds().isEmpty()
                && result.getBillReports().stream().allMatch(SourceBillReport::isFullSuccess));
        return result;
    }

    /** Converts the selected source bills by the registered rule into target data for the open target page; nothing is saved. */
    public static ConvertOperationResult draw(DrawArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        BiFunction<DynamicObject, PushArgs, DynamicObject> rule = RULES.get(args.getSourceEntityNumber() + "|" + args.getTargetEntityNumber());
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(args.getSourceEntityNumber());
        pushArgs.setTargetEntityNumber(args.getTargetEntityNumber());
        pushArgs.setRuleId(args.getRuleId());
        pushArgs.getSelectedRows().addAll(args.getSelectedRows());
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, args.getSourceEntityNumber());
            String billNo = source == null ? String.valueOf(pk) : source.getString("billno");
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(pk, billNo, false, "源单不存在。"));
            } else if (rule == null) {
                result.getBillReports().add(new SourceBillReport(pk, billNo, false, "没有可用的转换规则。"));
            } else {
                result.getTargetDataObjects().add(rule.apply(source, pushArgs));
                result.getBillReports().add(new SourceBillReport(pk, billNo, true, null));
            }
        }
        result.setSuccess(!result.getTargetDataObjects().isEmpty()
                && result.getBillReports().stream().allMatch(SourceBillReport::isFullSuccess));
        return result;
    }
}

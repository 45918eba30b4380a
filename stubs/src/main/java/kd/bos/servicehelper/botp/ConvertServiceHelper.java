// Stand-in for the host platform: pushing source bills into target bills. The host converts by the rules kept in
// its metadata; no rule is kept here, so a conversion runs only where tests or the runner registered one for the
// source and target entity. Without one, every selected source bill is reported as failed.
package kd.bos.servicehelper.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class ConvertServiceHelper {
    private static final Map<String, BiFunction<PushArgs, ConvertOpType, ConvertOperationResult>> RULES = new ConcurrentHashMap<>();

    private ConvertServiceHelper() {
    }

    /**
     * Registers how the selected source bills become target bills (for tests and the runner): the rule reports each
     * source bill and hands back the target bills it made, unsaved, in the result's target data.
     */
    public static void registerRule(String sourceEntity, String targetEntity, BiFunction<PushArgs, ConvertOpType, ConvertOperationResult> rule) {
        RULES.put(sourceEntity + "|" + targetEntity, rule);
    }

    public static void clear() {
        RULES.clear();
    }

    /** Converts by the registered rule and saves the target bills through their save operation. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = convert(args, ConvertOpType.Push);
        if (!result.getTargetDataObjects().isEmpty()) {
            OperationResult saved = OperationServiceHelper.executeOperate("save", args.getTargetEntityNumber(),
                    result.getTargetDataObjects().toArray(new DynamicObject[0]), OperateOption.create());
            result.getTargetBillIds().addAll(saved.getSuccessPkIds());
            result.getTargetDataObjects().clear();
        }
        result.setSuccess(!result.getTargetBillIds().isEmpty()
                && result.getBillReports().stream().allMatch(SourceBillReport::isFullSuccess));
        return result;
    }

    private static ConvertOperationResult convert(PushArgs args, ConvertOpType opType) {
        BiFunction<PushArgs, ConvertOpType, ConvertOperationResult> rule = RULES.get(args.getSourceEntityNumber() + "|" + args.getTargetEntityNumber());
        if (rule != null) {
            return rule.apply(args, opType);
        }
        ConvertOperationResult result = new ConvertOperationResult();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, args.getSourceEntityNumber());
            String billNo = source == null ? String.valueOf(pk) : source.getString("billno");
            result.getBillReports().add(new SourceBillReport(pk, billNo, false, source == null ? "源单不存在。" : "没有可用的转换规则。"));
        }
        return result;
    }

    /** Converts the selected source bills by the registered rule into target data for the open target page; nothing is saved. */
    public static ConvertOperationResult draw(DrawArgs args) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(args.getSourceEntityNumber());
        pushArgs.setTargetEntityNumber(args.getTargetEntityNumber());
        pushArgs.setRuleId(args.getRuleId());
        pushArgs.getSelectedRows().addAll(args.getSelectedRows());
        ConvertOperationResult result = convert(pushArgs, ConvertOpType.Draw);
        result.setSuccess(!result.getTargetDataObjects().isEmpty()
                && result.getBillReports().stream().allMatch(SourceBillReport::isFullSuccess));
        return result;
    }
}

// Stand-in for the host platform: the base of a conversion (push/draw) plug-in; the conversion raises its events in order.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;
    private ConvertRuleElement rule;

    /** Called by the conversion before the events. */
    public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
    }

    /** The source bill's type (null when the source is not a bill type). */
    public BillEntityType getSrcMainType() {
        return srcMainType instanceof BillEntityType ? (BillEntityType) srcMainType : null;
    }

    /** The target bill's type (null when the target is not a bill type). */
    public BillEntityType getTgtMainType() {
        return tgtMainType instanceof BillEntityType ? (BillEntityType) tgtMainType : null;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    private kd.bos.entity.botp.ConvertOpType opType = kd.bos.entity.botp.ConvertOpType.Push;
    private kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    /** Whether the conversion is a push or a draw (push unless the conversion says otherwise). */
    public kd.bos.entity.botp.ConvertOpType getOpType() {
        return opType;
    }

    public void setOpType(kd.bos.entity.botp.ConvertOpType opType) {
        this.opType = opType;
    }

    /** The options the conversion was started with. */
    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }

    public void setOption(kd.bos.dataentity.OperateOption option) {
        this.option = option == null ? kd.bos.dataentity.OperateOption.create() : option;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }
}

/*
 * Base conversion plugin for pushes into reimbursement bills. After field mapping it sets the
 * push-changed state on every generated target bill, found by the target main type's entity key.
 * Subclasses that override afterFieldMapping must call super to keep this flag.
 */
package kd.fi.er.formplugin.daily.botp;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * 下推报销单的转换插件基类：生成的报销单标记为下推生成（单据打开时保留下推带来的值）
 */
public abstract class AbstractToReimburseBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName());
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            billDataEntity.getDataEntity().getDataEntityState().setPushChanged(true);
        }
    }
}

/*
 * Save operation hook that loads the bill's fields through OperateUtils and attaches a
 * MultiTripStandardSaveValidator to check records before they are saved.
 */
package kd.fi.er.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.business.utils.OperateUtils;

/**
 * 差旅标准保存操作插件
 */
public class MultiTripStandardSaveOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MultiTripStandardSaveValidator());
    }
}

/*
 * Adds a save validator for standard types flagged as trip types, meaning istrip is present and
 * true. Such a type must have at least one row in tripdimensionentity, and the non-blank
 * tripattribute values in those rows must not repeat. Types without an istrip property, or with
 * istrip false, pass with no check.
 */
package kd.fi.er.opplugin.amount.control;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang.StringUtils;

/**
 * 费控规则保存校验器
 *
 */
public class StandardTypeSaveOp extends AbstractOperationServicePlugIn {

    /* (non-Javadoc)
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onAddValidators(kd.bos.entity.plugin.AddValidatorsEventArgs)
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {

            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // containsProperty lets the same validator run on entity types that have no
                    // istrip field without failing.
                    if (dataEntity.containsProperty("istrip") && dataEntity.getBoolean("istrip")) {
                        DynamicObjectCollection tripdimensionentity = dataEntity.getDynamicObjectCollection("tripdimensionentity");
                        // An empty dimension table gets only the missing-value error; the repeat
                        // check below is skipped for it.
                        if (null == tripdimensionentity || tripdimensionentity.isEmpty()) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“差旅维度”。", "StandardTypeSaveOp_1", "fi-er-opplugin"));
                            continue;
                        }
                        // Blank attributes are left out of both the count and the set, so several
                        // empty rows are not repeats. Rows "city", "city", "level" give a count of
                        // 3 against a set of 2, which raises the error.
                        long tripdimensionSize = tripdimensionentity.stream().filter(row -> !StringUtils.isBlank(row.getString("tripattribute")))
                                .map(row -> row.getString("tripattribute")).count();
                        Set<String> set = tripdimensionentity.stream().filter(row -> !StringUtils.isBlank(row.getString("tripattribute")))
                                .map(row -> row.getString("tripattribute"))
                                .collect(Collectors.toSet());
                        if (null != set && set.size() != tripdimensionSize) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("差旅项目属性不允许重复。", "StandardTypeSaveOp_0", "fi-er-opplugin"));
                            continue;
                        }
                    }
                }
            }
        });
    }
}

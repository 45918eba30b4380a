/*
 * Walks the whole bill recursively and reports every BigDecimal value whose absolute value is
 * 10^13 or more. checkRow scans each property of a row, tests decimals against LIMIT and recurses
 * into each child collection with a location prefix naming the collection and its 1-based row;
 * getName supplies the display name used in both the prefix and the message.
 */
package kd.fi.er.validator.amount.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 金额范围校验：单据（含分录、子分录）上的金额不能超出金额字段允许的范围（整数部分最多13位）。
 * 前分摊生成摊销明细后，用它复核生成的金额。
 */
public class AmounRangeValidator extends AbstractValidator {

    /** 金额字段精度23、小数10位，整数部分不能达到 10^13 */
    private static final BigDecimal LIMIT = BigDecimal.TEN.pow(13);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // The header starts with an empty location, so header messages begin directly with the
            // field name.
            checkRow(dataEntity, dataEntity.getDataEntity(), "");
        }
    }

    private void checkRow(ExtendedDataEntity dataEntity, DynamicObject row, String location) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            Object value = row.get(property.getName());
            if (value instanceof BigDecimal) {
                // abs makes negatives count as well: 9999999999999.99 passes, while 10000000000000
                // and -10000000000000 both fail.
                if (((BigDecimal) value).abs().compareTo(LIMIT) >= 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s“%2$s”的值%3$s超出金额允许的范围。",
                            "AmounRangeValidator_0", "fi-er-opplugin"), location, getName(property),
                            ((BigDecimal) value).stripTrailingZeros().toPlainString()));
                }
            } else if (value instanceof DynamicObjectCollection) {
                // Prefixes accumulate level by level, so a value in a sub-row under the 1st
                // expense row carries the expense-row part followed by its own collection and row.
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    checkRow(dataEntity, rows.get(i), location + String.format(ResManager.loadKDString("%1$s第%2$s行",
                            "AmounRangeValidator_1", "fi-er-opplugin"), getName(property), i + 1));
                }
            }
        }
    }

    /**
     * Falls back to the property's key when there is no display name or it is blank in the current
     * locale.
     */
    private String getName(IDataEntityProperty property) {
        LocaleString displayName = property.getDisplayName();
        String name = displayName == null ? null : displayName.getLocaleValue();
        return StringUtils.isBlank(name) ? property.getName() : name;
    }
}

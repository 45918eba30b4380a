/*
 * Checks on save that a trip standard has at least one reimbursement level and that none of its
 * levels already appears on another standard of the same standardtype. validate gathers this
 * standard's level ids with getLevelIds, loads the other standards of the same entity (filtered by
 * type when that field exists), collects the level ids they share, and adds one error if any are
 * found. Entities without reimburselevel are skipped.
 */
package kd.fi.er.validator;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅标准保存校验器：必须选择报销级别；同一标准类型下，一个报销级别只能出现在一条差旅标准上。
 */
public class TripStandardSaveValidator extends AbstractValidator {

    private static final String REIMBURSE_LEVEL = "reimburselevel";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject standard = dataEntity.getDataEntity();
            if (standard.getDynamicObjectType().getProperty(REIMBURSE_LEVEL) == null) {
                continue;
            }
            Set<Long> levels = getLevelIds(standard);
            if (levels.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择“报销级别”。", "TripStandardSaveValidator_0", "fi-er-opplugin"));
                continue;
            }

            String entityName = standard.getDataEntityType().getName();
            boolean hasType = standard.getDynamicObjectType().getProperty("standardtype") != null;
            // A standard not yet saved has no primary key, so 0L is compared instead to keep the
            // filter well formed.
            QFilter filter = new QFilter("id", "!=", standard.getPkValue() == null ? 0L : standard.getPkValue());
            // Without a standardtype field every other standard of the entity is loaded, so levels
            // must then be unique across the whole entity.
            if (hasType) {
                filter.and(new QFilter("standardtype", "=", standard.getString("standardtype")));
            }
            DynamicObject[] others = BusinessDataServiceHelper.load(entityName,
                    hasType ? "id,standardtype," + REIMBURSE_LEVEL : "id," + REIMBURSE_LEVEL, new QFilter[]{filter});
            Set<Long> repeated = new LinkedHashSet<>();
            for (DynamicObject other : others) {
                // Skips this standard again should the loaded set include it.
                if (Objects.equals(other.getPkValue(), standard.getPkValue())) {
                    continue;
                }
                for (Long levelId : getLevelIds(other)) {
                    if (levels.contains(levelId)) {
                        repeated.add(levelId);
                    }
                }
            }
            // Only whether repeated is empty matters; e.g. levels {1, 2} against another standard
            // with {2, 3} give {2} and one error.
            if (!repeated.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("所选报销级别已存在同类型的差旅标准，请修改。",
                        "TripStandardSaveValidator_1", "fi-er-opplugin"));
            }
        }
    }

    /**
     * Reads the multi-select level collection, where each row's fbasedataid holds a selected
     * level; empty or 0 ids are dropped so they never count as selected or repeated, and a missing
     * collection gives an empty set that validate reports as no level chosen.
     */
    private Set<Long> getLevelIds(DynamicObject standard) {
        Set<Long> ids = new HashSet<>();
        DynamicObjectCollection levels = standard.getDynamicObjectCollection(REIMBURSE_LEVEL);
        if (levels == null) {
            return ids;
        }
        for (DynamicObject level : levels) {
            Long id = ErCommonUtils.getPk(level.get("fbasedataid"));
            if (id != null && id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }
}

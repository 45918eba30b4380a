/*
 * Checks fee-standard settings on save. For each entity whose standard type lists dimensions, it
 * requires every dimension to exist as a field of the setting and to be filled in. It also writes
 * a ';'-joined display text of the chosen values into the "dimension" field. If that entity
 * recorded no dimension error, it queries saved er_standard records that have the same currency,
 * at least one shared expense item and the same standard type. matchDimension then walks those
 * rows, and allSame compares each dimension plus createorg through equals, adding at most one
 * duplicate error per entity.
 */
package kd.fi.er.opplugin.amount.control;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 费控规则保存校验器
 *
 */
class StandardSaveValidate extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject feeStandSetting = dataEntity.getDataEntity();
            // A setting with no standard type is skipped entirely: no dimension text is built and
            // no duplicate query runs.
            DynamicObject stardardtype = feeStandSetting.getDynamicObject("stardardtype");
            if (Objects.nonNull(stardardtype)) {
                DynamicObjectCollection objectCollection = stardardtype.getDynamicObjectCollection("dimension");
                StringBuilder selfDimension = new StringBuilder();
                boolean entityValid = true;
                if (!objectCollection.isEmpty()) {
                    // Each dimension row's "fbasedataid" base data supplies a "number", which is
                    // then used as a field key on the setting itself, so the type's row order also
                    // fixes the order of the display text.
                    List<String> dimensionNumber = objectCollection.stream().map(row -> row.getDynamicObject("fbasedataid"))
                            .map(basedata -> basedata.getString("number")).collect(Collectors.toList());
                    DataEntityPropertyCollection properties = feeStandSetting.getDynamicObjectType().getProperties();
                    for (String dimensionKey : dimensionNumber) {
                        // A number that is not a property of the setting's own entity type yields
                        // the metadata error rather than a failure on the later get.
                        IDataEntityProperty iDataEntityProperty = properties.get(dimensionKey);
                        if (null == iDataEntityProperty) {
                            String errorMessage = ResManager.loadKDString("标准对应的维度没有在元数据中设置。", "StandardSaveOp_0", "fi-er-opplugin");
                            this.addErrorMessage(dataEntity, errorMessage);
                            entityValid = false;
                            // continue rather than break, so every missing or empty dimension of
                            // the entity is reported in the same save.
                            continue;
                        }
                        Object fieldValue = feeStandSetting.get(dimensionKey);
                        String zh_cn = iDataEntityProperty.getDisplayName().get("zh_CN");
                        if (null == fieldValue) {
                            String errorMessage = String.format(ResManager.loadKDString("%1$s没有填写。", "StandardSaveOp_1", "fi-er-opplugin"), zh_cn);
                            this.addErrorMessage(dataEntity, errorMessage);
                            entityValid = false;
                            continue;
                        }
                        // Combo fields contribute their Title text and base data fields contribute
                        // their zh_CN name; other property types are checked for a value but add
                        // nothing. A combo "A" and a city named "Beijing" give "A;Beijing;".
                        if (iDataEntityProperty instanceof ComboProp) {
                            Object showStyle = ((ComboProp) iDataEntityProperty).getItemByNameAndShowStyle(String.valueOf(fieldValue), ComboPropShowStyle.Title.getValue());
                            selfDimension.append(String.valueOf(showStyle));
                            selfDimension.append(";");
                        }
                        if (iDataEntityProperty instanceof BasedataProp) {
                            DynamicObject obj = (DynamicObject) fieldValue;
                            Object name = obj.get("name");
                            OrmLocaleValue ml = (OrmLocaleValue) name;
                            selfDimension.append(ml.get("zh_CN"));
                            selfDimension.append(";");
                        }
                    }
                }
                // Drops the trailing ';', turning "A;Beijing;" into "A;Beijing"; when nothing was
                // appended the existing field value is left as it was.
                if (selfDimension.length() > 1) {
                    feeStandSetting.set("dimension", selfDimension.substring(0, selfDimension.length() - 1));
                }

                // The duplicate query runs only while this setting has recorded no dimension error,
                // so a missing dimension or value skips it. Errors on other entities in the same
                // batch do not.
                if (entityValid) {
                    // The dimension numbers are collected again here because the earlier list
                    // exists only inside the non-empty branch. Adding createorg means equal
                    // dimensions under a different creating org do not count as a duplicate.
                    List<String> matchDimensions = objectCollection.stream()
                            .map(row -> row.getDynamicObject("fbasedataid"))
                            .map(basedata -> basedata.getString("number"))
                            .collect(Collectors.toList());
                    matchDimensions.add("createorg");

                    // The database narrows candidates to the same currency pk, any overlapping
                    // expense item id and the same standard type; the per-dimension comparison
                    // then happens in memory.
                    QFilter[] qfilters = new QFilter[] { new QFilter("currency", "=", feeStandSetting.getDynamicObject("currency").getPkValue()),
                            new QFilter("mulexpenseitem.fbasedataid_id", "in", feeStandSetting.getDynamicObjectCollection("mulexpenseitem").stream()
                                    .map(row -> row.get("fbasedataid_id")).collect(Collectors.toList())),
                            new QFilter("stardardtype", "=", stardardtype.getPkValue())
                    };
                    // The selected fields are id plus each match key. Dimensions city and level
                    // give "id,city,level,createorg", which is what allSame reads from each row.
                    DynamicObjectCollection existFeeStandSettings = QueryServiceHelper
                            .query("er_standard", "id," + StringUtils.join(matchDimensions, ","), qfilters);
                    if (!existFeeStandSettings.isEmpty()) {
                        matchDimension(dataEntity, matchDimensions, existFeeStandSettings);
                    }
                }

            }
        }
    }

    /**
     * Returns after the first matching row, so one entity gets at least no more than one duplicate
     * message however many saved records match.
     */
    private void matchDimension(ExtendedDataEntity dataEntity, List<String> matchDimensions, DynamicObjectCollection existFeeStandSettings) {
        for (DynamicObject existFeeStand : existFeeStandSettings) {
            if (allSame(matchDimensions, existFeeStand, dataEntity.getDataEntity())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“业务事项”、“费用项目”、“币种”、“业务维度”的组合值重复，请至少修改一项。", "StandardSaveOp_2", "fi-er-opplugin"));
                return;
            }
        }
    }

    private boolean allSame(List<String> matchDimensions, DynamicObject existFeeStand, DynamicObject feeStandSetting) {
        // A row whose id equals the entity's pk is the same record being saved again, so it is not
        // treated as a duplicate of itself.
        if (existFeeStand.get("id").equals(feeStandSetting.getPkValue())) {
            return false;
        }
        for (String dimension : matchDimensions) {
            // left comes from the full entity and may be a DynamicObject, while right comes from a
            // flat query row; equals reduces base data to primary keys before comparing.
            Object left = feeStandSetting.get(dimension);
            Object right = existFeeStand.get(dimension);
            if (!equals(left, right)) {
                return false;
            }
        }
        return true;
    }

    private boolean equals(Object left, Object right) {
        // Identical references, including both null, are equal, while exactly one null is unequal.
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }

        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        // Multi-select values count as equal when they share any base data id, not when they hold
        // the same set.
        if (left instanceof MulBasedataDynamicObjectCollection && right instanceof MulBasedataDynamicObjectCollection) {
            return getCompareResult((MulBasedataDynamicObjectCollection) left, (MulBasedataDynamicObjectCollection) right);
        }
        return left.equals(right);

    }

    /**
     * 两个多选基础资料集合中存在相同的基础资料时返回 true。
     */
    public boolean getCompareResult(MulBasedataDynamicObjectCollection collection1, MulBasedataDynamicObjectCollection collection2) {
        boolean result = false;
        Set<Long> basedataids1 = new HashSet<Long>();
        Set<Long> basedataids2 = new HashSet<Long>();
        if (null != collection1 && collection1.size() > 0) {
            basedataids1 = collection1.stream().map(item -> ((Long) item.getLong("fbasedataid_id"))).collect(Collectors.toSet());
        }
        if (null != collection2 && collection2.size() > 0) {
            basedataids2 = collection2.stream().map(item -> ((Long) item.getLong("fbasedataid_id"))).collect(Collectors.toSet());
        }
        // For example, ids {1,2} against {2,3} return true on the shared 2, while a null or empty
        // collection on either side leaves the result false.
        if (basedataids1.size() > 0 && basedataids2.size() > 0) {
            for (Long id1 : basedataids1) {
                for (Long id2 : basedataids2) {
                    if (id1.compareTo(id2) == 0) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

}

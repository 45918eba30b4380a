/*
 * Validates trip standard records before saving, for both er_trip_standard records and vehicle
 * standard records. For each record it checks required fields and derives an attribute value. It
 * then picks dimension field names from the business item's tripdimensionentity rows whose
 * tripattribute matches that value. It checks those fields are filled, writes their display names
 * into the record's dimension field, and finally loads stored records with the same key fields to
 * report duplicates. For er_trip_standard it also checks the ladder rows in entryentity. Errors
 * are only recorded through addErrorMessage, and the checks run in order for each record.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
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
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 多条件差旅标准校验
 */
public class MultiTripStandardSaveValidator extends AbstractValidator {
    /**
     * Entity name of vehicle standards, used both to recognise the record type and as the entity
     * loaded by the vehicle duplicate query.
     */
    private final static String ER_TRIP_VEHICLE_STANDARD = "er_trip_vehicle_standard";

    /**
     * Each failed required check adds one error and continues to the next record, so later checks
     * never see a record missing those fields.
     */
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject tripStandSetting = dataEntity.getDataEntity();
            // A missing business item stops all further checks for this record.
            DynamicObject stardardtype = tripStandSetting.getDynamicObject("stardardtype");
            if (stardardtype == null) {
                String errorMessage = ResManager.loadKDString("业务事项为空。", "MultiTripStandardSaveOp_0", "fi-er-opplugin");
                addErrorMessage(dataEntity, errorMessage);
                continue;
            }
            // A business item without tripdimensionentity gives an empty collection, so on the
            // vehicle path no dimension rows match and the dimension set stays empty.
            DynamicObjectCollection objectCollection = stardardtype.containsProperty("tripdimensionentity") ? stardardtype.getDynamicObjectCollection("tripdimensionentity") : new DynamicObjectCollection();
            String attribute = "";
            // Only er_trip_standard records need an expense item, dimension rows, a currency and a
            // trip area; checkDuplicate later reads these without null checks.
            if ("er_trip_standard".equals(tripStandSetting.getDataEntityType().getName())) {
                DynamicObject tripexpenseitem = tripStandSetting.getDynamicObject("tripexpenseitem");
                if (tripexpenseitem == null || !tripexpenseitem.containsProperty("attribute") || StringUtils.isBlank(tripexpenseitem.getString("attribute"))) {
                    String errorMessage = ResManager.loadKDString("差旅项目或差旅项目的属性值为空。", "MultiTripStandardSaveOp_1", "fi-er-opplugin");
                    addErrorMessage(dataEntity, errorMessage);
                    continue;
                }
                //差旅项目的属性值
                attribute = tripexpenseitem.getString("attribute");

                // For er_trip_standard, a business item with no tripdimensionentity property ends
                // validation of this record with no error at all, skipping dimension, duplicate
                // and ladder checks.
                if (!stardardtype.containsProperty("tripdimensionentity")) {
                    continue;
                }
                if (objectCollection == null || objectCollection.size() == 0) {
                    String errorMessage = ResManager.loadKDString("业务事项维度值为空。", "MultiTripStandardSaveOp_2", "fi-er-opplugin");
                    addErrorMessage(dataEntity, errorMessage);
                    continue;
                }
                DynamicObject currency = tripStandSetting.getDynamicObject("currency");
                if (currency == null) {
                    String errorMessage = ResManager.loadKDString("币种为空。", "MultiTripStandardSaveOp_3", "fi-er-opplugin");
                    addErrorMessage(dataEntity, errorMessage);
                    continue;
                }
                DynamicObject triparea = tripStandSetting.getDynamicObject("triparea");
                if (triparea == null) {
                    String errorMessage = ResManager.loadKDString("出差地域为空。", "MultiTripStandardSaveOp_4", "fi-er-opplugin");
                    addErrorMessage(dataEntity, errorMessage);
                    continue;
                }
            }
            // Required for both record types, because the duplicate queries match it exactly.
            Date effectivedate = tripStandSetting.getDate("effectivedate");
            if (effectivedate == null) {
                String errorMessage = ResManager.loadKDString("生效日期为空。", "MultiTripStandardSaveOp_6", "fi-er-opplugin");
                addErrorMessage(dataEntity, errorMessage);
                continue;
            }
            //处理车辆差旅标准数据校验
            if (ER_TRIP_VEHICLE_STANDARD.equals(tripStandSetting.getDataEntityType().getName())) {

                // For vehicle standards, the vehicle's number replaces the attribute, so dimension
                // rows are chosen by tripattribute equal to the vehicle number; with no vehicle it
                // is empty and no row can match.
                attribute = tripStandSetting.get("vehicle")==null?"":((DynamicObject) tripStandSetting.get("vehicle")).getString("number");

                // Seat grade rows are required unless actualreimtrip is set; this adds an error
                // but does not skip the remaining checks.
                if(!tripStandSetting.getBoolean("actualreimtrip") && CollectionUtils.isEmpty(tripStandSetting.getDynamicObjectCollection("entry"))){
                    addErrorMessage(dataEntity,  ResManager.loadKDString("请填写“座位等级”。", "MultiTripStandardSaveValidator_0", "fi-er-opplugin"));
                }
            }

            // A set, so a dimension listed by several matching rows is checked and queried once.
            Set<String> dimensionNumber = new HashSet<>();

            // Copied into an effectively final variable so the filter lambda can use it.
            String finalAttribute = attribute;
            // Keeps only rows whose non-blank tripattribute equals the attribute, e.g. attribute
            // "8" keeps rows tagged "8"; for any other entity type the attribute stays empty and
            // nothing is kept.
            List<DynamicObject> dynamicObjectList = objectCollection.stream()
                    //根据业务事项配置的属性与当前属性做比较
                    .filter(item -> !StringUtils.isBlank(item.getString("tripattribute")) && finalAttribute.equals(item.getString("tripattribute")))
                    .collect(Collectors.toList());
            //获取差旅配置维度信息
            for (DynamicObject tripdimension : dynamicObjectList) {
                //维度编码
                dimensionNumber.addAll(tripdimension.getDynamicObjectCollection("tripentrydim").stream()
                        .map(item -> item.getDynamicObject("fbasedataid"))
                        .map(item -> item.getString("number"))
                        .collect(Collectors.toList()));
            }

            // Runs before the duplicate checks; any error it adds makes checkDuplicate skip its
            // query, since that query runs only for records without errors.
            checkDimensionExist(dataEntity, tripStandSetting, dimensionNumber);

            //校验重复
            if ("er_trip_standard".equals(tripStandSetting.getDataEntityType().getName())) {
                // The dimension set is passed on and checkDuplicate adds createorg to it, so the
                // set is changed by the call.
                checkDuplicate(dataEntity, tripStandSetting, stardardtype, effectivedate, dimensionNumber);
            } else if (ER_TRIP_VEHICLE_STANDARD.equals(tripStandSetting.getDataEntityType().getName())) {
                checkVehicleStandDuplicate(dataEntity, stardardtype, effectivedate, dimensionNumber);
            }

        }
    }

    /**
     * 校验车辆标准是否重复问题
     */
    private void checkVehicleStandDuplicate(ExtendedDataEntity dataEntity, DynamicObject stardardtype, Date effectivedate, Set<String> dimensionNumber) {
        // Stored vehicle standards are candidates only when business item, vehicle and effective
        // date all equal this record's.
        QFilter[] qfilters = new QFilter[]{
                new QFilter("stardardtype", "=",  stardardtype.getPkValue()),
                new QFilter("vehicle", "=",  ErCommonUtils.getPk(dataEntity.getDataEntity().get("vehicle"))),
                new QFilter("effectivedate", "=", effectivedate),
        };
        // Loads id plus each dimension field, which allSame reads from the stored records.
        DynamicObject[] existtripStandSettings = BusinessDataServiceHelper.load(ER_TRIP_VEHICLE_STANDARD, "id," + StringUtils.join(dimensionNumber, ","), qfilters);
        // 存在
        if (existtripStandSettings != null && existtripStandSettings.length > 0) {
            // Unlike matchDimension, this adds one error for every stored record that matches, not
            // just the first.
            for (DynamicObject existFeeStand : existtripStandSettings) {
                //重复的标准, id不同的，认为不是同一标准
                if (allSame(dimensionNumber, existFeeStand, dataEntity.getDataEntity())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("业务事项、交通工具、业务维度及生效日期组合不允许重复，请修改。", "MultiTripStandardSaveOp_13", "fi-er-opplugin"));
                }
            }
        }
    }

    /**
     * 对比标准维度是否存在问题
     *
     * @param dataEntity      单据对象
     * @param tripStandSetting    差旅标准
     * @param dimensionNumber 维度编码
     */
    public void checkDimensionExist(ExtendedDataEntity dataEntity, DynamicObject tripStandSetting, Set<String> dimensionNumber) {
        // Collects a display text for each filled dimension, each followed by ";".
        StringBuilder selfDimension = new StringBuilder();
        // Dimension numbers are used directly as property names of the record's own type.
        DataEntityPropertyCollection properties = tripStandSetting.getDynamicObjectType().getProperties();
        //差旅标准对应的业务维度是否在差旅标准单据中存在
        for (String it : dimensionNumber) {
            //维度在差旅标准的全局属性
            IDataEntityProperty iDataEntityProperty = properties.get(it);
            // The first dimension with no matching property adds one error and ends the method, so
            // dimension is not written.
            if (iDataEntityProperty == null) {
                String errorMessage = ResManager.loadKDString("标准对应的维度没有在元数据中设置。", "StandardSaveOp_0", "fi-er-opplugin");
                addErrorMessage(dataEntity, errorMessage);
                return;
            }
            Object o = tripStandSetting.get(it);
            // The Chinese display name is used in the "not filled" message.
            String zh_cn = iDataEntityProperty.getDisplayName().get("zh_CN");
            // An empty dimension gets its own error while the loop goes on, so every empty field
            // is reported.
            if (o == null) {
                String errorMessage = String.format(ResManager.loadKDString("%1$s没有填写。", "StandardSaveOp_1", "fi-er-opplugin"), zh_cn);
                addErrorMessage(dataEntity, errorMessage);
                continue;
            }
            if (iDataEntityProperty instanceof ComboProp) {
                // Combo values are shown by their item title, not their stored value.
                Object showStyle = ((ComboProp) iDataEntityProperty).getItemByNameAndShowStyle(String.valueOf(o), ComboPropShowStyle.Title.getValue());
                selfDimension.append(String.valueOf(showStyle));
                selfDimension.append(";");
            }
            // Basedata values are shown by their zh_CN name, and only when the object has a name
            // property.
            if (iDataEntityProperty instanceof BasedataProp) {
                DynamicObject obj = (DynamicObject) o;
                if (obj.containsProperty("name")) {
                    OrmLocaleValue name = (OrmLocaleValue) obj.get("name");
                    selfDimension.append(name.get("zh_CN"));
                    selfDimension.append(";");
                }
            }
            if (iDataEntityProperty instanceof MulBasedataProp) {
                // Each selected item of a multi-select field adds its own name.
                MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) o;
                if (mulBasedataDynamicObjectCollection != null && mulBasedataDynamicObjectCollection.size() > 0) {
                    for (DynamicObject dynamicObject : mulBasedataDynamicObjectCollection) {
                        DynamicObject fbasedata = dynamicObject.getDynamicObject("fbasedataid");
                        if (fbasedata.containsProperty("name")) {
                            OrmLocaleValue name = (OrmLocaleValue) fbasedata.get("name");
                            selfDimension.append(name.get("zh_CN"));
                            selfDimension.append(";");
                        }
                    }
                }
            }
        }
        // Removes the trailing separator, e.g. "Beijing;Economy;" becomes "Beijing;Economy"; when
        // nothing was appended the record's dimension value is left as it was.
        if (selfDimension.length() > 1) {
            tripStandSetting.set("dimension", selfDimension.substring(0, selfDimension.length() - 1));
        }
    }

    /**
     * 校验重复
     */
    public void checkDuplicate(ExtendedDataEntity dataEntity, DynamicObject tripStandSetting, DynamicObject stardardtype, Date effectivedate, Set<String> dimensionNumber) {
        // Checked non-null in validate before this method is reached.
        DynamicObject tripexpenseitem = tripStandSetting.getDynamicObject("tripexpenseitem");

        // This runs only while this entity holds no error yet. An error already added for it
        // skips the duplicate query, but the ladder checks below still run.
        if (getValidateResult().getAllErrorInfo().stream().noneMatch(info -> Objects.equals(info.getPkValue(), dataEntity.getBillPkId()))) {
            // 如果基本校验通过，通过 差旅标准 单据设置的维度（业务事项-业务维度）、出差地域、差旅项目、币种、生效日期，检查是否为唯一值
            /*  先给他们都加上，在循环比较对应字段  */
            dimensionNumber.add("createorg");
            // createorg is now in the set, so stored records must also share the creating org to
            // count as duplicates. Currency and trip area were already checked non-null in
            // validate.
            DynamicObject currency = tripStandSetting.getDynamicObject("currency");
            DynamicObject triparea = tripStandSetting.getDynamicObject("triparea");
            QFilter[] qfilters = new QFilter[]{
                    new QFilter("currency", "=", currency.getPkValue()),
                    new QFilter("tripexpenseitem", "=", tripexpenseitem.getPkValue()),
                    new QFilter("stardardtype", "=", stardardtype.getPkValue()),
                    new QFilter("triparea", "=", triparea.getPkValue()),
                    new QFilter("effectivedate", "=", effectivedate)
            };
            // Selects id, every dimension field and createorg for the comparison in
            // matchDimension.
            DynamicObject[] existtripStandSettings = BusinessDataServiceHelper.load("er_trip_standard", "id," + StringUtils.join(dimensionNumber, ","), qfilters);
            // 存在
            if (existtripStandSettings != null && existtripStandSettings.length > 0) {
                // Reports at most one duplicate error per record.
                matchDimension(dataEntity, dimensionNumber, existtripStandSettings);
            }
        }

        // 未勾选阶梯补贴，无需校验阶梯标准明细
        if (Boolean.FALSE.equals(tripStandSetting.getBoolean("isladdersubsidy"))) {
            // Ladder rows are only checked when ladder subsidy is enabled.
            return;
        }

        // 校验阶梯标准明细：至少需要两行数据，天数或里程不能为空；新增行天数和里程必须不小于上一行，最后一行必须没填
        DynamicObjectCollection entry = tripStandSetting.getDynamicObjectCollection("entryentity");
        // A null or single-row table gets one error and no row checks.
        if (entry == null || entry.size() < 2) {
            addErrorMessage(dataEntity, ResManager.loadKDString("阶梯标准明细至少需录入两行明细数据。", "MultiTripStandardSaveOp_9", "fi-er-opplugin"));
        } else {
            // 校验天数或里程不能为空
            //校验新增行天数和里程必须不小于上一行
            for (int i = 1; i < entry.size(); i++) {
                // A blank end value counts as zero, so blank and zero are treated the same in all
                // checks below.
                BigDecimal lastendday = entry.get(i - 1).getBigDecimal("endday") != null ? entry.get(i - 1).getBigDecimal("endday") : BigDecimal.ZERO;
                BigDecimal endday = entry.get(i).getBigDecimal("endday") != null ? entry.get(i).getBigDecimal("endday") : BigDecimal.ZERO;

                // The same blank-as-zero rule applies to end mileage.
                BigDecimal lastendmileage = entry.get(i - 1).getBigDecimal("endmileage") != null ? entry.get(i - 1).getBigDecimal("endmileage") : BigDecimal.ZERO;
                BigDecimal endmileage = entry.get(i).getBigDecimal("endmileage") != null ? entry.get(i).getBigDecimal("endmileage") : BigDecimal.ZERO;

                // 属性为8时里程必填，其它天数必填
                if ("8".equals(tripexpenseitem.getString("attribute")) && lastendmileage.compareTo(BigDecimal.ZERO) == 0) {
                    // Each pass checks the previous row, so rows 1 to n-1 (1-based) must have an
                    // end value and the last row is never checked. The message uses i, which is
                    // that previous row's 1-based number. With attribute "8" mileage is required,
                    // otherwise days are required.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行“区间结束里程”不能为空，请修改。", "MultiTripStandardSaveOp_11", "fi-er-opplugin"), i));
                } else if (!"8".equals(tripexpenseitem.getString("attribute")) && lastendday.compareTo(BigDecimal.ZERO) == 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行“区间结束天数”不能为空，请修改。", "MultiTripStandardSaveOp_12", "fi-er-opplugin"), i));
                }

                // Skipped when the current row is the last, which must stay blank (zero) and would
                // otherwise always look smaller. Example: ends 3, 5, blank gives no error at i=2.
                // The message names the current row (i+1) and the previous row (i).
                if (endday.compareTo(lastendday) < 0 && i != entry.size() - 1) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行“区间结束天数”不能小于第%2$s行“区间结束天数”，请修改。", "MultiTripStandardSaveOp_7", "fi-er-opplugin"), i + 1, i));
                }
                // The same non-decreasing rule applies to end mileage, with the last row again
                // exempt.
                if (endmileage.compareTo(lastendmileage) < 0 && i != entry.size() - 1) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行“区间结束里程”不能小于第%2$s行“区间结束里程”，请修改。", "MultiTripStandardSaveOp_8", "fi-er-opplugin"), i + 1, i));
                }
                // Applies only at the last index: a non-zero day or mileage end there is an error.
                if (endday.compareTo(BigDecimal.ZERO) != 0 || endmileage.compareTo(BigDecimal.ZERO) != 0) {
                    if (i == entry.size() - 1) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("阶梯标准明细最后一行的“区间结束天数/里程”必须为空。", "MultiTripStandardSaveOp_10", "fi-er-opplugin"));
                    }
                }
            }
        }
    }

    /**
     * 匹配维度信息
     *
     * @param dataEntity
     * @param matchDimensions         匹配维度
     * @param existtripStandSettings 已存在的差旅标准
     */
    private   void matchDimension(ExtendedDataEntity dataEntity, Set<String> matchDimensions, DynamicObject[] existtripStandSettings) {
        // Stops at the first stored record whose dimensions all match, adding a single error.
        for (DynamicObject existFeeStand : existtripStandSettings) {
            //重复的标准, id不同的，认为不是同一标准
            if (allSame(matchDimensions, existFeeStand, dataEntity.getDataEntity())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“业务事项”、“业务维度”、“出差地域”、“差旅项目”、“币种”、“生效日期”的组合不允许重复，请修改。", "MultiTripStandardSaveOp_5", "fi-er-opplugin"));
                return;
            }
        }
    }

    /**
     * 维度信息是否相同
     *
     * @param matchDimensions 匹配的维度
     * @param existFeeStand  已存在的差旅标准
     * @param tripStandSetting 待保存差旅标准
     * @return 同一标准返回false，否则各维度均相同时返回true
     */
    private   boolean allSame(Set<String> matchDimensions, DynamicObject existFeeStand, DynamicObject tripStandSetting) {
        // A stored record with the same id as the record being saved is the record itself, so
        // re-saving it is not a duplicate.
        if (existFeeStand.get("id").equals(tripStandSetting.getPkValue())) {
            return false;
        }
        // With an empty dimension set the loop does nothing and any other stored record counts as
        // a duplicate.
        for (String dimension : matchDimensions) {
            Object o1 = tripStandSetting.get(dimension);
            Object o2 = existFeeStand.get(dimension);
            if (!equals(o1, o2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断两个对象是否相同
     *
     * @param o1 待保存差旅标准
     * @param o2 原保存差旅标准
     * @return 返回判断结果
     */
    private   boolean equals(Object o1, Object o2) {
        // Covers two nulls and the same instance.
        if (o1 == o2) {
            return true;
        }
        // A value on only one side never matches.
        if (o1 == null || o2 == null) {
            return false;
        }
        // Basedata values are compared by primary key, not by object identity.
        if (o1 instanceof DynamicObject) {
            o1 = ((DynamicObject) o1).getPkValue();
        }
        if (o2 instanceof DynamicObject) {
            o2 = ((DynamicObject) o2).getPkValue();
        }

        // Two multi-select values match when they share at least one item, not only when they are
        // equal.
        if (o1 instanceof MulBasedataDynamicObjectCollection && o2 instanceof MulBasedataDynamicObjectCollection) {
            return getCompareResult(((MulBasedataDynamicObjectCollection) o1), ((MulBasedataDynamicObjectCollection) o2));
        }

        // Primary keys and plain values are compared with their own equals, so the key types on
        // both sides must match.
        return o1.equals(o2);
    }

    /**
     * 判断多选基础资料字段是否相同，只要有相同的基础资料就设置为true
     *
     * @param o1 待保存差旅标准
     * @param o2 原保存差旅标准
     * @return 返回判断结果
     */
    private   boolean getCompareResult(MulBasedataDynamicObjectCollection o1, MulBasedataDynamicObjectCollection o2) {
        // 返回的结果
        boolean result = false;
        // Both sets start empty, so a null or empty collection gives an empty set and a false
        // result.
        Set<Long> basedataids1 = new HashSet<>(), basedataids2 = new HashSet<>();
        // 判断这两个多选基础资料是否都有数据
        if (o1 != null && o1.size() > 0) {
            // 获取对象1的值
            basedataids1 = o1.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toSet());
        }
        // Ids come from fbasedataid_id, so items are compared by referenced basedata id.
        if (o2 != null && o2.size() > 0) {
            // 获取对象2的值
            basedataids2 = o2.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toSet());
        }

        // 循环对比
        if (basedataids1.size() > 0 && basedataids2.size() > 0) {
            // Returns true on the first shared id. Example: {1,2} against {2,3} is true, {1}
            // against {3} is false, and two empty collections are false.
            for (Long id : basedataids1) {
                for (Long id1 : basedataids2) {
                    // 基础资料id相同的话设置为true
                    if (id.compareTo(id1) == 0) {
                        result = true;
                        return result;
                    }
                }
            }
        }

        return result;
    }

}

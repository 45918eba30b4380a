/*
 * Shows or hides the expense-standard dimension fields on a bill form according to the standard
 * type chosen on the bill. It marks the shown fields as required and the rest as optional, and can
 * reset the shown ones to their metadata defaults. dealBillStardardTypeVisible reads the standard
 * type's dimension entries and narrows them by an attribute taken from the trip expense item or
 * the vehicle. It gathers the dimension numbers, then toggles the panel and each field whose key
 * equals a dimension number. setDefaultValue is called last, and only when the caller asks for it.
 */
package kd.fi.er.business.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 费用标准扩展维度设置
 **/
public class TripStandDimensionUtil {
    public static void dealBillStardardTypeVisible(IFormView view, boolean setDefaultValue) {
        IDataModel dataModel = view.getModel();


        // With no standard type set, nothing on the form changes, not even the panel's visibility.
        DynamicObject stardardtypeItem = dataModel.getDataEntity().getDynamicObject("stardardtype");
        if (stardardtypeItem == null) {
            return;
        }
        // The panel is hidden first so that each early return below leaves it hidden once a
        // standard type exists.
        view.setVisible(false, "fieldsetpanelap");
        if (!stardardtypeItem.containsProperty("tripdimensionentity")) {
            return;
        }

        DynamicObjectCollection objectCollection = stardardtypeItem.getDynamicObjectCollection("tripdimensionentity");

        if (objectCollection == null || objectCollection.size() == 0) {
            return;
        }

        // The attribute stays empty when the form has neither field, or when the chosen value has
        // no non-blank attribute or number. That sends control to the unfiltered branch.
        String attribute = "";

        // tripexpenseitem takes precedence: vehicle is read only when the form has no
        // tripexpenseitem property at all, not when its value is empty.
        if (dataModel.getProperty("tripexpenseitem") != null) {
            attribute = (dataModel.getValue("tripexpenseitem") != null &&
                    ((DynamicObject) dataModel.getValue("tripexpenseitem")).containsProperty("attribute")
                    && StringUtils.isNotBlank(((DynamicObject) dataModel.getValue("tripexpenseitem")).getString("attribute"))) ?
                    ((DynamicObject) dataModel.getValue("tripexpenseitem")).getString("attribute") : "";
        } else if (dataModel.getProperty("vehicle") != null) {
            attribute = (dataModel.getValue("vehicle") != null &&
                    ((DynamicObject) dataModel.getValue("vehicle")).containsProperty("number")
                    && StringUtils.isNotBlank(((DynamicObject) dataModel.getValue("vehicle")).getString("number"))) ?
                    ((DynamicObject) dataModel.getValue("vehicle")).getString("number") : "";
        }

        Set<String> dimensionNumber = new HashSet<>();

        // 有费用小项属性时按属性筛选维度；交通工具单据以交通工具编码作为属性
        if (Objects.nonNull(attribute) && !StringUtils.isBlank(attribute)) {
            // 根据属性筛选相应的参数
            String finalAttribute = attribute;
            // An entry is kept only when its tripattribute equals the attribute exactly. For
            // example, attribute "X" keeps entries with tripattribute "X" and drops blank ones. If
            // none match, the set stays empty and every loaded dimension field is hidden.
            List<DynamicObject> dynamicObjectList = objectCollection.stream().filter(it -> !StringUtils.isBlank(it.getString("tripattribute")) && finalAttribute.equals(it.getString("tripattribute"))).collect(Collectors.toList());
            // 取维度字段标识
            for (DynamicObject tripdimension : dynamicObjectList) {
                // Each dimension row's fbasedataid number is used as a field key on this form. The
                // set drops numbers repeated across entries.
                dimensionNumber.addAll(tripdimension.getDynamicObjectCollection("tripentrydim").stream()
                        .map(it -> it.getDynamicObject("fbasedataid"))
                        .map(it -> it.getString("number"))
                        .collect(Collectors.toList()));
            }
        } else {
            // Without an attribute, the dimensions of every entry are combined.
            for (DynamicObject tripdimension : objectCollection) {
                dimensionNumber.addAll(tripdimension.getDynamicObjectCollection("tripentrydim").stream()
                        .map(it -> it.getDynamicObject("fbasedataid"))
                        .map(it -> it.getString("number"))
                        .collect(Collectors.toList()));
            }
        }


        if (dimensionNumber.size() > 0) {
            view.setVisible(true, "fieldsetpanelap");
        } else {
            view.setVisible(false, "fieldsetpanelap");
        }

        // All dimension definitions are loaded without a filter, so every known number is compared
        // against the selected set.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_standard_dimension", "number", new QFilter[]{});

        // Known numbers that were not selected are hidden and made optional, so a hidden field is
        // never left required.
        Set<String> collect = objectDynamicObjectMap.values().stream().map(it -> it.getString("number")).filter(it -> !dimensionNumber.contains(it)).collect(Collectors.toSet());
        String[] showFields = new String[dimensionNumber.size()];
        dimensionNumber.toArray(showFields);
        view.setVisible(true, showFields);
        view.setVisible(false, collect.toArray(new String[collect.size()]));
        for (String field : showFields) {
            // A number with no control on this form yields null and is skipped.
            FieldEdit fieldEdit = (FieldEdit) view.getControl(field);
            if (fieldEdit != null) {
                // 要求录入
                fieldEdit.setMustInput(true);
            }

        }
        for (String field:collect)
        {
            FieldEdit fieldEdit = (FieldEdit) view.getControl(field);
            if (fieldEdit != null) {
                // 取消必录
                fieldEdit.setMustInput(false);
            }

        }
        // Defaults are written only on request and only to the shown fields, replacing any value
        // already in them.
        if(setDefaultValue)
        {
            setDefaultValue(view,dataModel,showFields);
        }



    }

    /**
     * Looks up the form's entity metadata by the view's entity id and writes each shown field's
     * declared default into the model. Keys whose property is not a FieldProp, a null lookup
     * included, are left untouched.
     */
    private static void setDefaultValue(IFormView view, IDataModel model, String[] showFields) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(view.getEntityId());
        for (String field : showFields) {
            DynamicProperty property = dataEntityType.getProperty(field);
            if (property instanceof FieldProp) {
                Object defValue = ((FieldProp) property).getDefValue();
                model.setValue(field, defValue);
            }
        }
    }

}

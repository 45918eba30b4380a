/*
 * Copies values from a model object onto a DynamicObject by reflection through one shared
 * instance. HandleAllClassField collects the declared fields of the model class and each
 * superclass up to Object. It skips static, synthetic and ignore-annotated fields, then writes
 * each value whose target property exists. Entries of the extension property map are written after
 * all fields, so an entry overwrites a field value mapped to the same property.
 */
package kd.fi.er.business.trip.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.model.ExtPropModel;

/**
 * 商旅集成 通用字段赋值：把模型字段按同名（不区分大小写，即单据字段标识）赋给单据对象。
 * 标记 @KDTripField(ignore = true) 的字段、空值、单据上不存在的字段不赋值；
 * 注解 name 不为空时以 name 为单据字段标识。扩展属性（ExtPropModel.extPropMap）按键赋值。
 */
public class TripFieldSetValueUtil {

    private static final Log logger = LogFactory.getLog(TripFieldSetValueUtil.class);

    private static final TripFieldSetValueUtil INSTANCE = new TripFieldSetValueUtil();

    private TripFieldSetValueUtil() {
    }

    public static TripFieldSetValueUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 把模型类（含父类）声明的字段赋值到单据对象
     *
     * @param dynamicObject 单据对象
     * @param model         数据模型
     * @param modelClass    模型类
     */
    public void HandleAllClassField(DynamicObject dynamicObject, Object model, Class<?> modelClass) {
        // A null object or model returns without any change.
        if (dynamicObject == null || model == null) {
            return;
        }
        List<Field> fields = new ArrayList<>();
        // Subclass fields are listed before superclass fields. When both map to one property name,
        // the superclass value is written last and is the one kept.
        for (Class<?> clazz = modelClass; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                fields.add(field);
            }
        }
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            KDTripField annotation = field.getAnnotation(KDTripField.class);
            if (annotation != null && annotation.ignore()) {
                continue;
            }
            // Without an annotation name the field name is only lowercased: a field billNo targets
            // the property "billno".
            String propName = annotation != null && !annotation.name().isEmpty() ? annotation.name() : field.getName().toLowerCase();
            if (!dynamicObject.containsProperty(propName)) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(model);
                // Map and Enum values are skipped along with null, so enum-typed model fields are
                // never written by this method.
                if (value == null || value instanceof Map || value instanceof Enum) {
                    continue;
                }
                dynamicObject.set(propName, value);
            } catch (IllegalAccessException e) {
                logger.error("商旅集成,字段赋值失败:" + propName, e);
            }
        }
        // Extension entries skip the ignore, null and type checks, so an entry whose value is null
        // is written as null.
        if (model instanceof ExtPropModel) {
            Map<String, Object> extPropMap = ((ExtPropModel) model).getExtPropMap();
            if (extPropMap != null) {
                for (Map.Entry<String, Object> entry : extPropMap.entrySet()) {
                    if (dynamicObject.containsProperty(entry.getKey())) {
                        dynamicObject.set(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }
}

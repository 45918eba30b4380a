/*
 * Checks an object for required fields and collects the failures in the shared Result. The check
 * walks the class chain recursively so that superclass fields are checked before the object's own
 * fields. Within each class, every declared field that has a KDTripField annotation with mustInput
 * true is read by reflection, and a null value marks the result as failed and adds the field's
 * alias to the message. Each validate call replaces result, so the result field holds only the
 * last call's outcome.
 */
package kd.fi.er.business.trip.service.validate;

import java.lang.reflect.Field;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 功能描述：校验必录字段
 * <p>
 */
@SdkDeprecated
public class Validate {

    @SdkDeprecated
    public class Result {
        public boolean success = true;
        public StringBuilder message = new StringBuilder("| ");
    }

    public Result result = new Result();

    public Result validate(Object model) {
        // A new Result per call keeps failures from an earlier model out of this one.
        result = new Result();
        HandleAllClassField(model, model.getClass());
        return result;
    }

    private void HandleAllClassField(Object model, Class<?> modelClass) {
        Class<?> parentClass = modelClass.getSuperclass();
        // The recursion stops at the first class whose superclass has the simple name Object.
        if (!"Object".equals(parentClass.getSimpleName()) && !"Object".equals(modelClass.getSimpleName())) {
            HandleAllClassField(model, parentClass);
        }
        Field[] fields = modelClass.getDeclaredFields();
        handleFieldValue(model, fields);
    }

    private void handleFieldValue(Object model, Field[] fields) {
        Stream.of(fields).forEach(field -> {
            KDTripField fieldAnnotation = field.getAnnotation(KDTripField.class);
            boolean mustInput = false;
            try {
                if (fieldAnnotation != null) {
                    mustInput = fieldAnnotation.mustInput();
                    if (mustInput) {
                        // Opening access lets private fields be read; only null counts as missing,
                        // so empty strings pass.
                        field.setAccessible(true);
                        Object o = field.get(model);
                        if (o == null) {
                            result.success = false;

                            // Each missing field adds one entry, so with the default text, missing
                            // aliases A and B give "| A:必录 | B:必录 | ".
                            result.message.append(
                                String.format(ResManager.loadKDString("%s:必录 | ", "Validate_0", "fi-er-business"),
                                    fieldAnnotation.alias()));
                        }
                    }
                }

            } catch (IllegalArgumentException e) {
                // A field that cannot be read is printed and skipped, so it is neither reported as
                // missing nor stops the loop.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        });

    }
}

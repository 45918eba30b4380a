package kd.fi.er.business.trip.v2.utils;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.function.Function;

public class TripDataDealUtils {
    /**
     * 从json对象取值
     *
     * @param jsonObject
     * @param fieldName 字段名称
     * @param defaultValue 默认值
     * @param converter 转换器
     * @return 取值结果
     * @param <T> 取值数据类型
     */
    public static <T> T getValue(JSONObject jsonObject, String fieldName, T defaultValue, Function<String, T> converter) {
        if (jsonObject == null) {
            return defaultValue;
        }

        // 字段未设置
        if (!jsonObject.containsKey(fieldName)) {
            return defaultValue;
        }

        Object fieldValue = jsonObject.get(fieldName);

        // 字段设置了值 但是值为空
        if (fieldValue == null || fieldValue.toString().trim().isEmpty()) {
            return defaultValue;
        }

        try {
            return converter.apply(fieldValue.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 从json对象取值
     *
     * @param jsonObject
     * @param fieldName 字段名称
     * @param defaultValue 默认值
     * @param converter 转换器
     * @return 取值结果
     * @param <T> 取值数据类型
     */
    public static <T> T getValue(JsonNode jsonObject, String fieldName, T defaultValue, Function<JsonNode, T> converter) {
        if (jsonObject == null) {
            return defaultValue;
        }

        // 字段未设置
        if (!jsonObject.has(fieldName)) {
            return defaultValue;
        }

        JsonNode fieldValue = jsonObject.get(fieldName);

        // 字段设置了值 但是值为空
        if (fieldValue == null || fieldValue.isNull() || (fieldValue.isTextual() && fieldValue.asText().trim().isEmpty())) {
            return defaultValue;
        }

        try {
            return converter.apply(fieldValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}

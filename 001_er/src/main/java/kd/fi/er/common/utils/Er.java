/*
 * Static helpers that join collections into text and convert objects to and from JSON with
 * fastjson.
 */
package kd.fi.er.common.utils;

import java.util.Collection;
import java.util.Iterator;

import com.alibaba.fastjson.JSON;

/**
 * 常用的文本与JSON转换
 */
public class Er {

    /**
     * 用分隔符连接各元素的文本；null集合为空串，null元素写作"null"
     */
    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            // Separator is appended only when another element follows, so [a, b, c] with "," gives
            // "a,b,c" and a one-element list has no separator.
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String objToJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * JSON文本转为指定类型，null或空文本为null
     */
    public static <T> T jsonToObj(String json, Class<T> clazz) {
        // Whitespace-only text also returns null, because the text is trimmed before the empty
        // check.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }
}

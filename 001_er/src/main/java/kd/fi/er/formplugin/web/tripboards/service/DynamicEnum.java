/*
 * Enum-like registry of names that can grow at runtime. Each name maps to one shared instance in a
 * static concurrent map, so `of` returns the same object for the same name. `get` returns null for
 * a name never registered, and `values` returns a copy that later registrations do not change.
 */
package kd.fi.er.formplugin.web.tripboards.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 *  用于指标动态变更的枚举工具类
 * </p>
 *
 */
public class DynamicEnum {

    private final String name;

    private static final Map<String,DynamicEnum> ENUM_MAP = new ConcurrentHashMap<>();

    private DynamicEnum(String name){
        this.name = name;
    }

    public static DynamicEnum of(String name){
         return ENUM_MAP.computeIfAbsent(name,DynamicEnum::new);
    }

    public static DynamicEnum get(String name){
        return ENUM_MAP.get(name);
    }

    public static Map<String,DynamicEnum> values(){
        return new ConcurrentHashMap<>(ENUM_MAP);
    }

    private void register() {
        ENUM_MAP.put(this.name, this);
    }

    public String getName(){
        return this.name;
    }


    @Override
    public String toString() {
        return this.name;
    }
}

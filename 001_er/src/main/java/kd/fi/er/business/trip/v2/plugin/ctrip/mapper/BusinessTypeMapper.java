/*
 * Translates trip business categories between the BusinessType enum and two outside code sets:
 * text labels loaded through ResManager (system A) and integer codes (system B). The integer
 * tables are filled once in the static block. The label tables are refilled on every fromSystemA
 * or toSystemA call, under a lock on the map being written. Every lookup is a plain HashMap get,
 * so unmatched input yields null rather than an exception.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip.mapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 面向对象的业务类型映射器
 */
public class BusinessTypeMapper {
    
    // 系统A -> 我方
    private static final Map<String, BusinessType> systemAMap = new HashMap<>();

    // 系统B -> 我方
    private static final Map<Integer, BusinessType> systemBMap = new HashMap<>();

    // 我方 -> 系统A
    private static final Map<BusinessType, String> systemAReverseMap = new HashMap<>();

    // 我方 -> 系统B(一对多)
    private static final Map<BusinessType, List<Integer>> systemBReverseMap = new HashMap<>();
    
    static {
        // 初始化系统B映射
        systemBMap.put(1, BusinessType.HOTEL);
        // Codes 1 and 5 both yield HOTEL, and 2 and 4 both yield PLANE, so the reverse table holds
        // lists.
        systemBMap.put(5, BusinessType.HOTEL);
        systemBMap.put(2, BusinessType.PLANE);
        systemBMap.put(4, BusinessType.PLANE);
        systemBMap.put(6, BusinessType.TRAIN);
        systemBMap.put(1111, BusinessType.VALUE_ADDED);
        systemBMap.put(2222, BusinessType.OTHER);

        // 初始化一对多映射
        systemBReverseMap.put(BusinessType.HOTEL, Arrays.asList(1, 5));
        systemBReverseMap.put(BusinessType.PLANE, Arrays.asList(2, 4));
        systemBReverseMap.put(BusinessType.TRAIN, Collections.singletonList(6));
        // VEHICLE maps out to 3, yet 3 has no forward entry, so fromSystemB(3) returns null;
        // VALUE_ADDED and OTHER have no reverse entry, so toSystemB returns null for them.
        systemBReverseMap.put(BusinessType.VEHICLE, Collections.singletonList(3));
    }

    /**
     * 系统A到我方
     */
    public BusinessType fromSystemA(String systemAType) {
        // The static map is rewritten on each call, so holding its lock stops one caller from
        // reading while another is putting.
        synchronized (systemAMap) {
            systemAMap.put(ResManager.loadKDString("酒店","TripOrderUtil_4","fi-er-business"), BusinessType.HOTEL);
            systemAMap.put(ResManager.loadKDString("机票","TripOrderUtil_2","fi-er-business"), BusinessType.PLANE);
            systemAMap.put(ResManager.loadKDString("火车","TripOrderUtil_3","fi-er-business"), BusinessType.TRAIN);
            systemAMap.put(ResManager.loadKDString("用车","TripOrderUtil_5","fi-er-business"), BusinessType.VEHICLE);
            systemAMap.put(ResManager.loadKDString("增值","TripOrderUtil_6","fi-er-business"), BusinessType.VALUE_ADDED);
            systemAMap.put(ResManager.loadKDString("其他","TripOrderUtil_7","fi-er-business"), BusinessType.OTHER);
            return systemAMap.get(systemAType);
        }
    }
    
    /**
     * 系统B到我方
     */
    public static BusinessType fromSystemB(int systemBType) {
        return systemBMap.get(systemBType);
    }
    
    /**
     * 我方转系统A
     */
    public String toSystemA(BusinessType businessType) {
        synchronized (systemAReverseMap) {
            systemAReverseMap.put(BusinessType.HOTEL,ResManager.loadKDString("酒店","TripOrderUtil_4","fi-er-business"));
            systemAReverseMap.put(BusinessType.PLANE,ResManager.loadKDString("机票","TripOrderUtil_2","fi-er-business"));
            systemAReverseMap.put(BusinessType.TRAIN,ResManager.loadKDString("火车","TripOrderUtil_3","fi-er-business"));
            systemAReverseMap.put(BusinessType.VEHICLE,ResManager.loadKDString("用车","TripOrderUtil_5","fi-er-business"));
            systemAReverseMap.put(BusinessType.VALUE_ADDED,ResManager.loadKDString("增值","TripOrderUtil_6","fi-er-business"));
            systemAReverseMap.put(BusinessType.OTHER,ResManager.loadKDString("其他","TripOrderUtil_7","fi-er-business"));
            // A null businessType, as when fromSystemB found no code, returns null because no null
            // key is ever stored.
            return systemAReverseMap.get(businessType);
        }
    }
    
    /**
     * 我方转系统B
     */
    public static List<Integer> toSystemB(BusinessType businessType) {
        return systemBReverseMap.get(businessType);
    }
}

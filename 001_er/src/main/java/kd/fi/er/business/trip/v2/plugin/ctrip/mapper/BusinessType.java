package kd.fi.er.business.trip.v2.plugin.ctrip.mapper;

/**
 * 业务类型枚举（我方定义）
 */
public enum BusinessType {
    /**
     * Values are mapped to and from external codes in BusinessTypeMapper.
     */
    PLANE,       // 飞机
    HOTEL,       // 酒店
    TRAIN,       // 火车
    VEHICLE,     // 用车
    VALUE_ADDED, // 增值
    OTHER        // 其他
}

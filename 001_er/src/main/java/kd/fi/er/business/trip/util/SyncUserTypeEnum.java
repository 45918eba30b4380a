package kd.fi.er.business.trip.util;

/**
 * 商旅人员同步方式
 */
public enum SyncUserTypeEnum {

    /**
     * 按指定人员列表同步
     */
    SYNC_BY_USER,

    /**
     * 按指定组织列表同步
     */
    SYNC_BY_ORG,

    /**
     * 按变更时间增量同步
     */
    SYNC_BY_INCREMENT
}

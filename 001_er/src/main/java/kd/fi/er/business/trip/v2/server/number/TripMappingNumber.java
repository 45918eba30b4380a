/*
 * Defines field-mapping codes: each constant carries a fixed string code, returned by getCode, for
 * one sync or authentication mapping of the trip integration. The enum only holds codes and offers
 * no lookup from a code back to its constant.
 */
package kd.fi.er.business.trip.v2.server.number;

/**
 * 字段映射编码
 */
public enum TripMappingNumber {
    /** 申请单同步 */
    C_REQ("C_req"),
    /** 预算余额查询同步 **/
    C_BUDGET("C_Budget"),
    /** 申请单同步 */
    DTG_SYNC_REQ("TC_SyncReqBill"),
    /** 用车申请单同步 */
    DTG_SYNC_VEHICLE("TC_SyncVehicleBill"),
    /** 人员同步-全量 */
    DTG_SYNC_USER("TC_SyncUser"),
    /** 组织同步-全量 */
    DTG_SYNC_ORG("TC_SyncOrg"),
    /** 人员同步-按组织 */
    DTG_SYNC_USER_BY_ORG("TC_SyncUser_ByOrg"),
    /** 权限校验 token */
    DTG_TOKEN("TC_Token"),
    /** 权限校验 login */
    DTG_LOGIN("TC_Login"),

    /**
     * These entries have no description, but their codes follow the same SyncUser and
     * SyncUser_ByOrg suffix pattern as the commented TC_ entries above.
     */
    ALI_SYNC_USER("ALI_SyncUser"),
    ALI_SYNC_USER_BY_ORG("ALI_SyncUser_ByOrg"),

    Q_SYNC_USER("Q_SyncUser"),
    Q_SYNC_USER_BY_ORG("Q_SyncUser_ByOrg"),

    M_SYNC_USER("M_SyncUser"),
    M_SYNC_USER_BY_ORG("M_SyncUser_ByOrg"),

    MT_SYNC_USER("MT_SyncUser"),
    MT_SYNC_USER_BY_ORG("MT_SyncUser_ByOrg"),

    /** 组织同步-新增 */
    D_SYNC_ORG_NEW("D_SyncOrg_New"),
    D_SYNC_ORG_UPDATE("D_SyncOrg_Update"),

    ALIQYM_SYNCORG_NEW("ALIQYM_SyncOrg_New"),
    ALIQYM_SYNCORG_UPDATE("ALIQYM_SyncOrg_Update"),

    ALIQYM_SYNCUSER_UPDATE("ALIQYM_SyncUser_Update"),
    ALIQYM_SYNCUSER_NEW("ALIQYM_SyncUser_New"),
    ALIQYM_SYNCUSER_BYORG("ALIQYM_SyncUser_ByOrg"),

    ALIQYM_SYNCDAILYAPPLY_UPDATE("ALIQYM_SyncDailyApply_Update"),
    ALIQYM_SYNCDAILYAPPLY_NEW("ALIQYM_SyncDailyApply_New"),

    ALIQYM_SYNCDAILYAPPLYQUOTA_NEW("ALIQYM_SyncDailyApplyQuota_New"),
    ALIQYM_SYNCDAILYAPPLYQUOTA_QUE("ALIQYM_SyncDailyApplyQuota_Que"),

    ALIQYM_SYNCTRIPAPPLY_UPDATE("ALIQYM_SyncTripApply_Update"),
    ALIQYM_SYNCTRIPAPPLY_NEW("ALIQYM_SyncTripApply_New"),

    ALIQYM_SYNCTRIPAPPLYQUOTA_NEW("ALIQYM_SyncTripApplyQuota_New"),
    ALIQYM_SYNCTRIPAPPLYQUOTA_QUE("ALIQYM_SyncTripApplyQuota_Que"),

    FJ_SYNC_USER("FJ_SyncUser"),
    FJ_SYNC_USER_BY_ORG("FJ_SyncUser_ByOrg"),
    FJ_SYNC_REQBILL("FJ_SyncReqBill"),
    FJ_SYNC_REQBILL_UPDATE("FJ_SyncReqBill_Update"),

    D_SYNCREQINTER("D_SyncReqInter"),
    D_SYNCREQINTER_UPDATE("D_SyncReqInter_Update"),
    D_SYNC_ACCOUNTORG_UPDATE("D_SyncAccountOrg_Update"),
    D_SYNC_ACCOUNTORG_NEW("D_SyncAccountOrg_New"),
    /**
     * The lone semicolon ends the constant list, so new constants go above it, each followed by a
     * comma.
     */
    ;
    /**
     * Set only by the constructor and never changed. The codes of all constants shown are
     * distinct, but nothing here enforces that.
     */
    private final String code;

    /**
     * Returns the code string exactly as given. For example, DTG_TOKEN yields TC_Token, which
     * differs from the constant name, so name() cannot stand in for it.
     */
    public String getCode() {
        return code;
    }

    TripMappingNumber(String code) {
        this.code = code;
    }
}

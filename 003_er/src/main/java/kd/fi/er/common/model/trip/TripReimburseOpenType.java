/*
 * Defines the two ways a trip reimbursement can be opened, card or grid. Each constant holds a
 * desktop form id, a mobile form id, a mobile menu id, a bill kind code and a trip type code.
 * getTripReimburseOpenType resolves a key against three of these, and isSameType compares two keys
 * through it.
 */
package kd.fi.er.common.model.trip;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 打开差旅费报销的格式类型
 */

public enum TripReimburseOpenType {

    /** 卡片 */
    CARD("er_tripreimbursebill", "er_tripreimbursebill_mob", "mbmenuitem_reimbursement", "0", "card"),

    /** 列表 */
    GRID("er_tripreimbill_grid", "er_tripreim_grid_mb", "menu_tripreim_grid", "1", "grid");

    /**
     * Argument order is formId, mobFormId, mobBtn, billKind, tripType, e.g. GRID gets billKind "1"
     * and tripType "grid".
     */
    TripReimburseOpenType(String formId, String mobFormId, String mobBtn, String billKind, String tripType) {
        this.formId = formId;
        this.mobFormId = mobFormId;
        this.mobBtn = mobBtn;
        this.billKind = billKind;
        this.tripType = tripType;
    }

    private String formId;
    // 移动端FormId
    private String mobFormId;
    // 移动端导航打开的iActionId
    private String mobBtn;

    private String billKind;

    private String tripType;

    public String getFormId() {
        return formId;
    }

    public String getBillKind() {
        return billKind;
    }

    public String getTripType() {
        return tripType;
    }

    /**
     * The key may be a billKind, a formId or a tripType; CARD is tested before GRID. For example
     * "1" or "grid" gives GRID, "er_tripreimbursebill" gives CARD, and mobFormId or mobBtn values,
     * null or any other key give null.
     */
    @SdkDeprecated
    public static TripReimburseOpenType getTripReimburseOpenType(String key) {
        if (CARD.billKind.equals(key) || CARD.formId.equals(key) || CARD.tripType.equals(key)) {
            return CARD;
        }
        if (GRID.billKind.equals(key) || GRID.formId.equals(key) || GRID.tripType.equals(key)) {
            return GRID;
        }
        return null;
    }

    /**
     * Two keys that both match nothing, such as null and "x", both resolve to null and so count as
     * the same type.
     */
    public static boolean isSameType(String key1, String key2) {
        return getTripReimburseOpenType(key1) == getTripReimburseOpenType(key2);
    }

    @SdkDeprecated
    public String getMobFormId() {
        return mobFormId;
    }

    public String getMobBtn() {
        return mobBtn;
    }
}

/*
 * Maps invoice head name codes to localised captions. getName(String) finds the constant whose
 * code equals the given one and returns its caption, loaded through ResManager with a resource key
 * built per code.
 */
package kd.fi.er.report.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开票订单的开票名目（invoiceheadnametype），报表中按编码显示名称。
 */
public enum InvoiceHeadNameType {
    /**
     * Codes run 0 to 6, then 9 and 10; 7 and 8 have no constant and so show as an empty caption.
     */
    PLANE("0"),
    HOTEL("1"),
    TRAIN("2"),
    VEHICLE("3"),
    SERVICE("4"),
    INSURANCE("5"),
    MEAL("6"),
    OTHER("9"),
    TRAVEL("10");

    private final String code;

    InvoiceHeadNameType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** 编码对应的名称；未知编码返回空串。 */
    public static String getName(String code) {
        // A linear scan over all constants; a null code matches none, since equals is called on
        // the constant's own code.
        for (InvoiceHeadNameType type : values()) {
            if (type.code.equals(code)) {
                return type.getName();
            }
        }
        return "";
    }

    public String getName() {
        // Each caption uses the key InvoiceHeadNameType_ plus the code in the fi-er-report
        // resource project, with the Chinese text as its default.
        switch (this) {
            case PLANE:
                return ResManager.loadKDString("机票", "InvoiceHeadNameType_0", "fi-er-report", new Object[0]);
            case HOTEL:
                return ResManager.loadKDString("酒店", "InvoiceHeadNameType_1", "fi-er-report", new Object[0]);
            case TRAIN:
                return ResManager.loadKDString("火车票", "InvoiceHeadNameType_2", "fi-er-report", new Object[0]);
            case VEHICLE:
                return ResManager.loadKDString("用车", "InvoiceHeadNameType_3", "fi-er-report", new Object[0]);
            case SERVICE:
                return ResManager.loadKDString("服务费", "InvoiceHeadNameType_4", "fi-er-report", new Object[0]);
            case INSURANCE:
                return ResManager.loadKDString("保险", "InvoiceHeadNameType_5", "fi-er-report", new Object[0]);
            case MEAL:
                return ResManager.loadKDString("用餐", "InvoiceHeadNameType_6", "fi-er-report", new Object[0]);
            case OTHER:
                return ResManager.loadKDString("其他", "InvoiceHeadNameType_9", "fi-er-report", new Object[0]);
            // Only TRAVEL reaches the default branch, as every other constant has its own case.
            default:
                return ResManager.loadKDString("旅游服务", "InvoiceHeadNameType_10", "fi-er-report", new Object[0]);
        }
    }
}

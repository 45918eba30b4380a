/*
 * Lists four invoice statuses, each pairing a localized label with a numeric code, and finds a
 * status by its code through a map that is built once.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票状态
 */
public enum InvoiceStatusEnum {

    /**
     * 状态
     */
    save(getSave(), 0),
    unused(getUnused(), 1),
    submitted(getSubmitted(), 30),
    audited(getAudited(), 60);

    private static String getSave() {
        return ResManager.loadKDString("缓存", "InvoiceStatusEnum_0", "fi-er-business", new Object[0]);
    }

    private static String getUnused() {
        return ResManager.loadKDString("未使用", "InvoiceStatusEnum_1", "fi-er-business", new Object[0]);
    }

    private static String getSubmitted() {
        return ResManager.loadKDString("已提交", "InvoiceStatusEnum_2", "fi-er-business", new Object[0]);
    }

    private static String getAudited() {
        return ResManager.loadKDString("已审核", "InvoiceStatusEnum_3", "fi-er-business", new Object[0]);
    }

    /**
     * Holds the label text, loaded through ResManager once when the enum initializes rather than
     * on each getKey call.
     */
    private String key;
    /**
     * Status code 0, 1, 30 or 60, which is not the ordinal, so compare and look up by this value
     * rather than by ordinal().
     */
    private int value;
    private static final Map<Integer, InvoiceStatusEnum> invoiceStatusEnumMapByValue;

    InvoiceStatusEnum(String key, int value) {
        this.key = key;
        this.value = value;
    }

    @SdkDeprecated
    public String getKey() {
        return key;
    }

    @SdkDeprecated
    public int getValue() {
        return value;
    }

    static {
        // Runs after all four constants are constructed, so the loop sees every value; the
        // constructor cannot use this map.
        invoiceStatusEnumMapByValue = new HashMap<>(16);
        for (InvoiceStatusEnum invo : InvoiceStatusEnum.values()) {
            invoiceStatusEnumMapByValue.put(invo.getValue(), invo);
        }
    }

    @SdkDeprecated
    public static InvoiceStatusEnum of(int value) {
        // Returns null for a code that has no status, for example of(2).
        return invoiceStatusEnumMapByValue.get(value);
    }
}

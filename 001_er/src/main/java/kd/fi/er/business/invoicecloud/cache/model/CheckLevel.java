/*
 * Three control levels for invoice checks, each holding its stored code "0", "1" or "2".
 */
package kd.fi.er.business.invoicecloud.cache.model;

public enum CheckLevel {
    // 0严格管理; 1仅提示; 2不管控

    StrictControl("0"),
    OnlySuggest("1"),
    NoControl("2");

    private String value;

    CheckLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

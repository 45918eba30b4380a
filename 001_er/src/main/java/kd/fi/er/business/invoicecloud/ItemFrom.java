/*
 * Lists the sources of an entry, each tied to a fixed string code; equalsFrom compares a stored
 * code with it, and a null argument gives false.
 */
package kd.fi.er.business.invoicecloud;

import kd.sdk.annotation.SdkDeprecated;

public enum ItemFrom {
    Manual("0"),
    InvoiceCloud("1"),
    OCR("2"),
    TripBusiness("3"),
    EntryImport("4"),
    Relation("5");
    private String value;

    private ItemFrom(String value) {
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return this.value;
    }

    public boolean equalsFrom(String value) {
        return this.value.equals(value);
    }
}

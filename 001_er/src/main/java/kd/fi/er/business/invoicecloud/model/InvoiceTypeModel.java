/*
 * Describes one invoice type by id, number and name, plus five independent flags: VAT, special,
 * electronic, transport and proforma. The flags are primitive booleans that default to false, so a
 * freshly built model reads as having none of these attributes until setters change them. toString
 * prints every field for logging.
 */
package kd.fi.er.business.invoicecloud.model;

/**
 * 发票类型模型
 */
public class InvoiceTypeModel {

    /**
     * id
     */
    private Long id;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;
    /**
     * 是否增值税发票
     */
    private boolean isVatInvoice;
    /**
     * 是否专用发票
     */
    private boolean isSpecialInvoice;
    /**
     * 是否电子发票
     */
    private boolean isEInvoice;


    /**
     * 是否运输发票
     */
    private boolean isTransportInvoice;

    /**
     * 是否形式发票
     */
    private boolean isProforma;

    /**
     * Long wrapper, so the id is null until set.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVatInvoice() {
        return isVatInvoice;
    }

    public void setVatInvoice(boolean vatInvoice) {
        isVatInvoice = vatInvoice;
    }

    public boolean isSpecialInvoice() {
        return isSpecialInvoice;
    }

    public void setSpecialInvoice(boolean specialInvoice) {
        isSpecialInvoice = specialInvoice;
    }

    public boolean isEInvoice() {
        return isEInvoice;
    }

    /**
     * Because the second letter is upper case, the bean property exposed by isEInvoice and
     * setEInvoice is named "EInvoice".
     */
    public void setEInvoice(boolean EInvoice) {
        isEInvoice = EInvoice;
    }

    public boolean isTransportInvoice() {
        return isTransportInvoice;
    }

    public void setTransportInvoice(boolean transportInvoice) {
        isTransportInvoice = transportInvoice;
    }

    public boolean isProforma() {
        return isProforma;
    }

    public void setProforma(boolean proforma) {
        isProforma = proforma;
    }

    /**
     * id is printed without quotes and shows null when unset. Every other value, booleans
     * included, is wrapped in single quotes, for example isVatInvoice='true' or name='null'.
     */
    @Override
    public String toString() {
        return "InvoiceTypeModel{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", isVatInvoice='" + isVatInvoice + '\'' +
                ", isSpecialInvoice='" + isSpecialInvoice + '\'' +
                ", isEInvoice='" + isEInvoice + '\'' +
                ", isTransportInvoice='" + isTransportInvoice + '\'' +
                ", isProforma='" + isProforma + '\'' +
                '}';
    }
}

/*
 * One invoice picked on PC, identified only by its serial number.
 */
package kd.fi.er.common.model.invoice.pc;

/**
 * PC端选中的一张发票
 */
public class InvoiceDataVO {

    /**
     * 发票流水号
     */
    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}

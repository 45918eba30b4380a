/*
 * Top-level wrapper of the PC invoice-picker message; data holds the picked invoices.
 */
package kd.fi.er.common.model.invoice.pc;

/**
 * PC端发票云选择发票页面返回的消息：{"data":{"invoiceData":[{"serialNo":...}]}}
 */
public class PCReturnVO {

    /**
     * 选择结果
     */
    private DataVO data;

    /**
     * Null until set; callers must check it before reading invoiceData.
     */
    public DataVO getData() {
        return data;
    }

    public void setData(DataVO data) {
        this.data = data;
    }
}

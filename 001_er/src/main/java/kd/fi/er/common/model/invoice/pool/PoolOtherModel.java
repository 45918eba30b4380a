/*
 * Holds the supplementary text and flag values of one bill, such as consecutive-number data, check
 * results, transfer-out and non-deduction reasons and the invoice remark. Every value is stored
 * exactly as passed, with no parsing or validation.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 账单的其他信息（查验、改签、转出等）
 */
public class PoolOtherModel {

    /**
     * 连号
     */
    private String sequenceNum;

    /**
     * 连号信息
     */
    private String sequenceNumInfo;

    /**
     * 是否改签
     */
    private boolean invoiceIsChange;

    /**
     * 查验状态
     */
    private String ie_validaTest;

    /**
     * 验真信息
     */
    private String validateMessage;

    /**
     * 转出原因
     */
    private String reasonForTransferOut;

    /**
     * 不抵扣原因
     */
    private String nodeductionreason;

    /**
     * 发票备注
     */
    private String remark_invoice;

    public String getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(String sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public String getSequenceNumInfo() {
        return sequenceNumInfo;
    }

    public void setSequenceNumInfo(String sequenceNumInfo) {
        this.sequenceNumInfo = sequenceNumInfo;
    }

    /**
     * Uses a get prefix on a primitive boolean; it returns false when the setter was never called.
     */
    public boolean getInvoiceIsChange() {
        return invoiceIsChange;
    }

    public void setInvoiceIsChange(boolean invoiceIsChange) {
        this.invoiceIsChange = invoiceIsChange;
    }

    /**
     * Check status is free text here; no set of allowed codes is enforced by this class.
     */
    public String getIe_validaTest() {
        return ie_validaTest;
    }

    public void setIe_validaTest(String ie_validaTest) {
        this.ie_validaTest = ie_validaTest;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    /**
     * Plain string, null until set; it is not tied to any flag in this class.
     */
    public String getReasonForTransferOut() {
        return reasonForTransferOut;
    }

    public void setReasonForTransferOut(String reasonForTransferOut) {
        this.reasonForTransferOut = reasonForTransferOut;
    }

    public String getNodeductionreason() {
        return nodeductionreason;
    }

    public void setNodeductionreason(String nodeductionreason) {
        this.nodeductionreason = nodeductionreason;
    }

    /**
     * Independent of the vehicle remark kept in PoolVehicleModel.
     */
    public String getRemark_invoice() {
        return remark_invoice;
    }

    public void setRemark_invoice(String remark_invoice) {
        this.remark_invoice = remark_invoice;
    }
}

/*
 * Carries a selection of invoices together with their attachments, in two separate attachment
 * forms. It is Serializable with a fixed version id. Any of the three lists may be null when it is
 * never set.
 */
package kd.fi.er.business.invoicecloud.transf.bo;

import java.io.Serializable;
import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;

/**
 * 选中的发票信息：发票及其附件，以json在页面间传递（参数名selectedInvoiceInfoBo）。
 */
public class SelectedInvoiceInfoBO implements Serializable {

    /**
     * Java serialization rejects a stream whose stored id differs from this value, so changing it
     * breaks reading older serialized forms.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 选中的发票
     */
    private List<InvoiceVO> invoiceVOs;

    /**
     * 发票云附件
     */
    private List<InvoiceAttachmentVo> attachmentVOs;

    /**
     * 附件数据（xh接口）
     */
    private List<AttachData> attachData;

    /**
     * The list is returned by reference; changes made by the caller affect this object.
     */
    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    public List<InvoiceAttachmentVo> getAttachmentVOs() {
        return attachmentVOs;
    }

    public void setAttachmentVOs(List<InvoiceAttachmentVo> attachmentVOs) {
        this.attachmentVOs = attachmentVOs;
    }

    /**
     * Attachments in the xh data form, kept apart from attachmentVOs and not merged with them.
     */
    public List<AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }
}

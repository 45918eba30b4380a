/*
 * Carries the result of one sub-task in a batch invoice query: the invoices found, the exception
 * raised, or both as set. The list starts empty, so readers can iterate it without a null check
 * unless setInvoiceVOs has stored null.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 批量查询发票的一个子任务的结果：查询到的发票，或查询时发生的异常
 */
public class BatchQueryInvoiceRespBO {

    /**
     * 查询到的发票，未设置时为空列表
     */
    private List<InvoiceVO> invoiceVOs = new ArrayList<>();

    /**
     * 查询异常，成功时为null
     */
    private InvoiceCloudException exception;

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    /**
     * Replaces the list reference without copying it; passing null removes the empty default.
     */
    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    public InvoiceCloudException getException() {
        return exception;
    }

    public void setException(InvoiceCloudException exception) {
        this.exception = exception;
    }
}

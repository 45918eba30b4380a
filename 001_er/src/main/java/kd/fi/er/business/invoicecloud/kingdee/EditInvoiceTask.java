/*
 * Wraps one invoice edit as a Runnable: when run, it copies eleven values from the stored request
 * into a new XHEditInvoiceParam and passes that to XhInvoiceServiceHelper.editInvoice.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.fi.er.business.invoicecloud.model.XHEditInvoiceParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;

/**
 * XH编辑发票任务
 */
public class EditInvoiceTask implements Runnable {

    private EditInvoiceReqParam reqParam;

    /**
     * Keeps the request by reference and reads its values only when run executes, so changes made
     * to the request before then reach the edit.
     */
    public EditInvoiceTask(EditInvoiceReqParam reqParam) {
        this.reqParam = reqParam;
    }

    @Override
    public void run() {
        // 1. 构建编辑参数
        XHEditInvoiceParam invoiceParam = new XHEditInvoiceParam();
        invoiceParam.setSerialNo(reqParam.getSerialNo());
        invoiceParam.setInvoiceType(reqParam.getInvoiceType());
        invoiceParam.setCurrencyId(reqParam.getCurrencyId());
        invoiceParam.setCurrencyName(reqParam.getCurrencyName());
        invoiceParam.setTotalAmount(reqParam.getTotalAmount());
        invoiceParam.setInvoiceAmount(reqParam.getInvoiceAmount());
        invoiceParam.setTotalTaxAmount(reqParam.getTotalTaxAmount());
        invoiceParam.setBuyerName(reqParam.getBuyerName());
        invoiceParam.setSalerName(reqParam.getSalerName());
        invoiceParam.setCountry(reqParam.getCountry());
        invoiceParam.setDueDate(reqParam.getDueDate());

        // 2. 编辑指定发票
        XhInvoiceServiceHelper.editInvoice(invoiceParam);
    }
}

/*
 * Names the bill whose bound invoices are deleted, using one key made of the entity and the bill
 * id joined by an underscore; for example, entity X with id 123 gives X_123.
 */
package kd.fi.er.business.invoicecloud.provider.param.std;

/**
 * 发票云删除单据绑定发票的请求参数
 */
public class DeleteInvoiceStdReqParam {

    /**
     * 单据标识：实体_单据id
     */
    private String billNumber;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }
}

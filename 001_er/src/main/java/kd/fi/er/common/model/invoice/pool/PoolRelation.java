/*
 * Links one generated bill, by id and number, to its cost-bearing company and to the document id
 * and invoice entry id it came from. PoolResultModel holds a list of these. All fields are boxed
 * and read null until set.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 已生成的账单与单据发票分录的对应关系
 */
public class PoolRelation {

    /**
     * 账单id
     */
    private Long poolId;

    /**
     * 账单编号
     */
    private String poolBillNo;

    /**
     * 费用承担公司
     */
    private Long costCompanyId;

    /**
     * 单据id
     */
    private Long billId;

    /**
     * 发票分录id
     */
    private Long entryId;

    public Long getPoolId() {
        return poolId;
    }

    public void setPoolId(Long poolId) {
        this.poolId = poolId;
    }

    public String getPoolBillNo() {
        return poolBillNo;
    }

    public void setPoolBillNo(String poolBillNo) {
        this.poolBillNo = poolBillNo;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    /**
     * Together with the document id, this identifies the source entry, since entry ids are held
     * per document here.
     */
    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }
}

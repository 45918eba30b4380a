/*
 * Describes one bill for the imaging notification: its id, number, cost-bearing company and entity
 * identifier, plus the creator's id, name, phone and email. The bill and creator ids are boxed
 * Longs that default to null. companyId is a primitive that defaults to 0, which the field comment
 * treats as not found.
 */
package kd.fi.er.business.invoicecloud.privatization.bean;

/**
 * 通知影像拉取发票的请求参数：单据及其创建人信息
 */
public class ReqParamBean {
    //单据id
    private Long id;
    //单据编号
    private String billno;
    //费用承担公司id，0为未取到
    private long companyId;
    //单据实体标识
    private String entityName;
    //创建人id
    private Long creatorId;
    //创建人名称
    private String creatorName;
    //创建人电话
    private String creatorPhone;
    //创建人邮箱
    private String creatorEmail;

    /**
     * Null until set; unboxing the result into a long throws NullPointerException.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public long getCompanyId() {
        return companyId;
    }

    /**
     * 0 means the company was not resolved, so test getCompanyId against 0, not null.
     */
    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    /**
     * Boxed like id, so null here means the creator was not set, and unboxing it fails.
     */
    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorPhone() {
        return creatorPhone;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    /**
     * Prints the creator's phone and email as they are, so any log of this object, or of an
     * ErrorInfoBean that holds it, contains them.
     */
    @Override
    public String toString() {
        return "ReqParamBean{" +
                "id=" + id +
                ", billno=" + billno +
                ", companyId=" + companyId +
                ", entityName=" + entityName +
                ", creatorId=" + creatorId +
                ", creatorName=" + creatorName +
                ", creatorPhone=" + creatorPhone +
                ", creatorEmail=" + creatorEmail +
                '}';
    }
}

/*
 * Bean for one one-click reimbursement template: identity, business item, reimbursement type,
 * group, form id, icon, creator details, and the flow service it runs. The service is held both as
 * an id (invoicePlugin) and as a nested OperationConfigBo. Nothing here keeps the two in step.
 */
package kd.fi.er.common.model.invoice;

import java.util.Date;

/**
 * 一键报销配置：报销单模板（er_bill_setting）及其报销流程服务（操作）
 */
public class QuickConfigBo {
    //模板id
    private Long id;
    //编码
    private String number;
    //名称
    private String name;
    //业务事项
    private Long bizItem;
    //报销类型
    private String reimburseType;
    //是否一键报销
    private boolean fastReimburse;
    //单据分组
    private Long group;
    //单据标识（分组编码）
    private String srcFormId;
    //图标
    private String menuImg;
    //创建组织
    private Long createOrg;
    //创建时间
    private Date createTime;
    //报销流程服务id
    private Long invoicePlugin;
    //报销流程服务配置
    private OperationConfigBo operation = new OperationConfigBo();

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

    public Long getBizItem() {
        return bizItem;
    }

    public void setBizItem(Long bizItem) {
        this.bizItem = bizItem;
    }

    public String getReimburseType() {
        return reimburseType;
    }

    public void setReimburseType(String reimburseType) {
        this.reimburseType = reimburseType;
    }

    /**
     * Plain flag, false until set, saying whether the template takes part in one-click
     * reimbursement.
     */
    public boolean isFastReimburse() {
        return fastReimburse;
    }

    public void setFastReimburse(boolean fastReimburse) {
        this.fastReimburse = fastReimburse;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    /**
     * Holds the group's number used as the form id; it is set on its own and is not derived from
     * group.
     */
    public String getSrcFormId() {
        return srcFormId;
    }

    public void setSrcFormId(String srcFormId) {
        this.srcFormId = srcFormId;
    }

    public String getMenuImg() {
        return menuImg;
    }

    public void setMenuImg(String menuImg) {
        this.menuImg = menuImg;
    }

    public Long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    /**
     * A mutable Date returned as the same object, so changing it changes this bean.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * The flow service id, stored apart from operation.getId(); setting one does not update the
     * other.
     */
    public Long getInvoicePlugin() {
        return invoicePlugin;
    }

    public void setInvoicePlugin(Long invoicePlugin) {
        this.invoicePlugin = invoicePlugin;
    }

    /**
     * Returns the nested object itself, so callers can fill its fields in place.
     */
    public OperationConfigBo getOperation() {
        return operation;
    }

    /**
     * Replaces the nested object; passing null makes later getOperation calls return null.
     */
    public void setOperation(OperationConfigBo operation) {
        this.operation = operation;
    }
}

/*
 * Bean for one reimbursement-flow service record used by one-click reimbursement: bill group,
 * business item, plugin path, default flag, click sign and client type.
 */
package kd.fi.er.common.model.invoice;

/**
 * 一键报销的报销流程服务配置（er_invoicepginfo）
 */
public class OperationConfigBo {
    //流程服务id
    private Long id;
    //单据分组
    private Long billGroup;
    //业务事项
    private Long bizItem;
    //插件路径
    private String pluginPath;
    //是否默认
    private boolean isDefault;
    //点击标识
    private String clickSign;
    //客户端类型：0移动端，1PC端
    private String clientType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBillGroup() {
        return billGroup;
    }

    public void setBillGroup(Long billGroup) {
        this.billGroup = billGroup;
    }

    public Long getBizItem() {
        return bizItem;
    }

    public void setBizItem(Long bizItem) {
        this.bizItem = bizItem;
    }

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    /**
     * Boolean-style getter for the isDefault field; setDefault writes the same field.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getClickSign() {
        return clickSign;
    }

    public void setClickSign(String clickSign) {
        this.clickSign = clickSign;
    }

    /**
     * Client type is a string code, "0" for mobile or "1" for PC, not a number or enum.
     */
    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}

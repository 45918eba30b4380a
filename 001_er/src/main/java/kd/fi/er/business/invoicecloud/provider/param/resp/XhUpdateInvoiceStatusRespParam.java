/*
 * isSuccess, getDescription and setDescription use only the fields declared in this class, which
 * this class's setters fill. success is a primitive, so it reads false until setSuccess(true) is
 * called.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * XH更新发票状态的响应：成功与否由调用方按发票云服务的 errcode 设置，失败时描述取服务返回的 description
 */
public class XhUpdateInvoiceStatusRespParam extends UpdateInvoiceStatusRespParam {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 失败描述
     */
    private String description;

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }
}

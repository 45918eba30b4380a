/*
 * Mutable bean passed between the statement page and the supplier sync handlers; every field stays
 * null until it is set.
 */
package kd.fi.er.formplugin.trip.checking.model;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 获取月结账单的同步请求：差旅服务商、取账单页面的模型与视图、传给服务商接口的参数
 */
public class CheckBillSyncRequest {

    /**
     * 差旅服务商
     */
    private String provider;

    /**
     * 服务商接口服务名，由各服务商的同步处理设置
     */
    private String serviceName;

    /**
     * Data model of the page that requests the statements.
     */
    private IDataModel model;

    /**
     * View of the same page.
     */
    private IFormView formView;

    /**
     * 传给服务商接口的参数，各同步处理可追加
     */
    private Map<String, Object> extraParams;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    /**
     * Only the reference is stored, so entries that handlers add to the map later are visible
     * through getExtraParams.
     */
    public void setExtraParams(Map<String, Object> extraParams) {
        this.extraParams = extraParams;
    }
}

/*
 * Bundles what is needed to open a form from an existing view: the calling IFormView, the target
 * form id, the show type, custom parameters and a close callback. It is a plain holder with no
 * defaults, so every field stays null until it is set.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 展示XH发票列表Form参数
 */
public class XHShowInvoiceParam {

    /**
     * 发起IFormView
     */
    private IFormView formView;

    /**
     * 展示的FormId
     */
    private String formId;

    /**
     * Show 展示的类型
     */
    private ShowType showType;

    /**
     * 自定义参数
     */
    private Map<String, Object> customParams;

    /**
     * 关闭回调
     */
    private CloseCallBack callBack;

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * The map is stored by reference, so later changes to the caller's map are visible through
     * getCustomParams.
     */
    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public CloseCallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(CloseCallBack callBack) {
        this.callBack = callBack;
    }
}

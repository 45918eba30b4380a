/*
 * Collects what is needed to open a form that lists attachments for deletion. It holds the calling
 * IFormView, the target and parent form ids, the operation status, the show type, custom
 * parameters, a close callback and a caption. There is only a no-argument constructor plus plain
 * getters and setters, so every field stays null until set. Nothing here checks the values or
 * opens a form.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 展示删除附件列表Form参数
 */

public class XHShowDelAttachmentParam {

    /**
     * 发起IFormView
     */
    private IFormView formView;
    /**
     *  展示的FormId
     */

    private String formId;

    /**
     * 父FormId
     */
    private String parentFormId;
    /**
     * 状态
     */
    private OperationStatus status;

    /**
     * Show 展示的类型
     */
    private ShowType showType;
    /**
     * 自定义参数
     */
    private Map<String, Object> customParam;

    /**
     * 关闭回调
     */
    private CloseCallBack callBack;

    /**
     * 指定单据标题
     */
    private String caption;

    /**
     * Leaves every field null.
     */
    public XHShowDelAttachmentParam() {
    }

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

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /**
     * The map is stored and returned by reference, not copied; null until set.
     */
    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public CloseCallBack getCallBack() {
        return callBack;
    }

    /**
     * The callback is stored as given; null until set.
     */
    public void setCallBack(CloseCallBack callBack) {
        this.callBack = callBack;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}

// Stand-in for the host platform: what to open, and how: form id, caption, custom parameters, open style.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private FormConfig formConfig;

    /** The configuration of the form to open (an empty one unless set). */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = new FormConfig(new kd.bos.dataentity.entity.LocaleString());
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private boolean showTitle = true;
    private OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private Object status;
    private String parentFormId;
    private String appId;
    private boolean hasRight;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** How the form opens (new, edit or view); null when not set. */
    public kd.bos.bill.OperationStatus getStatus() {
        return status instanceof kd.bos.bill.OperationStatus ? (kd.bos.bill.OperationStatus) status : null;
    }

    public void setStatus(Object status) {
        this.status = status;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    private String serviceAppId;

    /** The app whose services the form uses (its own app unless set). */
    public String getServiceAppId() {
        return serviceAppId != null ? serviceAppId : appId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    /** Whether the caller has already checked the rights to open the form. */
    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle == null ? new OpenStyle() : openStyle;
    }

    /**
     * A show parameter from a map: "formId", "caption", "appId", "showType" (a ShowType or its name), "Status" (the
     * status), "customParams" (a map); any other key becomes a custom parameter. Without form metadata the kind of
     * form is unknown here, so the parameter made can open on the web and on mobile (a MobileFormShowParameter).
     */
    /**
     * A view of this form made on the server (for a web API): a bill view for a bill parameter, else a form view (mobile
     * for a mobile parameter), with the plug-ins registered for the form id and its data entity (kd.bos.stub.runner.FormPlugins).
     */
    public IFormView createViewForWebApi() {
        String id = getFormId();
        String entity = kd.bos.stub.runner.FormPlugins.entityOf(id);
        boolean bill = this instanceof kd.bos.bill.BillShowParameter;
        // Without form metadata a form made here may be a bill's form: its model can load a bill (a bill model).
        kd.bos.mvc.FormDataModel model = new kd.bos.mvc.bill.BillModel(entity);
        kd.bos.mvc.form.FormView view;
        if (this instanceof kd.bos.bill.MobileBillShowParameter) {
            view = new kd.bos.mvc.bill.MobileBillView(this, model);
        } else if (bill) {
            view = new kd.bos.mvc.bill.BillView(this, model);
        } else if (this instanceof MobileFormShowParameter) {
            view = new kd.bos.mvc.form.MobileFormView(this, model);
        } else {
            view = new kd.bos.mvc.form.FormView(this, model);
        }
        for (String c : kd.bos.stub.runner.FormPlugins.of(id)) {
            view.addPlugin((kd.bos.form.plugin.IFormPlugin) kd.bos.stub.runner.Runner.newInstance(c));
        }
        return view;
    }

    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            switch (e.getKey()) {
                case "formId":
                    parameter.setFormId(v == null ? null : v.toString());
                    break;
                case "caption":
                    parameter.setCaption(v == null ? null : v.toString());
                    break;
                case "appId":
                    parameter.setAppId(v == null ? null : v.toString());
                    break;
                case "showType":
                    if (v instanceof ShowType) {
                        parameter.getOpenStyle().setShowType((ShowType) v);
                    } else if (v != null) {
                        parameter.getOpenStyle().setShowType(ShowType.valueOf(v.toString()));
                    }
                    break;
                case "Status":
                    parameter.setStatus(v);
                    break;
                case "customParams":
                    if (v instanceof Map) {
                        for (Map.Entry<?, ?> c : ((Map<?, ?>) v).entrySet()) {
                            parameter.setCustomParam(String.valueOf(c.getKey()), c.getValue());
                        }
                    }
                    break;
                default:
                    parameter.setCustomParam(e.getKey(), v);
            }
        }
        return parameter;
    }

    /** A show parameter from its JSON text (the same keys as createFormShowParameter); null for blank text. */
    public static FormShowParameter fromJsonString(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return createFormShowParameter(com.alibaba.fastjson.JSON.parseObject(json));
    }
}

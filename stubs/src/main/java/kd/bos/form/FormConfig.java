// Stand-in for the host platform: the configuration of a form (its caption).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final LocaleString caption;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    private String modelType;

    /** The model type of the form (e.g. "BillFormModel", "BaseFormModel"); null when not set. */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public LocaleString getCaption() {
        return caption;
    }

    private final java.util.List<kd.bos.entity.plugin.Plugin> plugins = new java.util.ArrayList<>();
    private Object listUserOption;
    private ShowType showType;
    private String f7ListFormId;

    /** The plug-ins registered on the form. */
    public java.util.List<kd.bos.entity.plugin.Plugin> getPlugins() {
        return plugins;
    }

    /** The list display options the form was designed with. */
    public Object getListUserOption() {
        return listUserOption;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /** The list form used as the F7 list of the form, null for the default list. */
    public String getF7ListFormId() {
        return f7ListFormId;
    }
}

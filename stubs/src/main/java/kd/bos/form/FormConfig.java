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
}

// Stand-in for the host platform: the cache of form configurations; a form's caption is its entity's display name, else its number.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        LocaleString name = type == null ? null : type.getDisplayName();
        return new FormConfig(name != null && !name.isEmpty() ? name : new LocaleString(formId));
    }

    /** The configuration of the mobile list of the form. */
    public static FormConfig getMobListFormConfig(String formId) {
        return getFormConfig(formId);
    }
}

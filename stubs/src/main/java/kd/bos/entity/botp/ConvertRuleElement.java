// Stand-in for the host platform: a conversion rule from a source to a target entity.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private String id;
    private kd.bos.dataentity.entity.LocaleString name;
    private boolean enabled = true;
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? null : new kd.bos.dataentity.entity.LocaleString(name);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}

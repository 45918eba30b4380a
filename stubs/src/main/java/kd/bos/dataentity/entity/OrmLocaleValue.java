// Stand-in for the host platform: the stored value of a multi-language text field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    /** The text in the default language. */
    public String getDefaultItem() {
        return getLocaleValue();
    }
}

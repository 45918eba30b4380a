// Stand-in for the host platform: a column of a list's filter panel, bound to a field.
package kd.bos.filter;

public class FilterColumn extends kd.bos.form.control.Control {

    private String fieldName;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The field the column filters (a column declared on a form: the field of its key). */
    public String getFieldName() {
        return fieldName == null ? getKey() : fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    private String defaultValue;

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    private final java.util.List<Object> defaultValues = new java.util.ArrayList<>();

    /** The default values of a multi-value column (empty when it has none). */
    public java.util.List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object[] values) {
        defaultValues.clear();
        defaultValues.addAll(java.util.Arrays.asList(values));
    }

    public void setDefaultValues(java.util.List<?> values) {
        defaultValues.clear();
        defaultValues.addAll(values);
    }

    private kd.bos.dataentity.entity.LocaleString caption;

    /** The caption; without one set (the stand-in has no form metadata) the column's field name or key. */
    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption != null ? caption : new kd.bos.dataentity.entity.LocaleString(fieldName != null ? fieldName : getKey());
    }

    @Override
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        super.setCaption(caption);
        this.caption = caption;
    }
}

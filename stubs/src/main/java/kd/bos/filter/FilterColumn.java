// Stand-in for the host platform: a column of a list's filter panel, bound to a field.
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}

// Stand-in for the host platform: how an entity's data permission is controlled (the field whose organisation decides).
package kd.bos.entity;

public class PermissionControlType {
    private String dataDimensionField;

    /** The field of the data dimension (an organisation field), or null when the entity has none. */
    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public void setDataDimensionField(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }
}

// Stand-in for the host platform: one field mapping of a conversion rule (source field to target field).
package kd.bos.entity.botp;

public class FieldMapItem {
    private String sourceFieldKey;
    private String targetFieldKey;

    public FieldMapItem() {
    }

    public FieldMapItem(String sourceFieldKey, String targetFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
        this.targetFieldKey = targetFieldKey;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }
}

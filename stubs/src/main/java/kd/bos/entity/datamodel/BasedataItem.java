// Stand-in for the host platform: a base data field looked up by an import (the base data entity and the field key).
package kd.bos.entity.datamodel;

import java.util.Objects;

public class BasedataItem {
    private final String entityNumber;
    private final String fieldKey;

    public BasedataItem(String entityNumber, String fieldKey) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasedataItem && Objects.equals(entityNumber, ((BasedataItem) o).entityNumber)
                && Objects.equals(fieldKey, ((BasedataItem) o).fieldKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, fieldKey);
    }
}

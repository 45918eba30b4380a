// Stand-in for the host platform: where a validator runs: entity number, operation key, sub-entity.
package kd.bos.entity.validate;

import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntitySet;

public class ValidateContext {
    private final String entityNumber;
    private final String operateKey;
    private EntityType subEntityType;

    private Object validationMeta;
    private ExtendedDataEntitySet extendedDataEntitySet;

    public ValidateContext(String entityNumber, String operateKey) {
        this.entityNumber = entityNumber;
        this.operateKey = operateKey;
    }

    public ValidateContext(Object validationMeta, String entityNumber, String operateKey, ExtendedDataEntitySet extendedDataEntitySet) {
        this(entityNumber, operateKey);
        this.validationMeta = validationMeta;
        this.extendedDataEntitySet = extendedDataEntitySet;
    }

    /** The metadata the validators of the operation were built from (null when the runner built them). */
    public Object getValidationMeta() {
        return validationMeta;
    }

    public ExtendedDataEntitySet getExtendedDataEntitySet() {
        return extendedDataEntitySet;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public EntityType getSubEntityType() {
        return subEntityType;
    }

    public void setSubEntityType(EntityType subEntityType) {
        this.subEntityType = subEntityType;
    }
}

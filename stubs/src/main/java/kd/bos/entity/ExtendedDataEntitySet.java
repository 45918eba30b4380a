// Stand-in for the host platform: the bills of an operation wrapped as ExtendedDataEntity rows.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {
    private final List<ExtendedDataEntity> dataEntities = new ArrayList<>();
    private MainEntityType entityType;

    /** Wraps each bill as one row, numbered in the given order. */
    public void Parse(DynamicObject[] bills, MainEntityType entityType) {
        this.entityType = entityType;
        dataEntities.clear();
        for (int i = 0; i < bills.length; i++) {
            dataEntities.add(new ExtendedDataEntity(bills[i], i, 0));
        }
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities.toArray(new ExtendedDataEntity[0]);
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** The bills (key = their entity's name) or the rows of the entry with this name, in the bills' order. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = new ArrayList<>();
        for (ExtendedDataEntity bill : dataEntities) {
            DynamicObject d = bill.getDataEntity();
            if (entityKey.equals(d.getDataEntityType().getName())) {
                found.add(bill);
            } else if (d.getDataEntityType().getProperties().get(entityKey)
                    instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = d.getDynamicObjectCollection(entityKey);
                for (int r = 0; r < rows.size(); r++) {
                    found.add(new ExtendedDataEntity(rows.get(r), bill.getDataEntityIndex(), r));
                }
            }
        }
        return found.toArray(new ExtendedDataEntity[0]);
    }
}

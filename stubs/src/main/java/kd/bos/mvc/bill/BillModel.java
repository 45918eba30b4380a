// Stand-in for the host platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.mvc.FormDataModel;
import kd.bos.orm.datastore.MemoryStore;

public class BillModel extends FormDataModel implements IBillModel {
    private boolean fromImport;

    public BillModel(String entityNumber) {
        super(entityNumber);
    }

    @Override
    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    /** Loads the stored bill with the given id (an empty bill with that id if none is stored). */
    @Override
    public void load(Object pkValue) {
        DynamicObject stored = MemoryStore.get(getEntityNumber(), pkValue);
        if (stored == null) {
            stored = MemoryStore.newEntity(getEntityNumber());
            stored.setPkValue(pkValue);
        }
        setDataEntity(stored);
    }

    @Override
    public void push(kd.bos.dataentity.entity.DynamicObject dataEntity) {
        setDataEntity(dataEntity);
    }
}

// Stand-in for the host platform: the result of a conversion (target bill ids and one report per source bill).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target data made by a draw (not saved); the provider fills their referenced data. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, kd.bos.entity.MainEntityType type) {
        if (provider != null && !targetDataObjects.isEmpty()) {
            provider.fillReferenceData(targetDataObjects.toArray(), type);
        }
        return new ArrayList<>(targetDataObjects);
    }

    /** Frees the target data of a draw. */
    public void release(IRefrencedataProvider provider, kd.bos.entity.MainEntityType type) {
        targetDataObjects.clear();
    }

    /** Where a draw puts the target data it made. */
    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }
}

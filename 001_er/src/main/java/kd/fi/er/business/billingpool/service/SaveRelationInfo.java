/*
 * Holds the state shared by the save-relation service and its write-back: the queried billing
 * rows, stored as a plain Object, a map of pool ids to delete, the arguments and a forward flag.
 * The flag is true only when the operate type is exactly "save".
 */
package kd.fi.er.business.billingpool.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class SaveRelationInfo {
    private Object dataEntity;
    /**
     * Starts empty, and getNeedDelete returns this map itself, so callers add entries directly to
     * it.
     */
    private Map<Long, Boolean> needDelete = new HashMap();
    private BillingSaveRelationArgs saveRelationArgs;
    private boolean forward;

    public SaveRelationInfo(BillingSaveRelationArgs saveRelationArgs) {
        this.saveRelationArgs = saveRelationArgs;
        ArrayList<String> forwardTypes = Lists.newArrayList(new String[]{"save"});
        this.forward = forwardTypes.contains(this.saveRelationArgs.getOperateType());
    }

    public Object getDataEntity() {
        return this.dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public BillingSaveRelationArgs getSaveRelationArgs() {
        return this.saveRelationArgs;
    }

    public boolean isForward() {
        return this.forward;
    }

    public Map<Long, Boolean> getNeedDelete() {
        return this.needDelete;
    }
}

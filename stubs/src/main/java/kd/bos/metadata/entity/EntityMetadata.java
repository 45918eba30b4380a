// Stand-in for the host platform: the designer metadata of an entity (its header entity, entries and fields).
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private MainEntity rootEntity;

    public MainEntity getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(MainEntity rootEntity) {
        this.rootEntity = rootEntity;
    }
}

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

    private java.util.Map<String, kd.bos.metadata.entity.commonfield.Field<?>> fieldsById;

    /**
     * The field of that designer id on the header or any entry; null when there is none. The fields are indexed
     * by id on the first look-up, so a field keeps being found under the id it was read with.
     */
    public kd.bos.metadata.entity.commonfield.Field<?> getFieldById(String id) {
        if (fieldsById == null) {
            fieldsById = new java.util.HashMap<>();
            index(rootEntity, fieldsById);
        }
        return id == null ? null : fieldsById.get(id);
    }

    private static void index(Entity entity, java.util.Map<String, kd.bos.metadata.entity.commonfield.Field<?>> byId) {
        if (entity == null) {
            return;
        }
        for (EntityItem item : entity.getItems()) {
            if (item instanceof kd.bos.metadata.entity.commonfield.Field) {
                kd.bos.metadata.entity.commonfield.Field<?> field = (kd.bos.metadata.entity.commonfield.Field<?>) item;
                byId.putIfAbsent(field.getId(), field);
            } else if (item instanceof Entity) {
                index((Entity) item, byId);
            }
        }
    }
}

// Stand-in for the host platform: the model of a list (the entity whose bills it lists).
package kd.bos.list;

import kd.bos.entity.MainEntityType;

public interface IListModel {
    String getEntityId();

    MainEntityType getDataEntityType();
}

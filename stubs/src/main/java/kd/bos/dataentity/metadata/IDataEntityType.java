// Stand-in for the host platform: the type of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    IDataEntityType getParent();

    Object createInstance();

    String getAlias();

    String getDBRouteKey();
}

// Stand-in for the host platform: the base of data entities (a data entity knows its primary key value).
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}

// Stand-in for the host platform: the data model of a bill.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    boolean isFromImport();

    void load(Object pkValue);

    /** Shows the given data (e.g. made by a draw) as the bill's data. */
    void push(kd.bos.dataentity.entity.DynamicObject dataEntity);
}

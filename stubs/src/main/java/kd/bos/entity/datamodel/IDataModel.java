// Stand-in for the host platform: the data model of a form, holding one data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryName);

    void setValue(String name, Object value, int row, int parentRow);

    Object getValue(String name, int row, int parentRow);

    void beginInit();

    void endInit();

    int createNewEntryRow(String entryName);

    int createNewEntryRow(String entryName, DynamicObject row);

    int createNewEntryRow(String entryName, int parentRow, DynamicObject row);

    int[] batchCreateNewEntryRow(String entryName, int count);

    int insertEntryRow(String entryName, int row);

    /** Inserts count empty rows at the given row. */
    int[] batchInsertEntryRow(String entryName, int row, int count);

    /** Sets a value straight on the given data entity (head or entry row) of this model. */
    void setValue(kd.bos.dataentity.metadata.IDataEntityProperty property, DynamicObject dataEntity, Object value);

    int[] appendEntryRow(String entryName, int row, int count);

    void deleteEntryRow(String entryName, int row);

    void deleteEntryRows(String entryName, int[] rows);

    void deleteEntryData(String entryName);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int row);

    DynamicObject getEntryRowEntity(String entryName, int row);

    DynamicObject getEntryRowEntity(String entryName, int row, int parentRow);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);
}

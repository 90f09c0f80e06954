// Stand-in for the platform's data model of a form: the bill's DynamicObject and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityProperty getProperty(String name);

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    void beginInit();

    void endInit();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** A field of a row of a sub-entry, under a row of its parent entry. */
    default Object getValue(String name, int row, int parentRow) {
        throw new UnsupportedOperationException("sub-entries");
    }

    default void setValue(String name, Object value, int row, int parentRow) {
        throw new UnsupportedOperationException("sub-entries");
    }

    /** The stand-in's model holds no cache of its entity type: nothing to refresh. */
    default void updateCache() {
    }

    /** Whether the user changed the data since it was loaded or created. */
    default boolean getDataChanged() {
        throw new UnsupportedOperationException("getDataChanged");
    }

    default void setDataChanged(boolean dataChanged) {
        throw new UnsupportedOperationException("setDataChanged");
    }

    /** The stand-in's model holds no cache of entry rows: nothing to refresh. */
    default void updateEntryCache(DynamicObjectCollection rows) {
    }
    /** Makes a new bill on the form (a plugin asks for it: the create events fire again). */
    void createNewData();

    /** Values the model keeps for the plugins beside the bill (such as the org a re-created bill keeps). */
    Object getContextVariable(String key);

    void putContextVariable(String key, Object value);

    /** Which rows of an entry the grid holds. */
    kd.bos.dataentity.entity.EntryInfo getEntryPageInfo(String entryKey);

    /** Copies of the rows are inserted after the last of them. */
    void copyEntryRow(String entryKey, int[] rows, boolean copyId, boolean keepFocus);

    /** Copies of the rows are appended after the entry's last row. */
    void copyEntryRow(String entryKey, int[] rows, boolean keepFocus);

    /** Each of the rows changes place with the row above it. */
    void moveEntryRowsUp(String entryKey, int[] rows);

    /** Each of the rows changes place with the row below it. */
    void moveEntryRowsDown(String entryKey, int[] rows);

    /** A new row is inserted at the index (the rows from there move down). */
    int insertEntryRow(String entryKey, int row);

    /** Entry rows holding no data are removed. */
    void clearNoDataRow();

    /** Sets a value without change events. */
    default void initValue(String name, Object value) {
        beginInit();
        try {
            setValue(name, value);
        } finally {
            endInit();
        }
    }
}

// Stand-in for the platform's form data model base: adds batch creation of entry rows from a TableValueSetter.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds one entry row for each row of the setter, with its field values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (int i = 0; i < setter.getCount(); i++) {
            int row = createNewEntryRow(entryKey);
            for (String field : setter.getFields()) {
                setValue(field, setter.getValue(field, i), row);
            }
        }
    }
}

// Stand-in for the platform's data model class of a form (the host's model extends it).
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public abstract class FormDataModel extends AbstractFormDataModel {
    protected FormDataModel(MainEntityType mainEntityType) {
        super(mainEntityType);
    }

    /** The row of an entry at that index. */
    public DynamicObject getEntryEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row);
    }
}

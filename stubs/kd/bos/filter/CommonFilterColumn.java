// Stand-in for the platform's common filter column: a filter column of the common (quick) filter panel.
package kd.bos.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.list.ControlContext;

public class CommonFilterColumn extends FilterColumn {
    private MainEntityType entityType;
    private IFormView view;
    private ControlContext context;
    private boolean multi = true;

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void setContext(ControlContext context) {
        this.context = context;
    }

    public ControlContext getContext() {
        return context;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    /** The stand-in's columns read nothing more from the entity type. */
    public void initProperties() {
        // caption and field name are set by the caller
    }

    /** The column filters a basedata field of another entity (its entry entity); the stand-in's column filters by its field name alone. */
    public void setEntityField(boolean entityField) {
        // the field name is the filter's property
    }

    public void setEntryEntity(String entryEntity) {
        // the field name is the filter's property
    }
}

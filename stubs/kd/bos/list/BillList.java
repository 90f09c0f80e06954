// Stand-in for the platform's bill list control: the entity it lists, the columns it shows, its selected rows and its row-filter listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final List<IListColumn> showListColumns = new ArrayList<>();
    private String entityId;

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public List<IListColumn> getShowListColumns() {
        return showListColumns;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    private final List<kd.bos.list.events.ListRowFilterListener> listRowFilterListeners = new ArrayList<>();

    /** The rows the user selected in the list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** Clears the rows selected in the list. */
    public void clearSelection() {
        ((IListView) getView()).getSelectedRows().clear();
        host.FormView.print("list selection cleared");
    }

    /** The entity listed. */
    public kd.bos.entity.MainEntityType getEntityType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId != null ? entityId : ((IListView) getView()).getBillFormId());
    }

    public void addListRowFilterListeners(kd.bos.list.events.ListRowFilterListener listener) {
        listRowFilterListeners.add(listener);
    }

    /** The user filtered the list from a column: its row-filter listeners hear it. */
    public void fireListRowFilter() {
        listRowFilterListeners.forEach(listener -> listener.listRowFilter(new kd.bos.list.events.ListRowFilterEvent(this)));
    }
}

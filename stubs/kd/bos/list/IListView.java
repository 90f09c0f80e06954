// Stand-in for the platform's list view: the rows of an entity and the ones selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void refresh();

    void refreshWithSelected();

    kd.bos.entity.datamodel.IListModel getListModel();

    kd.bos.entity.filter.ControlFilters getControlFilters();
    /** The primary key of the list row that has the focus. */
    Object getFocusRowPkId();
}

// Host part: an open list of an entity's stored rows, with the rows the user selected.
package host;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;

public class ListView extends FormView implements IListView {
    final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    ListView(MainEntityType type, FormShowParameter showParameter, FormView parent) {
        super(type, showParameter, parent);
    }

    @Override
    public String getBillFormId() {
        return type.getName();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    List<DynamicObject> rows() {
        return Store.current().loadAll(type.getName());
    }

    @Override
    public void refresh() {
        print("list refreshed: " + rows().size() + " rows");
    }

    @Override
    public void refreshWithSelected() {
        print("list refreshed: " + rows().size() + " rows, selected " + Values.format(selected.getPrimaryKeyValues()));
    }

    void select(int... indexes) {
        List<DynamicObject> rows = rows();
        selected.clear();
        for (int index : indexes) {
            selected.add(new ListSelectedRow(rows.get(index).getPkValue()));
        }
    }

    @Override
    List<Object> operationTargets() {
        return new java.util.ArrayList<>(java.util.Arrays.asList(selected.getPrimaryKeyValues()));
    }
}

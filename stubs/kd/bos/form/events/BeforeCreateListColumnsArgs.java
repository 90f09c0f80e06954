// Stand-in for the platform's before-create-list-columns event: the columns the list is about to show.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The column of a field, or null. */
    public IListColumn getListColumn(String fieldKey) {
        return listColumns.stream().filter(c -> fieldKey.equals(c.getListFieldKey())).findFirst().orElse(null);
    }
}

// Stand-in for the print engine's collection field: the rows of a child data source (a bill's entries).
package kd.bos.print.core.data.field;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {
    public CollectionField(List<DataRowSet> rows) {
        super(rows);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<DataRowSet> getValue() {
        return (List<DataRowSet>) super.getValue();
    }
}

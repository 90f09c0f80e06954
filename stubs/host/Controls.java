// Host part: the controls of a form that are more than a plain field editor: filter container, bill list and
// entry grids (by their kind in the metadata), combo and multi-select basedata fields (by their field type).
package host;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.BillList;

final class Controls {
    private Controls() {
    }

    /** The control for a key, or null when a plain one will do. */
    static Control create(String key, FormView view, DynamicProperty property, String kind) {
        if (property instanceof MulBasedataProp) {
            return new BasedataEdit(key, view);
        }
        if (property instanceof EntryProp || "entrygrid".equals(kind)) {
            return new EntryGrid(key, view);
        }
        if (property != null && "combo".equals(property.getType())) {
            return new ComboEdit(key, view);
        }
        if ("filtercontainer".equals(kind)) {
            return new FilterContainer(key, view);
        }
        if ("billlist".equals(kind)) {
            return new BillList(key, view);
        }
        return null;
    }
}

// Stand-in for the platform's filter-container init event: the common filter columns being built.
package kd.bos.filter;

import java.util.EventObject;
import java.util.List;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}

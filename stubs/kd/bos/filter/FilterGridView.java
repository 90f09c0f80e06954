// Stand-in for the platform's scheme filter grid: the filter columns of the advanced (scheme) filter.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FilterGridView extends Control {
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    public FilterGridView(String key, IFormView view) {
        super(key, view);
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}

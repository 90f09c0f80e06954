// Stand-in for the platform's filter grid control: the entity it filters and the fields it offers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }
}

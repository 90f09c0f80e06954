// Stand-in for the platform's filter column: a field of a list's filter panel, with its combo items and defaults.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class FilterColumn {
    private String fieldName;
    private LocaleString caption;
    private List<ComboItem> comboItems = new ArrayList<>();
    private final List<Object> defaultValues = new ArrayList<>();
    private boolean mustInput;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName, LocaleString caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The name the column's filter values are kept under. */
    public String getFilterFieldName() {
        return filterFieldName != null ? filterFieldName : fieldName;
    }

    /** A basedata column shown by name filters by id: its filter field is then FIELD.id. */
    private String filterFieldName;

    public void setFilterFieldName(String filterFieldName) {
        this.filterFieldName = filterFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    /** The column's one default (null: none). */
    public void setDefaultValue(String defaultValue) {
        defaultValues.clear();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues.clear();
        defaultValues.addAll(values);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(fieldName).append(" (").append(caption).append(')');
        if (!comboItems.isEmpty()) {
            text.append(" items ").append(comboItems);
        }
        if (!defaultValues.isEmpty()) {
            text.append(" default ").append(defaultValues);
        }
        if (mustInput) {
            text.append(" required");
        }
        return text.toString();
    }

    private kd.bos.entity.MainEntityType columnEntityType;

    /** The entity the column's field belongs to. */
    public kd.bos.entity.MainEntityType getEntityType() {
        return columnEntityType;
    }

    public void setEntityType(kd.bos.entity.MainEntityType entityType) {
        this.columnEntityType = entityType;
    }

    public void setDefaultValues(Object... values) {
        defaultValues.clear();
        defaultValues.addAll(java.util.Arrays.asList(values));
    }
}

// Stand-in for the platform's list column: a field of the list with caption, visibility and the user's settings.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private final String fieldKey;
    private LocaleString caption;
    private int visible = 1;
    private final Map<String, Object> userConfigColumnSettings = new LinkedHashMap<>();

    public ListColumn(String fieldKey, LocaleString caption) {
        this.fieldKey = fieldKey;
        this.caption = caption;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public String getListFieldKey() {
        return fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public Map<String, Object> getUserConfigColumnSettings() {
        return userConfigColumnSettings;
    }

    @Override
    public String toString() {
        return fieldKey + " (" + caption + ") visible " + visible + (userConfigColumnSettings.isEmpty() ? "" : " user " + userConfigColumnSettings)
            + (columnOrder ? "" : " unsorted");
    }

    private boolean columnOrder = true;

    public boolean isColumnOrder() {
        return columnOrder;
    }

    @Override
    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }
}

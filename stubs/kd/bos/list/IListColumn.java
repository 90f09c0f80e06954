// Stand-in for the platform's list column contract: the field a column shows and the user's settings for it.
package kd.bos.list;

import java.util.Map;

public interface IListColumn {
    String getListFieldKey();

    Map<String, Object> getUserConfigColumnSettings();

    void setCaption(kd.bos.dataentity.entity.LocaleString caption);

    void setVisible(int visible);

    /** Whether the user may sort by the column. */
    void setColumnOrder(boolean columnOrder);
}

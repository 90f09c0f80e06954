// Stand-in for the platform's imported bill: the row's values by field key (basedata as {id|number|name}).
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportBillData {
    private final int row;
    private final Map<String, Object> data;

    public ImportBillData(int row, Map<String, Object> data) {
        this.row = row;
        this.data = data;
    }

    public int getRow() {
        return row;
    }

    public Map<String, Object> getData() {
        return data;
    }
}

// Stand-in for the open-API host's query result: one page of rows (field maps) and the row count.
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiQueryResult {
    private List<Map<String, Object>> rows = new ArrayList<>();
    private int totalCount;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}

// Stand-in for the print engine's main data source: the printed form's bills (or the open report's page) with its child (entry) data sources.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class MainDataSource extends PrtDataSource {
    private final String pageId;
    private final List<PrtDataSource> childrenDs = new ArrayList<>();

    public MainDataSource(String dsName, String pageId, List<String> queryField) {
        super(dsName, queryField);
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public List<PrtDataSource> getChildrenDs() {
        return childrenDs;
    }
}

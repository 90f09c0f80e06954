// Stand-in for the print engine's data source of a template: its name and the fields it queries (plugins may add fields).
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class PrtDataSource {
    private final String dsName;
    private final List<String> queryField;

    public PrtDataSource(String dsName, List<String> queryField) {
        this.dsName = dsName;
        this.queryField = new ArrayList<>(queryField);
    }

    public String getDsName() {
        return dsName;
    }

    public List<String> getQueryField() {
        return queryField;
    }

    public void addField(String field) {
        if (!queryField.contains(field)) {
            queryField.add(field);
        }
    }
}

// Stand-in for the platform's custom print data event: the data source, the page printed and its data entities.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CustomPrintDataEntitiesArgs {
    private final String dataSourceName;
    private final String pageId;
    private final DynamicObjectType dynamicObjectType;
    private List<DynamicObject> dataEntities = new ArrayList<>();

    /** The data source's type holds the fields the print template names for it. */
    public CustomPrintDataEntitiesArgs(String dataSourceName, String pageId, List<String> fields) {
        this.dataSourceName = dataSourceName;
        this.pageId = pageId;
        this.dynamicObjectType = new DynamicObjectType(dataSourceName);
        for (String field : fields) {
            dynamicObjectType.registerProperty(field, String.class, null, false);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getPageId() {
        return pageId;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}

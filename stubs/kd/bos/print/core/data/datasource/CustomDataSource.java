// Stand-in for the print engine's custom data source: a data source of a print template that plugins fill.
package kd.bos.print.core.data.datasource;

import java.util.List;

public class CustomDataSource {
    private final String dsName;
    private final String formId;
    private final String pageId;
    private final List<String> queryField;

    public CustomDataSource(String dsName, String formId, String pageId, List<String> queryField) {
        this.dsName = dsName;
        this.formId = formId;
        this.pageId = pageId;
        this.queryField = queryField;
    }

    public String getDsName() {
        return dsName;
    }

    public String getFormId() {
        return formId;
    }

    public String getPageId() {
        return pageId;
    }

    public List<String> getQueryField() {
        return queryField;
    }

    private Object pkId;

    /** The id of the main data row (the page) this data source is loaded for. */
    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}

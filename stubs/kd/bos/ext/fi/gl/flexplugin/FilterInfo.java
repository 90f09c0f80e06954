// Stand-in for the finance extension's flex-filter result: the filter a flex filter plugin built.
package kd.bos.ext.fi.gl.flexplugin;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}

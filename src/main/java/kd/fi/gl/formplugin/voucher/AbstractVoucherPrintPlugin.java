/*
 * Before a print data source loads, this makes the gl_voucher main source query the voucher id and
 * org id, and each of its child sources query its id. Subclasses can then attach more data per
 * voucher and per entry.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.List;

import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;

/**
 * 凭证打印插件的基类：凭证（gl_voucher）数据源总要查出凭证的 id、核算组织，其分录数据源总要查出分录 id，
 * 以便按凭证、分录取它们的其它数据
 */
public abstract class AbstractVoucherPrintPlugin extends AbstractPrintPlugin {

    private static final String VOUCHER = "gl_voucher";

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
        // The name match ignores case, and every other data source loads unchanged.
        if (evt.getDataSource() instanceof MainDataSource && VOUCHER.equalsIgnoreCase(evt.getDataSource().getDsName())) {
            MainDataSource dataSource = (MainDataSource) evt.getDataSource();
            dataSource.addField("id");
            dataSource.addField("org.id");
            List<PrtDataSource> children = dataSource.getChildrenDs();
            for (PrtDataSource child : children) {
                child.addField("id");
            }
        }
    }
}

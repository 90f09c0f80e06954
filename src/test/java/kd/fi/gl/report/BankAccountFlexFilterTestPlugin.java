package kd.fi.gl.report;

import kd.bos.ext.fi.gl.flexplugin.AbstractCustomFlexFilter;
import kd.bos.ext.fi.gl.flexplugin.FilterArgs;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.orm.query.QFilter;

/**
 * The flex filter plugins that gl_flexplugin names live in other modules; this one plays a bank-account filter: the
 * accounts opened by the bank orgs, in the currencies when given.
 */
public class BankAccountFlexFilterTestPlugin extends AbstractCustomFlexFilter {

    @Override
    public FilterInfo getCustomFilter(FilterArgs args) {
        QFilter filter = new QFilter("openorg", "in", args.getBankOrgIds());
        if (args.getCurIds() != null) {
            filter.and(new QFilter("currency", "in", args.getCurIds()));
        }
        FilterInfo info = new FilterInfo();
        info.setFilter(filter);
        return info;
    }
}

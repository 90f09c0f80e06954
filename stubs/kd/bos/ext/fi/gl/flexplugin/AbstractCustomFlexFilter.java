// Stand-in for the finance extension's flex-filter plugin contract: builds the lookup filter of a base-data entity.
package kd.bos.ext.fi.gl.flexplugin;

public abstract class AbstractCustomFlexFilter {
    public abstract FilterInfo getCustomFilter(FilterArgs args);
}

// Stand-in for the finance extension's flex-filter source: where a flex filter is asked from.
package kd.bos.ext.fi.gl.flexplugin;

public enum SourceType {
    report, bill
}

// Stand-in for the platform's report column: a field of the report's rows, shown or hidden.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;
    private boolean hide;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    private String displayProp;

    /** The property of the column's basedata shown in its cells. */
    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    @Override
    public String toString() {
        return fieldKey + (hide ? " hidden" : "") + (displayProp == null ? "" : " shows " + displayProp);
    }
}

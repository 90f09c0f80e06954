// Stand-in for the platform's hyperlink click event of a list: the field and row clicked (and the click event); a plugin may cancel the default action.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;
    private final int rowIndex;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        this(hyperLinkClickEvent.getSource(), hyperLinkClickEvent.getFieldName(), hyperLinkClickEvent.getRowIndex());
        this.event = hyperLinkClickEvent;
    }

    /** The click event given (a bill list's carries the row clicked), if any. */
    private HyperLinkClickEvent event;

    /** The click event: the list control, the field and the row. */
    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event != null ? event : new HyperLinkClickEvent(getSource(), fieldName, rowIndex);
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
